/*
 * Avatar channel whose join counts as complete only once the avatar download link has been fetched
 * and stored locally. The join ok reply starts fetchAvatar, which replaces the stored avatar
 * through AvatarProvider and only then emits JOINED. getUploadAvatar and deleteAvatar send their
 * own commands and report to caller-supplied callbacks. Every server exchange goes through push,
 * which, unlike the alerter and auth channels, runs on the caller's thread without the executor.
 * On the join path, local storage failures are reported as CLIENT_ERROR 11002, and server failures
 * as SERVER_ERROR 11002 or the transformed reply.
 */
package io.summa.coligo.grid.channel.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarJoinParams;
import io.summa.coligo.grid.avatar.AvatarMapper;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.avatar.AvatarProviderCallback;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelEvent;
import io.summa.coligo.grid.channel.GridAuthChannel;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;
import io.summa.coligo.grid.mapper.CommonJoinParamsMapper;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.phoenix.Socket;

import java.io.IOException;

public class AvatarChannel extends GridAuthChannel {

    /**
     * Topic passed to socket.chan in join and returned by getName.
     */
    private static final String CHANNEL_NAME = "Summa.User.Api.Avatar";

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
        Socket socket = socketProvider.obtain();
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }
        // Join params are built with AvatarJoinParams and CommonJoinParamsMapper, not the empty
        // params used by the alerter and auth channels.
        AvatarJoinParams joinParams = new AvatarJoinParams(getChannelApiVersion());
        channel = socket.chan(getName(), CommonJoinParamsMapper.MAP.toJson(joinParams));
        try {
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            // JOINED is not emitted here. fetchAvatar emits it after the avatar is
                            // stored, so observers see the channel as ready only once a local
                            // avatar is in place.
                            fetchAvatar();
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            // The reply envelope is discarded, and any join rejection becomes
                            // SERVER_ERROR with the channel code 11000.
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(
                                    ErrorType.SERVER_ERROR, getErrorCode()));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            // Send failures during join, including IllegalStateException, are reported with the IO
            // code 11001.
            Log.e(tag, "join: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
                    getIoErrorCode()));
        }
    }

    private void fetchAvatar() {
        // Runs its steps strictly in sequence, each inside the previous step's callback: request
        // the download link, delete the stored avatar, map the reply payload to a new Avatar,
        // insert it, then emit JOINED. A failing step emits ERROR, and the later steps never run.
        push("get_avatar_download_link", AvatarMapper.mapAvatarDownloadLink(), new EnvelopeCallback() {

            @Override
            public void onSuccess(final Envelope envelope) {
                AvatarProvider.INSTANCE.deleteAvatar(new AvatarProviderCallback() {

                    @Override
                    public void onSuccess(Avatar avatar) {
                        // The mapper receives null as the existing avatar, so the new record is
                        // built only from the download reply payload.
                        Avatar mappedAvatar = AvatarMapper.mapDownloadEnvelopeToAvatar(
                                null, envelope.getPayload());
                        AvatarProvider.INSTANCE.insertAvatar(mappedAvatar, new AvatarProviderCallback() {

                            @Override
                            public void onSuccess(Avatar avatar) {
                                notifyInternalObservers(ChannelEvent.JOINED);
                            }

                            @Override
                            public void onError() {
                                // An insert failure is a client-side error with code 11002 and is
                                // also logged as a non-fatal.
                                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(
                                        ErrorType.CLIENT_ERROR, "11002"));
                                LogNonFatalsHelper.log(AvatarChannel.class, "fetchAvatar",
                                        new IllegalStateException("Avatar download failed."));
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        Log.e(tag, "onError: check, should never error");
                        // A deletion failure also yields CLIENT_ERROR 11002 but, unlike an insert
                        // failure, is not logged as a non-fatal.
                        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(
                                ErrorType.CLIENT_ERROR, "11002"));
                    }
                });
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "onError: " + error.toString());
                // This GridError comes from push itself (no channel, cannot push, or IOException).
                // Whatever its own type, it is reported as SERVER_ERROR 11002.
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(
                        ErrorType.SERVER_ERROR, "11002"));
                LogNonFatalsHelper.log(AvatarChannel.class, "fetchAvatar",
                        new IllegalStateException("Avatar download failed."));
            }

            @Override
            public void onError(Envelope envelope) {
                // Server rejections arrive here as the raw envelope because this callback is an
                // EnvelopeCallback. They are transformed, so observers get the server's error.
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                LogNonFatalsHelper.log(AvatarChannel.class, "fetchAvatar",
                        new IllegalStateException("Avatar download failed."));
            }
        });
    }

    /**
     * Requests an upload link and stores it on the local avatar record, passing the stored result
     * to callback. Every failure path calls callback.onError with no details.
     */
    public void getUploadAvatar(final AvatarProviderCallback callback) {
        push("get_avatar_upload_link", AvatarMapper.mapAvatarUploadLink(), new EnvelopeCallback() {

            @Override
            public void onSuccess(final Envelope envelope) {
                AvatarProvider.INSTANCE.getAvatar(new AvatarProviderCallback() {

                    @Override
                    public void onSuccess(Avatar avatarObject) {
                        // An avatar with no fields counts as absent, so the mapped record is
                        // inserted; otherwise the existing record is updated. In both cases the
                        // mapper receives the current avatarObject together with the upload
                        // payload.
                        boolean isNullAvatar = avatarObject.getFields().isEmpty();
                        Avatar mappedAvatar = AvatarMapper.mapUploadEnvelopeToAvatar(
                                avatarObject, envelope.getPayload());
                        if (isNullAvatar) {
                            AvatarProvider.INSTANCE.insertAvatar(mappedAvatar, new AvatarProviderCallback() {

                                @Override
                                public void onSuccess(Avatar avatar) {
                                    callback.onSuccess(avatar);
                                }

                                @Override
                                public void onError() {
                                    callback.onError();
                                }
                            });
                        } else {
                            AvatarProvider.INSTANCE.updateAvatar(mappedAvatar, new AvatarProviderCallback() {

                                @Override
                                public void onSuccess(Avatar avatar) {
                                    callback.onSuccess(avatar);
                                }

                                @Override
                                public void onError() {
                                    callback.onError();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError() {
                        // A failure to read the stored avatar is logged and passed on as a plain
                        // onError, so the upload link is lost.
                        Log.e(tag, "onError: check, should never error");
                        callback.onError();
                    }
                });
            }

            @Override
            public void onError(GridError error) {
                Log.w(tag, "onError: " + error.toString());
                // Local push failures and server rejections both collapse to callback.onError,
                // dropping the error details.
                callback.onError();
            }

            @Override
            public void onError(Envelope envelope) {
                callback.onError();
            }
        });
    }

    /**
     * Sends avatar_delete and reports only the server's result. The locally stored avatar is not
     * touched here.
     */
    public void deleteAvatar(final Callback callback) {
        Log.d(tag, "deleteAvatar() called");
        push("avatar_delete", AvatarMapper.mapAvatarDeleteLink(), new PushCallback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(GridError error) {
                Log.w(tag, "onError: " + error.toString());
                callback.onError();
            }
        });
    }

    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        // Runs synchronously on the calling thread, so callbacks from the early checks fire before
        // push returns.
        Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "], callback = [" + callback + "]");
        // channel is null until join has created it, for instance when the socket was missing. In
        // that case the channel code 11000 is reported.
        if (channel == null) {
            Log.w(tag, "channel = [ null ]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        if (!channel.canPush()) {
            Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }
        try {
            Log.d(tag, "push() called with: = [" + node.toString() + "]");
            channel.push(command, node).receive("ok", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                    // Envelope callbacks, such as those in fetchAvatar and getUploadAvatar, need
                    // the reply payload. A plain PushCallback like the one in deleteAvatar only
                    // receives success.
                    if (callback instanceof EnvelopeCallback) {
                        ((EnvelopeCallback) callback).onSuccess(envelope);
                    } else {
                        callback.onSuccess();
                    }
                }
            }).receive("error", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                    // Error replies follow the same split: an EnvelopeCallback receives the raw
                    // envelope, and other callbacks receive a transformed GridError.
                    if (callback instanceof EnvelopeCallback) {
                        ((EnvelopeCallback) callback).onError(envelope);
                    } else {
                        callback.onError(ErrorBuilder.transform(envelope));
                    }
                }
            });
        } catch (IOException e) {
            // A send failure maps to the IO code 11001, and no reply handlers are registered.
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    @Override
    protected String getErrorCode() {
        return "11000";
    }

    @Override
    protected String getIoErrorCode() {
        return "11001";
    }

    /**
     * Reads the stored avatar from AvatarProvider without contacting the server, so it reflects
     * the last fetch or upload stored.
     */
    public Avatar getAvatar() {
        return AvatarProvider.INSTANCE.getAvatar();
    }
}
