/*
 * Contract for the reach status. It lists the available statuses, reads and starts the current
 * one, drops a manual override, reads forwards, and registers ReachStatusUpdateListener callbacks.
 */
package io.summa.coligo.grid.reach;

import io.summa.coligo.grid.model.ReachForwardModel;

import java.util.ArrayList;
import java.util.List;

public interface IReachStatusManager {
  ArrayList<String> getAvailableStatuses();

  String getCurrentStatus();

  void startStatus(String status);

  void removeManualOverride();

  void subscribe(ReachStatusUpdateListener listener);

  void unsubscribe(ReachStatusUpdateListener listener);

  List<ReachForwardModel> getForwards();
}
