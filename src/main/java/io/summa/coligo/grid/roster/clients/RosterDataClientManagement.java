package io.summa.coligo.grid.roster.clients;

import io.summa.coligo.grid.data.DataProviderObtainingCallback;

/**
 * Roster data management interface implemented by clients.
 */
public interface RosterDataClientManagement {
    //**********************************************************************
    //
    // MANAGEMENT
    //
    //**********************************************************************
    
    /**
     * Informs what is the default data client.
     * 
     * @return The default data client or <code>null</code> if not set.
     */
    public RosterDataClient getDefaultDataClient();

    /**
     * Clients may register a provider.
     *
     * @param provider            The provider to be registered.
     * @throws IllegalArgumentException If provider was already registered or its class don't extend
     *                          the base one.
     */
    public void register(RosterDataClient provider) throws IllegalArgumentException;

    /**
     * Clients may unregister a provider.
     *
     * @param provider          The provider to be unregistered.
     * @throws IllegalArgumentException If provider was not registered or its class don't extend
     *                          the base one.
     */
    public void unregister(RosterDataClient provider) throws IllegalArgumentException;

    /**
     * Is used by other levels to get the roster of a provider extended from the base one.
     *
     * @param providerType Base provider or any impl of it that we are interested in.
     * @return The roster or <code>null</code> if provider is not registered.
     */
    public Roster getData(Class providerType);

    /**
     * Is used by the implementations to get the roster of the provider they need.
     *
     * @param providerType Base data provider or any impl of it that we are interested in.
     * @param callback            The callback to be invoked when the roster is obtained.
     */
    public void getData(Class providerType, DataProviderObtainingCallback<Roster> callback);

    /**
     * Is used by interface level to get the roster of the registered provider.
     *
     * @return The roster or <code>null</code> if there is not one registered.
     */
    public Roster getData();
}
