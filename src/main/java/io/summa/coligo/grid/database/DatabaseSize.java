/*
 * Implemented by DataManager to report its database size in bytes.
 */
package io.summa.coligo.grid.database;

public interface DatabaseSize {

    long getSize();
}
