/*
 * Callback contract for socket lifecycle events, errors carried as GridError, and incoming
 * messages passed as varargs.
 */
package io.summa.coligo.grid.socket;

import io.summa.coligo.grid.error.GridError;

@SuppressWarnings("unused")
public
interface PhoenixSocketListener {

   void onOpen();
   void onClosing();
   void onClose();
   void onError(GridError error);
   void onMessage(Object... args);

}
