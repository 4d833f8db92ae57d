/*
 * Names the actions a phonebook list row can request: default, call, favourite or profile.
 */
package io.summa.coligo.softphone.adapter.phonebook;

public enum PhonebookActions {

    DEFAULT,
    CALL,
    FAVOURITE,
    PROFILE
}
