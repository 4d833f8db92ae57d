/*
 * Lets callers ask whether a DataManager has built its database.
 */
package io.summa.coligo.grid.database;

public interface DatabaseStates {

    boolean isReady();
}
