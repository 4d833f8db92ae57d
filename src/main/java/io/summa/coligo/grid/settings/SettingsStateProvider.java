/*
 * Keeps the current settings state cached in memory and mirrors changes to filesystem storage.
 * initialize loads the single stored record, or an empty state when none exists, and fails if more
 * than one is stored. Insert, update and delete run as tasks on a private executor and report
 * through an optional callback; insert and update change the cache only when storage reports
 * affected records, while delete always clears it. The asynchronous getSettings hands back the
 * cache from a task, while the no-argument getter reads it directly.
 */
package io.summa.coligo.grid.settings;

import android.content.Context;

import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.database.GridEntityDTO;

import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public enum SettingsStateProvider implements ISettingsStateProvider {

    INSTANCE {

        // initialized makes later initialize calls return at once; initializing is cleared again
        // on the failure path so a retry is possible.
        private final AtomicBoolean initialized = new AtomicBoolean();

        private final AtomicBoolean initializing = new AtomicBoolean();

        private final AtomicReference<SettingsState> settingsState
                = new AtomicReference<SettingsState>();

        private final Executor executor = TaskExecutor.getNewInstance(1);

        @Override
        public void insertSettings(final SettingsState state,
                               final SettingsStateProviderCallback callback) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A count of zero is treated as failure: the cache keeps its previous state
                    // and the callback gets onError.
                    final int affected = DataManager.FILESYSTEM.insert(state);

                    if (affected == 0) {
                        if (callback != null) {
                            callback.onError();
                        }
                    } else {
                        settingsState.set(state);

                        if (callback != null) {
                            callback.onSuccess(state);
                        }
                    }
                }
            });
        }

        @Override
        public void updateSettings(final SettingsState state,
                               final SettingsStateProviderCallback callback) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final int affected = DataManager.FILESYSTEM.update(state);

                    if (affected == 0) {
                        if (callback != null) {
                            callback.onError();
                        }
                    } else {
                        settingsState.set(state);

                        if (callback != null) {
                            callback.onSuccess(state);
                        }
                    }
                }
            });
        }

        @Override
        public void deleteSettings(final SettingsStateProviderCallback callback) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Every stored settings record is removed, each rebuilt as a SettingsState so
                    // the data manager can delete it.
                    final Collection<GridEntityDTO> settings = DataManager
		    .FILESYSTEM.select(SettingsState.SETTINGS_DB_NAME);

                    for (final GridEntityDTO setting : settings) {
                        final SettingsState inner = new SettingsState();
                        inner.populateWithData(setting);
                        DataManager.FILESYSTEM.delete(inner);
                    }

                    settingsState.set(null);

                    if (callback != null) {
                        // Success is reported with null, since no state remains.
                        callback.onSuccess(null);
                    }
                }
            });
        }

        @Override
        public void getSettings(final SettingsStateProviderCallback callback) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        // The cache is read when the task runs, not when this method is called.
                        callback.onSuccess(settingsState.get());
                    }
                }
            });
        }

        @Override
        public SettingsState getSettings() {
            // Can return null, for example before initialize has run or after a delete.
            return settingsState.get();
        }

        @Override
        public synchronized void initialize(final Context context) throws IllegalStateException {
            if (initialized.get()) {
                return;
            }

            if (initializing.get()) {
                return;
            }

            initializing.set(true);

            // Loading is skipped when an insert or update has already cached a state.
            if (settingsState.get() == null) {
                final SettingsState inner = new SettingsState();
                settingsState.set(inner);

                final Collection<GridEntityDTO> settings = DataManager.FILESYSTEM.select(
                    SettingsState.SETTINGS_DB_NAME);

                if (settings.size() > 1) {
                    final String exceptionFormat = "There should only be one settings state object "
                        + "in the database, found %s";
                    final String exceptionMessage = String.format(exceptionFormat,
                                settings.size());
                    // Clears the cache only if it still holds this empty state, then resets
                    // initializing so a later call can try again.
                    settingsState.compareAndSet(inner, null);
                    initializing.set(false);
                    throw new IllegalStateException(exceptionMessage);
                }

                // With no stored record the empty state stays as is; with exactly one, its data
                // fills it.
                for (final GridEntityDTO setting : settings) {
                    inner.populateWithData(setting);
                }
            }

            initializing.set(false);
            initialized.set(true);
        }

    }

}
