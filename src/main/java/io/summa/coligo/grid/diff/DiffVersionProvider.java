/*
 * Keeps a single cached DiffVersion in the enum constant and writes each change through to the
 * file-system store. obtain loads lazily: on first use it reads stored rows or, if none exist,
 * stores a fresh empty record. Later calls return the cached object without touching storage.
 */
package io.summa.coligo.grid.diff;

import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.database.GridEntityDTO;

import java.util.Collection;

/**
 * Single enum instance caching one DiffVersion. Every method locks on this
 * instance.
 */
public enum DiffVersionProvider implements IDiffVersionProvider {

    INSTANCE {

        private DiffVersion mDiffVersion;

        public synchronized boolean insertVersion(DiffVersion version) {
            int result = DataManager.FILESYSTEM.insert(version);

            // The cache takes the new object whatever the store returns; only the boolean (result
            // > 0) tells the caller whether a row was written.
            mDiffVersion = version;

            return (result > 0);
        }

        public synchronized boolean updateVersion(DiffVersion version) {
            int result = DataManager.FILESYSTEM.update(version);

            mDiffVersion = version;

            return (result > 0);
        }

        public synchronized boolean deleteVersions() {
            DataManager.FILESYSTEM.nuke(DiffVersion.DIFF_VERSION_DB_NAME);

            // Clearing the cache makes the next obtain read storage again, and since storage is
            // now empty, a new record is inserted.
            mDiffVersion = null;

            return true;
        }

        // Synchronized read of the cache. It is null before the first obtain and after
        // deleteVersions.
        public synchronized DiffVersion getDiffVersion() {
            return mDiffVersion;
        }

        @Override
        public synchronized DiffVersion obtain() {
            return getDiffVersionFromDB();
        }

        private synchronized DiffVersion getDiffVersionFromDB() {
            final String DIFF_VERSION_IDENTIFIER = DiffVersion.DIFF_VERSION_DB_NAME;

            if (mDiffVersion == null) {
                mDiffVersion = new DiffVersion();

                Collection<GridEntityDTO> dbCollection = DataManager.FILESYSTEM.select(DIFF_VERSION_IDENTIFIER);

                if (dbCollection.size() == 0) {
                    // Runs with the lock held; insertVersion re-enters the same monitor, which
                    // Java allows.
                    insertVersion(mDiffVersion);
                } else {
                    // Each row populates the same object in turn, so with several rows the last
                    // one's map wins.
                    for (GridEntityDTO dto : dbCollection) {
                        mDiffVersion.populateWithData(dto);
                    }
                }
            }

            return mDiffVersion;
        }
    }
}
