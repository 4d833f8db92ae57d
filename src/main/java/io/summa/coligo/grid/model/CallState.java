/*
 * Lifecycle states of a call; a Call made with the no-arg constructor starts in IDLE.
 */
package io.summa.coligo.grid.model;

public enum CallState {
    IDLE, INVITING, INCOMING, RINGING, ESTABLISHED, BUSY, PROGRESS, CANCELED, BYE, ERROR;
}
