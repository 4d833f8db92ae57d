/*
 * Contract for a registry of phonebook data clients: register and unregister declare
 * IllegalArgumentException, and data is fetched from the default client or from a client chosen by
 * type, synchronously or through a callback.
 */
package io.summa.coligo.grid.phonebook.clients;

import io.summa.coligo.grid.data.DataProviderObtainingCallback;

public interface PhonebookDataClientManagement {
	
	public void register(PhonebookDataClient dataClient) throws IllegalArgumentException;
	public void unregister(PhonebookDataClient dataClient) throws IllegalArgumentException;
	
	public PhonebookDataClient getDefaultDataClient();
	
	public Phonebook getData();
	public Phonebook getData(Class<?> clientType);
	public void getData(Class<?> clientType, DataProviderObtainingCallback<Phonebook> callback);
	
}
