/*
 * Immutable snapshot of a Sopho connection: a SophoStateEvent plus an optional GridError.
 * Instances can only be made through SophoStateBuilder, whose private constructor call copies the
 * builder's two fields. A builder left untouched yields DISCONNECTED with a null error. Setters
 * return the builder so calls chain, as in stateEvent(...).error(...).build().
 */
package io.summa.coligo.grid.sopho;

import io.summa.coligo.grid.SophoConnectionManager;
import io.summa.coligo.grid.error.GridError;

public class SophoState {
    private SophoConnectionManager.SophoStateEvent stateEvent;
    private GridError gridError;

    private SophoState(SophoStateBuilder builder) {
        stateEvent = builder.sophoStateEvent;
        gridError = builder.gridError;
    }

    public SophoConnectionManager.SophoStateEvent getStateEvent() {
        return stateEvent;
    }

    public GridError getGridError() {
        return gridError;
    }

    public static class SophoStateBuilder {
        /**
         * Default used when stateEvent() is never called, so a bare build() reports DISCONNECTED.
         */
        private SophoConnectionManager.SophoStateEvent sophoStateEvent = SophoConnectionManager.SophoStateEvent.DISCONNECTED;
        private GridError gridError;

        public SophoStateBuilder stateEvent(SophoConnectionManager.SophoStateEvent stateEvent) {
            this.sophoStateEvent = stateEvent;
            return this;
        }

        public SophoStateBuilder error(GridError gridError) {
            this.gridError = gridError;
            return this;
        }

        public SophoState build() {
            return new SophoState(this);
        }
    }
}
