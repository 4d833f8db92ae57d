/*
 * Renders an audio chat message as a play or download control, a seek bar and a time label, and
 * connects the control to the provider's download and local playback calls. bind stores the
 * current message in a field and picks icons and seek-bar range from its state. A click calls
 * setupAudioPlayer. Its LocalPlaybackCallback writes state and progress back onto the played
 * ChatMessage. It redraws the views only while this holder still shows that same message, so a
 * recycled holder does not show another message's playback.
 */
package io.summa.coligo.softphone.adapter.chat.adapter;

import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.chat.ChatAdapterProvider;
import io.summa.coligo.softphone.utils.TimeUtils;
import io.summa.coligo.softphone.utils.localplayback.LocalPlaybackCallback;

public class AudioChatMessageViewHolder extends ChatMessageViewHolder {

    private ImageView mAudioControl;
    private SeekBar mSeekBar;
    private TextView mAudioTime;
    /**
     * Message bound most recently; it is reassigned on every bind, so callbacks compare it with
     * the message they were created for before touching views.
     */
    private ChatMessage message;

    public AudioChatMessageViewHolder(View root) {
        super(root);

        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        inflater.inflate(R.layout.chat_audio, mChatContentHolder);
        mAudioTime = (TextView) root.findViewById(R.id.tvAudioTime);
        mSeekBar = (SeekBar) root.findViewById(R.id.seekBar);
        mAudioControl = (ImageView) root.findViewById(R.id.ivAudio);
    }

    @Override
    public void bind(final ChatAdapterProvider provider, int position) {
        super.bind(provider, position);

        message = provider.getItem(position);

        // Deleted messages get no audio icons or listeners here; the base bind has already hidden
        // the content holder and shown the deleted text.
        if (message.isDeleted()) {
            return;
        }

        switch (message.getState()) {
            case UPLOADING: {
                mAudioControl.setImageResource(R.drawable.ic_file_upload_24dp);
                setAudioTimeText(message.getFileDuration());
                // A max of 0 gives the seek bar no range, so it shows no progress outside
                // playback.
                mSeekBar.setMax(0);
                break;
            }
            case DEFAULT:
            case DOWNLOADING: {
                mAudioControl.setImageResource(R.drawable.ic_file_download_24dp);
                setAudioTimeText(message.getFileDuration());
                mSeekBar.setMax(0);
                break;
            }
            case COMPLETE: {
                mSeekBar.setMax(0);
                setAudioTimeText(message.getFileDuration());
                mAudioControl.setImageResource(R.drawable.ic_play_arrow_24dp);
                break;
            }
            // A message that is already playing when bound, for example after scrolling back to
            // it, gets its range and progress restored from the values stored on the message.
            // setupAudioPlayer is then called with restart true, so the provider receives a
            // callback tied to this holder.
            case PLAYING: {
                mAudioControl.setImageResource(R.drawable.ic_stop_24dp);
                int duration = message.getFileDuration();
                mSeekBar.setMax(duration);
                setAudioTimeText(message.getFileDuration());
                mSeekBar.setProgress(message.getProgress());

                setupAudioPlayer(provider, true);
                break;
            }
        }
        mAudioControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupAudioPlayer(provider, false);
            }
        });
        // The seek bar only displays progress pushed by playback callbacks; users cannot drag it.
        mSeekBar.setEnabled(false);

        // add long click listener
        setLongClickListener(mSeekBar, provider, message);
        setLongClickListener(mAudioControl, provider, message);
    }

    private void setLongClickListener(View mediaView, final ChatAdapterProvider provider, final ChatMessage message) {
        mediaView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                provider.createChatMessageOptionDialog(message);
                return true;
            }
        });
    }

    /**
     * While playing, the label shows the elapsed position rather than the total length.
     */
    private void audioSetSeekProgress() {
        mSeekBar.setProgress(message.getProgress());
        setAudioTimeText(message.getProgress());
    }

    /**
     * Called when the player reports its length. The label's greater-than-zero check still reads
     * the stored file duration, because onPlaybackReady stores the new length only after this
     * call.
     */
    private void audioPlaybackReady(int mediaPlayerDuration) {
        mSeekBar.setMax(mediaPlayerDuration);
        setAudioTimeText(mediaPlayerDuration);
    }

    // stopped and paused states reset the player controls, playing means playback is running
    private void audioStateChanged(int state) {
        if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED) {
            setAudioTimeText(message.getFileDuration());
            mSeekBar.setMax(0);
            mAudioControl.setImageResource(R.drawable.ic_play_arrow_24dp);
        } else if (state == PlaybackStateCompat.STATE_PLAYING) {
            mAudioControl.setImageResource(R.drawable.ic_stop_24dp);
        }
    }

    /**
     * Formats the given value with TimeUtils.getMillisFormatted, but the stored file duration
     * decides between text and blank. With a stored duration of 0 the label is empty even when the
     * argument is positive.
     */
    private void setAudioTimeText(int duration) {
        if (message.getFileDuration() > 0) {
            mAudioTime.setText(TimeUtils.getMillisFormatted(duration));
        } else {
            mAudioTime.setText("");
        }
    }

    private void audioStateDone() {
        setAudioTimeText(message.getFileDuration());
        mAudioControl.setImageResource(R.drawable.ic_play_arrow_24dp);
        mSeekBar.setMax(0);
    }

    /**
     * Only audio messages react. DEFAULT starts a permission-checked download. COMPLETE or PLAYING
     * hands the message and the restart flag to the provider's local playback. Any other state
     * does nothing.
     */
    private void setupAudioPlayer(final ChatAdapterProvider mainView, boolean restart) {
        if ("audio".equals(message.getMessageType())) {
            if (message.getState() == ChatMessage.State.DEFAULT) {
                mainView.downloadFileWithPermissionCheck(message);
            } else if (message.getState() == ChatMessage.State.COMPLETE ||
                    message.getState() == ChatMessage.State.PLAYING) {

                // Captured so each callback updates the message it was started for, even after
                // this holder is rebound to a different message.
                final ChatMessage playedMessage = message;
                mainView.handleLocalPlayBackWithPermissionCheck(message, restart, new LocalPlaybackCallback() {

                    @Override
                    public void onPlaybackReady(int mediaPlayerDuration) {
                        if (message == playedMessage) {
                            audioPlaybackReady(mediaPlayerDuration);
                        }
                        playedMessage.setFileDuration(mediaPlayerDuration);
                    }

                    @Override
                    public void onCompletion() {
                        playedMessage.setState(ChatMessage.State.COMPLETE);
                        if (message == playedMessage) {
                            audioStateDone();
                        }
                    }

                    @Override
                    public void onPlaybackStateChanged(int state) {
                        if (message == playedMessage) {
                            audioStateChanged(state);
                        }

                        // Written to the message whether or not it is still shown, so the next
                        // bind of that message reflects the stopped or playing state.
                        if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED) {
                            playedMessage.setState(ChatMessage.State.COMPLETE);
                            playedMessage.setProgress(0);
                        } else if (state == PlaybackStateCompat.STATE_PLAYING) {
                            playedMessage.setState(ChatMessage.State.PLAYING);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // The message is stored as COMPLETE with progress 0, like a stop.
                        playedMessage.setState(ChatMessage.State.COMPLETE);
                        playedMessage.setProgress(0);
                        if (message == playedMessage) {
                            mSeekBar.setMax(0);
                            setAudioTimeText(message.getFileDuration());
                            mAudioControl.setImageResource(R.drawable.ic_play_arrow_24dp);
                        }
                    }

                    @Override
                    public void onSeekProgress(int progress) {
                        // Progress is stored on the message first, so a later bind in the PLAYING
                        // case can restore the bar from it.
                        playedMessage.setProgress(progress);
                        if (message == playedMessage) {
                            audioSetSeekProgress();
                        }
                    }

                    @Override
                    public void permissionsUnavailable() {}
                });
            }
        }
    }
}
