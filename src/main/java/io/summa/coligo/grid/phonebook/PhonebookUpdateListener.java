/*
 * Listener with a single no-argument phonebook notification method.
 */
package io.summa.coligo.grid.phonebook;

public interface PhonebookUpdateListener {
    void onPhonebookListener();
}
