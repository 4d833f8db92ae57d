/*
 * Result receiver for settings operations; onSuccess may receive null after a delete.
 */
package io.summa.coligo.grid.settings;

public interface SettingsStateProviderCallback {

    void onSuccess(SettingsState settings);

    void onError();

}
