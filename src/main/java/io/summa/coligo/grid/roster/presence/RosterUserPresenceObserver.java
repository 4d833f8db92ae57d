/*
 * Callback for changes in a roster user's availability, reported either as a state string or as a
 * boolean.
 */
package io.summa.coligo.grid.roster.presence;

import io.summa.coligo.grid.roster.RosterUser;

public interface RosterUserPresenceObserver {

  void onUserAvailabilityChange(RosterUser rosterUser, String availabilityState);

  void onUserAvailabilityChange(RosterUser rosterUser, boolean availabilityState);

}
