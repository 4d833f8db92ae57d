/*
 * Implements every CallListener method with an empty body, so a subscriber can extend it and
 * override only the events it cares about, while the rest are ignored. The adapter holds no state,
 * so it adds no behaviour of its own to a subclass.
 */
package io.summa.coligo.grid.call;

import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.Reason;

/**
 * Being a concrete class, it must override any method later added to CallListener, or this class
 * no longer compiles.
 */
public class CallListenerAdapter implements CallListener {

    @Override
    public void onCallIncoming(Call call) {
    }

    @Override
    public void onCallInitiated(Call call) {
    }

    @Override
    public void onRinging(Call call) {
    }

    @Override
    public void onTick(Call call) {
    }

    @Override
    public void onAnswered(Call call) {

    }

    @Override
    public void onProgress(Call call) {
    }

    @Override
    public void onEndCall(Call call, Reason reason) {
    }

    @Override
    public void onHold(Call call) {
    }

    @Override
    public void onUnhold(Call call) {
    }

    @Override
    public void onHoldRemote(Call call) {

    }

    @Override
    public void onUnholdRemote(Call call) {
    }

    @Override
    public void onActiveCallToggle() {

    }

    @Override
    public void onError(GridError gridError) {
    }

}
