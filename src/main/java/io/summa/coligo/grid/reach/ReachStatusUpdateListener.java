/*
 * Callbacks for reach status changes: a status added, deleted, started or stopped, plus a signal
 * that device and forward overrides changed. Only the stop callback carries no status name.
 */
package io.summa.coligo.grid.reach;

public interface ReachStatusUpdateListener {
  void onStatusAdded(String name);

  void onStatusDeleted(String name);

  void onStatusStart(String name);

  void onStatusStop();

  void onDeviceAndForwardOverrides();
}
