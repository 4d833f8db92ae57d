/*
 * Notifies the host that adding another call was requested.
 */
package io.summa.coligo.softphone.fragment.call.callback;

public interface CallerInfoCallback {
	void onAddCallClicked ();
}
