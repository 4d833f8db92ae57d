/*
 * Contract for fetching a profile, with or without an object id, and for saving one.
 */
package io.summa.coligo.grid.profile;

import io.summa.coligo.grid.model.Profile;

public interface IProfileManager {

  void getProfile();

  void getProfile(String objectId);

  void setProfile(Profile profile);

}
