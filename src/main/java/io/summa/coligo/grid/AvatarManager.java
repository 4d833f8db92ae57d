/*
 * Reports the outcome of avatar uploads and deletions to subscribed listeners as AvatarEvent
 * values, turning each failing step into ERROR. An upload checks the file and the avatar channel,
 * waits for the channel to return an upload link, then builds a multipart request and sends it
 * asynchronously. The HTTP status decides between UPLOADED and ERROR. Deletion goes through the
 * channel alone. getPersonalAvatarLink reads the cached Avatar and SettingsState and sends no
 * request.
 */
package io.summa.coligo.grid;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.avatar.AvatarProviderCallback;
import io.summa.coligo.grid.avatar.AvatarUpdateListener;
import io.summa.coligo.grid.avatar.IAvatarManager;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.channel.impl.AvatarChannel;
import io.summa.coligo.grid.configuration.Configuration;
import io.summa.coligo.grid.phoenix.OkHttpClientProvider;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.grid.settings.SettingsStateProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads and deletes the signed-in user's avatar through the links of the avatar channel. An
 * upload asks for an upload link, then posts the image as multipart form data (part "file") to
 * it; the server then announces the new avatar name in the "avatar" setting.
 */
public class AvatarManager extends GridConnectedManager<AvatarUpdateListener, AvatarManager.AvatarEvent>
        implements IAvatarManager {

    private static final String FORM_FILE = "file";
    /**
     * Fallback used when neither the file's first bytes nor its name give a recognised type.
     */
    private static final String DEFAULT_MIME_TYPE = "image/jpeg";

    private final String tag = AvatarManager.class.getSimpleName();

    @Override
    public void uploadAvatar(final File file) {
        Log.d(tag, "uploadAvatar() called with: file = [" + file + "]");
        // A null, missing or directory path ends here with ERROR, before the channel is asked for
        // a link.
        if (file == null || !file.isFile()) {
            Log.e(tag, "uploadAvatar: no such file");
            notifyObservers(AvatarEvent.ERROR);
            return;
        }
        // Without the avatar channel no upload link can be requested, so this also ends in ERROR.
        AvatarChannel channel = grid.getAvatarChannelInternal();
        if (channel == null) {
            Log.e(tag, "uploadAvatar: avatar channel is null");
            notifyObservers(AvatarEvent.ERROR);
            return;
        }

        // Asynchronous: the upload itself starts only in onSuccess, with the link carried by the
        // returned Avatar.
        channel.getUploadAvatar(new AvatarProviderCallback() {
            @Override
            public void onSuccess(Avatar avatar) {
                upload(avatar.getUploadLink(), file);
            }

            @Override
            public void onError() {
                Log.e(tag, "uploadAvatar: no upload link");
                notifyObservers(AvatarEvent.ERROR);
            }
        });
    }

    private void upload(String link, File file) {
        // The configuration's main endpoint selects the OkHttp client used below, so a missing
        // configuration stops the upload.
        Configuration configuration = GridProvider.INSTANCE.getConfiguration();
        if (configuration == null) {
            Log.e(tag, "No Grid configuration available");
            notifyObservers(AvatarEvent.ERROR);
            return;
        }

        String mimeType = getMimeType(file);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(FORM_FILE, file.getName(), RequestBody.create(MediaType.parse(mimeType), file))
                .build();
        Request request;
        try {
            // OkHttp throws IllegalArgumentException here when the link is not a valid http or
            // https URL; that is reported as ERROR and nothing is sent.
            request = new Request.Builder()
                    .url(link)
                    .post(body)
                    .build();
        } catch (IllegalArgumentException e) {
            Log.e(tag, "Invalid upload link: " + link, e);
            notifyObservers(AvatarEvent.ERROR);
            return;
        }

        // FirebasePerfOkHttpClient.enqueue enqueues the call and has Firebase Performance record
        // it. OkHttp runs these callbacks on its own background threads, so listeners hear
        // UPLOADED or ERROR off the main thread.
        Call call = OkHttpClientProvider.INSTANCE.obtain(configuration.getMainEndpoint()).newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(tag, "Avatar upload failed: " + e.getMessage());
                notifyObservers(AvatarEvent.ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(tag, "Avatar upload response: " + response.code());
                // isSuccessful is true for codes 200 to 299, e.g. 201 gives UPLOADED and 413 gives
                // ERROR. The result is read first, then the response is closed without reading its
                // body.
                boolean success = response.isSuccessful();
                response.close();
                notifyObservers(success ? AvatarEvent.UPLOADED : AvatarEvent.ERROR);
            }
        });
    }

    /**
     * The type is read from the file's first bytes, since picked images may carry a name that does
     * not match their content (e.g. a JPEG saved as .png), then from the name.
     */
    private String getMimeType(File file) {
        String mimeType = null;
        // guessContentTypeFromStream returns null for a stream that does not support mark and
        // reset, so the file stream is wrapped in BufferedInputStream.
        try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
            mimeType = URLConnection.guessContentTypeFromStream(stream);
        } catch (IOException e) {
            Log.w(tag, "Could not read " + file + ": " + e.getMessage());
        }
        // Example: "me.png" with unrecognised content gets "image/png" from its name, and a name
        // with no known extension falls through to image/jpeg.
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(file.getName());
        }
        return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
    }

    @Override
    public void deleteAvatar() {
        Log.d(tag, "deleteAvatar() called");
        // Same rule as for uploads: with no channel, the deletion fails at once with ERROR.
        AvatarChannel channel = grid.getAvatarChannelInternal();
        if (channel == null) {
            Log.e(tag, "deleteAvatar: avatar channel is null");
            notifyObservers(AvatarEvent.ERROR);
            return;
        }

        // The caller learns the result only through DELETED or ERROR sent to listeners.
        channel.deleteAvatar(new Callback() {
            @Override
            public void onSuccess() {
                notifyObservers(AvatarEvent.DELETED);
            }

            @Override
            public void onError() {
                notifyObservers(AvatarEvent.ERROR);
            }
        });
    }

    /**
     * @return the download link of the user's own avatar, or null when the user has none or the
     * download link is not known yet
     */
    @Override
    public String getPersonalAvatarLink() {
        Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
        SettingsState settings = SettingsStateProvider.INSTANCE.getSettings();
        // Both cached values are required; before either is known, the result is null.
        if (avatar == null || settings == null) {
            return null;
        }
        String avatarName = settings.getValue(SettingsState.AVATAR);
        // Both the avatar name from settings and the download address stored under DOWNLOAD_PREFIX
        // + ADDRESS must be non-empty before a link is built.
        if (TextUtils.isEmpty(avatarName)
                || TextUtils.isEmpty(avatar.getValue(Avatar.DOWNLOAD_PREFIX + Avatar.ADDRESS))) {
            return null;
        }
        return avatar.getAvatarDownloadLink(avatarName);
    }

    @Override
    protected void notifyObservers(AvatarEvent event, Object... objects) {
        // Each public subscriber gets the event through dispatch, which picks the callback.
        for (AvatarUpdateListener listener : mSubscriberList) {
            dispatch(listener, event);
        }
    }

    @Override
    protected void notifyInternalObservers(AvatarEvent event, Object... objects) {
        for (AvatarUpdateListener listener : mSubscriberInternalList) {
            dispatch(listener, event);
        }
    }

    /**
     * The switch has no default, so a new AvatarEvent constant reaches no listener method until a
     * case is added for it.
     */
    private void dispatch(AvatarUpdateListener listener, AvatarEvent event) {
        switch (event) {
            case UPLOADED:
                listener.onAvatarUploaded();
                break;
            case DELETED:
                listener.onAvatarDeleted();
                break;
            case ERROR:
                listener.onError();
                break;
        }
    }

    /**
     * Package-private event type that fills the event parameter of GridConnectedManager for this
     * manager.
     */
    enum AvatarEvent {
        UPLOADED,
        DELETED,
        ERROR
    }
}
