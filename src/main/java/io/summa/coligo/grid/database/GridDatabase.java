/*
 * Room database type both DataManager constants build, exposing its GridEntityDAO.
 */
package io.summa.coligo.grid.database;

import androidx.room.RoomDatabase;

@SuppressWarnings("WeakerAccess")
abstract class GridDatabase extends RoomDatabase {

    abstract GridEntityDAO gridEntityDAO();
}
