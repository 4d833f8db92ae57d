/*
 * Room data-access contract for grid_entity_dto rows: inserts return row ids, while updates and
 * deletes return counts. nuke and select take an entity string, and query runs raw SQL.
 */
package io.summa.coligo.grid.database;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

interface GridEntityDAO {

    List<Long> insert(final List<GridEntityDTO> instances);

    List<Long> insert(final GridEntityDTO... instances);

    int update(final List<GridEntityDTO> instances);

    int update(final GridEntityDTO... instances);

    int delete(final String uuid);

    int delete(final GridEntityDTO... instances);

    int nuke(final String entity);

    List<GridEntityDTO> select(final String entity);

    List<GridEntityDTO> query(final SupportSQLiteQuery query);
}
