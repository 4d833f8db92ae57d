/*
 * Enumerates the row actions: default, call, chat, favourite and profile.
 */
package io.summa.coligo.softphone.adapter.roster;

public enum RosterActions {
    DEFAULT, CALL, CHAT, FAVOURITE, PROFILE
}
