/*
 * Two enum singletons give the app Room storage for GridEntityDTO rows: MEMORY keeps its database
 * in memory, and FILESYSTEM keeps it in a file named grid_filesystem_db. Each constant builds its
 * database, DAO and DaoCrud in onContextCreate, then closes and clears them in onContextDestroy,
 * so CRUD calls depend on running between those two. A CRUD call that goes ahead wraps its work in
 * a DatabaseOperation on the constant's own queue and hands it to DaoCrud. DaoCrud serializes
 * Persistable instances to DTOs, calls the DAO, and logs a warning when run on the main thread.
 * getSize reports bytes, from the page count in memory or the file length on disk.
 */
package io.summa.coligo.grid.database;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import io.summa.coligo.grid.context.ContextLifecycle;
import io.summa.coligo.grid.helper.LogNonFatalsHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collect global DataManagers here.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public enum DataManager implements ContextLifecycle, Crud, DatabaseSize, DatabaseStates {

    /**
     * DataManager for memory database.
     */
    MEMORY {

        private final String tag = DataManager.class.getSimpleName() + ":MEMORY";
        // Shared by every DatabaseOperation this constant creates; each operation sits in it only
        // while it runs.
        private final ConcurrentLinkedQueue<DatabaseOperation<?>> operations = new ConcurrentLinkedQueue<>();
        // These three are null before onContextCreate and again after onContextDestroy. MEMORY's
        // CRUD methods use daoCrud with no null check, so calling them outside that window throws
        // NullPointerException.
        private GridDatabase database;
        private GridEntityDAO dao;
        private transient DaoCrud daoCrud;

        // Synchronized and guarded by the null check, so repeated calls keep the first database.
        // The builder gets the application context, so the database holds that context rather than
        // the one passed in.
        @Override
        public synchronized void onContextCreate(@NonNull final Context context) {
            if(database == null) {
                database = Room.inMemoryDatabaseBuilder(context.getApplicationContext(), GridDatabase.class).fallbackToDestructiveMigration().build();
                dao = database.gridEntityDAO();
                daoCrud = new DaoCrud(dao);
                Log.i(tag, "Grid memory database is initialized.");
            }
        }

        // Closing discards all in-memory rows, and nulling the fields turns isReady false. A later
        // onContextCreate therefore builds a fresh, empty database.
        @Override
        public synchronized void onContextDestroy() {
            if(database != null) {
                database.close();
                database = null;
                daoCrud = null;
                dao = null;
                Log.i(tag, "Grid memory database is un initialized.");
            }
        }

        // Runs on the calling thread and returns the count DaoCrud reports. daoCrud is read only
        // when operation() runs, so it must be set by then.
        @Override
        public int insert(@NonNull final Persistable<?>... instances) {
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.insert(instances);
                }
            }).execute();
        }

        // Same pattern as insert. The count is the number of rows the DAO reports as updated.
        @Override
        public int update(@NonNull final Persistable<?>... instances) {
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.update(instances);
                }
            }).execute();
        }

        // Deletes by each instance's uuid through DaoCrud and returns the summed row count.
        @Override
        public int delete(@NonNull final Persistable<?>... instances) {
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.delete(instances);
                }
            }).execute();
        }

        // Collection form of insert; an empty collection reaches the DAO as an empty list.
        @Override
        public int insert(@NonNull final Collection<? extends Persistable<?>> instances) {
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.insert(instances);
                }
            }).execute();
        }

        @Override
        public int update(@NonNull final Collection<? extends Persistable<?>> instances) {
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.update(instances);
                }
            }).execute();
        }

        @Override
        public int delete(@NonNull final Collection<? extends Persistable<?>> instances) {
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.delete(instances);
                }
            }).execute();
        }

        // Returns the number of rows removed for this uuid, 0 if none matched.
        @Override
        public int delete(@NonNull final String uuid) {
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.delete(uuid);
                }
            }).execute();
        }

        // Passes the entity string to the DAO's nuke and returns its row count.
        @Override
        public int nuke(@NonNull final String entity) {
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    return daoCrud.nuke(entity);
                }
            }).execute();
        }

        // Returns whatever list the DAO gives back. Unlike FILESYSTEM, there is no empty-list
        // fallback here.
        @Override
        public Collection<GridEntityDTO> select(@NonNull final String entity) {
                return (new DatabaseOperation<Collection<GridEntityDTO>>(operations) {
                    @Override
                    protected Collection<GridEntityDTO> operation() {
                        return daoCrud.select(entity);
                    }
                }).execute();
        }

        // The query is run as given by the DAO, so its SQL must select rows that map to
        // GridEntityDTO.
        @Override
        public Collection<GridEntityDTO> query(@NonNull final SimpleSQLiteQuery query) {
            return (new DatabaseOperation<Collection<GridEntityDTO>>(operations) {
                @Override
                protected Collection<GridEntityDTO> operation() {
                    return daoCrud.query(query);
                }
            }).execute();
        }

        // Multiplies SQLite's page count by the page size; for example, 10 pages of 4096 bytes
        // give 40960. The loop stops at the first row that gives a nonzero size. Each missing
        // layer logs an error and leaves the size at 0.
        @Override
        public synchronized long getSize() {
            // This local tag shadows the field, so these logs carry no :MEMORY suffix.
            final String tag = DataManager.class.getSimpleName();
            long pages, size = 0;

            if(database != null) {
                final SupportSQLiteDatabase db = database.getOpenHelper().getReadableDatabase();
                if(db != null) {
                    final Cursor cursor = db.query("pragma page_count");
                    if (cursor != null) {
                        while (size == 0 && cursor.moveToNext()) {
                            pages = cursor.getInt(cursor.getColumnIndex("page_count"));
                            size = pages * db.getPageSize();
                        }
                        cursor.close();
                    } else Log.e(tag, "Couldn't get page count.");
                } else Log.e(tag, "SQLite database not available.");
            } else Log.e(tag, "No database available.");


            return size;
        }

        // True from onContextCreate until onContextDestroy. It only checks for the database
        // object, not whether it is open.
        @Override
        public boolean isReady() {
            return database != null;
        }
    },

    /**
     * DataManager for filesystem database.
     */
    FILESYSTEM {

        // Logged as a non-fatal whenever isDBReady returns true and a CRUD call aborts.
        final String dbError = "Database uninitialized or closed, aborting the operation.";
        private final String tag = DataManager.class.getSimpleName() + ":FILESYSTEM";
        private final ConcurrentLinkedQueue<DatabaseOperation<?>> operations = new ConcurrentLinkedQueue<>();
        private GridDatabase database;
        private GridEntityDAO dao;
        private transient DaoCrud daoCrud;

        // Builds the database only when isDBReady returns true, that is, when no database exists
        // or its readable handle is closed; otherwise the existing one is kept. Unlike MEMORY, it
        // passes the given context to the builder unchanged.
        @Override
        public synchronized void onContextCreate(@NonNull final Context context) {
            if(isDBReady()) {
                database = Room.databaseBuilder(context, GridDatabase.class, "grid_filesystem_db").fallbackToDestructiveMigration().build();
                dao = database.gridEntityDAO();
                daoCrud = new DaoCrud(dao);
                Log.i(tag, "Grid filesystem database is initialized.");
            }
        }

        // After this, isDBReady returns true, so every CRUD call logs a non-fatal and returns 0 or
        // an empty list.
        @Override
        public synchronized void onContextDestroy() {
            if(database != null) {
                database.close();
                database = null;
                daoCrud = null;
                dao = null;
                Log.i(tag, "Grid filesystem database is un initialized.");
            }
        }

        // Two guards apply. isDBReady aborts before queuing, returning 0 and logging a non-fatal.
        // operation() copies daoCrud to a local, so if onContextDestroy nulls the field between
        // the check and the use, the result is 0 rather than a NullPointerException.
        @Override
        public int insert(@NonNull final Persistable<?>... instances) {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "insert", new IllegalStateException(dbError));
                return 0;
            }
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    final DaoCrud crud = daoCrud;
                    return null != crud ? crud.insert(instances) : 0;
                }
            }).execute();
        }

        // Same two guards as insert; a null daoCrud yields 0 updated rows.
        @Override
        public int update(@NonNull final Persistable<?>... instances) {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "update", new IllegalStateException(dbError));
                return 0;
            }
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    final DaoCrud crud = daoCrud;
                    return null != crud ? crud.update(instances) : 0;
                }
            }).execute();
        }

        // Same guards as insert; a null daoCrud yields 0 deleted rows.
        @Override
        public int delete(@NonNull final Persistable<?>... instances) {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "delete", new IllegalStateException(dbError));
                return 0;
            }
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    final DaoCrud crud = daoCrud;
                    return null != crud ? crud.delete(instances) : 0;
                }
            }).execute();
        }

        // Collection form of insert with the same guards and the same 0 fallback.
        @Override
        public int insert(@NonNull final Collection<? extends Persistable<?>> instances) {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "insert", new IllegalStateException(dbError));
                return 0;
            }
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    final DaoCrud crud = daoCrud;
                    return null != crud ? crud.insert(instances) : 0;
                }
            }).execute();
        }

        // This variant alone logs a second non-fatal, naming the tag, when daoCrud has become null
        // inside the operation.
        @Override
        public int update(@NonNull final Collection<? extends Persistable<?>> instances) {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "update", new IllegalStateException(dbError));
                return 0;
            }
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    final DaoCrud crud = daoCrud;
                    if (crud == null) {
                        LogNonFatalsHelper.log(DataManager.class, "update",
                                new IllegalStateException(tag + ": Couldn't update db daoCrud is null"));
                        return 0;
                    }
                    return crud.update(instances);
                }
            }).execute();
        }

        // Deletes each instance by uuid through DaoCrud; aborts with 0 under the same guards.
        @Override
        public int delete(@NonNull final Collection<? extends Persistable<?>> instances) {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "delete", new IllegalStateException(dbError));
                return 0;
            }
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    final DaoCrud crud = daoCrud;
                    return null != crud ? crud.delete(instances) : 0;
                }
            }).execute();
        }

        // Guarded single-uuid delete; returns 0 when aborted or when no row matches.
        @Override
        public int delete(@NonNull final String uuid) {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "delete", new IllegalStateException(dbError));
                return 0;
            }
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    final DaoCrud crud = daoCrud;
                    return null != crud ? crud.delete(uuid) : 0;
                }
            }).execute();
        }

        // Guarded nuke of the entity string; returns 0 when aborted.
        @Override
        public int nuke(@NonNull final String entity) {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "nuke", new IllegalStateException(dbError));
                return 0;
            }
            return (new DatabaseOperation<Integer>(operations) {
                @Override
                protected Integer operation() {
                    final DaoCrud crud = daoCrud;
                    return null != crud ? crud.nuke(entity) : 0;
                }
            }).execute();
        }

        // Returns a new empty LinkedList when aborting, so callers can iterate without a null
        // check. The IllegalStateException built here is logged, not thrown.
        @Override
        public Collection<GridEntityDTO> select(@NonNull final String entity) throws IllegalStateException {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "select", new IllegalStateException(dbError));
                return new LinkedList<>();
            }
            return (new DatabaseOperation<Collection<GridEntityDTO>>(operations) {
                @Override
                protected Collection<GridEntityDTO> operation() {
                    final DaoCrud crud = daoCrud;
                    return null != crud ? crud.select(entity) : new LinkedList<>();
                }
            }).execute();
        }

        // Same guards as select, with an empty LinkedList as the fallback.
        @Override
        public Collection<GridEntityDTO> query(@NonNull final SimpleSQLiteQuery query) {
            if(isDBReady()) {
                LogNonFatalsHelper.log(DataManager.class, "query", new IllegalStateException(dbError));
                return new LinkedList<>();
            }
            return (new DatabaseOperation<Collection<GridEntityDTO>>(operations) {
                @Override
                protected Collection<GridEntityDTO> operation() {
                    final DaoCrud crud = daoCrud;
                    return null != crud ? crud.query(query) : new LinkedList<>();
                }
            }).execute();
        }

        // Returns true when there is no database or when its readable handle exists but is closed.
        // It returns false when the handle is open or null. onContextCreate treats true as
        // "build", while the CRUD methods treat it as "abort".
        private boolean isDBReady() {

            // The method is not synchronized, so it reads the field once to keep a concurrent
            // onContextDestroy from nulling it between check and use.
            final GridDatabase current = database;
            if(current != null) {
                // getReadableDatabase opens the database on first use, so this check can do disk
                // I/O on the calling thread.
                final SupportSQLiteDatabase db = current.getOpenHelper().getReadableDatabase();
                return null != db && !db.isOpen();
            } else {
                return true;
            }
        }

        // Reports the length of the database file at db.getPath(); for example, a 2 MB file gives
        // 2097152. Any missing layer logs an error and leaves 0.
        @Override
        public synchronized long getSize() {
            final String err = "SQLite database not available.";
            final String tag = DataManager.class.getSimpleName();
            long size = 0;
            SupportSQLiteDatabase db;
            String path;
            File file;

            if(database != null) {
                db = database.getOpenHelper().getReadableDatabase();
                if (db != null) {
                    path = db.getPath();
                    // TextUtils.isEmpty rejects both a null and an empty path before a File is
                    // built.
                    if (!TextUtils.isEmpty(path)) {
                        file = new File(path);
                        if (file.exists())
                            size = file.length();
                        else Log.e(tag, "No database at path: " + path);
                    } else Log.e(tag, "SQLite database path not available.");
                } else Log.e(tag, err);
            } else Log.e(tag, "No database available.");

            return size;
        }

        // True whenever the database object exists, even if it is closed.
        @Override
        public boolean isReady() {
            return database != null;
        }
    };

    // Adapts Crud to GridEntityDAO. The varargs forms delegate to the collection forms, instances
    // are serialized to GridEntityDTO before insert and update, and every method warns when run on
    // the main thread. It holds only the DAO, so each constant creates a new one whenever its
    // database is rebuilt.
    private static class DaoCrud implements Crud {

        private final String tag = DataManager.class.getSimpleName();
        private final GridEntityDAO dao;

        DaoCrud(@NonNull final GridEntityDAO dao) {
            this.dao = dao;
        }

        /**
         * Arrays.asList wraps the array without copying and routes it to the collection form.
         */
        @Override
        public int insert(@NonNull final Persistable<?>... instances) {
            return insert(Arrays.asList(instances));
        }

        @Override
        public int update(@NonNull final Persistable<?>... instances) {
            return update(Arrays.asList(instances));
        }

        @Override
        public int delete(@NonNull final Persistable<?>... instances) {
            return delete(Arrays.asList(instances));
        }

        /**
         * Returns the size of the id list the DAO returns. Every DTO is built before the DAO is
         * called, so a serialize failure inserts nothing. That failure, like any other exception,
         * is logged and yields 0.
         */
        @Override
        public int insert(@NonNull final Collection<? extends Persistable<?>> instances) {
            warnOnMainThread("INSERT");
            int insertedCount = 0;

            try {
                final List<GridEntityDTO> dtos = getGridEntityDTOs(instances);
                final List<Long> list = dao.insert(dtos);
                insertedCount = list.size();
            } catch (final Exception e) {
                Log.e(tag, e.getMessage(), e);
            }

            return insertedCount;
        }

        /**
         * Returns the DAO's count of updated rows. Only IllegalStateException is caught and
         * logged, with result 0; any other exception reaches the caller.
         */
        @Override
        public int update(@NonNull final Collection<? extends Persistable<?>> instances) {
            warnOnMainThread("UPDATE");
            int updatedCount = 0;

            try {
                final List<GridEntityDTO> dtos = getGridEntityDTOs(instances);
                updatedCount = dao.update(dtos);
            } catch (IllegalStateException e) {
                Log.e(tag, e.getMessage(), e);
            }

            return updatedCount;
        }

        /**
         * Issues one DAO delete per instance's uuid and sums the counts; for example, three
         * instances with one row already gone give 2. A duplicate uuid adds 0 the second time, and
         * each inner call warns again on the main thread.
         */
        @Override
        public int delete(@NonNull final Collection<? extends Persistable<?>> instances) {
            warnOnMainThread("DELETE");
            int deleted = 0;

            for(final Persistable<?> instance : instances)
                deleted += delete(instance.getUuid());

            return deleted;
        }

        @Override
        public int delete(@NonNull final String uuid) {
            warnOnMainThread("DELETE");
            return dao.delete(uuid);
        }

        @Override
        public int nuke(@NonNull final String entity) {
            warnOnMainThread("NUKE");
            return dao.nuke(entity);
        }

        @Override
        public Collection<GridEntityDTO> select(@NonNull final String entity) {
            warnOnMainThread("SELECT");
            return dao.select(entity);
        }

        @Override
        public Collection<GridEntityDTO> query(@NonNull final SimpleSQLiteQuery query) {
            warnOnMainThread("SELECT");
            return dao.query(query);
        }

        /**
         * Compares the current thread with the main looper's thread. It only logs, so the
         * operation still runs on the main thread.
         */
        void warnOnMainThread(@NonNull final String operation) {
            if(Thread.currentThread() == Looper.getMainLooper().getThread())
                Log.w(tag, String.format("%s: !!! PERFORMED ON MAIN THREAD!", operation));
        }

        /**
         * Serializes in iteration order into a new list, so an empty collection gives an empty
         * list. Exceptions from serialize propagate to the calling insert or update.
         */
        private List<GridEntityDTO> getGridEntityDTOs(@NonNull final Collection<? extends Persistable<?>> instances) throws IllegalStateException {
            final List<GridEntityDTO> dtos = new LinkedList<>();

            for(final Persistable<?> persistable : instances)
                dtos.add(persistable.serialize());

            return dtos;
        }
    }
}
