/*
 * Keeps the ordered list of chat messages behind a RecyclerView adapter and carries out the
 * actions a chat screen triggers on them. Messages come in through setData, addOlderData and
 * addItem. Each one is matched by equals against the list and either replaces an existing row or
 * is inserted, and every change is reported to the ChatAdapter with a matching notify call.
 * Sending, downloading and deleting go through the chat room manager obtained from GridProvider,
 * and their callbacks are posted to the ChatActivity UI thread before they touch the list. The
 * WithPermissionCheck methods pass their request to CheckStoragePermissionCallback, while edit
 * mode is tracked in chatMode and editChatMessage and reported to the host's
 * ChatModeChangeCallback.
 */
package io.summa.coligo.softphone.adapter.chat;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.chat.ChatDeleteMessageCallback;
import io.summa.coligo.grid.chat.ChatFileTransferCallback;
import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.meetings.GetMeetingUrlCallback;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.grid.settings.SettingsStateProvider;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.helper.MeetingsHelper;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;
import io.summa.coligo.softphone.util.AppConnectionInfo;
import io.summa.coligo.softphone.utils.FileUtils;
import io.summa.coligo.softphone.utils.TimeUtils;
import io.summa.coligo.softphone.utils.localplayback.LocalPlayback;
import io.summa.coligo.softphone.utils.localplayback.LocalPlaybackCallback;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data source and action handler for a chat adapter. setAdapter must be called before setData,
 * addOlderData or any edit-mode change, because those dereference mAdapter without a null check.
 */
public class ChatAdapterProvider {

    public static final String TAG = ChatAdapterProvider.class.getSimpleName();
    private static final String TEXT_MIME = "text/plain";
    private static final String AUDIO_MIME = "audio/*";
    private static final String VIDEO_MIME = "video/*";
    /**
     * Same value as RecyclerView's own no-position marker (-1), so it can be compared directly
     * with getAdapterPosition results.
     */
    private final int NO_POSITION = -1;
    /**
     * Single player shared by every audio row; the message being played is stored on it as
     * additional information so a deletion can be matched to it.
     */
    private final LocalPlayback mLocalPlayback;
    private ChatAdapter mAdapter;
    /**
     * Ordered oldest first: older pages are prepended at index 0 and new messages appended, so the
     * last element is the newest message.
     */
    private CopyOnWriteArrayList<ChatMessage> mData;
    /**
     * Roster used to resolve display names, presence codes and avatars of message senders by
     * matching the sender id against RosterUser.ID.
     */
    private CopyOnWriteArrayList<RosterUser> mMembers;
    private final Context mContext;
    /**
     * The same object as mContext, cast in the constructor; the context must therefore implement
     * ChatModeChangeCallback or construction fails with ClassCastException.
     */
    private final ChatModeChangeCallback chatModeChangeCallback;
    private final SharedPreferencesAppManager sharedPreferences;
    private final CheckStoragePermissionCallback mCheckStoragePermissionCallback;

    /**
     * Message currently being edited; non-null only while chatMode is EDIT_MESSAGE.
     */
    private ChatMessage editChatMessage;
    private CHAT_MODE chatMode = CHAT_MODE.REGULAR;

    /**
     * The context is also cast to ChatActivity by every asynchronous callback below, so it must be
     * that activity as well as a ChatModeChangeCallback.
     */
    public ChatAdapterProvider(final Context context,
                               final CopyOnWriteArrayList<RosterUser> members,
                               final CheckStoragePermissionCallback callback) {

        mContext = context;
        mMembers = members;


        mData = new CopyOnWriteArrayList<>();
        mLocalPlayback = new LocalPlayback(context);
        chatModeChangeCallback = (ChatModeChangeCallback) context;
        sharedPreferences = new SharedPreferencesAppManager(context);
        mCheckStoragePermissionCallback = callback;

    }

    /**
     * Replaces the roster reference; rows are not refreshed here, so already bound rows keep their
     * old names until rebound.
     */
    public void setMembers(final CopyOnWriteArrayList<RosterUser> members) {

        mMembers = members;

    }

    public void setAdapter(final ChatAdapter adapter) {

        mAdapter = adapter;

    }

    /**
     * Merges a batch into the list: a message already present (by equals) overwrites its old entry
     * in place, and any other message is appended at the end. For example, with mData [A, B] and
     * input [B', C], where B' equals B, the result is [A, B', C]. The whole list is then
     * invalidated and an auto-download of media is attempted. Null input is ignored and the
     * adapter is not notified.
     */
    public synchronized void setData(List<ChatMessage> chatMessages) {

        if (chatMessages == null) {
            return;
        }

        // Iterates over a private copy of the caller's list rather than the list itself.
        final LinkedList<ChatMessage> uniqueMessages = new LinkedList<>(chatMessages);
        int position;

        for (ChatMessage message : uniqueMessages) {

            if (mData.contains(message)) {
                position = mData.indexOf(message);
                mData.set(position, message);
            } else {
                mData.add(message);
            }

        }

        // A full refresh is used because the batch can mix in-place replacements and appends at
        // several positions.
        mAdapter.notifyDataSetChanged();
        downloadAllMediaIfNeeded();

    }

    /**
     * Prepends an older page while keeping its order. Walking the input from the end and inserting
     * each item at index 0 leaves the block in input order: mData [D] with input [A, B, C] becomes
     * [C, D], then [B, C, D], then [A, B, C, D]. Messages already in the list are skipped, so only
     * the new ones are counted.
     */
    public void addOlderData(List<ChatMessage> messages) {

        if (messages == null) {
            return;
        }

        int newlyInsertedMessages = 0;

        for (int i = messages.size() - 1; i >= 0; i--) {
            if (!mData.contains(messages.get(i))) {
                mData.add(0, messages.get(i));
                newlyInsertedMessages++;
            }
        }

        // Skipping the notification when nothing was inserted avoids an empty range insert and a
        // needless auto-download pass.
        if (messages.size() > 0 && newlyInsertedMessages > 0) {
            notifyOlderDataInserted(newlyInsertedMessages);
        }


    }

    /**
     * All insertions went to the front, so the new rows are exactly positions 0 to insertedCount -
     * 1.
     */
    private void notifyOlderDataInserted(int insertedCount) {

        mAdapter.notifyItemRangeInserted(0, insertedCount);
        downloadAllMediaIfNeeded();

    }

    public ChatMessage getItem(int index) {

        return mData.get(index);

    }

    public int getItemCount() {

        if (mData == null) {
            return 0;
        }

        return mData.size();

    }

    /**
     * Stable id for the adapter, derived from the message's local UUID. A malformed UUID string
     * makes UUID.fromString throw IllegalArgumentException, which is logged and mapped to id 0.
     */
    long getItemId(int position) {

        try {
            return parseLongFromUUID(mData.get(position).getLocalId());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
            return 0;
        }

    }

    private int getMessagePosition(final ChatMessage message) {

        return mData.indexOf(message);

    }

    /**
     * Null or empty strings give 0. Otherwise the top 64 bits are shifted right by 36, keeping
     * their upper 28 bits. For "00000010-0000-...", the most significant bits are 2^36 and the
     * result is 1. The shift is arithmetic, so a UUID whose first hex digit is 8 or higher yields
     * a negative id.
     */
    private long parseLongFromUUID(String UUIDString) throws IllegalArgumentException {

        if (UUIDString == null || TextUtils.isEmpty(UUIDString)) {
            return 0;
        }

        final UUID uuid = UUID.fromString(UUIDString);

        return uuid.getMostSignificantBits() >> 36;

    }

    /**
     * Finds the adapter position of the row that contains a clicked view, or NO_POSITION when the
     * view is null, belongs to no view holder, or its holder is not currently bound to a position.
     */
    private int getMessagePosition(final View view) {

        if (view == null) {
            Log.e(TAG, "getPosition: view null");
            return NO_POSITION;
        }

        final RecyclerView.ViewHolder viewHolder = RecyclerViewAdapterUtils.getViewHolder(view);

        if (viewHolder == null) {
            Log.e(TAG, "expandToggled:  recycler view does not exist");
            return NO_POSITION;
        }

        final int position = viewHolder.getAdapterPosition();

        if (position == NO_POSITION) {
            Log.e(TAG, "expandToggled: no position");
            return NO_POSITION;
        }

        return position;

    }

    /**
     * Entry point for single messages, for example the onSuccess of a send. A message already in
     * the list (by equals) is treated as an update. Otherwise it is appended as the newest row,
     * and media auto-download is started unless the message is still being transferred.
     */
    public void addItem(final ChatMessage chatMessage) {

        if (resolveMessageIndex(chatMessage) > -1) {
            updateItem(chatMessage);
        } else {
            // The list is created in the constructor; this guards the append in case it is absent.
            if (mData == null) {
                mData = new CopyOnWriteArrayList<>();
            }
            mData.add(chatMessage);
            if (mAdapter != null) {
                // Looked up again rather than taken as size - 1, so it reflects the list after the
                // append.
                int position = mData.indexOf(chatMessage);
                mAdapter.notifyItemInserted(position);
                // The row before was the last one, the only one that shows a status mark.
                if (position > 0) {
                    mAdapter.notifyItemChanged(position - 1);
                }
            }

            // Messages mid-upload or mid-download already have a transfer running, so no second
            // download is requested for them.
            if (chatMessage.getState() != ChatMessage.State.UPLOADING &&
                    chatMessage.getState() != ChatMessage.State.DOWNLOADING) {
                downloadMediaIfNeeded(chatMessage);
            }
        }


    }

    /**
     * Requests a download of one message through the storage-permission callback, but only for
     * media that is not yet on the device and only when the auto-download preference is on and
     * Wi-Fi is active.
     */
    private void downloadMediaIfNeeded(ChatMessage chatMessage) {

        if (
                chatMessage.isMultimediaMessage() &&
                        !chatMessage.hasBeenDownloaded() &&
                        checkAutoDownloadConditions()
        ) {
            downloadFileWithPermissionCheck(chatMessage);
        }
    }

    /**
     * Replaces a known message with a newer copy and refreshes its row; a message not in the list
     * is ignored. A deleted audio message first stops local playback if that message is the one
     * playing.
     */
    private void updateItem(final ChatMessage chatMessage) {

        if (chatMessage.isDeleted() && chatMessage.getMessageType().equals("audio")) {
            stopPaybackIfMessageWasDeleted(chatMessage);
        }
        resolveMessageAndInvalidate(chatMessage);


    }

    /**
     * Matching uses ChatMessage.equals, so the incoming object can be a fresh instance that
     * carries new state such as progress, deletion or edits.
     */
    private void resolveMessageAndInvalidate(final ChatMessage chatMessage) {

        int index = resolveMessageIndex(chatMessage);

        if (index > -1) {
            mData.set(index, chatMessage);
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(index);
            }
        }


    }

    /**
     * Removes by equals match and notifies only that position, letting the rows after it shift up.
     */
    public void removeItem(final ChatMessage chatMessage) {

        int index = resolveMessageIndex(chatMessage);

        if (index > -1) {
            mData.remove(index);
            if (mAdapter != null) {
                mAdapter.notifyItemRemoved(index);
            }
        }

    }

    /**
     * Returns the signed-in user's username for the user's own messages. Otherwise it returns the
     * DISPLAY_NAME of the first roster member whose id matches the sender, or an empty string when
     * nobody matches or reading the user id throws GeneralSecurityException.
     */
    public String getDisplayName(ChatMessage chatMessage) {

        String displayName = "";

        AuthModel authModel = AuthModelProvider.INSTANCE.getActiveModel();

        try {
            if (chatMessage.getFromId().equals(authModel.getUserId())) {
                return authModel.getUsername();
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }

        for (RosterUser user : mMembers) {
            if (chatMessage.getFromId().equals(user.getFieldValue(RosterUser.ID))) {
                displayName = user.getFieldValue(RosterUser.DISPLAY_NAME);
                break;
            }
        }

        return displayName;

    }

    /**
     * First roster entry whose id equals the sender id, or null when the sender is not in the
     * roster.
     */
    public RosterUser getUser(ChatMessage chatMessage) {

        for (RosterUser user : mMembers) {
            if (chatMessage.getFromId().equals(user.getFieldValue(RosterUser.ID))) {
                return user;
            }
        }
        return null;

    }

    /**
     * Rebinds every message sent by this user so rows show the new presence. updateItem writes
     * into mData while this loop runs; that is allowed because a CopyOnWriteArrayList iterator
     * works on a snapshot and does not throw ConcurrentModificationException.
     */
    public void updatePresence(final RosterUser user) {

        for (ChatMessage chatMessage : mData) {
            if (chatMessage.getFromId().equals(user.getFieldValue(RosterUser.ID))) {
                updateItem(chatMessage);
            }
        }

    }

    /**
     * The user's own messages always report "online". Other senders get the roster PRESENCE_CODE,
     * or an empty string if not found. A GeneralSecurityException while reading the own id falls
     * through to the roster lookup.
     */
    public String resolvePresence(ChatMessage chatMessage) {

        String presence = "";
        AuthModel authModel = AuthModelProvider.INSTANCE.getActiveModel();

        if (authModel != null) {
            try {
                if (chatMessage.getFromId().equals(authModel.getUserId())) {
                    return "online";
                }
            } catch (GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        for (RosterUser user : mMembers) {
            if (chatMessage.getFromId().equals(user.getFieldValue(RosterUser.ID))) {
                presence = user.getFieldValue(RosterUser.PRESENCE_CODE);
                break;
            }
        }

        return presence;

    }

    /**
     * For the user's own messages, the avatar comes from the local settings. If settings are
     * unavailable, or reading the id fails, the sender is looked up in the roster like anyone
     * else. The stored avatar value is turned into a download link, and an empty string means no
     * avatar could be resolved.
     */
    public String resolveAvatar(ChatMessage chatMessage) {

        String avatar = "";

        AuthModel authModel = AuthModelProvider.INSTANCE.getActiveModel();

        if (authModel != null) {
            try {
                if (chatMessage.getFromId().equals(authModel.getUserId())) {
                    SettingsState settingsState = SettingsStateProvider.INSTANCE.getSettings();
                    if (settingsState != null) {
                        return createAvatarLink(
                                settingsState.getValue(SettingsState.AVATAR)
                        );
                    }
                }
            } catch (GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        for (RosterUser user : mMembers) {
            if (chatMessage.getFromId().equals(user.getFieldValue(RosterUser.ID))) {
                avatar = createAvatarLink(
                        user.getFieldValue(RosterUser.AVATAR)
                );
                break;
            }
        }

        return avatar;

    }

    /**
     * Returns an empty string when no Avatar service is available from AvatarProvider.
     */
    private String createAvatarLink(final String avatar) {

        final Avatar apiAvatar = AvatarProvider.INSTANCE.getAvatar();

        if (apiAvatar != null) {
            return apiAvatar.getAvatarDownloadLink(avatar);
        }

        return "";

    }

    public File getFile(ChatMessage chatMessage) {

        return GridProvider.INSTANCE.obtain(mContext)
                .getChatRoomManager()
                .getFile(chatMessage);

    }

    /**
     * The oldest loaded message (index 0) is passed as the anchor for the next older page; with an
     * empty list nothing is requested.
     */
    public void getOlderMessages() {

        if (mData != null && mData.size() > 0) {
            GridProvider.INSTANCE.obtain(mContext)
                    .getChatRoomManager()
                    .getOlderChatMessages(mData.get(0));
        }

    }

    /**
     * The image, video and file variants make the same callback call with startPlayback false and
     * no playback callback; the message itself is what distinguishes them.
     */
    public void openImageViewerWithPermissionCheck(final ChatMessage chatMessage) {

        mCheckStoragePermissionCallback.checkStoragePermissionToAccessMedia(chatMessage, false, null);

    }

    public void openImageViewer(final ChatMessage chatMessage) {

        // The viewer URI is built by appending the file's absolute path to a fixed prefix, rather
        // than through FileProvider as the share path does.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://io.summa.coligo.softphone" +
                        getFile(chatMessage).getAbsolutePath()),
                "image/*");
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);

    }

    public void openVideoViewerWithPermissionCheck(final ChatMessage chatMessage) {

        mCheckStoragePermissionCallback.checkStoragePermissionToAccessMedia(chatMessage, false, null);

    }

    public void openVideoViewer(final ChatMessage chatMessage) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://io.summa.coligo.softphone" +
                        getFile(chatMessage).getAbsolutePath()),
                "video/*");
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);

    }

    public void openFileViewerWithPermissionCheck(final ChatMessage chatMessage) {

        mCheckStoragePermissionCallback.checkStoragePermissionToAccessMedia(chatMessage, false, null);

    }

    /**
     * The MIME type comes from the message data, so a type no installed app handles raises
     * ActivityNotFoundException, which is caught here and shown to the user as a toast.
     */
    public void openFileViewer(final ChatMessage chatMessage) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://io.summa.coligo.softphone" +
                        getFile(chatMessage).getAbsolutePath()),
                chatMessage.getChatMessageData().getType());
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "openFileViewer: ", ex);
            Toast.makeText(mContext,
                    mContext.getResources().getString(R.string.chat_media_file_no_supported_application),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Deleted messages are not downloaded. Progress and success both replace the row through
     * updateItem on the UI thread, so the row re-renders with each new state.
     */
    public void downloadFile(final ChatMessage chatMessage) {

        if (chatMessage.isDeleted()) {
            return;
        }

        GridProvider.INSTANCE.obtain(mContext)
                .getChatRoomManager()
                .downloadFile(chatMessage, new ChatFileTransferCallback() {

                    @Override
                    public void onSuccess(final ChatMessage chatMessage, String filePath, File file) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateItem(chatMessage);
                            }
                        });

                    }

                    @Override
                    public void onProgress(final ChatMessage chatMessage, int progress) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateItem(chatMessage);
                            }
                        });

                    }

                    @Override
                    public void onError(final ChatMessage chatMessage, final GridError gridError) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Only this one error code removes the row; other download errors
                                // leave it as it is.
                                if (Objects.equals(gridError.getErrorCode(), "11313")) {
                                    removeItem(chatMessage);
                                }

                            }
                        });

                    }
                });

    }

    /**
     * Sends an image with an empty caption. onSuccess adds the returned message, which becomes an
     * update if a row for it already exists. onProgress only affects a row already in the list,
     * and one error code removes the row.
     */
    public void sendImageMessage(final File file) {

        GridProvider.INSTANCE.obtain(mContext)
                .getChatRoomManager()
                .sendImageMessage(file.getAbsolutePath(), "", new ChatFileTransferCallback() {

                    @Override
                    public void onSuccess(final ChatMessage chatMessage, String filePath, File file) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addItem(chatMessage);
                            }
                        });

                    }

                    @Override
                    public void onProgress(final ChatMessage chatMessage, int progress) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateItem(chatMessage);
                            }
                        });

                    }

                    @Override
                    public void onError(final ChatMessage chatMessage, final GridError gridError) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (Objects.equals(gridError.getErrorCode(), "11313")) {
                                    removeItem(chatMessage);
                                }

                            }
                        });

                    }
                });

    }

    /**
     * Same flow as sendImageMessage, for a video file.
     */
    public void sendVideoMessage(final File file) {

        GridProvider.INSTANCE.obtain(mContext)
                .getChatRoomManager()
                .sendVideoMessage(file.getAbsolutePath(), "", new ChatFileTransferCallback() {

                    @Override
                    public void onSuccess(final ChatMessage chatMessage, String filePath, File file) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addItem(chatMessage);
                            }
                        });

                    }

                    @Override
                    public void onProgress(final ChatMessage chatMessage, int progress) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateItem(chatMessage);
                            }
                        });

                    }

                    @Override
                    public void onError(final ChatMessage chatMessage, final GridError gridError) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (Objects.equals(gridError.getErrorCode(), "11313")) {
                                    removeItem(chatMessage);
                                }

                            }
                        });

                    }
                });

    }

    /**
     * The name shown to recipients is taken from FileUtils.getOriginalFileName on the local file
     * name rather than from the local name itself.
     */
    public void sendFileMessage(final File file) {

        String originalFileName = FileUtils.getOriginalFileName(file.getName());

        GridProvider.INSTANCE.obtain(mContext)
                .getChatRoomManager()
                .sendFileMessage(file.getAbsolutePath(), originalFileName, "",
                        new ChatFileTransferCallback() {

                            @Override
                            public void onSuccess(final ChatMessage chatMessage, String filePath, File file) {

                                ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addItem(chatMessage);
                                    }
                                });

                            }

                            @Override
                            public void onProgress(final ChatMessage chatMessage, int progress) {

                                ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateItem(chatMessage);
                                    }
                                });

                            }

                            @Override
                            public void onError(final ChatMessage chatMessage, final GridError gridError) {

                                ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (Objects.equals(gridError.getErrorCode(), "11313")) {
                                            removeItem(chatMessage);
                                        }

                                    }
                                });

                            }
                        });

    }

    /**
     * Returns the live list itself, so changes made by the caller change the adapter's data
     * without any notify call.
     */
    public CopyOnWriteArrayList<ChatMessage> getData() {
        return mData;
    }

    /**
     * Returns the equals-based position, or -1 for an empty list or a message that is not present.
     */
    private int resolveMessageIndex(final ChatMessage chatMessage) {
        if (getItemCount() == 0) {
            return -1;
        }
        if (mData.contains(chatMessage)) {
            return mData.indexOf(chatMessage);
        }
        return -1;

    }

    /**
     * Same flow as sendImageMessage, for an audio recording.
     */
    public void sendAudioMessage(final File file) {

        GridProvider.INSTANCE.obtain(mContext)
                .getChatRoomManager()
                .sendAudioMessage(file.getAbsolutePath(), "", new ChatFileTransferCallback() {

                    @Override
                    public void onSuccess(final ChatMessage chatMessage, String path, File file) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addItem(chatMessage);
                            }
                        });

                    }

                    @Override
                    public void onProgress(final ChatMessage chatMessage, int progress) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateItem(chatMessage);
                            }
                        });

                    }

                    @Override
                    public void onError(final ChatMessage chatMessage, final GridError gridError) {

                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (Objects.equals(gridError.getErrorCode(), "11313")) {
                                    removeItem(chatMessage);
                                }

                            }
                        });

                    }
                });

    }

    /**
     * Stops playback only when the player is playing a ChatMessage whose server id equals the
     * given message's server id; playback of any other message continues.
     */
    private void stopPaybackIfMessageWasDeleted(final ChatMessage chatMessage) {

        if (mLocalPlayback != null &&
                mLocalPlayback.isPlaying() &&
                mLocalPlayback.getAdditionalInformation() != null &&
                mLocalPlayback.getAdditionalInformation() instanceof ChatMessage &&
                ((ChatMessage) mLocalPlayback.getAdditionalInformation()).getServerId().equals(chatMessage.getServerId())) {

            stopPlayback();
        }

    }

    /**
     * Asks for confirmation first, and the dialog cannot be dismissed without choosing a button. A
     * message that failed to send is only removed locally, because there is nothing to delete on
     * the server. Otherwise the server delete is requested, and only a failure is reported, with a
     * toast.
     */
    private void deleteChatMessage(final ChatMessage chatMessage) {

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(mContext);

        alertDialogBuilder.setTitle(R.string.chat_message_action_delete_confirm);

        alertDialogBuilder.setPositiveButton(R.string.chat_delete_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Playback is stopped before the delete request, so the player does not keep using
                // a file that belongs to a message being removed.
                stopPaybackIfMessageWasDeleted(chatMessage);

                if (chatMessage.hasFailedToSend()) {

                    removeItem(chatMessage);
                    return;

                }
                GridProvider.INSTANCE.obtain(mContext)
                        .getChatRoomManager()
                        .deleteChatMessage(chatMessage, new ChatDeleteMessageCallback() {
                            @Override
                            public void onSuccess(ChatMessage chatMessage) {
                                ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // It is handled peacefully in updateItem method
                                    }
                                });
                            }

                            @Override
                            public void onError(ChatMessage chatMessage, GridError gridError) {

                                ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, R.string.chat_message_delete_not_allowed, Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        });
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.common_cancel, null);

        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the actions allowed for this message, in the order Edit, Copy, Share, Delete; when
     * none apply, no dialog is shown.
     */
    public void createChatMessageOptionDialog(final ChatMessage chatMessage) {

        ArrayList<String> list = new ArrayList<>();

        addEdit(list, chatMessage);
        addCopyToClipboard(list, chatMessage);
        addShare(list, chatMessage);
        addDelete(list, chatMessage);

        if (list.size() == 0) {
            return;
        }

        CharSequence[] actionList = list.toArray(new CharSequence[0]);

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(mContext);

        alertDialogBuilder.setTitle(R.string.chat_message_dialog_action_title);

        alertDialogBuilder.setItems(actionList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The chosen entry is matched by its localized label, so the four action strings
                // must differ from each other for the dispatch to work.
                if (list.get(which).equals(mContext.getString(R.string.chat_message_action_delete))) {
                    deleteChatMessage(chatMessage);
                } else if (list.get(which).equals(mContext.getString(R.string.chat_message_action_share))) {
                    handleMessageShare(chatMessage);
                } else if (list.get(which).equals(mContext.getString(R.string.chat_message_action_copy_to_clipboard))) {
                    handleCopyToClipboard(chatMessage);
                } else if (list.get(which).equals(mContext.getString(R.string.chat_message_action_edit))) {
                    handleChatMode(CHAT_MODE.EDIT_MESSAGE, chatMessage);
                }

            }
        });

        alertDialogBuilder.setNeutralButton(R.string.common_cancel, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Delete is offered only for outgoing messages that have a non-empty server id and only
     * outside edit mode.
     */
    private void addDelete(ArrayList<String> list, final ChatMessage chatMessage) {

        if (chatMessage.getDirection() == ChatMessage.Direction.OUTGOING && !isEditingMode()
                && chatMessage.getServerId() != null && !chatMessage.getServerId().isEmpty()) {
            list.add(mContext.getString(R.string.chat_message_action_delete));
        }

    }

    /**
     * Media that has not been downloaded has no local file to share, so Share is hidden for it and
     * also while a message is being edited.
     */
    private void addShare(ArrayList<String> list, final ChatMessage chatMessage) {

        if (chatMessage.isMultimediaMessage() && !chatMessage.hasBeenDownloaded()) {
            return;
        }

        if (!isEditingMode()) {
            list.add(mContext.getString(R.string.chat_message_action_share));
        }
    }

    private void addCopyToClipboard(ArrayList<String> list, final ChatMessage chatMessage) {

        if ("text".equals(chatMessage.getMessageType())) {
            list.add(mContext.getString(R.string.chat_message_action_copy_to_clipboard));
        }

    }

    /**
     * Edit is offered only for outgoing, successfully sent text-like messages, not media or
     * locations. It is not hidden in edit mode, so choosing it on another message switches the
     * edit target.
     */
    private void addEdit(ArrayList<String> list, final ChatMessage chatMessage) {

        if (chatMessage.getDirection() == ChatMessage.Direction.OUTGOING &&
                !chatMessage.isMultimediaMessage() &&
                !chatMessage.hasFailedToSend() && !"location".equals(chatMessage.getMessageType())) {
            list.add(mContext.getString(R.string.chat_message_action_edit));
        }

    }

    /**
     * Deleted messages are refused with a toast. Text is shared as plain text, and a location as a
     * formatted string built from latitude then longitude. Any other type is shared as a file
     * stream through FileProvider with read permission granted to the receiving app.
     */
    private void handleMessageShare(final ChatMessage chatMessage) {

        if (chatMessage.isDeleted()) {
            Toast.makeText(mContext, R.string.chat_message_share_deleted, Toast.LENGTH_LONG).show();
            return;
        }


        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        if ("text".equals(chatMessage.getMessageType())) {

            sendIntent.putExtra(Intent.EXTRA_TEXT, chatMessage.getChatMessageData().getText());
            sendIntent.setType(TEXT_MIME);

        } else if ("location".equals(chatMessage.getMessageType())) {

            Double latitude = chatMessage.getChatMessageData().getLatitude();
            Double longitude = chatMessage.getChatMessageData().getLongitude();

            sendIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.chat_forward_location_uri_text, latitude, longitude));
            sendIntent.setType(TEXT_MIME);

        } else {

            File file = getFile(chatMessage);
            Uri contentUri = FileProvider.getUriForFile(mContext, "io.summa.coligo.softphone.provider", file);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            // Images take their type from the file extension, audio and video use wildcard types,
            // and files use the type stored with the message; any other type sets no MIME type at
            // all.
            if ("image".equals(chatMessage.getMessageType())) {

                sendIntent.setType(getMimeType(contentUri.getPath()));

            } else if ("audio".equals(chatMessage.getMessageType())) {

                sendIntent.setType(AUDIO_MIME);

            } else if ("video".equals(chatMessage.getMessageType())) {

                sendIntent.setType(VIDEO_MIME);

            } else if ("file".equals(chatMessage.getMessageType())) {

                sendIntent.setType(chatMessage.getChatMessageData().getType());

            }


        }


        mContext.startActivity(Intent.createChooser(sendIntent, mContext.getString(R.string.chat_share_message_title)));

    }

    /**
     * Resolves a MIME type from the path's extension, for example a path ending in "pic.jpg" gives
     * extension "jpg" and type "image/jpeg". Returns null when the extension is not known.
     */
    private static String getMimeType(final String url) {

        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;

    }

    /**
     * Copies the message text as plain text, using the app name as the clip label.
     */
    private void handleCopyToClipboard(final ChatMessage chatMessage) {

        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(mContext.getString(R.string.app_name), chatMessage.getChatMessageData().getText());
        clipboard.setPrimaryClip(clip);

    }

    /**
     * Sets chatMode before branching. Leaving edit mode refreshes the row that was being edited
     * and clears the target. Entering it stores the new target, informs the host, and refreshes
     * both the previous target's row and the new one so the edit marker moves.
     */
    private void handleChatMode(final CHAT_MODE chatModeRequest, final ChatMessage chatMsg) {

        chatMode = chatModeRequest;
        ChatMessage oldMessage = null;

        ChatMessage currentChatMessage;
        switch (chatMode) {
            case REGULAR:
                currentChatMessage = editChatMessage;
                if (currentChatMessage != null) {
                    // Requires the edited message to still be in the list, because the position
                    // comes from an equals lookup.
                    mAdapter.notifyItemChanged(getMessagePosition(currentChatMessage));
                }

                editChatMessage = null;
                break;
            case EDIT_MESSAGE:
                currentChatMessage = editChatMessage;
                if (currentChatMessage != null) {
                    oldMessage = currentChatMessage;
                }

                editChatMessage = chatMsg;
                chatModeChangeCallback.enterEditMode(chatMsg);

                if (oldMessage != null) {
                    mAdapter.notifyItemChanged(getMessagePosition(oldMessage));
                }
                mAdapter.notifyItemChanged(getMessagePosition(editChatMessage));
                break;
        }

    }


    public boolean isEditingMode() {
        return chatMode == CHAT_MODE.EDIT_MESSAGE;
    }

    public boolean isMessageInEditingMode(final ChatMessage message) {

        return Objects.equals(message, editChatMessage);

    }

    /**
     * The host is told to leave edit mode first, then the local state is reset and the edited row
     * refreshed.
     */
    public void cancelEditMode() {
        chatModeChangeCallback.exitEditMode();
        handleChatMode(CHAT_MODE.REGULAR, null);
    }

    public ChatMessage getEditingChatMessage() {
        return editChatMessage;
    }

    /**
     * Passes the playback request, including whether to start and the row's callback, through the
     * storage-permission check.
     */
    public void handleLocalPlayBackWithPermissionCheck(final ChatMessage chatMsg, boolean startPlayback, final LocalPlaybackCallback callback) {

        mCheckStoragePermissionCallback.checkStoragePermissionToAccessMedia(chatMsg, startPlayback, callback);

    }

    /**
     * Records the message on the shared player before starting, which is what lets
     * stopPaybackIfMessageWasDeleted recognise it later. Player events are forwarded to the row's
     * callback unchanged, and errors also show a toast on the UI thread.
     */
    public void handleLocalPlayBack(final ChatMessage chatMsg, boolean startPlayback, final LocalPlaybackCallback callback) {

        String filePath = getFile(chatMsg).getAbsolutePath();
        mLocalPlayback.setAdditionalInformation(chatMsg);

        mLocalPlayback.handlePlayback(filePath, startPlayback, new LocalPlaybackCallback() {
            @Override
            public void onPlaybackReady(int duration) {

                callback.onPlaybackReady(duration);

            }


            @Override
            public void onCompletion() {
                callback.onCompletion();
            }

            @Override
            public void onPlaybackStateChanged(int state) {

                callback.onPlaybackStateChanged(state);

            }

            @Override
            public void onError(String errorMsg) {

                callback.onError(errorMsg);

                ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.error_playing_audio, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onSeekProgress(int position) {

                callback.onSeekProgress(position);

            }

            // This event is not passed on to the row's callback.
            @Override
            public void permissionsUnavailable() {
            }

        });

    }

    /**
     * Does nothing when the player is idle.
     */
    public void stopPlayback() {

        if (mLocalPlayback != null && mLocalPlayback.isPlaying()) {
            mLocalPlayback.stop(false);
        }

    }

    public void downloadFileWithPermissionCheck(final ChatMessage chatMessage) {
        mCheckStoragePermissionCallback.checkStoragePermissionToDownloadMessage(chatMessage);
    }

    /**
     * Walks from the end of the list, so downloads for the newest messages are requested first. It
     * calls downloadFile directly, skipping the storage-permission callback. The auto-download
     * conditions are checked again for each message.
     */
    public void downloadAllMediaFiles() {
        for (int i = mData.size() - 1; i >= 0; i--) {
            downloadOneIfApplicable(mData.get(i));
        }
    }

    private void downloadOneIfApplicable(ChatMessage chatMessage) {
        if (
                chatMessage.isMultimediaMessage() &&
                        !chatMessage.hasBeenDownloaded() &&
                        checkAutoDownloadConditions()
        ) {
            downloadFile(chatMessage);
        }
    }

    /**
     * Applies the same Wi-Fi and preference gate once, then asks the permission callback to
     * download everything.
     */
    private void downloadAllMediaIfNeeded() {
        if (checkAutoDownloadConditions()) {
            downloadAllFilesWithPermissionCheck();
        }
    }

    private void downloadAllFilesWithPermissionCheck() {
        mCheckStoragePermissionCallback.checkStoragePermissionToDownloadAllMessages();
    }

    /**
     * True only when the auto-download preference, which defaults to false, is on and Wi-Fi is
     * active. Because of short-circuit evaluation, Wi-Fi is not queried while the preference is
     * off. A GeneralSecurityException while reading the preference disables auto-download.
     */
    private boolean checkAutoDownloadConditions() {
        try {
            return sharedPreferences.getBooleanSharedPreference(SharedPreferencesAppManager.PREF_AUTO_DOWNLOAD, false) &&
                    new AppConnectionInfo().isWifiActive(mContext);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    public void sendTextMessage(String message) {
        GridProvider.INSTANCE.obtain(mContext).getChatRoomManager().sendMessage(message);
    }

    public void sendEditedTextMessage(ChatMessage message, String editedMessage) {
        GridProvider.INSTANCE.obtain(mContext).getChatRoomManager().sendEditedMessage(message, editedMessage);
    }

    /**
     * An edited text is re-sent as an edit of the same message, so its row stays. An unedited text
     * or a location is sent again as a new message and the failed row is removed, because the new
     * message arrives as its own row. Other message types are not resent.
     */
    public void resendChatMessage(ChatMessage message) {

        switch (message.getMessageType()) {
            case "text":
                if (message.hasBeenEdited()) {
                    sendEditedTextMessage(message, message.getChatMessageData().getText());
                } else {
                    sendTextMessage(message.getChatMessageData().getText());
                    removeItem(message);
                }
                break;
            case "location":
                sendLocationMessage(message.getChatMessageData().getLatitude(), message.getChatMessageData().getLongitude(), message.getChatMessageData().getZoom());
                removeItem(message);
                break;
        }

    }

    /**
     * The chat room manager receives the arguments in the order longitude, latitude, zoom,
     * followed by an empty string.
     */
    public void sendLocationMessage(double latitude, double longitude, float zoom) {
        GridProvider.INSTANCE.obtain(mContext).getChatRoomManager().sendLocationMessage(longitude, latitude, zoom, "");
    }

    public String getDraftMessage(final String receiverId) {

        return sharedPreferences.getDraft(receiverId);

    }

    /**
     * Empty input deletes the stored draft, even during edit mode. Non-empty input is saved only
     * outside edit mode, so the text of a message being edited is not kept as a draft.
     */
    public void handleDraftMessage(final String receiverId, final String editTextString) {

        try {
            if (TextUtils.isEmpty(editTextString)) {
                sharedPreferences.removeDraft(receiverId);
            } else if (!isEditingMode()) {
                sharedPreferences.saveDraft(receiverId, editTextString);
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }

    }

    public void setChatMessageSeen(String lastSeenServerId) {

        final ChatMessage chatMessage = getLastMessage();

        // Marks as seen only when the newest message is incoming and its server id differs from
        // lastSeenServerId.
        if (chatMessage != null &&
                chatMessage.getDirection().equals(ChatMessage.Direction.INCOMING) &&
                !Objects.equals(chatMessage.getServerId(), lastSeenServerId)) {

            // Only the newest message's server id is reported.
            GridProvider.INSTANCE.obtain(mContext).getChatRoomManager().setChatMessageSeen(chatMessage.getServerId());

        }

    }

    /**
     * Returns the last element, the newest message, or null when the list is empty.
     */
    public ChatMessage getLastMessage() {

        if (getItemCount() == 0) {
            return null;
        }

        return getItem(getItemCount() - 1);

    }

    /**
     * An invite is valid while TimeUtils.hasTenMinutesPassed returns false for the message's
     * creation time.
     */
    public boolean isInviteStillValid(ChatMessage message) {

        return !TimeUtils.hasTenMinutesPassed(message.getCreatedAt());

    }

    /**
     * Acts only on meeting invite links; other links are ignored. A room owner gets the host URL
     * asynchronously, while anyone else gets the join URL directly. Either way the meeting is
     * opened on the UI thread, and a failure to fetch the host URL is not reported.
     */
    public void handleLinkClick(String link) {
        if (MeetingsHelper.isMeetingInvite(link)) {

            if (GridProvider.INSTANCE.obtain(mContext).getMeetingsManager().isMeetingRoomOwner(link)) {

                GridProvider.INSTANCE.obtain(mContext).getMeetingsManager().getHostMeetingUrl(new GetMeetingUrlCallback() {
                    @Override
                    public void onGetMeetingURLSuccess(String url) {
                        ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MeetingsHelper.openMeetings(mContext, url);
                            }
                        });
                    }

                    @Override
                    public void onError(final GridError gridError) {

                    }
                });
            } else {
                final String joinMeetingUrl = GridProvider.INSTANCE.obtain(mContext).getMeetingsManager().getJoinMeetingUrl(link);
                ((ChatActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MeetingsHelper.openMeetings(mContext, joinMeetingUrl);
                    }
                });
            }
        }
    }

    /**
     * REGULAR is the initial mode; EDIT_MESSAGE lasts from choosing Edit until cancelEditMode is
     * called.
     */
    enum CHAT_MODE {
        REGULAR,
        EDIT_MESSAGE,
    }

}
