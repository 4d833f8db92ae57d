/*
 * Pairs a Call with a flag that is true when the call is incoming; both can be replaced after
 * construction.
 */
package io.summa.coligo.grid.model;

public class BusCallEvent {

    private Call    call;
    private boolean isIncoming;

    public BusCallEvent(Call call, boolean isIncoming) {
        this.call           = call;
        this.isIncoming     = isIncoming;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean incoming) {
        isIncoming = incoming;
    }

}
