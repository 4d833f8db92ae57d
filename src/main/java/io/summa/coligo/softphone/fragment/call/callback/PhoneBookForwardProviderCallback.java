/*
 * Reports the phone number outcome for a phone book contact: no number, several numbers to choose
 * from, or one selected number.
 */
package io.summa.coligo.softphone.fragment.call.callback;

import java.util.ArrayList;

public interface PhoneBookForwardProviderCallback {

    public void phoneBookShowNoPhoneNumber();

    public void phoneBookForwardMultipleChoice(ArrayList<String> phoneNumbers);

    public void phoneBookForwardSelection(String phoneNumber);
}
