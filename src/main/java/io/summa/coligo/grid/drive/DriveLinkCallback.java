/*
 * Receives either the link response or a GridError for a link request.
 */
package io.summa.coligo.grid.drive;

import io.summa.coligo.grid.error.GridError;

public interface DriveLinkCallback {
    void onSuccess(DriveLinkResponse driveLinkResponse);
    void onError(GridError gridError);
}
