/*
 * Callback for the host meeting URL: success delivers the URL, failure a GridError.
 */
package io.summa.coligo.grid.meetings;

import io.summa.coligo.grid.error.GridError;

public interface GetMeetingUrlCallback {
    void onGetMeetingURLSuccess(String url);
    void onError(GridError error);
}
