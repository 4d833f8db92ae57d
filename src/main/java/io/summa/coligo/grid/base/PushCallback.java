package io.summa.coligo.grid.base;

import io.summa.coligo.grid.error.GridError;

/**
 * A Callback interface used for pushing envelopes to the server. Notified on success
 * or with a {@link GridError} on failure.
 */
public interface PushCallback {

    void onSuccess();

    /**
     * Despite its name, the parameter is a GridError, not an Envelope.
     */
    void onError(GridError errorEnvelope);

}
