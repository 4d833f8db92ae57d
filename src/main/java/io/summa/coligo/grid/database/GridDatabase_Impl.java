/*
 * Concrete Room database for GridDatabase, holding one table, grid_entity_dto, keyed by uuid and
 * indexed on entity. createOpenHelper gives RoomOpenHelper a delegate that creates and drops that
 * table and forwards create and open callbacks. The same delegate checks after a migration that
 * the table still has the expected shape. The remaining overrides set up invalidation tracking for
 * the table, wipe its rows, and lazily create the single GridEntityDAO_Impl.
 */
package io.summa.coligo.grid.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GridDatabase_Impl extends GridDatabase {
  private volatile GridEntityDAO _gridEntityDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(8) declares schema version 8. The first string passed after the delegate is the
    // same one createAllTables writes into room_master_table, and RoomOpenHelper compares them
    // when it opens the database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only uuid, the primary key, and entity are NOT NULL; the other 21 columns are nullable
        // TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `grid_entity_dto` (`uuid` TEXT NOT NULL, `entity` TEXT NOT NULL, `longs` TEXT, `bytes` TEXT, `floats` TEXT, `doubles` TEXT, `strings` TEXT, `integers` TEXT, `booleans` TEXT, `byteLists` TEXT, `longLists` TEXT, `floatLists` TEXT, `doubleLists` TEXT, `stringLists` TEXT, `integerLists` TEXT, `booleanLists` TEXT, `byteMaps` TEXT, `longMaps` TEXT, `floatMaps` TEXT, `doubleMaps` TEXT, `stringMaps` TEXT, `integerMaps` TEXT, `booleanMaps` TEXT, PRIMARY KEY(`uuid`))");
        // Non-unique index on entity; validateMigration expects it under exactly this name.
        _db.execSQL("CREATE  INDEX `index_grid_entity_dto_entity` ON `grid_entity_dto` (`entity`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e31e6a9f7b9e5b8397d479de87631b48\")");
      }

      // Both DataManager constants use fallbackToDestructiveMigration, so on a version change Room
      // calls this and then createAllTables, discarding all stored rows.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `grid_entity_dto`");
      }

      // Forwards creation to any callbacks registered on the builder; mCallbacks is null when none
      // were added.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Stores the open handle and starts invalidation tracking before the callbacks run, so they
      // already see an initialized database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Builds the expected TableInfo: 23 columns with uuid at primary-key position 1, no foreign
      // keys and one index. It then reads the actual table and, if the two differ, throws
      // IllegalStateException listing both, which stops the open.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsGridEntityDto = new HashMap<String, TableInfo.Column>(23);
        _columnsGridEntityDto.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
        _columnsGridEntityDto.put("entity", new TableInfo.Column("entity", "TEXT", true, 0));
        _columnsGridEntityDto.put("longs", new TableInfo.Column("longs", "TEXT", false, 0));
        _columnsGridEntityDto.put("bytes", new TableInfo.Column("bytes", "TEXT", false, 0));
        _columnsGridEntityDto.put("floats", new TableInfo.Column("floats", "TEXT", false, 0));
        _columnsGridEntityDto.put("doubles", new TableInfo.Column("doubles", "TEXT", false, 0));
        _columnsGridEntityDto.put("strings", new TableInfo.Column("strings", "TEXT", false, 0));
        _columnsGridEntityDto.put("integers", new TableInfo.Column("integers", "TEXT", false, 0));
        _columnsGridEntityDto.put("booleans", new TableInfo.Column("booleans", "TEXT", false, 0));
        _columnsGridEntityDto.put("byteLists", new TableInfo.Column("byteLists", "TEXT", false, 0));
        _columnsGridEntityDto.put("longLists", new TableInfo.Column("longLists", "TEXT", false, 0));
        _columnsGridEntityDto.put("floatLists", new TableInfo.Column("floatLists", "TEXT", false, 0));
        _columnsGridEntityDto.put("doubleLists", new TableInfo.Column("doubleLists", "TEXT", false, 0));
        _columnsGridEntityDto.put("stringLists", new TableInfo.Column("stringLists", "TEXT", false, 0));
        _columnsGridEntityDto.put("integerLists", new TableInfo.Column("integerLists", "TEXT", false, 0));
        _columnsGridEntityDto.put("booleanLists", new TableInfo.Column("booleanLists", "TEXT", false, 0));
        _columnsGridEntityDto.put("byteMaps", new TableInfo.Column("byteMaps", "TEXT", false, 0));
        _columnsGridEntityDto.put("longMaps", new TableInfo.Column("longMaps", "TEXT", false, 0));
        _columnsGridEntityDto.put("floatMaps", new TableInfo.Column("floatMaps", "TEXT", false, 0));
        _columnsGridEntityDto.put("doubleMaps", new TableInfo.Column("doubleMaps", "TEXT", false, 0));
        _columnsGridEntityDto.put("stringMaps", new TableInfo.Column("stringMaps", "TEXT", false, 0));
        _columnsGridEntityDto.put("integerMaps", new TableInfo.Column("integerMaps", "TEXT", false, 0));
        _columnsGridEntityDto.put("booleanMaps", new TableInfo.Column("booleanMaps", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGridEntityDto = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGridEntityDto = new HashSet<TableInfo.Index>(1);
        _indicesGridEntityDto.add(new TableInfo.Index("index_grid_entity_dto_entity", false, Arrays.asList("entity")));
        final TableInfo _infoGridEntityDto = new TableInfo("grid_entity_dto", _columnsGridEntityDto, _foreignKeysGridEntityDto, _indicesGridEntityDto);
        final TableInfo _existingGridEntityDto = TableInfo.read(_db, "grid_entity_dto");
        if (! _infoGridEntityDto.equals(_existingGridEntityDto)) {
          throw new IllegalStateException("Migration didn't properly handle grid_entity_dto(io.summa.coligo.grid.database.GridEntityDTO).\n"
                  + " Expected:\n" + _infoGridEntityDto + "\n"
                  + " Found:\n" + _existingGridEntityDto);
        }
      }
    }, "e31e6a9f7b9e5b8397d479de87631b48", "659aebed37ee01452b233b0c35710859");
    // The database is opened under configuration.name, which is grid_filesystem_db for FILESYSTEM
    // and null for MEMORY's in-memory builder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only grid_entity_dto is tracked, since it is the only table.
    return new InvalidationTracker(this, "grid_entity_dto");
  }

  // Refuses the main thread, then deletes every row inside a transaction. Afterwards it
  // checkpoints the write-ahead log and runs VACUUM to reclaim space. VACUUM is skipped while an
  // outer transaction is still open, because SQLite cannot vacuum inside one.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `grid_entity_dto`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked lazy creation. The volatile field lets the unsynchronized read see a fully
  // built DAO, and the synchronized recheck ensures one GridEntityDAO_Impl per database instance.
  @Override
  GridEntityDAO gridEntityDAO() {
    if (_gridEntityDAO != null) {
      return _gridEntityDAO;
    } else {
      synchronized(this) {
        if(_gridEntityDAO == null) {
          _gridEntityDAO = new GridEntityDAO_Impl(this);
        }
        return _gridEntityDAO;
      }
    }
  }
}
