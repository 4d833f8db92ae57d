/*
 * Declares insert, update and delete over Persistable models in both varargs and collection forms
 * returning int, along with raw SQLite queries and select, delete and nuke calls that take a
 * string.
 */
package io.summa.coligo.grid.database;

import androidx.sqlite.db.SimpleSQLiteQuery;

import java.util.Collection;

@SuppressWarnings("ALL")
public interface Crud {

	int insert(Persistable<?>... model);

	int insert(Collection<? extends Persistable<?>> model);

	int update(Persistable<?>... model);

	int update(Collection<? extends Persistable<?>> model);

	int delete(Persistable<?>... model);

	int delete(Collection<? extends Persistable<?>> model);

	Collection<GridEntityDTO> query(SimpleSQLiteQuery query);

	Collection<GridEntityDTO> select(String p);

	int delete(String p);

	int nuke(String p);
}
