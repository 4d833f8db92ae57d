/*
 * Single-method listener that receives a GridError from alerter call handling.
 */
package io.summa.coligo.grid.call.alerter;

import io.summa.coligo.grid.error.GridError;

public interface AlerterCallListener {

    void onError(GridError gridError);

}
