/*
 * Shows one chat room's messages and lets the user send text, edits, voice messages, photos,
 * videos, files and locations. ChatAdapterProvider holds the rows and performs the sending. This
 * activity wires the views to it and rebuilds it whenever a new intent names a different chat. It
 * reacts to the chat callbacks by adding rows, scrolling, showing the new-message indicator and
 * reporting messages as seen. Media picks pass through runtime permission checks generated by
 * PermissionsDispatcher and then MediaToolkit, whose results return through onActivityResult and
 * the image, video and file callbacks. The compose text is saved as a draft on pause and restored
 * on open.
 */
package io.summa.coligo.softphone.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.summa.CameraImageSource;
import io.summa.CameraVideoSource;
import io.summa.ContentFileSource;
import io.summa.FileCallback;
import io.summa.GalleryImageSource;
import io.summa.GalleryVideoSource;
import io.summa.ImageCallback;
import io.summa.MediaToolkit;
import io.summa.MediaToolkitActivity;
import io.summa.VideoCallback;
import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.chatroom.client.ChatRoomList;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.base.ColigoChatActivity;
import io.summa.coligo.softphone.adapter.chat.ChatAdapter;
import io.summa.coligo.softphone.adapter.chat.ChatAdapterProvider;
import io.summa.coligo.softphone.adapter.chat.ChatModeChangeCallback;
import io.summa.coligo.softphone.adapter.chat.CheckStoragePermissionCallback;
import io.summa.coligo.softphone.utils.FileUtils;
import io.summa.coligo.softphone.utils.KeyboardUtils;
import io.summa.coligo.softphone.utils.TimeUtils;
import io.summa.coligo.softphone.utils.localplayback.LocalPlaybackCallback;
import io.summa.coligo.softphone.widget.MorphingButton;
import io.summa.coligo.softphone.widget.audio.AudioListener;
import io.summa.coligo.softphone.widget.audio.AudioRecording;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * One chat: its history with paging, sending and editing text, media (camera, gallery, file,
 * voice message) and location, downloads and playback through the chat adapter, and the
 * connection bar. The chat is opened and closed by GridChatActivity; the message list lives in
 * ChatAdapterProvider. The toolbar opens the chat's info screen.
 */
@RuntimePermissions
public class ChatActivity extends ColigoChatActivity implements ChatModeChangeCallback,
        CheckStoragePermissionCallback, MediaToolkitActivity {

    /**
     * Text another app shared through ShareViaChatActivity. It is put into the compose field.
     */
    public static final String SHARED_TEXT = "shared_text";

    /**
     * Only the location pick uses a request code of its own. Every other activity result is handed
     * on to the MediaToolkit.
     */
    private static final int REQUEST_LOCATION = 10;

    /**
     * Order of R.array.chat_media_options.
     */
    private static final int MEDIA_CAMERA_IMAGE = 0;
    /**
     * Camera video also needs RECORD_AUDIO, so it has a permission check separate from the camera
     * image.
     */
    private static final int MEDIA_CAMERA_VIDEO = 1;
    private static final int MEDIA_GALLERY_IMAGE = 2;
    private static final int MEDIA_GALLERY_VIDEO = 3;
    private static final int MEDIA_FILE = 4;
    /**
     * Location goes through no permission check here. It starts MapsActivity and is answered in
     * onActivityResult.
     */
    private static final int MEDIA_LOCATION = 5;

    private final String tag = ChatActivity.class.getSimpleName();

    /**
     * These views are used from onCreate on, right after ButterKnife.bind. Code that can run from
     * callbacks checks them for null before touching them.
     */
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerViewChat;
    EditText composeChat;
    Button btnMediaSendButton;
    Button btnCancelEditButton;
    Toolbar toolbar;
    LinearLayout llConnectionState;
    TextView tvConnectionState;
    /**
     * Serves as both send and record button. The FIRST state sends the typed text and the SECOND
     * state records a voice message; invalidateSendButton chooses between them.
     */
    MorphingButton mSendMessageMorphingButton;
    TextView mRecordingTime;
    FrameLayout mRecordPanel;
    LinearLayout mSlideHolder;
    RelativeLayout mSendMessageWrapper;
    RelativeLayout mNewMessage;
    TextView mNewMessageText;
    ImageView mArrowDown;

    /**
     * Released in onDestroy, after the listeners and the adapter are detached and before
     * super.onDestroy.
     */
    private Unbinder mUnbinder;
    /**
     * Replaced with a new instance each time initChatList runs, so rows from a previously shown
     * chat go away with the old provider.
     */
    private ChatAdapterProvider mProvider;
    private ChatAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Null until setToolkit is called. onActivityResult hands camera, gallery and file results to
     * the toolkit set last.
     */
    private MediaToolkit mToolkit;
    /**
     * Used only for the recording timer. onDestroy removes all of its callbacks, so the timer
     * cannot outlive the activity.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Both the gallery image and the file pick need read and write storage, so they share one
     * permission check; this remembers which of the two asked.
     */
    private boolean mPendingGalleryImage;

    /**
     * Server id of the newest message already reported as seen.
     */
    private String mLastSeenServerId;

    /**
     * Wall-clock start of the current recording. For example, a start at 10000 ms with the clock
     * now at 75000 ms shows 65000 ms formatted by getMillisFormatted.
     */
    private long mRecordingStartedAt;

    /**
     * True between onResume and onPause. While it is false, markLastMessageSeen reports nothing,
     * so messages that arrive in the background are reported only after the screen returns.
     */
    private boolean mInFront;

    /**
     * Reposts itself every second until stopRecordingTimer or onDestroy removes it. The first tick
     * comes one second after startRecordingTimer, which shows COUNTDOWN_START_TEXT until then.
     */
    private final Runnable mRecordingTimer = new Runnable() {
        @Override
        public void run() {
            if (mRecordingTime != null) {
                // The elapsed milliseconds are cast to int, which holds spans up to about 24.8
                // days.
                mRecordingTime.setText(TimeUtils.getMillisFormatted(
                        (int) (System.currentTimeMillis() - mRecordingStartedAt)));
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Re-evaluates the button after every edit. Typing the first non-blank character switches it
     * to send, and clearing the field switches it back to record.
     */
    private final TextWatcher composeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            invalidateSendButton();
        }
    };

    /**
     * The morphing button reports both the send tap (FIRST state) and the voice message gestures
     * (SECOND state). Recording callbacks can come from the recorder, so UI work is posted.
     */
    private final AudioListener audioListener = new AudioListener() {
        // The timer is stopped even when no file arrives. A null file sends nothing.
        @Override
        public void onStop(final File audioFile) {
            runOnUiThread(() -> {
                stopRecordingTimer();
                if (mProvider != null && audioFile != null) {
                    mProvider.sendAudioMessage(audioFile);
                }
            });
        }

        @Override
        public void onCancel() {
            runOnUiThread(() -> stopRecordingTimer());
        }

        @Override
        public void onStart() {
            runOnUiThread(() -> startRecordingTimer());
        }

        @Override
        public void permissionsUnavailable() {
            // Asks for RECORD_AUDIO and storage through the generated dispatcher. Once they are
            // granted, the user has to hold the button again, since checkRecordAudioPermission
            // does not start a recording.
            ChatActivityPermissionsDispatcher.checkRecordAudioPermissionWithPermissionCheck(ChatActivity.this);
        }

        @Override
        public void sendMessage() {
            // This is the FIRST-state tap. sendTextMessage moves to the UI thread itself.
            sendTextMessage();
        }

        @Override
        public void onError(final AudioRecording.ERROR error) {
            Log.e(tag, "Audio recording error: " + error);
            runOnUiThread(() -> {
                stopRecordingTimer();
                // Only AUDIO_UNAVAILABLE_ERROR gets a toast. Other errors are logged and only
                // reset the timer.
                if (error == AudioRecording.ERROR.AUDIO_UNAVAILABLE_ERROR) {
                    Toast.makeText(ChatActivity.this, io.summa.coligo.grid.R.string.chat_media_send_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Fires on every scroll step. Reaching the last row hides the indicator and reports the newest
     * message as seen, and markLastMessageSeen keeps that to one report per message.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (isAtBottom()) {
                hideNewMessageIndicator();
                markLastMessageSeen();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mUnbinder = ButterKnife.bind(this);

        // initChatList must run before loadComposeText, which reads the draft from mProvider.
        // connectionStateUpdate sets the bar before any connection callback arrives.
        initToolbar();
        initChatList();
        initComposer();
        connectionStateUpdate();
        loadComposeText(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Read before super.onNewIntent and setIntent, so the comparison below sees the chat id
        // from before the new intent was applied.
        final String oldChatId = getChatId();
        super.onNewIntent(intent);
        setIntent(intent);
        if (!Objects.equals(oldChatId, getChatId())) {
            // Another chat: the list starts over.
            initChatList();
            invalidateTitle();
        }
        // Runs for the same chat as well, so text shared into a chat that is already open still
        // reaches the field.
        loadComposeText(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInFront = true;
        // invalidateTitle also fills mLastSeenServerId from the room's read marker while it is
        // still null, so the seen check below compares against that marker.
        invalidateTitle();
        // Messages that came in while the screen was away count as seen once it is back.
        if (isAtBottom()) {
            markLastMessageSeen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInFront = false;
        if (mProvider != null && composeChat != null && getChatId() != null) {
            mProvider.handleDraftMessage(getChatId(), composeChat.getText().toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mProvider != null) {
            // Voice message playback stops once the screen is no longer visible.
            mProvider.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running recording timer so that it does not update a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        if (composeChat != null) {
            composeChat.removeTextChangedListener(composeWatcher);
        }
        if (recyclerViewChat != null) {
            recyclerViewChat.removeOnScrollListener(scrollListener);
            // Detaching the adapter drops the RecyclerView's reference to it and, through it, to
            // the provider.
            recyclerViewChat.setAdapter(null);
        }
        if (mSendMessageMorphingButton != null) {
            mSendMessageMorphingButton.setAudioListener(null);
        }
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
        super.onDestroy();
    }

    @Override
    protected void onNetworkDisconnected() {
        // A network loss refreshes the connection bar at once.
        connectionStateUpdate();
    }

    //region init
    private void initToolbar() {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up navigation only finishes this screen; no parent activity is started.
                finish();
            }
        });
        // The title area opens the chat's info screen.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChatInfo();
            }
        });
    }

    private void initChatList() {
        // Reset so that the next invalidateTitle takes the new room's read marker instead of
        // keeping the previous chat's id.
        mLastSeenServerId = null;
        mProvider = new ChatAdapterProvider(this, getMembers(), this);
        // A fresh adapter is built for each provider, so the list never mixes rows from two chats.
        mAdapter = new ChatAdapter(mProvider);
        mProvider.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(this);
        // The newest message is at the end of the list and is shown first.
        mLayoutManager.setStackFromEnd(true);
        recyclerViewChat.setLayoutManager(mLayoutManager);
        recyclerViewChat.setAdapter(mAdapter);
        // Removing before adding keeps a single scroll listener when initChatList runs again for
        // another chat.
        recyclerViewChat.removeOnScrollListener(scrollListener);
        recyclerViewChat.addOnScrollListener(scrollListener);

        // Pulling down loads the page before the oldest loaded message.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no messages there is nothing older to ask for, so the spinner is stopped at
                // once. Otherwise it keeps spinning until a history callback or chatClosed stops
                // it.
                if (mProvider.getItemCount() == 0) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                mProvider.getOlderMessages();
            }
        });

        // Both the indicator and the arrow jump to the newest row and hide the indicator.
        View.OnClickListener scrollDown = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
                hideNewMessageIndicator();
            }
        };
        mNewMessage.setOnClickListener(scrollDown);
        mArrowDown.setOnClickListener(scrollDown);
        // Hidden until chatMessageAdded finds the list scrolled away from the bottom.
        mNewMessage.setVisibility(View.GONE);
    }

    private void initComposer() {
        composeChat.addTextChangedListener(composeWatcher);
        btnCancelEditButton.setVisibility(View.GONE);

        // The record panel is revealed by the button while a voice message is being recorded.
        mRecordPanel.setVisibility(View.INVISIBLE);
        mSendMessageMorphingButton.setParentHolder(mRecordPanel);
        mSendMessageMorphingButton.setSliderHolder(mSlideHolder);
        mSendMessageMorphingButton.setAudioListener(audioListener);
        // Starts in the record state; the invalidateSendButton call that follows switches it to
        // send if the field already holds text.
        mSendMessageMorphingButton.setInitState(MorphingButton.State.SECOND);
        invalidateSendButton();
    }

    /**
     * Shared text wins over a stored draft.
     */
    private void loadComposeText(Intent intent) {
        String text = intent != null ? intent.getStringExtra(SHARED_TEXT) : null;
        if (TextUtils.isEmpty(text) && getChatId() != null && mProvider != null) {
            text = mProvider.getDraftMessage(getChatId());
        }
        // When both the shared text and the draft are empty, nothing is written and the field
        // keeps its current content.
        if (!TextUtils.isEmpty(text)) {
            composeChat.setText(text);
            // Puts the cursor after the loaded text.
            composeChat.setSelection(composeChat.getText().length());
        }
    }
    //endregion

    //region Bound handlers
    /**
     * Offers the media that can be sent: camera photo or video, gallery image or video, a file,
     * or a location.
     */
    public void sendMediaMessage() {
        // Nothing can be attached while a message is being edited; enterEditMode also disables the
        // media button for that time.
        if (mProvider != null && mProvider.isEditingMode()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(R.array.chat_media_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index in R.array.chat_media_options and is matched
                        // against the MEDIA_* constants.
                        onMediaOptionSelected(which);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    public void cancelMessageEditing() {
        if (mProvider != null) {
            mProvider.cancelEditMode();
        }
    }
    //endregion

    private void onMediaOptionSelected(int option) {
        switch (option) {
            case MEDIA_CAMERA_IMAGE:
                ChatActivityPermissionsDispatcher.checkCameraPermissionsWithPermissionCheck(this);
                break;
            case MEDIA_CAMERA_VIDEO:
                ChatActivityPermissionsDispatcher.checkVideoCameraPermissionsWithPermissionCheck(this);
                break;
            case MEDIA_GALLERY_IMAGE:
                // Set before the check, because the dispatcher may call
                // checkFileStoragePermissions at once if storage is already granted, or later
                // after the permission dialog.
                mPendingGalleryImage = true;
                ChatActivityPermissionsDispatcher.checkFileStoragePermissionsWithPermissionCheck(this);
                break;
            case MEDIA_GALLERY_VIDEO:
                ChatActivityPermissionsDispatcher.checkVideoGalleryPermissionWithPermissionCheck(this);
                break;
            case MEDIA_FILE:
                mPendingGalleryImage = false;
                ChatActivityPermissionsDispatcher.checkFileStoragePermissionsWithPermissionCheck(this);
                break;
            case MEDIA_LOCATION:
                startActivityForResult(new Intent(this, MapsActivity.class), REQUEST_LOCATION);
                break;
            // An index outside the known rows does nothing.
            default:
                break;
        }
    }

    private void sendTextMessage() {
        // Posted to the UI thread because it is also reached from the morphing button's listener.
        runOnUiThread(() -> {
            if (composeChat == null || mProvider == null) {
                return;
            }
            // Trimmed, so a field holding only spaces sends nothing and is left as it is.
            final String text = composeChat.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            // In edit mode the text goes to the message being edited and the stored draft is not
            // touched.
            if (mProvider.isEditingMode() && mProvider.getEditingChatMessage() != null) {
                mProvider.sendEditedTextMessage(mProvider.getEditingChatMessage(), text);
                mProvider.cancelEditMode();
            } else {
                mProvider.sendTextMessage(text);
                // After a new message both the field and the stored draft are emptied, so the next
                // open finds no draft to restore.
                composeChat.setText("");
                mProvider.handleDraftMessage(getChatId(), "");
            }
        });
    }

    /**
     * With text (or while editing) the button sends; with an empty field it records a voice
     * message.
     */
    private void invalidateSendButton() {
        if (mSendMessageMorphingButton == null || composeChat == null) {
            return;
        }
        // For example, "  " trims to empty, so the button records; "hi", or any edit in progress,
        // makes it send.
        final boolean send = composeChat.getText().toString().trim().length() > 0
                || (mProvider != null && mProvider.isEditingMode());
        mSendMessageMorphingButton.morphInto(send ? MorphingButton.State.FIRST : MorphingButton.State.SECOND);
    }

    private void startRecordingTimer() {
        mRecordingStartedAt = System.currentTimeMillis();
        mRecordingTime.setText(AudioRecording.COUNTDOWN_START_TEXT);
        // Removing first keeps only one timer running if onStart is reported twice.
        mHandler.removeCallbacks(mRecordingTimer);
        mHandler.postDelayed(mRecordingTimer, 1000);
    }

    private void stopRecordingTimer() {
        mHandler.removeCallbacks(mRecordingTimer);
        if (mRecordingTime != null) {
            mRecordingTime.setText(AudioRecording.COUNTDOWN_START_TEXT);
        }
    }

    //region list helpers
    private boolean isAtBottom() {
        // An empty list, or one not yet set up, counts as being at the bottom, so the first
        // messages scroll into view and can be marked seen.
        if (mLayoutManager == null || mProvider == null || mProvider.getItemCount() == 0) {
            return true;
        }
        // For example, with 20 rows a last visible position of 19 is at the bottom and 18 is not.
        return mLayoutManager.findLastVisibleItemPosition() >= mProvider.getItemCount() - 1;
    }

    private void scrollToBottom() {
        if (recyclerViewChat != null && mProvider != null && mProvider.getItemCount() > 0) {
            recyclerViewChat.scrollToPosition(mProvider.getItemCount() - 1);
        }
    }

    private void showNewMessageIndicator() {
        mNewMessageText.setText(R.string.chat_notification_new);
        mNewMessage.setVisibility(View.VISIBLE);
    }

    private void hideNewMessageIndicator() {
        if (mNewMessage != null) {
            mNewMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the newest incoming message as seen once per message, and only while the screen
     * is in front.
     */
    private void markLastMessageSeen() {
        if (mProvider == null || !mInFront) {
            return;
        }
        final ChatMessage last = mProvider.getLastMessage();
        // A message without a server id, or the one already reported, is skipped, so repeated
        // scrolling does not send duplicate reports.
        if (last == null || last.getServerId() == null
                || Objects.equals(last.getServerId(), mLastSeenServerId)) {
            return;
        }
        mProvider.setChatMessageSeen(mLastSeenServerId);
        mLastSeenServerId = last.getServerId();
    }
    //endregion

    //region toolbar
    private ChatRoom findChatRoom() {
        // A missing room list means no room is found, and the callers then do nothing or show an
        // error.
        final ChatRoomList chatRoomList = ChatRoomProvider.INSTANCE.get();
        if (chatRoomList == null || chatRoomList.getChatRooms() == null) {
            return null;
        }
        // Linear search by chat id; the first room with the same id is returned.
        for (ChatRoom chatRoom : chatRoomList.getChatRooms()) {
            if (Objects.equals(chatRoom.getChatId(), getChatId())) {
                return chatRoom;
            }
        }
        return null;
    }

    private void invalidateTitle() {
        final ChatRoom chatRoom = findChatRoom();
        if (chatRoom == null || toolbar == null) {
            return;
        }
        toolbar.setTitle(chatRoom.getResolvedChatName());
        // Only filled while still null, so an id that markLastMessageSeen already stored is not
        // replaced by the room's value.
        if (mLastSeenServerId == null) {
            mLastSeenServerId = chatRoom.getLastMessageReadId();
        }
    }

    private void openChatInfo() {
        final ChatRoom chatRoom = findChatRoom();
        if (chatRoom == null) {
            // A room that is not yet in ChatRoomProvider cannot be shown, so a toast is the only
            // response.
            Toast.makeText(this, R.string.chat_info_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Direct chats and group chats have separate info screens; both receive the chat id under
        // CHAT_ID.
        final Intent intent = new Intent(this, chatRoom.isDirectChat()
                ? ChatInfoActivity.class : GroupChatInfoActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putString(CHAT_ID, chatRoom.getChatId());
        intent.putExtras(bundle);
        startActivity(intent);
    }
    //endregion

    //region GridChatActivity
    @Override
    public void chatOpened() {
        Log.d(tag, "chatOpened() called, chat = [" + getChatId() + "]");
        invalidateTitle();
        connectionStateUpdate();
    }

    @Override
    public void chatAdded() {
        invalidateTitle();
    }

    @Override
    public void chatDeleted() {
        Toast.makeText(this, R.string.chat_deleted_info, Toast.LENGTH_SHORT).show();
        // The room is gone, so the screen closes right after the toast.
        finish();
    }

    @Override
    public void chatClosed() {
        Log.d(tag, "chatClosed() called, chat = [" + getChatId() + "]");
        // Without this, a paging request cut off by the close would leave the spinner running.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * May be called off the main thread by the connection listener.
     */
    @Override
    public void connectionStateUpdate() {
        runOnUiThread(() -> {
            if (llConnectionState == null || tvConnectionState == null) {
                return;
            }
            // Connected hides the bar. Connecting, and any other state, show it with the matching
            // text.
            ConnectionManager.ConnState connState = getGrid().getConnectionManager().getConnectionState();
            if (connState == ConnectionManager.ConnState.CONNECTED) {
                tvConnectionState.setText(R.string.connection_connected);
                llConnectionState.setVisibility(View.GONE);
            } else if (connState == ConnectionManager.ConnState.CONNECTING) {
                llConnectionState.setVisibility(View.VISIBLE);
                tvConnectionState.setText(R.string.connection_connecting);
            } else {
                llConnectionState.setVisibility(View.VISIBLE);
                tvConnectionState.setText(R.string.connection_not_connected);
            }
        });
    }

    @Override
    public void chatMembersLoaded() {
        if (mProvider != null) {
            mProvider.setMembers(getMembers());
            // The provider gets the new member list and every row is rebound.
            mAdapter.notifyDataSetChanged();
        }
        invalidateTitle();
    }

    @Override
    public void chatMessageAdded(ChatMessage message) {
        if (mProvider == null) {
            return;
        }
        // Taken before the row is added. Afterwards the new last row would not be visible yet, and
        // the list would count as scrolled up.
        final boolean wasAtBottom = isAtBottom();
        mProvider.addItem(message);
        // Own messages always scroll down. An incoming message only scrolls the list if the user
        // was already at the bottom; otherwise the indicator appears.
        if (wasAtBottom || message.getDirection() == ChatMessage.Direction.OUTGOING) {
            scrollToBottom();
            markLastMessageSeen();
        } else {
            showNewMessageIndicator();
        }
    }

    @Override
    public void chatMessageRemoved(ChatMessage message) {
        if (mProvider != null) {
            mProvider.removeItem(message);
        }
    }

    /**
     * Only messages already in the list are updated; an update never adds a row.
     */
    @Override
    public void chatMessageUpdated(ChatMessage message) {
        if (mProvider != null && mProvider.getData().contains(message)) {
            mProvider.addItem(message);
        }
    }

    @Override
    public void chatMessageStatusUpdated(ChatMessage message) {
        // Same rule as chatMessageUpdated. List.contains finds the row through ChatMessage.equals.
        if (mProvider != null && mProvider.getData().contains(message)) {
            mProvider.addItem(message);
        }
    }

    @Override
    public void chatHistoryReceived(List<ChatMessage> messages) {
        if (mProvider == null) {
            return;
        }
        // Stops the pull-to-refresh spinner, however the load was started.
        refreshLayout.setRefreshing(false);
        // setData replaces the whole list. The bottom check is taken before it, for the same
        // reason as in chatMessageAdded.
        final boolean wasAtBottom = isAtBottom();
        mProvider.setData(messages);
        if (wasAtBottom) {
            scrollToBottom();
            markLastMessageSeen();
        }
    }

    @Override
    public void chatHistoryReceivedOlder(List<ChatMessage> messages) {
        // An older page neither scrolls the list nor marks anything seen.
        refreshLayout.setRefreshing(false);
        if (mProvider != null) {
            mProvider.addOlderData(messages);
        }
    }

    @Override
    public void chatHistoryReceivedError(String errorMessage) {
        Log.e(tag, "chatHistoryReceivedError: " + errorMessage);
        // The spinner has to stop on failure too, or it would keep spinning.
        refreshLayout.setRefreshing(false);
    }
    //endregion

    //region ChatModeChangeCallback
    @Override
    public void enterEditMode(ChatMessage message) {
        // A message without data leaves the field as it was. The cancel button then shows, and the
        // media button stays disabled until exitEditMode.
        if (message.getChatMessageData() != null) {
            composeChat.setText(message.getChatMessageData().getText());
            composeChat.setSelection(composeChat.getText().length());
        }
        btnCancelEditButton.setVisibility(View.VISIBLE);
        btnMediaSendButton.setEnabled(false);
        composeChat.requestFocus();
        KeyboardUtils.openSoftInput(composeChat, this);
        invalidateSendButton();
    }

    /**
     * Leaving the edit brings back the draft that was there before, if any.
     */
    @Override
    public void exitEditMode() {
        btnCancelEditButton.setVisibility(View.GONE);
        btnMediaSendButton.setEnabled(true);
        String draft = getChatId() != null ? mProvider.getDraftMessage(getChatId()) : null;
        // A null draft gives an empty field, so the edited text does not stay in the composer.
        composeChat.setText(draft == null ? "" : draft);
        KeyboardUtils.closeSoftInput(composeChat, this);
        invalidateSendButton();
    }
    //endregion

    //region CheckStoragePermissionCallback
    @Override
    public void checkStoragePermissionToAccessMedia(ChatMessage message, boolean playAction, LocalPlaybackCallback playbackCallback) {
        // All three storage requests share one permission-checked method. The generated dispatcher
        // calls checkStoragePermission with these arguments once WRITE_EXTERNAL_STORAGE is
        // granted.
        ChatActivityPermissionsDispatcher.checkStoragePermissionWithPermissionCheck(this, message, playAction, playbackCallback);
    }

    @Override
    public void checkStoragePermissionToDownloadAllMessages() {
        // A null message asks for every pending media file to be downloaded.
        ChatActivityPermissionsDispatcher.checkStoragePermissionWithPermissionCheck(this, null, false, null);
    }

    @Override
    public void checkStoragePermissionToDownloadMessage(ChatMessage message) {
        ChatActivityPermissionsDispatcher.checkStoragePermissionWithPermissionCheck(this, message, false, null);
    }
    //endregion

    //region Runtime permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The generated dispatcher matches the request code and calls the fitting
        // @NeedsPermission, @OnPermissionDenied or @OnNeverAskAgain method.
        ChatActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void checkCameraPermissions() {
        // Each pick uses a new toolkit; the photo arrives in imageCallback.
        new MediaToolkit(this).source(new CameraImageSource()).obtainImage(imageCallback);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void checkVideoCameraPermissions() {
        new MediaToolkit(this).videoSource(new CameraVideoSource()).obtainVideo(videoCallback);
    }

    /**
     * Either a gallery image or any supported file, depending on what was picked in the media
     * dialog.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void checkFileStoragePermissions() {
        if (mPendingGalleryImage) {
            new MediaToolkit(this).source(new GalleryImageSource()).obtainImage(imageCallback);
        } else {
            // The picker is limited to the MIME types that the Grid file storage accepts, copied
            // into a set.
            new MediaToolkit(this)
                    .fileSource(new ContentFileSource())
                    .supportedFileTypes(new HashSet<>(getGrid().getFileStorageHelperInternal().getSupportedMimeTypes()))
                    .obtainFile(fileCallback);
        }
    }

    /**
     * Holding the button records; this only means recording is now allowed.
     */
    @NeedsPermission({Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void checkRecordAudioPermission() {
        Log.d(tag, "checkRecordAudioPermission: recording allowed");
    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void checkVideoGalleryPermission() {
        // Gallery videos are limited to the types FileUtils lists as supported.
        new MediaToolkit(this)
                .videoSource(new GalleryVideoSource())
                .supportedFileTypes(FileUtils.getVideoSupportedTypes())
                .obtainVideo(videoCallback);
    }

    /**
     * Without a message every pending media file is downloaded. A message that is not downloaded
     * yet is downloaded; a downloaded one is opened, or played when it is audio.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void checkStoragePermission(ChatMessage message, boolean isReattach, LocalPlaybackCallback callback) {
        if (mProvider == null) {
            return;
        }
        if (message == null) {
            mProvider.downloadAllMediaFiles();
            return;
        }
        // Messages without media have nothing to download or open.
        if (!message.isMultimediaMessage()) {
            return;
        }
        if (!message.hasBeenDownloaded()) {
            // A transfer already running is not started again.
            if (message.getState() != ChatMessage.State.DOWNLOADING
                    && message.getState() != ChatMessage.State.UPLOADING) {
                mProvider.downloadFile(message);
            }
            return;
        }
        // Dispatches by type string; any other type does nothing.
        switch (message.getMessageType()) {
            case "image":
                mProvider.openImageViewer(message);
                break;
            case "video":
                mProvider.openVideoViewer(message);
                break;
            case "file":
                mProvider.openFileViewer(message);
                break;
            case "audio":
                // Audio only plays when the adapter supplied a playback callback. A download-only
                // request passes null and does nothing for an audio message that is already
                // downloaded.
                if (callback != null) {
                    mProvider.handleLocalPlayBack(message, isReattach, callback);
                }
                break;
            default:
                break;
        }
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void cameraOrStoragePermissionsDenied() {
        Toast.makeText(this, R.string.user_profile_edit_camera_and_storage_permissions_required, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void cameraOrStorageNeverAskAgain() {
        showPermissionSettingsDialog(R.string.user_profile_edit_permissions_dialog_message_storage_and_camera);
    }

    /**
     * Uses the camera-and-storage text even though this set also holds RECORD_AUDIO.
     */
    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void cameraOrStorageOrAudioPermissionsDenied() {
        Toast.makeText(this, R.string.user_profile_edit_camera_and_storage_permissions_required, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void cameraOrStorageOrAudioNeverAskAgain() {
        showPermissionSettingsDialog(R.string.user_profile_edit_permissions_dialog_message_storage_and_camera);
    }

    /**
     * Covers the read-plus-write storage set, which both checkFileStoragePermissions and
     * checkVideoGalleryPermission request.
     */
    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void readAndWriteStoragePermissionDenied() {
        Toast.makeText(this, R.string.user_profile_edit_storage_permission_required, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void readAndWriteStorageNeverAskAgain() {
        showPermissionSettingsDialog(R.string.user_profile_edit_permissions_dialog_message_storage);
    }

    @OnPermissionDenied({Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void recordPermissionDenied() {
        Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain({Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void recordAudioNeverAskAgain() {
        showPermissionSettingsDialog(R.string.permission_never_ask_record_audio);
    }

    /**
     * Covers checkStoragePermission, the only request for write storage alone.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void storagePermissionDenied() {
        Toast.makeText(this, R.string.user_profile_edit_storage_permission_required, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void storageNeverAskAgain() {
        showPermissionSettingsDialog(R.string.user_profile_edit_permissions_dialog_message_storage);
    }

    /**
     * The request can no longer be shown, so the user is offered the app's system settings.
     */
    private void showPermissionSettingsDialog(int messageResId) {
        // Not cancelable by tapping outside, so the user has to choose cancel or settings.
        new AlertDialog.Builder(this)
                .setTitle(R.string.user_profile_edit_permissions_dialog_title)
                .setMessage(messageResId)
                .setCancelable(false)
                .setNegativeButton(R.string.permissions_dialog_cancel, null)
                .setPositiveButton(R.string.permissions_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI opens this app's details page in the system settings.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .show();
    }
    //endregion

    //region Media toolkit
    private final ImageCallback imageCallback = new ImageCallback() {
        @Override
        public void onImage(final File image) {
            // The send runs on the UI thread, whatever thread the toolkit calls back on.
            runOnUiThread(() -> {
                if (mProvider != null) {
                    mProvider.sendImageMessage(image);
                }
            });
        }

        @Override
        public void onCancel(MediaToolkit.CANCEL cancelType) {
            // A cancelled pick is only logged; nothing is sent.
            Log.d(tag, "Image cancelled: " + cancelType);
        }

        @Override
        public void onError(MediaToolkit.ERROR errorType) {
            showMediaError(errorType);
        }
    };

    private final VideoCallback videoCallback = new VideoCallback() {
        @Override
        public void onVideo(final File file) {
            runOnUiThread(() -> {
                if (mProvider != null) {
                    mProvider.sendVideoMessage(file);
                }
            });
        }

        @Override
        public void onCancel() {
            Log.d(tag, "Video cancelled");
        }

        @Override
        public void onError(MediaToolkit.ERROR reason) {
            showMediaError(reason);
        }
    };

    private final FileCallback fileCallback = new FileCallback() {
        @Override
        public void onFile(final File file) {
            runOnUiThread(() -> {
                if (mProvider != null) {
                    mProvider.sendFileMessage(file);
                }
            });
        }

        @Override
        public void onError(MediaToolkit.ERROR error) {
            showMediaError(error);
        }

        @Override
        public void onCancel() {
            Log.d(tag, "File cancelled");
        }
    };

    private void showMediaError(final MediaToolkit.ERROR error) {
        Log.e(tag, "Media toolkit error: " + error);
        runOnUiThread(() -> {
            // The error is logged at once, and the toast is skipped if the activity is already
            // finishing.
            if (isFinishing()) {
                return;
            }
            // Timeout and cropping errors have their own texts; every other error shows the
            // generic unavailable message.
            if (error == MediaToolkit.ERROR.TIMEOUT_ERROR) {
                Toast.makeText(this, R.string.media_toolkit_timeout_error, Toast.LENGTH_SHORT).show();
            } else if (error == MediaToolkit.ERROR.CROPPING_ERROR) {
                Toast.makeText(this, R.string.media_toolkit_cropping_error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.media_toolkit_unavailable_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void setToolkit(MediaToolkit toolkit) {
        // Kept so that onActivityResult can pass camera, gallery and file results back to this
        // toolkit.
        mToolkit = toolkit;
    }

    @Override
    public File createImageFile() throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds its own random digits after the prefix, giving names such as
        // <millis>_<digits>.jpg. If getExternalFilesDir returns null, the system temp directory is
        // used.
        return File.createTempFile(System.currentTimeMillis() + "_", ".jpg", storageDir);
    }

    @Override
    public File createVideoFile() throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Same naming as createImageFile, with .mp4 in the movies folder.
        return File.createTempFile(System.currentTimeMillis() + "_", ".mp4", storageDir);
    }

    /**
     * Named "<name>_<millis>.<extension>", so FileUtils.getOriginalFileName gives the picked
     * file's name back when it is sent.
     */
    @Override
    public File createFile(String fileName, String fileExtension) throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Falls back to internal storage when no external folder is available.
        if (storageDir == null) {
            storageDir = getFilesDir();
        }
        // For example, name "report" with extension "pdf" gives report_<millis>.pdf. A missing
        // name becomes "file", and a missing extension adds no dot.
        String name = TextUtils.isEmpty(fileName) ? "file" : fileName;
        String suffix = TextUtils.isEmpty(fileExtension) ? "" : "." + fileExtension;
        File file = new File(storageDir, name + "_" + System.currentTimeMillis() + suffix);
        // An existing file is reused as it is; a failed create becomes an IOException.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Could not create " + file.getAbsolutePath());
        }
        return file;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCATION) {
            if (resultCode == RESULT_OK && data != null && mProvider != null) {
                // Missing extras fall back to latitude and longitude 0 and zoom 15.
                double latitude = data.getDoubleExtra(MapsActivity.LATITUDE, 0);
                double longitude = data.getDoubleExtra(MapsActivity.LONGITUDE, 0);
                float zoom = data.getFloatExtra(MapsActivity.ZOOM, 15);
                mProvider.sendLocationMessage(latitude, longitude, zoom);
            }
            // A location result never reaches the toolkit, even when the pick was cancelled.
            return;
        }
        // Camera, gallery and file results wake the waiting toolkit source.
        if (mToolkit != null) {
            mToolkit.onActivityResult(requestCode, resultCode, data);
        }
    }
    //endregion
}
