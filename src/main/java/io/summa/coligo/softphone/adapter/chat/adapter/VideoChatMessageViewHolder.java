/*
 * Renders a video chat message in the bubble as a thumbnail with a play overlay, plus a progress
 * ring and a status icon. bind chooses the visible views from the message's transfer state. In the
 * complete state Glide loads the local file, and its listener decides between showing the play
 * button and a download icon. Taps on the thumbnail download the file or open the video viewer
 * through the provider. A tap on the icon re-downloads a file that has gone missing, and a long
 * press opens the options dialog.
 */
package io.summa.coligo.softphone.adapter.chat.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.chat.ChatAdapterProvider;
import io.summa.coligo.softphone.widget.RoundedCornerTransformation;

import java.io.File;

public class VideoChatMessageViewHolder extends ChatMessageViewHolder {

    private ImageView mMedia;
    private ImageView mError;
    private RelativeLayout mProgressHolder;
    private DonutProgress mProgress;
    private ImageView mPlay;

    public VideoChatMessageViewHolder(View itemView) {
        super(itemView);

        // The view lookups that follow rely on this layout already being inflated into
        // mChatContentHolder.
        LayoutInflater.from(itemView.getContext()).inflate(R.layout.chat_video, mChatContentHolder);

        mMedia = (ImageView) itemView.findViewById(R.id.ivMedia);
        mError = (ImageView) itemView.findViewById(R.id.ivMediaError);
        mProgressHolder = (RelativeLayout) itemView.findViewById(R.id.rlProgressHolder);
        mProgress = (DonutProgress) itemView.findViewById(R.id.pbProgress);
        mPlay = (ImageView) itemView.findViewById(R.id.ivVideoPlay);

    }

    @Override
    public void bind(final ChatAdapterProvider provider, int messagePosition) {
        super.bind(provider, messagePosition);

        final ChatMessage message = provider.getItem(messagePosition);

        if (message.isDeleted()) {
            return;
        }

        // Progress states show only the ring, filled from message.getProgress(); the play overlay
        // is hidden. COMPLETE shows the thumbnail with the movie icon as a placeholder, and play
        // stays hidden until Glide answers. DEFAULT shows only the download icon. Any other state
        // leaves the visibilities as they were.
        switch (message.getState()) {
            case UPLOADING:
            case WAITING_FOR_DOWNLOAD:
            case DOWNLOADING:
                mProgressHolder.setVisibility(View.VISIBLE);
                mMedia.setVisibility(View.GONE);
                mPlay.setVisibility(View.GONE);
                mError.setVisibility(View.GONE);
                mProgress.setProgress(message.getProgress());
                break;
            case COMPLETE:
                mProgressHolder.setVisibility(View.GONE);
                mError.setImageResource(R.drawable.ic_movie_24dp);
                mError.setVisibility(View.VISIBLE);
                mPlay.setVisibility(View.GONE);
                mMedia.setVisibility(View.VISIBLE);
                // The file is final so the failure callback can check, when it runs, whether the
                // file is still on disk.
                final File file = provider.getFile(message);

                // Both callbacks return false, so Glide still applies its default handling to the
                // target after the overlays are adjusted.
                Glide.with(mMedia.getContext())
                    .load(Uri.fromFile(file))
                    .transform(new CenterCrop(mMedia.getContext()), new RoundedCornerTransformation(mMedia.getContext(), 7, 0, RoundedCornerTransformation.CornerType.ALL))
                    .listener(new RequestListener<Uri, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // If the load fails but the file exists, the video is still playable,
                            // so the play button is shown over the empty thumbnail. If the file is
                            // missing, the download icon appears instead, and a tap on it starts
                            // the recovery in the mError handler.
                            if(file.exists()) {
                                mError.setVisibility(View.GONE);
                                mPlay.setVisibility(View.VISIBLE);
                            } else {
                                mError.setImageResource(R.drawable.ic_file_download_white_24dp);
                                mError.setVisibility(View.VISIBLE);
                                mPlay.setVisibility(View.GONE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // A successful load swaps the movie placeholder for the play button.
                            mError.setVisibility(View.GONE);
                            mPlay.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(mMedia);
                break;
            case DEFAULT:
                mProgressHolder.setVisibility(View.GONE);
                mMedia.setVisibility(View.GONE);
                mPlay.setVisibility(View.GONE);
                mError.setImageResource(R.drawable.ic_file_download_white_24dp);
                mError.setVisibility(View.VISIBLE);
                break;
        }

        // The state is read at tap time, and only "video" messages react. DEFAULT starts a
        // download, COMPLETE opens the video viewer, and taps during uploads or downloads do
        // nothing.
        mMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
                if ("video".equals(message.getMessageType())) {
                    if (message.getState() == ChatMessage.State.DEFAULT) {
                        provider.downloadFileWithPermissionCheck(message);
                    } else if (message.getState() == ChatMessage.State.COMPLETE) {
                        provider.openVideoViewerWithPermissionCheck(message);
                    }
                }
            }
        });

        // Returning true consumes the long press, so the click listener above does not also fire.
        mMedia.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                provider.createChatMessageOptionDialog(message);
                return true;
            }
        });

        mError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
                // A COMPLETE message whose file no longer exists is reset to DEFAULT first, so the
                // condition below triggers the download on this same tap. The views are not
                // rebound here.
                if (message.getState() == ChatMessage.State.COMPLETE && !provider.getFile(message).exists()) {
                    message.setState(ChatMessage.State.DEFAULT);
                }
                if ("video".equals(message.getMessageType())
                        && message.getState() == ChatMessage.State.DEFAULT) {
                    provider.downloadFileWithPermissionCheck(message);
                }
            }
        });

    }
}
