/*
 * Requests drive upload links, download links and file deletions over the grid's drive channel,
 * then reports each result to listeners. Link replies are parsed with Gson into DriveLinkResponse.
 * The parsed reply goes first to the optional per-call callback and then to every subscriber as a
 * DriveEvent. getListenerMap ties the incoming "file_list" and "file_diff" channel events to
 * message callbacks. Those callbacks hand each envelope to a single-thread executor.
 * registerGridController must have set grid before any request method runs, because every push
 * goes through it.
 */
package io.summa.coligo.grid;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.drive.DriveFile;
import io.summa.coligo.grid.drive.DriveLinkCallback;
import io.summa.coligo.grid.drive.DriveLinkParams;
import io.summa.coligo.grid.drive.DriveLinkParamsMapper;
import io.summa.coligo.grid.drive.DriveLinkResponse;
import io.summa.coligo.grid.drive.DriveListener;
import io.summa.coligo.grid.drive.FileTransferCallback;
import io.summa.coligo.grid.drive.IDriveManager;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;

public class DriveManager
        extends GridConnectedManager<DriveListener, DriveManager.DriveEvent>
        implements IDriveManager, ChannelStackListener {

    /**
     * Channel event names used as the keys in getListenerMap; a message arriving under one of
     * these names goes to the matching IMessageCallback field.
     */
    public static final String ON_FILE_DIFF = "file_diff";
    public static final String ON_FILE_LIST = "file_list";

    public static final String TAG = DriveManager.class.getSimpleName();
    private static final int CHUNK_SIZE = 2048;

    /**
     * One Gson instance shared by the upload and download link replies to turn the payload text
     * into a DriveLinkResponse.
     */
    private final Gson gson = new Gson();
    /**
     * Single worker thread, so file list and file diff messages are handled one at a time in the
     * order they were handed over, off the thread that delivered them.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Builds a new map on each call, pairing each channel event name with the listener field that
     * should receive it.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> listenerMap = new HashMap<>();
        listenerMap.put(ON_FILE_LIST, mFileListListener);
        listenerMap.put(ON_FILE_DIFF, mFileDiffListener);
        return listenerMap;
    }

    @Nullable
    public List<DriveFile> getDriveFiles() {
        return new ArrayList<>();
    }

    @Nullable
    public DriveFile getDriveFile(@NonNull String driveId) {
        return new DriveFile();
    }

    @Nullable
    public File getFile(@NonNull String fileId) {
        return null;
    }

    /**
     * Same as getUploadLink(callback) with no callback, so the result reaches subscribers only
     * through notifyObservers.
     */
    @Override
    public void getUploadLink() {
        getUploadLink(null);
    }

    /**
     * Pushes "get_upload_link" with an empty JSON object as payload. On success the reply is
     * parsed and given to the callback, then broadcast as UPLOAD_LINK_RECEIVED; on failure the
     * error goes to the callback, then out as ERROR.
     */
    public void getUploadLink(final DriveLinkCallback callback) {
        Log.d(TAG, "getUploadLink() called with: callback = [" + callback + "]");
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode payload = mapper.createObjectNode();

        // grid is only assigned by registerGridController; until then this dereference throws
        // NullPointerException.
        grid.getDriveChannelInternal().push("get_upload_link", payload, new EnvelopeCallback() {
            @Override
            public void onSuccess(@NonNull Envelope envelope) {
                Log.d(TAG, "getUploadLink: onSuccess() called with: envelope = [" + envelope + "]");
                // The payload's string form is handed to Gson as JSON text to build the link
                // response.
                DriveLinkResponse driveLink = gson.fromJson(envelope.getPayload().toString(), DriveLinkResponse.class);
                // A null callback is allowed; subscribers are notified in either case, always
                // after the callback has returned.
                if (callback != null) callback.onSuccess(driveLink);
                notifyObservers(DriveEvent.UPLOAD_LINK_RECEIVED, driveLink);
            }

            @Override
            public void onError(@NonNull GridError error) {
                Log.d(TAG, "getUploadLink: onError() called with: error = [" + error + "]");
                if (callback != null) callback.onError(error);
                notifyObservers(DriveEvent.ERROR, error);
            }
        });
    }

    /**
     * Convenience form with no callback; the link arrives only as a DOWNLOAD_LINK_RECEIVED or
     * ERROR event.
     */
    public void getDownloadLink(@NonNull String fileId) {
        getDownloadLink(fileId, null);
    }

    @Override
    public void getDownloadLink(@NonNull String fileId, final DriveLinkCallback callback) {
        Log.d(TAG, "getDownloadLink() called with: fileId = [" + fileId + "], callback = [" + callback + "]");
        DriveLinkParams linkParams = new DriveLinkParams(fileId);

        grid.getDriveChannelInternal().push("get_download_link",
                DriveLinkParamsMapper.MAP.toJson(linkParams),
                new EnvelopeCallback() {
                    @Override
                    public void onSuccess(@NonNull Envelope envelope) {
                        Log.d(TAG, "getDownloadLink: onSuccess() called with: envelope = [" + envelope + "]");
                        DriveLinkResponse driveLink = gson.fromJson(envelope.getPayload().toString(), DriveLinkResponse.class);
                        if (callback != null) callback.onSuccess(driveLink);
                        notifyObservers(DriveEvent.DOWNLOAD_LINK_RECEIVED, driveLink);
                    }

                    @Override
                    public void onError(@NonNull GridError error) {
                        Log.d(TAG, "getDownloadLink: onError() called with: error = [" + error + "]");
                        if (callback != null) callback.onError(error);
                        notifyObservers(DriveEvent.ERROR, error);
                    }
                });
    }

    /**
     * Pushes "delete_file" with the same fileId parameters as a download link request. The success
     * callback carries no payload, so FILE_DELETED reports the fileId captured from this call
     * rather than anything the server sent back.
     */
    public void deleteFile(@NonNull final String fileId) {
        Log.d(TAG, "deleteFile() called with: fileId = [" + fileId + "]");
        DriveLinkParams linkParams = new DriveLinkParams(fileId);
        grid.getDriveChannelInternal().push("delete_file",
                DriveLinkParamsMapper.MAP.toJson(linkParams),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "deleteFile: onSuccess() called");
                        notifyObservers(DriveEvent.FILE_DELETED, fileId);
                    }

                    @Override
                    public void onError(@NonNull GridError error) {
                        Log.d(TAG, "deleteFile: onError() called with: error = [" + error + "]");
                        notifyObservers(DriveEvent.ERROR, error);
                    }
                });
    }

    @Override
    public void storeFile(@NonNull String fileId) {

    }

    @Override
    public void deleteLocalFile(@NonNull String fileId) {

    }

    @Override
    public void onJoin(@NonNull Envelope envelope) {

    }


    /**
     * Delegates with a null callback, so a link request failure is seen only by subscribers
     * through ERROR.
     */
    @Override
    public void downloadFile(@NonNull String fileId) {
        downloadFile(fileId, null);
    }


    @Override
    public void downloadFile(@NonNull String fileId, final FileTransferCallback callback) {
        Log.d(TAG, "downloadFile() called with: fileId = [" + fileId + "], callback = [" + callback + "]");
        // Goes through getDownloadLink, so subscribers also receive DOWNLOAD_LINK_RECEIVED or
        // ERROR for this request, besides the callback given here.
        getDownloadLink(fileId, new DriveLinkCallback() {

            @Override
            public void onSuccess(DriveLinkResponse response) {
                Log.d(TAG, "downloadFile onSuccess() called with: response = [" + response + "]");
                Request request = new Request.Builder()
                        .url(response.generateLink())
                        .build();
            }

            @Override
            public void onError(GridError e) {
                Log.d(TAG, "downloadFile onError() called with: error = [" + e + "]");
                // Link request failures are forwarded to the transfer callback when one was given.
                if (callback != null) callback.onError(e);
            }
        });
    }

    @Override
    public void uploadFile(@NonNull File file) {
        uploadFile(file, null);
    }

    @Override
    public void uploadFile(@NonNull File file, final FileTransferCallback callback) {

    }


    /**
     * Same dispatch as notifyObservers but over mSubscriberInternalList. The obj array must match
     * the event: obj[0] is a DriveLinkResponse for either link event, a String file id for
     * FILE_DELETED, and a GridError for ERROR. FILE_UPLOADED and FILE_DOWNLOADED also need a File
     * in obj[1]. A mismatch throws ClassCastException or ArrayIndexOutOfBoundsException, but only
     * when there is at least one listener; with none, obj is never read.
     */
    @Override
    protected void notifyInternalObservers(@NonNull DriveEvent event, @NonNull Object... obj) {
        for (DriveListener listener : mSubscriberInternalList) {
            switch (event) {
                case DOWNLOAD_LINK_RECEIVED:
                    listener.onDownloadLinkReceived((DriveLinkResponse) obj[0]);
                    break;
                case UPLOAD_LINK_RECEIVED:
                    listener.onUploadLinkReceived((DriveLinkResponse) obj[0]);
                    break;
                case FILE_DELETED:
                    listener.onFileDeleted((String) obj[0]);
                    break;
                case FILE_UPLOADED:
                    listener.onFileUploaded((String) obj[0], (File) obj[1]);

                    break;
                case FILE_DOWNLOADED:
                    listener.onFileDownloaded((String) obj[0], (File) obj[1]);
                    break;
                case ERROR:
                    listener.onError((GridError) obj[0]);
                    break;
            }
        }
    }

    /**
     * Delivers an event to each listener in mSubscriberList by calling the DriveListener method
     * for that event. It casts obj the same way as notifyInternalObservers. Every push callback in
     * this class reports through here.
     */
    @Override
    protected void notifyObservers(@NonNull DriveEvent event, @NonNull Object... obj) {
        for (DriveListener listener : mSubscriberList) {
            switch (event) {
                case DOWNLOAD_LINK_RECEIVED:
                    listener.onDownloadLinkReceived((DriveLinkResponse) obj[0]);
                    break;
                case UPLOAD_LINK_RECEIVED:
                    listener.onUploadLinkReceived((DriveLinkResponse) obj[0]);
                    break;
                case FILE_DELETED:
                    listener.onFileDeleted((String) obj[0]);
                    break;
                case FILE_UPLOADED:
                    listener.onFileUploaded((String) obj[0], (File) obj[1]);

                    break;
                case FILE_DOWNLOADED:
                    listener.onFileDownloaded((String) obj[0], (File) obj[1]);
                    break;
                case ERROR:
                    listener.onError((GridError) obj[0]);
                    break;

            }
        }

    }

    @Override
    public void onError(@NonNull GridError error) {

    }

    /**
     * Returns at once after queueing the envelope on the executor, so fileListEvent runs on the
     * worker thread and not the delivering one.
     */
    private IMessageCallback mFileListListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mFileListListener() called with: envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fileListEvent(envelope);
                }
            });

        }
    };
    /**
     * Shares the same single-thread executor as mFileListListener, so list and diff messages are
     * processed in the exact order they arrived relative to each other.
     */
    private IMessageCallback mFileDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mFileDiffListener() called with: envelope = [" + envelope + "]");

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fileDiffEvent(envelope);
                }
            });

        }
    };

    private void fileListEvent(Envelope envelope) {
    }

    private void fileDiffEvent(Envelope envelope) {
    }


    /**
     * Selects which DriveListener method the notify methods call and what the obj arguments must
     * hold.
     */
    enum DriveEvent {
        DOWNLOAD_LINK_RECEIVED,
        UPLOAD_LINK_RECEIVED,
        FILE_DELETED,
        FILE_DOWNLOADED,
        FILE_UPLOADED,
        ERROR
    }
}
