/*
 * Holds the single active auth model in memory and keeps it in step with the FILESYSTEM data store
 * through one enum instance. addModel and the callback variants queue work on a private executor
 * and report from its thread, while deleteModel, updateModel without a callback and the
 * synchronous getters run on the caller's thread. getActiveModel returns only the in-memory copy,
 * whereas fetchActiveModel and getActiveModel with a callback load from storage when nothing is
 * cached; synchronized methods share the instance lock for cache and storage access.
 */
package io.summa.coligo.grid.auth;

import android.util.Log;

import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.database.GridEntityDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Represents active auth model that GRID retrieves from Data Manager internally.
 */
public enum AuthModelProvider implements IAuthModelProvider {

    /**
     * Singleton instance for global reference.
     */
    INSTANCE {
        private AuthModel model;
        // Shared by addModel and every callback variant, so their tasks queue on the same
        // executor.
        private final transient Executor executor = TaskExecutor.getNewInstance(1);
        private final String tag = AuthModelProvider.class.getSimpleName();

        @Override
        public void addModel(final AuthModel addedModel) {
            // Add model to database
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Deleting first removes every stored auth record and the cache, so the insert
                    // leaves one record in storage.
                    deleteModel();
                    DataManager.FILESYSTEM.insert(addedModel);
                    model = addedModel;
                }
            };
            executor.execute(task);
        }

        @Override
        public AuthModel updateModel(AuthModel model) {
            // Update model in database and return it
            update(model);
            // Returns the cache that update has just set to the given model.
            return this.model;
        }

        @Override
        public void updateModel(final AuthModel model, final AuthModelProviderCallback callback) {
            // Update model in database and return to callback
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    update(model);
                    // The callback receives the model that was passed in, on the executor's
                    // thread.
                    callback.onSuccess(model);
                }
            };
            executor.execute(task);
        }

        @Override
        public synchronized void deleteModel() {
            // Nukes the whole auth collection rather than one record, then clears the cache.
            DataManager.FILESYSTEM.nuke(AuthModel.AUTH_MODEL_DB_NAME);
            model = null;
        }

        @Override
        public void deleteModel(final AuthModelProviderCallback callback) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    deleteModel();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            };
            executor.execute(task);
        }

        @Override
        public AuthModel getActiveModel() {
            // No storage read happens here, so this stays null until a load, add or update fills
            // the cache.
            return this.model; // <- potential null
        }

        @Override
        public void getActiveModel(final AuthModelProviderCallback callback) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    AuthModel foundModel = getModelFromDb();
                    if (callback != null) {
                        callback.onSuccess(foundModel);
                    }
                }
            };
            executor.execute(task);
        }

        /**
         * Only one auth model is allowed in the database.
         * @return {@link AuthModel} or null
         */
        @Override
        public AuthModel fetchActiveModel() throws IllegalStateException {
            return getModelFromDb();
        }

        private synchronized AuthModel getModelFromDb() throws IllegalStateException {

            // Storage is read only when nothing is cached; a cached model is returned as is.
            if(model == null) {

                Collection<GridEntityDTO> foundModels = DataManager.FILESYSTEM.select(AuthModel.AUTH_MODEL_DB_NAME);

                // Let's see if there are more than one auth models and delete all but the last
                if(foundModels.size() > 1) {

                    Log.e(tag, "getModelFromDb: found multiple auth models, attempt to correct.");

                    List<GridEntityDTO> dtoList = new ArrayList<>(foundModels);

                    // Deletes every record except the last in iteration order; with three records,
                    // indexes 0 and 1 go and the recursive call finds one.
                    for(int i = 0; i < dtoList.size() - 1; i++) {
                        GridEntityDTO dto = dtoList.get(i);
                        AuthModel dtoModel = new AuthModel();
                        dtoModel.populateWithData(dto);
                        DataManager.FILESYSTEM.delete(dtoModel);
                    }

                    // Try again
                    return getModelFromDb();
                } else {
                    // With one record it becomes the cache; with none the cache stays null and
                    // null is returned.
                    for(GridEntityDTO firstModel : foundModels) {
                        AuthModel currentModel = new AuthModel();
                        currentModel.populateWithData(firstModel);
                        model = currentModel;
                        break; // <- only one
                    }
                }
            }
            return this.model;
        }

        private synchronized void update(AuthModel authModel) {
            // Holding the instance lock keeps this write and cache update from interleaving with
            // getModelFromDb or deleteModel.
            DataManager.FILESYSTEM.update(authModel);
            this.model = authModel;
        }

    };

}
