/*
 * Keeps one default chat-room client plus a set of registered clients keyed by class, and keeps
 * all of them in step. Every insert, update or delete goes to the default client first, and only
 * after it succeeds is it repeated on each registered client. Reads come from the default client,
 * except getData with a class, which asks that registered client. Async fan-outs share one
 * DataProviderCallbackWrapper, so the caller's callback fires once, after every registered client
 * has reported. Registering a client seeds it with the default client's current list.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.chatroom.client.ChatRoomDataClient;
import io.summa.coligo.grid.chatroom.client.ChatRoomDataClientManagement;
import io.summa.coligo.grid.chatroom.client.ChatRoomDefaultClient;
import io.summa.coligo.grid.chatroom.client.ChatRoomList;
import io.summa.coligo.grid.data.DataProvider;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public enum ChatRoomProvider implements DataProvider<ChatRoomList>, ChatRoomDataClientManagement {
    INSTANCE {
        // Keyed by the client's concrete class, so registering a second instance of the same class
        // replaces the first; unregister and getData look clients up by class alone.
        private ConcurrentHashMap<Class, ChatRoomDataClient> clients = new ConcurrentHashMap<>();
        // Reads are answered from this client. It never enters the clients map, because register
        // refuses it.
        private ChatRoomDefaultClient chatDefaultClient = new ChatRoomDefaultClient();

        @Override
        public boolean noDiff() {
            return false;
        }

        @Override
        public void register(ChatRoomDataClient client) throws IllegalArgumentException {
            // The instanceof check also refuses subclasses of the default client.
            if (client instanceof ChatRoomDefaultClient) {
                throw new IllegalArgumentException("Not allowed to register ChatRoom default data client.");
            }

            // The client is stored before seeding. A non-full-set insert then copies the default
            // client's list into it; a null list skips seeding.
            clients.put(client.getClass(), client);
            ChatRoomList chatRooms = chatDefaultClient.get();
            if (chatRooms != null) {
                client.insert(chatRooms, false, new DataProviderCallback() {
                    @Override
                    public void onSuccess() {
                        // do nothing
                    }

                    @Override
                    public void onError(String error) {
                        // A seeding failure is rethrown from inside the callback, after the client
                        // has already been registered.
                        throw new IllegalStateException(error);
                    }
                });
            }
        }

        @Override
        public void unregister(ChatRoomDataClient client) throws IllegalArgumentException {
            if (client instanceof ChatRoomDefaultClient) {
                throw new IllegalArgumentException("Not allowed to unregister ChatRoom default data client.");
            }

            // Removes whatever instance of this class is registered, even if it is not the
            // argument.
            clients.remove(client.getClass());
        }

        @Override
        public void insert(ChatRoomList chatRooms, boolean fullSet, DataProviderCallback callback) {
            // If the default client fails, the registered clients are never called and its error
            // goes straight to the caller.
            chatDefaultClient.insert(chatRooms, fullSet, new DataProviderCallback() {
                @Override
                public void onSuccess() {
                    if (!clients.isEmpty()) {
                        Iterator iterator = clients.values().iterator();
                        // One wrapper is shared by all clients in this fan-out, so the caller
                        // hears one combined result.
                        DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
                        while (iterator.hasNext()) {
                            ((ChatRoomDataClient) iterator.next()).insert(chatRooms, fullSet, callbackWrapper);
                        }
                    } else {
                        // With no registered clients the wrapper would never be called back, so
                        // success is reported here directly.
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        }

        @Override
        public boolean insert(ChatRoomList chatRooms, boolean fullSet) {
            // The registered clients' own return values are ignored; the result reflects only the
            // default client. For example, default true and one client false still returns true.
            boolean insertResult = chatDefaultClient.insert(chatRooms, fullSet);
            if (insertResult) {
                if (!clients.isEmpty()) {
                    for (ChatRoomDataClient client : clients.values()) {
                        client.insert(chatRooms, fullSet);
                    }
                    return insertResult;
                }
                return true;
            }
            return insertResult;
        }

        @Override
        public void update(DataProviderCallback callback) {
            // Same order as the async insert: default client first, fan-out only on its success.
            this.chatDefaultClient.update(new DataProviderCallback() {
                @Override
                public void onSuccess() {
                    if (!clients.isEmpty()) {
                        Iterator iterator = clients.values().iterator();
                        DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
                        while (iterator.hasNext()) {
                            ((ChatRoomDataClient) iterator.next()).update(callbackWrapper);
                        }
                    } else {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        }

        @Override
        public boolean update() {
            // As in the synchronous insert, the registered clients' results do not affect the
            // returned value.
            boolean updateResult = this.chatDefaultClient.update();
            if (updateResult) {
                if (!clients.isEmpty()) {
                    for (ChatRoomDataClient client : clients.values()) {
                        client.update();
                    }
                    return updateResult;
                }
                return true;
            }
            return updateResult;
        }

        @Override
        public void delete(final ChatRoomList data, final DataProviderCallback callback) {
            // A null list means a delete with no argument on the default client and on every
            // registered client; otherwise only the given list is deleted.
            if (null == data) {
                chatDefaultClient.delete(new DataProviderCallback() {
                    @Override
                    public void onSuccess() {
                        if (!clients.isEmpty()) {
                            Iterator iterator = clients.values().iterator();
                            DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
                            while (iterator.hasNext()) {
                                ((ChatRoomDataClient) iterator.next()).delete(callbackWrapper);
                            }
                        } else {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        callback.onError(error);
                    }
                });
            } else {
                chatDefaultClient.delete(data, new DataProviderCallback() {
                    @Override
                    public void onSuccess() {
                        if (!clients.isEmpty()) {
                            Iterator iterator = clients.values().iterator();
                            DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
                            while (iterator.hasNext()) {
                                ((ChatRoomDataClient) iterator.next()).delete(data, callbackWrapper);
                            }
                        } else {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        callback.onError(error);
                    }
                });
            }
        }

        @Override
        public boolean delete(ChatRoomList data) {
            // Only the default client's result is returned; the registered clients' results are
            // discarded.
            boolean deleteResult = this.chatDefaultClient.delete(data);
            if (deleteResult) {
                if (!clients.isEmpty()) {
                    for (ChatRoomDataClient client : clients.values()) {
                        client.delete(data);
                    }
                    return deleteResult;
                }
                return true;
            }
            return deleteResult;
        }

        @Override
        public void obtain(DataProviderObtainingCallback<ChatRoomList> callback) {
            // Obtaining never consults the registered clients.
            chatDefaultClient.obtain(callback);
        }

        @Override
        public ChatRoomList obtain() {
            return chatDefaultClient.obtain();
        }

        @Override
        public ChatRoomDataClient getDefaultDataClient() {
            return this.chatDefaultClient;
        }

        @Override
        public ChatRoomList get() {
            return this.chatDefaultClient.get();
        }

        @Override
        public ChatRoomList getData(Class clientClass) {
            // The default client's class is answered directly because it is never in the map. A
            // class that is not registered gives null.
            if (clientClass.equals(ChatRoomDefaultClient.class)) {
                return getData();
            }
            ChatRoomDataClient client = clients.get(clientClass);
            if (client != null) {
                return client.get();
            }
            return null;
        }

        @Override
        public ChatRoomList getData() {
            return this.chatDefaultClient.get();
        }

        @Override
        public void getData(final Class clientClass, final DataProviderObtainingCallback<ChatRoomList> callback) {
            // Only registered clients are looked up here; a class missing from the map ends in the
            // error below.
            final ChatRoomDataClient client = clients.get(clientClass);
            if (client != null) {
                final ChatRoomList chatRooms = client.get();
                // A client that already holds a list answers at once. Otherwise the list is
                // obtained from the default client and inserted into this client (not as a full
                // set) before being handed to the caller, so the client is filled lazily.
                if (chatRooms != null) {
                    callback.onSuccess(chatRooms);
                } else {
                    chatDefaultClient.obtain(new DataProviderObtainingCallback<ChatRoomList>() {
                        @Override
                        public void onSuccess(final ChatRoomList chatRooms) {
                            client.insert(chatRooms, false, new DataProviderCallback() {
                                @Override
                                public void onSuccess() {
                                    callback.onSuccess(chatRooms);
                                }

                                @Override
                                public void onError(String error) {
                                    callback.onError(error);
                                }
                            });
                        }

                        @Override
                        public void onError(String error) {
                            callback.onError(error);
                        }
                    });
                }
            } else {
                callback.onError("ChatRoomList client not registered: " + clientClass);
            }
        }

        @Override
        public void onDataUpdate(Collection<? extends PersistableModel> modelsChanged) {
            // Change notifications reach the default client first and then each registered client;
            // no result is reported back.
            chatDefaultClient.onItemsUpdated(modelsChanged);
            for (ChatRoomDataClient chatRoomDataClient : clients.values()) {
                chatRoomDataClient.onItemsUpdated(modelsChanged);
            }
        }

        // Collects the outcome of one fan-out across all registered clients and turns it into a
        // single call on the wrapped callback.
        final class DataProviderCallbackWrapper implements DataProviderCallback {

            DataProviderCallback callback;
            /**
             * The counters are atomic because clients may report from different threads.
             * clientsReported decides when the fan-out is complete, clientsFailed decides the
             * outcome, and clientsSucceed is only ever incremented.
             */
            final AtomicInteger clientsFailed = new AtomicInteger();
            final AtomicInteger clientsSucceed = new AtomicInteger();
            final AtomicInteger clientsReported = new AtomicInteger();

            DataProviderCallbackWrapper(DataProviderCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onSuccess() {
                clientsSucceed.incrementAndGet();
                int reported = clientsReported.incrementAndGet();
                int failed = clientsFailed.get();
                // Only the report that brings the count up to the current number of registered
                // clients fires the callback. For example, with 3 clients where one fails first,
                // the third report sees failed = 1 and sends the fixed error text; the clients'
                // own messages are dropped.
                if (reported == clients.size()) {
                    if (failed == 0) {
                        this.callback.onSuccess();
                    } else {
                        this.callback.onError("Not all clients succeed.");
                    }
                }
            }

            @Override
            public void onError(String error) {
                clientsFailed.incrementAndGet();
                // On the error path the final report always yields an error, since this client
                // itself failed.
                if (clientsReported.incrementAndGet() == clients.size()) {
                    this.callback.onError("Not all clients succeed.");
                }
            }
        }
    }
}
