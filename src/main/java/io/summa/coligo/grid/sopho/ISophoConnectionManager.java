/*
 * Contract for reading the current Sopho connection event or full SophoState, and for registering
 * or removing SophoConnectionListener instances.
 */
package io.summa.coligo.grid.sopho;

import io.summa.coligo.grid.SophoConnectionManager;

public interface ISophoConnectionManager {

    SophoConnectionManager.SophoStateEvent getSophoStateEvent();

    SophoState getSophoState();

    void subscribe(SophoConnectionListener sophoConnectionListener);

    void unsubscribe(SophoConnectionListener sophoConnectionListener);
}
