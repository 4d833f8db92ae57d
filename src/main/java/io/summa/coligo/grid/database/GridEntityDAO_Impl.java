/*
 * Stores, updates, deletes and reads `GridEntityDTO` objects as rows of the `grid_entity_dto`
 * table through a `RoomDatabase`. Each object is flattened into 23 text columns: `uuid`, `entity`,
 * and 21 map-valued fields. `Converter` turns each map into a string on the way in and back into a
 * map on the way out. The constructor builds three entity adapters and two shared statements once.
 * Every write method reuses them inside its own transaction, so a batch either commits whole or
 * rolls back whole. Reads use either a fixed select by `entity`, which requires every column, or a
 * caller-supplied query, which fills only the columns it returns.
 */
package io.summa.coligo.grid.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The only state is the database handle and the five reusable statement holders set in the
 * constructor. The SQL they hold must stay in step with the table's 23 columns and with the column
 * names the two read paths look up.
 */
public final class GridEntityDAO_Impl implements GridEntityDAO {

	/**
	 * Every transaction, query and adapter in this class runs against this one database instance.
	 */
	private final RoomDatabase __db;
	/**
	 * Shared by both `insert` overloads. Its column list and its `bind` positions define the order
	 * in which fields are written.
	 */
	private final EntityInsertionAdapter __insertionAdapterOfGridEntityDTO;
	/**
	 * Matches rows by `uuid` alone; every other field of the object passed in is ignored.
	 */
	private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGridEntityDTO;
	/**
	 * Rewrites all 23 columns of the row whose `uuid` matches the object's `uuid`.
	 */
	private final EntityDeletionOrUpdateAdapter __updateAdapterOfGridEntityDTO;
	/**
	 * Used only by `delete(String)`, which deletes by key without needing a whole object.
	 */
	private final SharedSQLiteStatement __preparedStmtOfDelete;
	/**
	 * Used only by `nuke(String)`, which can remove many rows at once because it matches on
	 * `entity` rather than on the key.
	 */
	private final SharedSQLiteStatement __preparedStmtOfNuke;

	/**
	 * Only wires the adapters and statements to `__db`; no SQL runs here.
	 */
	public GridEntityDAO_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfGridEntityDTO = new EntityInsertionAdapter<GridEntityDTO>(__db) {
			@Override
			public String createQuery() {
				// OR FAIL makes a constraint violation, such as a repeated key value, end this
				// statement with an error. The enclosing transaction in `insert` then rolls back
				// every row already written in that call. The 23 placeholders are filled by
				// position in the order of the column list.
				return "INSERT OR FAIL INTO `grid_entity_dto`(`uuid`,`entity`,`longs`,`bytes`,`floats`,`doubles`,`strings`,`integers`,`booleans`,`byteLists`,`longLists`,`floatLists`,`doubleLists`,`stringLists`,`integerLists`,`booleanLists`,`byteMaps`,`longMaps`,`floatMaps`,`doubleMaps`,`stringMaps`,`integerMaps`,`booleanMaps`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			// Position n must carry the field for column n of the INSERT. For example, `getLongs`
			// goes to 3 because `longs` is the third column, and `getBooleanMaps` goes to 23. A
			// null value binds SQL NULL instead of calling `bindString`, which does not accept
			// null.
			public void bind(SupportSQLiteStatement stmt, GridEntityDTO value) {
				if (value.getUuid() == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, value.getUuid());
				}
				if (value.getEntity() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getEntity());
				}
				// Positions 3 to 9 take the seven flat maps, typed `Map<String, String>` on the
				// read side. Whatever string `Converter` returns is stored unchanged, and a null
				// result becomes NULL in the column. `select` reverses this with
				// `fromStringMapOfStrings`.
				final String _tmp = Converter.fromMapString(value.getLongs());
				if (_tmp == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, _tmp);
				}
				final String _tmp_1 = Converter.fromMapString(value.getBytes());
				if (_tmp_1 == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, _tmp_1);
				}
				final String _tmp_2 = Converter.fromMapString(value.getFloats());
				if (_tmp_2 == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, _tmp_2);
				}
				final String _tmp_3 = Converter.fromMapString(value.getDoubles());
				if (_tmp_3 == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, _tmp_3);
				}
				final String _tmp_4 = Converter.fromMapString(value.getStrings());
				if (_tmp_4 == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, _tmp_4);
				}
				final String _tmp_5 = Converter.fromMapString(value.getIntegers());
				if (_tmp_5 == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, _tmp_5);
				}
				final String _tmp_6 = Converter.fromMapString(value.getBooleans());
				if (_tmp_6 == null) {
					stmt.bindNull(9);
				} else {
					stmt.bindString(9, _tmp_6);
				}
				// Positions 10 to 16 take the seven maps of string lists through
				// `fromMapStringList`. They are read back with `fromStringMapOfStringsList`, so
				// the two must agree on the string format.
				final String _tmp_7 = Converter.fromMapStringList(value.getByteLists());
				if (_tmp_7 == null) {
					stmt.bindNull(10);
				} else {
					stmt.bindString(10, _tmp_7);
				}
				final String _tmp_8 = Converter.fromMapStringList(value.getLongLists());
				if (_tmp_8 == null) {
					stmt.bindNull(11);
				} else {
					stmt.bindString(11, _tmp_8);
				}
				final String _tmp_9 = Converter.fromMapStringList(value.getFloatLists());
				if (_tmp_9 == null) {
					stmt.bindNull(12);
				} else {
					stmt.bindString(12, _tmp_9);
				}
				final String _tmp_10 = Converter.fromMapStringList(value.getDoubleLists());
				if (_tmp_10 == null) {
					stmt.bindNull(13);
				} else {
					stmt.bindString(13, _tmp_10);
				}
				final String _tmp_11 = Converter.fromMapStringList(value.getStringLists());
				if (_tmp_11 == null) {
					stmt.bindNull(14);
				} else {
					stmt.bindString(14, _tmp_11);
				}
				final String _tmp_12 = Converter.fromMapStringList(value.getIntegerLists());
				if (_tmp_12 == null) {
					stmt.bindNull(15);
				} else {
					stmt.bindString(15, _tmp_12);
				}
				final String _tmp_13 = Converter.fromMapStringList(value.getBooleanLists());
				if (_tmp_13 == null) {
					stmt.bindNull(16);
				} else {
					stmt.bindString(16, _tmp_13);
				}
				// Positions 17 to 23 take the seven nested maps through `fromMapStringMap`. They
				// are read back with `fromStringMapsOfStrings`.
				final String _tmp_14 = Converter.fromMapStringMap(value.getByteMaps());
				if (_tmp_14 == null) {
					stmt.bindNull(17);
				} else {
					stmt.bindString(17, _tmp_14);
				}
				final String _tmp_15 = Converter.fromMapStringMap(value.getLongMaps());
				if (_tmp_15 == null) {
					stmt.bindNull(18);
				} else {
					stmt.bindString(18, _tmp_15);
				}
				final String _tmp_16 = Converter.fromMapStringMap(value.getFloatMaps());
				if (_tmp_16 == null) {
					stmt.bindNull(19);
				} else {
					stmt.bindString(19, _tmp_16);
				}
				final String _tmp_17 = Converter.fromMapStringMap(value.getDoubleMaps());
				if (_tmp_17 == null) {
					stmt.bindNull(20);
				} else {
					stmt.bindString(20, _tmp_17);
				}
				final String _tmp_18 = Converter.fromMapStringMap(value.getStringMaps());
				if (_tmp_18 == null) {
					stmt.bindNull(21);
				} else {
					stmt.bindString(21, _tmp_18);
				}
				final String _tmp_19 = Converter.fromMapStringMap(value.getIntegerMaps());
				if (_tmp_19 == null) {
					stmt.bindNull(22);
				} else {
					stmt.bindString(22, _tmp_19);
				}
				final String _tmp_20 = Converter.fromMapStringMap(value.getBooleanMaps());
				if (_tmp_20 == null) {
					stmt.bindNull(23);
				} else {
					stmt.bindString(23, _tmp_20);
				}
			}
		};
		this.__deletionAdapterOfGridEntityDTO = new EntityDeletionOrUpdateAdapter<GridEntityDTO>(__db) {
			@Override
			public String createQuery() {
				// A null `uuid` binds NULL, and since `uuid = NULL` is never true in SQL, that
				// object deletes nothing and adds 0 to the count `delete` returns.
				return "DELETE FROM `grid_entity_dto` WHERE `uuid` = ?";
			}

			public void bind(SupportSQLiteStatement stmt, GridEntityDTO value) {
				if (value.getUuid() == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, value.getUuid());
				}
			}
		};
		this.__updateAdapterOfGridEntityDTO = new EntityDeletionOrUpdateAdapter<GridEntityDTO>(__db) {
			@Override
			public String createQuery() {
				// The statement has 24 placeholders: 23 for the SET list in the same column order
				// as the insert, and one for the WHERE key. Fields that are null in the object
				// overwrite their columns with NULL rather than keeping the stored value. OR ABORT
				// ends the statement with an error on a constraint conflict, and the caller's
				// transaction then rolls back the batch.
				return "UPDATE OR ABORT `grid_entity_dto` SET `uuid` = ?,`entity` = ?,`longs` = ?,`bytes` = ?,`floats` = ?,`doubles` = ?,`strings` = ?,`integers` = ?,`booleans` = ?,`byteLists` = ?,`longLists` = ?,`floatLists` = ?,`doubleLists` = ?,`stringLists` = ?,`integerLists` = ?,`booleanLists` = ?,`byteMaps` = ?,`longMaps` = ?,`floatMaps` = ?,`doubleMaps` = ?,`stringMaps` = ?,`integerMaps` = ?,`booleanMaps` = ? WHERE `uuid` = ?";
			}

			// Positions 1 to 23 repeat the insertion binding exactly. Reordering them without
			// reordering the SET list would write fields into the wrong columns.
			public void bind(SupportSQLiteStatement stmt, GridEntityDTO value) {
				if (value.getUuid() == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, value.getUuid());
				}
				if (value.getEntity() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getEntity());
				}
				final String _tmp = Converter.fromMapString(value.getLongs());
				if (_tmp == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, _tmp);
				}
				final String _tmp_1 = Converter.fromMapString(value.getBytes());
				if (_tmp_1 == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, _tmp_1);
				}
				final String _tmp_2 = Converter.fromMapString(value.getFloats());
				if (_tmp_2 == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, _tmp_2);
				}
				final String _tmp_3 = Converter.fromMapString(value.getDoubles());
				if (_tmp_3 == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, _tmp_3);
				}
				final String _tmp_4 = Converter.fromMapString(value.getStrings());
				if (_tmp_4 == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, _tmp_4);
				}
				final String _tmp_5 = Converter.fromMapString(value.getIntegers());
				if (_tmp_5 == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, _tmp_5);
				}
				final String _tmp_6 = Converter.fromMapString(value.getBooleans());
				if (_tmp_6 == null) {
					stmt.bindNull(9);
				} else {
					stmt.bindString(9, _tmp_6);
				}
				final String _tmp_7 = Converter.fromMapStringList(value.getByteLists());
				if (_tmp_7 == null) {
					stmt.bindNull(10);
				} else {
					stmt.bindString(10, _tmp_7);
				}
				final String _tmp_8 = Converter.fromMapStringList(value.getLongLists());
				if (_tmp_8 == null) {
					stmt.bindNull(11);
				} else {
					stmt.bindString(11, _tmp_8);
				}
				final String _tmp_9 = Converter.fromMapStringList(value.getFloatLists());
				if (_tmp_9 == null) {
					stmt.bindNull(12);
				} else {
					stmt.bindString(12, _tmp_9);
				}
				final String _tmp_10 = Converter.fromMapStringList(value.getDoubleLists());
				if (_tmp_10 == null) {
					stmt.bindNull(13);
				} else {
					stmt.bindString(13, _tmp_10);
				}
				final String _tmp_11 = Converter.fromMapStringList(value.getStringLists());
				if (_tmp_11 == null) {
					stmt.bindNull(14);
				} else {
					stmt.bindString(14, _tmp_11);
				}
				final String _tmp_12 = Converter.fromMapStringList(value.getIntegerLists());
				if (_tmp_12 == null) {
					stmt.bindNull(15);
				} else {
					stmt.bindString(15, _tmp_12);
				}
				final String _tmp_13 = Converter.fromMapStringList(value.getBooleanLists());
				if (_tmp_13 == null) {
					stmt.bindNull(16);
				} else {
					stmt.bindString(16, _tmp_13);
				}
				final String _tmp_14 = Converter.fromMapStringMap(value.getByteMaps());
				if (_tmp_14 == null) {
					stmt.bindNull(17);
				} else {
					stmt.bindString(17, _tmp_14);
				}
				final String _tmp_15 = Converter.fromMapStringMap(value.getLongMaps());
				if (_tmp_15 == null) {
					stmt.bindNull(18);
				} else {
					stmt.bindString(18, _tmp_15);
				}
				final String _tmp_16 = Converter.fromMapStringMap(value.getFloatMaps());
				if (_tmp_16 == null) {
					stmt.bindNull(19);
				} else {
					stmt.bindString(19, _tmp_16);
				}
				final String _tmp_17 = Converter.fromMapStringMap(value.getDoubleMaps());
				if (_tmp_17 == null) {
					stmt.bindNull(20);
				} else {
					stmt.bindString(20, _tmp_17);
				}
				final String _tmp_18 = Converter.fromMapStringMap(value.getStringMaps());
				if (_tmp_18 == null) {
					stmt.bindNull(21);
				} else {
					stmt.bindString(21, _tmp_18);
				}
				final String _tmp_19 = Converter.fromMapStringMap(value.getIntegerMaps());
				if (_tmp_19 == null) {
					stmt.bindNull(22);
				} else {
					stmt.bindString(22, _tmp_19);
				}
				final String _tmp_20 = Converter.fromMapStringMap(value.getBooleanMaps());
				if (_tmp_20 == null) {
					stmt.bindNull(23);
				} else {
					stmt.bindString(23, _tmp_20);
				}
				// Position 24 is the WHERE key and carries the same `uuid` as position 1, so the
				// key is rewritten to its own value. For example, an object with `uuid` "u7"
				// overwrites row "u7" and leaves its key "u7". If no row has that key, nothing is
				// inserted and the object counts 0.
				if (value.getUuid() == null) {
					stmt.bindNull(24);
				} else {
					stmt.bindString(24, value.getUuid());
				}
			}
		};
		this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// Same effect as the deletion adapter but keyed by a bare string, so the caller
				// needs no `GridEntityDTO` instance.
				final String _query = "delete from grid_entity_dto where uuid =?";
				return _query;
			}
		};
		this.__preparedStmtOfNuke = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// Removes every row whose `entity` column equals the argument, whatever their
				// keys.
				final String _query = "delete from grid_entity_dto where entity =?";
				return _query;
			}
		};
	}

	/**
	 * Returns one SQLite row id per object, in argument order. If any insert throws, the exception
	 * passes out before `setTransactionSuccessful`, and `endTransaction` in `finally` discards
	 * every row written by this call. An empty array runs no statements and returns an empty list.
	 */
	@Override
	public List<Long> insert(final GridEntityDTO... entityDTO) {
		__db.beginTransaction();
		try {
			List<Long> _result =
					__insertionAdapterOfGridEntityDTO.insertAndReturnIdsList(entityDTO);
			__db.setTransactionSuccessful();
			return _result;
		} finally {
			__db.endTransaction();
		}
	}

	/**
	 * Same behaviour as the varargs overload, with ids in the list's iteration order.
	 */
	@Override
	public List<Long> insert(final List<GridEntityDTO> entityDTO) {
		__db.beginTransaction();
		try {
			List<Long> _result =
					__insertionAdapterOfGridEntityDTO.insertAndReturnIdsList(entityDTO);
			__db.setTransactionSuccessful();
			return _result;
		} finally {
			__db.endTransaction();
		}
	}

	/**
	 * `handleMultiple` runs the DELETE once per object and sums the rows each one removed. For
	 * example, three objects of which two keys exist return 2. All deletions commit or roll back
	 * together.
	 */
	@Override
	public int delete(final GridEntityDTO... entityDTO) {
		__db.beginTransaction();
		try {
			// The count starts at 0 and takes a single `handleMultiple` result, so the return
			// value is exactly that sum.
			int _total = 0;
			_total +=__deletionAdapterOfGridEntityDTO.handleMultiple(entityDTO);
			__db.setTransactionSuccessful();
			return _total;
		} finally {
			__db.endTransaction();
		}
	}

	/**
	 * Runs the UPDATE once per object and returns the summed row counts. Objects with no matching
	 * row add 0 and are not inserted.
	 */
	@Override
	public int update(final GridEntityDTO... entityDTO) {
		__db.beginTransaction();
		try {
			int _total = 0;
			_total +=__updateAdapterOfGridEntityDTO.handleMultiple(entityDTO);
			__db.setTransactionSuccessful();
			return _total;
		} finally {
			__db.endTransaction();
		}
	}

	/**
	 * List form of the batch update, with identical counting and all-or-nothing commit.
	 */
	@Override
	public int update(final List<GridEntityDTO> entityDTO) {
		__db.beginTransaction();
		try {
			int _total = 0;
			_total +=__updateAdapterOfGridEntityDTO.handleMultiple(entityDTO);
			__db.setTransactionSuccessful();
			return _total;
		} finally {
			__db.endTransaction();
		}
	}

	/**
	 * The shared statement is acquired before the transaction starts. It is released in `finally`
	 * after `endTransaction`, so it is returned for reuse even when execution throws. Returns the
	 * number of rows removed, which is 0 when no row has that key.
	 */
	@Override
	public int delete(final String uuid) {
		final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
		__db.beginTransaction();
		try {
			// Index 1 is the only placeholder in the statement.
			int _argIndex = 1;
			// Binding null yields `uuid = NULL`, which matches no row, so the method returns 0
			// rather than failing.
			if (uuid == null) {
				_stmt.bindNull(_argIndex);
			} else {
				_stmt.bindString(_argIndex, uuid);
			}
			// `executeUpdateDelete` reports how many rows the DELETE changed, and that count
			// becomes the return value.
			final int _result = _stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
			return _result;
		} finally {
			__db.endTransaction();
			__preparedStmtOfDelete.release(_stmt);
		}
	}

	@Override
	public int nuke(final String entity) {
		// Follows the same acquire, transaction, release order as `delete(String)`. Returns the
		// number of rows removed; for example, five rows whose `entity` is "cell" give 5. A null
		// argument matches no rows and returns 0.
		final SupportSQLiteStatement _stmt = __preparedStmtOfNuke.acquire();
		__db.beginTransaction();
		try {
			int _argIndex = 1;
			if (entity == null) {
				_stmt.bindNull(_argIndex);
			} else {
				_stmt.bindString(_argIndex, entity);
			}
			final int _result = _stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
			return _result;
		} finally {
			__db.endTransaction();
			__preparedStmtOfNuke.release(_stmt);
		}
	}


	@Override
	public List<GridEntityDTO> select(final String entity) {
		final String _sql = "select * from grid_entity_dto where entity =?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		if (entity == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, entity);
		}
		final Cursor _cursor = __db.query(_statement);
		try {
			// Each lookup throws if the column is absent, so this path requires all 23 columns.
			// The indices are resolved once before the loop and reused for every row.
			final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
			final int _cursorIndexOfEntity = _cursor.getColumnIndexOrThrow("entity");
			final int _cursorIndexOfLongs = _cursor.getColumnIndexOrThrow("longs");
			final int _cursorIndexOfBytes = _cursor.getColumnIndexOrThrow("bytes");
			final int _cursorIndexOfFloats = _cursor.getColumnIndexOrThrow("floats");
			final int _cursorIndexOfDoubles = _cursor.getColumnIndexOrThrow("doubles");
			final int _cursorIndexOfStrings = _cursor.getColumnIndexOrThrow("strings");
			final int _cursorIndexOfIntegers = _cursor.getColumnIndexOrThrow("integers");
			final int _cursorIndexOfBooleans = _cursor.getColumnIndexOrThrow("booleans");
			final int _cursorIndexOfByteLists = _cursor.getColumnIndexOrThrow("byteLists");
			final int _cursorIndexOfLongLists = _cursor.getColumnIndexOrThrow("longLists");
			final int _cursorIndexOfFloatLists = _cursor.getColumnIndexOrThrow("floatLists");
			final int _cursorIndexOfDoubleLists = _cursor.getColumnIndexOrThrow("doubleLists");
			final int _cursorIndexOfStringLists = _cursor.getColumnIndexOrThrow("stringLists");
			final int _cursorIndexOfIntegerLists = _cursor.getColumnIndexOrThrow("integerLists");
			final int _cursorIndexOfBooleanLists = _cursor.getColumnIndexOrThrow("booleanLists");
			final int _cursorIndexOfByteMaps = _cursor.getColumnIndexOrThrow("byteMaps");
			final int _cursorIndexOfLongMaps = _cursor.getColumnIndexOrThrow("longMaps");
			final int _cursorIndexOfFloatMaps = _cursor.getColumnIndexOrThrow("floatMaps");
			final int _cursorIndexOfDoubleMaps = _cursor.getColumnIndexOrThrow("doubleMaps");
			final int _cursorIndexOfStringMaps = _cursor.getColumnIndexOrThrow("stringMaps");
			final int _cursorIndexOfIntegerMaps = _cursor.getColumnIndexOrThrow("integerMaps");
			final int _cursorIndexOfBooleanMaps = _cursor.getColumnIndexOrThrow("booleanMaps");
			// The list is sized from the row count. With no matching rows it is returned empty,
			// never null.
			final List<GridEntityDTO> _result = new ArrayList<GridEntityDTO>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final GridEntityDTO _item;
				_item = new GridEntityDTO();
				final String _tmpUuid;
				_tmpUuid = _cursor.getString(_cursorIndexOfUuid);
				_item.setUuid(_tmpUuid);
				final String _tmpEntity;
				_tmpEntity = _cursor.getString(_cursorIndexOfEntity);
				_item.setEntity(_tmpEntity);
				final Map<String, String> _tmpLongs;
				// A NULL column makes `getString` return null, and that null goes to the converter
				// unchanged. What the field then holds depends on `Converter`.
				_tmpLongs = Converter.fromStringMapOfStrings(_cursor.getString(_cursorIndexOfLongs));
				_item.setLongs(_tmpLongs);
				final Map<String, String> _tmpBytes;
				_tmpBytes = Converter.fromStringMapOfStrings(_cursor.getString(_cursorIndexOfBytes));
				_item.setBytes(_tmpBytes);
				final Map<String, String> _tmpFloats;
				_tmpFloats = Converter.fromStringMapOfStrings(_cursor.getString(_cursorIndexOfFloats));
				_item.setFloats(_tmpFloats);
				final Map<String, String> _tmpDoubles;
				_tmpDoubles = Converter.fromStringMapOfStrings(_cursor.getString(_cursorIndexOfDoubles));
				_item.setDoubles(_tmpDoubles);
				final Map<String, String> _tmpStrings;
				_tmpStrings = Converter.fromStringMapOfStrings(_cursor.getString(_cursorIndexOfStrings));
				_item.setStrings(_tmpStrings);
				final Map<String, String> _tmpIntegers;
				_tmpIntegers = Converter.fromStringMapOfStrings(_cursor.getString(_cursorIndexOfIntegers));
				_item.setIntegers(_tmpIntegers);
				final Map<String, String> _tmpBooleans;
				_tmpBooleans = Converter.fromStringMapOfStrings(_cursor.getString(_cursorIndexOfBooleans));
				_item.setBooleans(_tmpBooleans);
				final Map<String, List<String>> _tmpByteLists;
				_tmpByteLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorIndexOfByteLists));
				_item.setByteLists(_tmpByteLists);
				final Map<String, List<String>> _tmpLongLists;
				_tmpLongLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorIndexOfLongLists));
				_item.setLongLists(_tmpLongLists);
				final Map<String, List<String>> _tmpFloatLists;
				_tmpFloatLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorIndexOfFloatLists));
				_item.setFloatLists(_tmpFloatLists);
				final Map<String, List<String>> _tmpDoubleLists;
				_tmpDoubleLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorIndexOfDoubleLists));
				_item.setDoubleLists(_tmpDoubleLists);
				final Map<String, List<String>> _tmpStringLists;
				_tmpStringLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorIndexOfStringLists));
				_item.setStringLists(_tmpStringLists);
				final Map<String, List<String>> _tmpIntegerLists;
				_tmpIntegerLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorIndexOfIntegerLists));
				_item.setIntegerLists(_tmpIntegerLists);
				final Map<String, List<String>> _tmpBooleanLists;
				_tmpBooleanLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorIndexOfBooleanLists));
				_item.setBooleanLists(_tmpBooleanLists);
				final Map<String, Map<String, String>> _tmpByteMaps;
				_tmpByteMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorIndexOfByteMaps));
				_item.setByteMaps(_tmpByteMaps);
				final Map<String, Map<String, String>> _tmpLongMaps;
				_tmpLongMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorIndexOfLongMaps));
				_item.setLongMaps(_tmpLongMaps);
				final Map<String, Map<String, String>> _tmpFloatMaps;
				_tmpFloatMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorIndexOfFloatMaps));
				_item.setFloatMaps(_tmpFloatMaps);
				final Map<String, Map<String, String>> _tmpDoubleMaps;
				_tmpDoubleMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorIndexOfDoubleMaps));
				_item.setDoubleMaps(_tmpDoubleMaps);
				final Map<String, Map<String, String>> _tmpStringMaps;
				_tmpStringMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorIndexOfStringMaps));
				_item.setStringMaps(_tmpStringMaps);
				final Map<String, Map<String, String>> _tmpIntegerMaps;
				_tmpIntegerMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorIndexOfIntegerMaps));
				_item.setIntegerMaps(_tmpIntegerMaps);
				final Map<String, Map<String, String>> _tmpBooleanMaps;
				_tmpBooleanMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorIndexOfBooleanMaps));
				_item.setBooleanMaps(_tmpBooleanMaps);
				_result.add(_item);
			}
			return _result;
		} finally {
			// The cursor is closed before the query object goes back to the pool. Both steps sit
			// in `finally`, so they run even if a converter throws partway through a row.
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public List<GridEntityDTO> query(final SupportSQLiteQuery sql) {
		final Cursor _cursor = __db.query(sql);
		try {
			final List<GridEntityDTO> _result = new ArrayList<GridEntityDTO>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final GridEntityDTO _item;
				// Each call decodes only the row the cursor currently points at. `moveToNext`
				// above is what advances through the result.
				_item = entityCursorConverter(_cursor);
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
		}
	}

	/**
	 * `getColumnIndex` returns -1 for a column the result lacks, and each field is set only when
	 * its column exists. For example, a query returning only `uuid` and `entity` yields objects
	 * with just those two fields set. Every other field stays as the no-argument constructor
	 * leaves it.
	 */
	private GridEntityDTO entityCursorConverter(Cursor _cursor) {
		final int _cursorUiid = _cursor.getColumnIndex("uuid");
		final int _cursorEntity = _cursor.getColumnIndex("entity");
		final int _cursorLongs = _cursor.getColumnIndex("longs");
		final int _cursorBytes = _cursor.getColumnIndex("bytes");
		final int _cursorFloats = _cursor.getColumnIndex("floats");
		final int _cursorDoubles = _cursor.getColumnIndex("doubles");
		final int _cursorStrings = _cursor.getColumnIndex("strings");
		final int _cursorIntegers = _cursor.getColumnIndex("integers");
		final int _cursorBooleans = _cursor.getColumnIndex("booleans");
		final int _cursorByteLists = _cursor.getColumnIndex("byteLists");
		final int _cursorLongLists = _cursor.getColumnIndex("longLists");
		final int _cursorFloatLists = _cursor.getColumnIndex("floatLists");
		final int _cursorDoubleLists = _cursor.getColumnIndex("doubleLists");
		final int _cursorStringLists = _cursor.getColumnIndex("stringLists");
		final int _cursorIntegerLists = _cursor.getColumnIndex("integerLists");
		final int _cursorBooleanLists = _cursor.getColumnIndex("booleanLists");
		final int _cursorByteMaps = _cursor.getColumnIndex("byteMaps");
		final int _cursorLongMaps = _cursor.getColumnIndex("longMaps");
		final int _cursorFloatMaps = _cursor.getColumnIndex("floatMaps");
		final int _cursorDoubleMaps = _cursor.getColumnIndex("doubleMaps");
		final int _cursorStringMaps = _cursor.getColumnIndex("stringMaps");
		final int _cursorIntegerMaps = _cursor.getColumnIndex("integerMaps");
		final int _cursorBooleanMaps = _cursor.getColumnIndex("booleanMaps");
		final GridEntityDTO _item;
		_item = new GridEntityDTO();
		// The -1 checks keep `getString` from being called with an invalid index, which the cursor
		// would reject.
		if (_cursorUiid != -1) {
			final String _tmpUuid;
			_tmpUuid = _cursor.getString(_cursorUiid);
			_item.setUuid(_tmpUuid);
		}
		if (_cursorEntity != -1) {
			final String _tmpEntity;
			_tmpEntity = _cursor.getString(_cursorEntity);
			_item.setEntity(_tmpEntity);
		}
		// The flat-map columns decode with `fromStringMapOfStrings`, the same converter `select`
		// uses, so both read paths produce equal objects for the same stored text.
		if (_cursorLongs != -1) {
			final Map<String, String> _tmpLongs;
			_tmpLongs = Converter.fromStringMapOfStrings(_cursor.getString(_cursorLongs));
			_item.setLongs(_tmpLongs);
		}
		if (_cursorBytes != -1) {
			final Map<String, String> _tmpBytes;
			_tmpBytes = Converter.fromStringMapOfStrings(_cursor.getString(_cursorBytes));
			_item.setBytes(_tmpBytes);
		}
		if (_cursorFloats != -1) {
			final Map<String, String> _tmpFloats;
			_tmpFloats = Converter.fromStringMapOfStrings(_cursor.getString(_cursorFloats));
			_item.setFloats(_tmpFloats);
		}
		if (_cursorDoubles != -1) {
			final Map<String, String> _tmpDoubles;
			_tmpDoubles = Converter.fromStringMapOfStrings(_cursor.getString(_cursorDoubles));
			_item.setDoubles(_tmpDoubles);
		}
		if (_cursorStrings != -1) {
			final Map<String, String> _tmpStrings;
			_tmpStrings = Converter.fromStringMapOfStrings(_cursor.getString(_cursorStrings));
			_item.setStrings(_tmpStrings);
		}
		if (_cursorIntegers != -1) {
			final Map<String, String> _tmpIntegers;
			_tmpIntegers = Converter.fromStringMapOfStrings(_cursor.getString(_cursorIntegers));
			_item.setIntegers(_tmpIntegers);
		}
		if (_cursorBooleans != -1) {
			final Map<String, String> _tmpBooleans;
			_tmpBooleans = Converter.fromStringMapOfStrings(_cursor.getString(_cursorBooleans));
			_item.setBooleans(_tmpBooleans);
		}
		// The list-valued columns decode with `fromStringMapOfStringsList`, mirroring
		// `fromMapStringList` on the write side.
		if (_cursorByteLists != -1) {
			final Map<String, List<String>> _tmpByteLists;
			_tmpByteLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorByteLists));
			_item.setByteLists(_tmpByteLists);
		}
		if (_cursorLongLists != -1) {
			final Map<String, List<String>> _tmpLongLists;
			_tmpLongLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorLongLists));
			_item.setLongLists(_tmpLongLists);
		}
		if (_cursorFloatLists != -1) {
			final Map<String, List<String>> _tmpFloatLists;
			_tmpFloatLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorFloatLists));
			_item.setFloatLists(_tmpFloatLists);
		}
		if (_cursorDoubleLists != -1) {
			final Map<String, List<String>> _tmpDoubleLists;
			_tmpDoubleLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorDoubleLists));
			_item.setDoubleLists(_tmpDoubleLists);
		}
		if (_cursorStringLists != -1) {
			final Map<String, List<String>> _tmpStringLists;
			_tmpStringLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorStringLists));
			_item.setStringLists(_tmpStringLists);
		}
		if (_cursorIntegerLists != -1) {
			final Map<String, List<String>> _tmpIntegerLists;
			_tmpIntegerLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorIntegerLists));
			_item.setIntegerLists(_tmpIntegerLists);
		}
		if (_cursorBooleanLists != -1) {
			final Map<String, List<String>> _tmpBooleanLists;
			_tmpBooleanLists = Converter.fromStringMapOfStringsList(_cursor.getString(_cursorBooleanLists));
			_item.setBooleanLists(_tmpBooleanLists);
		}
		// The nested-map columns decode with `fromStringMapsOfStrings`, mirroring
		// `fromMapStringMap` on the write side.
		if (_cursorByteMaps != -1) {
			final Map<String, Map<String, String>> _tmpByteMaps;
			_tmpByteMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorByteMaps));
			_item.setByteMaps(_tmpByteMaps);
		}
		if (_cursorLongMaps != -1) {
			final Map<String, Map<String, String>> _tmpLongMaps;
			_tmpLongMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorLongMaps));
			_item.setLongMaps(_tmpLongMaps);
		}
		if (_cursorFloatMaps != -1) {
			final Map<String, Map<String, String>> _tmpFloatMaps;
			_tmpFloatMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorFloatMaps));
			_item.setFloatMaps(_tmpFloatMaps);
		}
		if (_cursorDoubleMaps != -1) {
			final Map<String, Map<String, String>> _tmpDoubleMaps;
			_tmpDoubleMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorDoubleMaps));
			_item.setDoubleMaps(_tmpDoubleMaps);
		}
		if (_cursorStringMaps != -1) {
			final Map<String, Map<String, String>> _tmpStringMaps;
			_tmpStringMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorStringMaps));
			_item.setStringMaps(_tmpStringMaps);
		}
		if (_cursorIntegerMaps != -1) {
			final Map<String, Map<String, String>> _tmpIntegerMaps;
			_tmpIntegerMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorIntegerMaps));
			_item.setIntegerMaps(_tmpIntegerMaps);
		}
		// The blocks are independent, each reading only its own index, so their order does not
		// affect the result.
		if (_cursorBooleanMaps != -1) {
			final Map<String, Map<String, String>> _tmpBooleanMaps;
			_tmpBooleanMaps = Converter.fromStringMapsOfStrings(_cursor.getString(_cursorBooleanMaps));
			_item.setBooleanMaps(_tmpBooleanMaps);
		}
		// A new object is built on every call, so the list `query` builds never shares instances
		// between rows.
		return _item;
	}
}
