/*
 * Callbacks for the profile lifecycle: connection changes, received profiles and the outcome of
 * set operations. Receiving and setting each have their own success and GridError callbacks.
 */
package io.summa.coligo.grid.profile;

import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.Profile;

public interface ProfileUpdateListener {

  void onProfileReceived(Profile profile);

  void onProfileConnected();

  void onProfileDisconnected();

  void onProfileReceiveError(GridError error);

  void onProfileSet();

  void onProfileSetError(GridError error);

}
