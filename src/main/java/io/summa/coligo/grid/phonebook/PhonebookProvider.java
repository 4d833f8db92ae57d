/*
 * Keeps one phonebook default data client as the source of phonebook data and mirrors its changes
 * to the other registered data clients, holding at most one client per class. Each insert, update,
 * noDiff and delete goes to the default client first, and the same operation is sent to the
 * registered clients only after it succeeds, so a change the default client refused never reaches
 * them. Synchronous writes return the default client's result and ignore what the clients return.
 * Asynchronous writes answer the caller through a wrapper that waits for every client's answer.
 * Reads come from the default client, except getData with a client class, which reads from that
 * registered client.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.phonebook.clients.Phonebook;
import io.summa.coligo.grid.phonebook.clients.PhonebookDataClient;
import io.summa.coligo.grid.phonebook.clients.PhonebookDataClientManagement;
import io.summa.coligo.grid.phonebook.clients.PhonebookDefaultClient;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Communicates with phonebook default data source.
 * Reacts to changes on phonebook data provider and publishes them to attached clients (non-default data sources).
 */
public enum PhonebookProvider implements PhonebookDataProvider, PhonebookDataClientManagement {
    /**
     * The single instance holds all state, so every caller shares one client map and one default
     * client. The concurrent map lets a client register while a write iterates over the clients,
     * without ConcurrentModificationException.
     */
    INSTANCE {
        // Keyed by the client's runtime class, so a second client of the same class replaces the
        // first instead of being added beside it.
        private ConcurrentHashMap<Class<?>, PhonebookDataClient> clients = new ConcurrentHashMap<Class<?>, PhonebookDataClient>();
        // Created with the instance and never replaced; it is kept out of the clients map, so the
        // fan-out loops never reach it.
        private PhonebookDefaultClient defaultClient = new PhonebookDefaultClient();

        // Adds the client and brings it level with the default client's current phonebook, if
        // there is one. An error from that first insert is thrown as IllegalStateException from
        // inside the callback, after the client is already in the map.
        @Override
        public void register(PhonebookDataClient client) throws IllegalArgumentException {
            if (client instanceof PhonebookDefaultClient) {
                throw new IllegalArgumentException("Not allowed to register Phonebook default data client.");
            }
            this.clients.put(client.getClass(), client);
            // A null phonebook means the default client holds nothing yet, so the new client
            // starts empty and gets data with the next insert.
            Phonebook phonebook = defaultClient.get();
            if (null != phonebook) {
                // if phonebook exist, publish it to new client
                client.insert(phonebook, new DataProviderCallback() {
                    @Override
                    public void onSuccess() {
                        // ok, phonebook was published to new client
                    }
                    @Override
                    public void onError(String message) {
                        // error, let it be exception
                        throw new IllegalStateException(message);
                    }
                });
            }
        }

        // Removal is by class, so any instance of a registered client's class removes the
        // registered one; an unknown class leaves the map unchanged.
        @Override
        public void unregister(PhonebookDataClient client) throws IllegalArgumentException {
            if (client instanceof PhonebookDefaultClient) {
                throw new IllegalArgumentException("Not allowed to unregister Phonebook default data client.");
            }
            this.clients.remove(client.getClass());
        }

        // Clients are written only from the default client's success callback, so a failed default
        // insert goes to the caller's onError and no client is touched.
        @Override
        public void insert(final Phonebook phonebook, boolean apiCommand, final DataProviderCallback callback) {
            defaultClient.insert(phonebook, new DataProviderCallback() {
                @Override
                public void onSuccess() {
                    // With no clients the caller is answered at once, because a wrapper with zero
                    // targets would never get an answer and never call back.
                    if (!clients.isEmpty()) {
                        // The wrapper snapshots the clients and the loop iterates that same array,
                        // so the calls sent equal the answers awaited, even if a client registers
                        // meanwhile.
                        DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
                        for (PhonebookDataClient client : wrapper.targets) {
                            client.insert(phonebook, wrapper);
                        }
                    } else {
                        callback.onSuccess();
                    }
                }
                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        }

        // Returns only whether the default client stored the phonebook; each client's own result
        // is ignored, so true does not mean every client stored it.
        @Override
        public boolean insert(Phonebook phonebook, boolean apiCommand) {
            boolean stored = defaultClient.insert(phonebook);
            if (stored) {
                if (!clients.isEmpty()) {
                    for (PhonebookDataClient client : clients.values()) {
                        client.insert(phonebook);
                    }
                }
            } else {
                return stored;
            }
            return stored;
        }

        // Same order as the asynchronous insert: the default client updates first, and clients are
        // told only on its success.
        @Override
        public void update(final DataProviderCallback callback) {
            defaultClient.update(new DataProviderCallback() {
                @Override
                public void onSuccess() {
                    if (!clients.isEmpty()) {
                        DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
                        for (PhonebookDataClient client : wrapper.targets) {
                            client.update(wrapper);
                        }
                    } else {
                        callback.onSuccess();
                    }
                }
                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        }

        // Contacts only, in the synchronous pattern: clients are called once the default client
        // returns true, and only its result is returned. insertGroups, update and noDiff below
        // follow the same pattern.
        @Override
        public boolean insertContacts(Phonebook phonebook) {
            boolean stored = defaultClient.insertContacts(phonebook);
            if (stored) {
                if (!clients.isEmpty()) {
                    for (PhonebookDataClient client : clients.values()) {
                        client.insertContacts(phonebook);
                    }
                }
            } else {
                return stored;
            }
            return stored;
        }

        @Override
        public boolean insertGroups(Phonebook phonebook) {
            boolean stored = defaultClient.insertGroups(phonebook);
            if (stored) {
                if (!clients.isEmpty()) {
                    for (PhonebookDataClient client : clients.values()) {
                        client.insertGroups(phonebook);
                    }
                }
            } else {
                return stored;
            }
            return stored;
        }

        @Override
        public boolean update() {
            boolean stored = defaultClient.update();
            if (stored) {
                if (!clients.isEmpty()) {
                    for (PhonebookDataClient client : clients.values()) {
                        client.update();
                    }
                }
            } else {
                return stored;
            }
            return stored;
        }

        @Override
        public boolean noDiff() {
            boolean stored = defaultClient.noDiff();
            if (stored) {
                if (!clients.isEmpty()) {
                    for (PhonebookDataClient client : clients.values()) {
                        client.noDiff();
                    }
                }
            } else {
                return stored;
            }
            return stored;
        }

        // The default client's delete takes no phonebook, while each registered client is passed
        // the given phonebook.
        @Override
        public void delete(final Phonebook phonebook, final DataProviderCallback callback) {
            defaultClient.delete(new DataProviderCallback() {
                @Override
                public void onSuccess() {
                    if (!clients.isEmpty()) {
                        DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
                        for (PhonebookDataClient client : wrapper.targets) {
                            client.delete(phonebook, wrapper);
                        }
                    } else {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        }

        @Override
        public boolean delete(Phonebook phonebook) {
            boolean stored = defaultClient.delete();
            if (stored) {
                if (!clients.isEmpty()) {
                    for (PhonebookDataClient client : clients.values()) {
                        client.delete(phonebook);
                    }
                }
            } else {
                return stored;
            }
            return stored;
        }

        @Override
        public boolean deleteContacts(Phonebook phonebook) {
            boolean stored = defaultClient.deleteContacts(phonebook);
            if (stored) {
                if (!clients.isEmpty()) {
                    for (PhonebookDataClient client : clients.values()) {
                        client.deleteContacts(phonebook);
                    }
                }
            } else {
                return stored;
            }
            return stored;
        }

        @Override
        public boolean deleteGroups(Phonebook phonebook) {
            boolean stored = defaultClient.deleteGroups(phonebook);
            if (stored) {
                if (!clients.isEmpty()) {
                    for (PhonebookDataClient client : clients.values()) {
                        client.deleteGroups(phonebook);
                    }
                }
            } else {
                return stored;
            }
            return stored;
        }

        @Override
        public void obtain(DataProviderObtainingCallback<Phonebook> callback) {
            // obtain from default data client
            defaultClient.obtain(callback);
        }

        @Override
        public Phonebook obtain() {
            // obtain from default data client
            return defaultClient.obtain();
        }

        @Override
        public PhonebookDataClient getDefaultDataClient() {
            return this.defaultClient;
        }

        @Override
        public Phonebook get() {
            // get from default data client
            return defaultClient.get();
        }

        // Resolves by class: the default client's class reads the default phonebook, a registered
        // class reads that client's phonebook, and any other class gives null.
        @Override
        public Phonebook getData(Class<?> cls) {
            if (cls.equals(PhonebookDefaultClient.class)) {
                return getData();
            }
            PhonebookDataClient client = this.clients.get(cls);
            if (null != client) {
                return client.get();
            }
            return null;
        }

        @Override
        public Phonebook getData() {
            return defaultClient.get();
        }

        // Unlike the synchronous overload, the default client's class gets no special case here;
        // only registered classes are served, and any other class gets onError.
        @Override
        public void getData(final Class<?> cls, final DataProviderObtainingCallback<Phonebook> callback) {
            final PhonebookDataClient client = this.clients.get(cls);
            if (null != client) {
                // When the client has no data yet, it is filled from the default client first, so
                // the caller and the client end up with the same phonebook. For example, a client
                // registered before the default client had data returns null here, has the
                // obtained phonebook inserted, and only then is the callback given it.
                Phonebook phonebook = client.get();
                if (null != phonebook) {
                    // provide client data
                    callback.onSuccess(phonebook);
                } else {
                    // request default data client
                    defaultClient.obtain(new DataProviderObtainingCallback<Phonebook>() {
                        @Override
                        public void onSuccess(final Phonebook phonebook) {
                            // got data, insert to client before providing it
                            client.insert(phonebook, new DataProviderCallback() {
                                @Override
                                public void onSuccess() {
                                    // ok, provide data
                                    callback.onSuccess(phonebook);
                                }

                                @Override
                                public void onError(String message) {
                                    callback.onError(message);
                                }
                            });
                        }

                        @Override
                        public void onError(String message) {
                            callback.onError(message);
                        }
                    });
                }
            } else {
                callback.onError("Phonebook client not registered: " + cls);
            }
        }

        // Passes the changed models to the default client and then to every registered client,
        // without waiting for or checking any result.
        @Override
        public void onDataUpdate(Collection<? extends PersistableModel> data) {
            defaultClient.onItemsUpdated(data);
            for (PhonebookDataClient client : clients.values()) {
                client.onItemsUpdated(data);
            }
        }

        /**
         * Reports to the wrapped callback once every client has answered:
         * success when all clients succeed, error when at least one failed.
         */
        final class DataProviderCallbackWrapper implements DataProviderCallback {
            /**
             * The caller's callback, called at most once, when the answer count reaches
             * targets.length.
             */
            DataProviderCallback callback;
            /**
             * Read when the last answer arrives: any nonzero value turns the final report into an
             * error.
             */
            final AtomicInteger clientsFailed;
            final AtomicInteger clientsSucceed;
            /**
             * Answers of either kind. incrementAndGet hands each answer a distinct count, so only
             * one answer can see the count equal targets.length and send the report.
             */
            final AtomicInteger clientsAnswered;
            /**
             * Clients captured at construction. The dispatch loops iterate this array, so the
             * expected count matches the calls actually made.
             */
            final PhonebookDataClient[] targets;

            DataProviderCallbackWrapper(final DataProviderCallback callback) {
                this.callback = callback;
                clientsSucceed = new AtomicInteger();
                clientsFailed = new AtomicInteger();
                clientsAnswered = new AtomicInteger();
                targets = clients.values().toArray(new PhonebookDataClient[0]);
            }

            @Override
            public void onSuccess() {
                clientsSucceed.incrementAndGet();
                // Completion is when the answer count equals the number of clients the call was
                // sent to, taken when the wrapper is made. For example, with 3 clients answering
                // success, error, success, the third answer completes the count and reports an error.
                if (clientsAnswered.incrementAndGet() == targets.length) {
                    int failed = clientsFailed.get();
                    if (failed == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onError("Not all clients succeed.");
                    }
                }
            }

            /**
             * A failed answer makes the final result an error whatever the others were, so when it
             * is the last one the failure count need not be read. For example, with 2 clients
             * answering error then success, the success completes the count, reads one failure and
             * reports an error.
             */
            @Override
            public void onError(String message) {
                clientsFailed.incrementAndGet();
                if (clientsAnswered.incrementAndGet() == targets.length) {
                    callback.onError("Not all clients succeed.");
                }
            }
        }
    };
}
