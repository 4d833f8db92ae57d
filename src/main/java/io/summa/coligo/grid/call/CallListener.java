/*
 * Receives call lifecycle events as a listener registered through ICallManager.subscribe. Each
 * event carries the affected Call, and the end event also carries a Reason; only the active-call
 * switch and error events come without a call.
 */
package io.summa.coligo.grid.call;

import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.Reason;

public interface CallListener {

    void onCallIncoming(Call call);
    void onCallInitiated(Call call);

    void onRinging(Call call);
    void onTick(Call call);

    void onAnswered(Call call);
    void onProgress(Call call);

    void onEndCall(Call call, Reason reason);

    void onHold(Call call);
    void onUnhold(Call call);
    void onHoldRemote(Call call);
    void onUnholdRemote(Call call);

    void onActiveCallToggle();

    void onError(GridError error);

}
