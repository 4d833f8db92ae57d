/*
 * Notifies the host of a redial request and tells it whether a call is still ongoing.
 */
package io.summa.coligo.softphone.fragment.call.callback;

public interface RedialCallback {
	void onRedialClicked (boolean isCallOngoing);
}
