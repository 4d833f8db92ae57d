package io.summa.coligo.grid.chatroom.client;

import io.summa.coligo.grid.data.DataProviderObtainingCallback;

/**
 * Management of chatroom clients
 */
public interface ChatRoomDataClientManagement {

    /**
     * Attaching a data client to the management.
     */
    void register(ChatRoomDataClient dataClient) throws IllegalArgumentException;

    /**
     * Detach a data client from the management.
     */
    void unregister(ChatRoomDataClient dataClient) throws IllegalArgumentException;

    /**
     * @return the default data client
     */
    ChatRoomDataClient getDefaultDataClient();

    /**
     * @return data from the default data client
     */
    ChatRoomList getData();

    /**
     * Asynchronous method to get data from data client
     * @param dataClient The data client type to get
     * @param callback Callback from data source
     */
    void getData(Class dataClient, DataProviderObtainingCallback<ChatRoomList> callback);

    /**
     * @param dataClient The data client type to get
     * @return data from the data client type
     */
    ChatRoomList getData(Class dataClient);
}
