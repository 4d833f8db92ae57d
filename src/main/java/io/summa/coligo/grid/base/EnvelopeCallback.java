package io.summa.coligo.grid.base;

import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.phoenix.Envelope;

/**
 * A version of the {@link PushCallback} which also delivers the envelope.
 */
public class EnvelopeCallback implements PushCallback {

    /**
     * Every method is empty, so subclasses override only the overloads they need.
     */
    public void onSuccess(Envelope envelope) {

    }

    @Override
    public void onSuccess() {

    }

    /**
     * The Envelope overloads are not part of PushCallback. Code holding a PushCallback reaches
     * only the no-argument and GridError methods.
     */
    public void onError(Envelope errorEnvelope) {

    }

    @Override
    public void onError(GridError error) {

    }
}
