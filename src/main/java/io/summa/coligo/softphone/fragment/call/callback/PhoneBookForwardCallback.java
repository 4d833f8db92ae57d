/*
 * Notifies the host of the phone number chosen for forwarding a call.
 */
package io.summa.coligo.softphone.fragment.call.callback;

public interface PhoneBookForwardCallback {

	void onPhoneBookForwardCall(String phoneNumber);
}
