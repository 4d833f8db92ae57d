/*
 * Contract for registering and removing listeners of lifecycle status changes.
 */
package io.summa.coligo.grid.lifecycle;

public interface ILifecycleStatusManager {

    void subscribe(LifecycleStatusListener listener);

    void unsubscribe(LifecycleStatusListener listener);
}
