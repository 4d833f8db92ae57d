/*
 * Base class for phonebook storage clients: each public write calls a protected abstract Impl
 * method and, only on success, notifies the matching listener set. Asynchronous forms wrap the
 * caller's callback, so listeners run first and then callback.onSuccess; errors go straight to the
 * caller and no listener is notified. The contacts-only and groups-only insert and delete methods
 * notify no listeners. Listener sets are CopyOnWriteArraySets, so a listener may subscribe or
 * unsubscribe while a notification loop runs without disturbing that loop. Phonebook entity
 * callbacks are only stored and handed out here; this class never invokes them.
 */
package io.summa.coligo.grid.phonebook.clients;

import io.summa.coligo.grid.data.DataClientDeleteCallback;
import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.data.DataClientUpdateCallback;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class PhonebookDataClient {
	
	/**
	 * Kept apart from the four listener sets below: no write method in this class reads it, and it
	 * is reachable only through the getter and subscribe or unsubscribe.
	 */
	private final CopyOnWriteArraySet<PhonebookEntityCallback> pbEntityCallbacks = new CopyOnWriteArraySet<PhonebookEntityCallback>();
	
	private final CopyOnWriteArraySet<DataClientInsertCallback> insertCallbacks = new CopyOnWriteArraySet<DataClientInsertCallback>();
	private final CopyOnWriteArraySet<DataClientUpdateCallback> updateCallbacks = new CopyOnWriteArraySet<DataClientUpdateCallback>();
	private final CopyOnWriteArraySet<DataClientDeleteCallback> deleteCallbacks = new CopyOnWriteArraySet<DataClientDeleteCallback>();
	private final CopyOnWriteArraySet<DataClientItemsUpdateCallback> itemsCallbacks = new CopyOnWriteArraySet<DataClientItemsUpdateCallback>();
	
	
	//get phonebook entity callbacks
	public Collection<PhonebookEntityCallback> getPhonebookEntityCallbacks() {
		// Returns the live set, not a copy, so callers see later subscriptions, and removing
		// through this collection also unsubscribes.
		return pbEntityCallbacks;
	}
	
	
	//insert
	public void insert(Phonebook phonebook, final DataProviderCallback callback) {
		// The wrapper calls callback.onSuccess and callback.onError with no null check, so a null
		// callback fails inside the wrapper after the listeners have run.
		insertImpl(phonebook, new DataProviderCallback() {
			@Override
			public void onSuccess() {
				// Listeners are notified before the caller's callback, so by the time the caller
				// hears of success every insert listener has already reacted.
				for(DataClientInsertCallback listener : insertCallbacks) {
					listener.onInsert();
				}
				callback.onSuccess();
			}
			@Override
			public void onError(String error) {
				// A failed insert reaches only the caller; no insert listener hears of it.
				callback.onError(error);
			}
		});
	}
	protected abstract void insertImpl(Phonebook phonebook, final DataProviderCallback callback);
	
	/**
	 * Synchronous form runs on the calling thread, and listeners fire on that thread before the
	 * result is returned.
	 */
	public boolean insert(Phonebook phonebook) {
		boolean success = insertImpl(phonebook);
		if(success) {
			for(DataClientInsertCallback callback : insertCallbacks) {
				callback.onInsert();
			}
		}
		return success;
	}
	protected abstract boolean insertImpl(Phonebook phonebook);
	
	
	//insert contacts
	public boolean insertContacts(Phonebook phonebook) {
		// Unlike insert, this notifies no insert listeners even on success.
		return insertContactsImpl(phonebook);
	}
	protected abstract boolean insertContactsImpl(Phonebook phonebook);
	
	
	//insert groups
	public boolean insertGroups(Phonebook phonebook) {
		return insertGroupsImpl(phonebook);
	}
	protected abstract boolean insertGroupsImpl(Phonebook phonebook);
	
	
	//update
	public void update(final DataProviderCallback callback) {
		updateImpl(new DataProviderCallback() {
			@Override
			public void onSuccess() {
				for(DataClientUpdateCallback listener : updateCallbacks) {
					listener.onUpdate();
				}
				callback.onSuccess();
			}
			@Override
			public void onError(String error) {
				callback.onError(error);
			}
		});
	}
	protected abstract void updateImpl(DataProviderCallback callback);
	
	public boolean update() {
		boolean success = updateImpl();
		if(success) {
			for(DataClientUpdateCallback callback : updateCallbacks) {
				callback.onUpdate();
			}
		}
		return success;
	}
	protected abstract boolean updateImpl();
	
	
	//noDiff
	public boolean noDiff() {
		// A successful noDiff notifies the insert listeners, exactly as a successful insert does.
		boolean success = noDiffImpl();
		if(success) {
			for(DataClientInsertCallback callback : insertCallbacks) {
				callback.onInsert();
			}
		}
		return success;
	}
	protected abstract boolean noDiffImpl();
	
	
	//delete all
	public void delete(final DataProviderCallback callback) {
		// Passing null to deleteImpl selects the delete-everything path, as opposed to deleting
		// the entries of a given phonebook.
		deleteImpl(null, new DataProviderCallback() {
			@Override
			public void onSuccess() {
				for(DataClientDeleteCallback listener : deleteCallbacks) {
					listener.onDelete();
				}
				callback.onSuccess();
			}
			@Override
			public void onError(String error) {
				callback.onError(error);
			}
		});
	}
	public boolean delete() {
		boolean success = deleteImpl(null);
		if(success) {
			for(DataClientDeleteCallback callback : deleteCallbacks) {
				callback.onDelete();
			}
		}
		return success;
	}
	
	
	//delete some
	public void delete(Phonebook phonebook, final DataProviderCallback callback) {
		// A non-null phonebook limits the delete to the contacts and groups it holds.
		deleteImpl(phonebook, new DataProviderCallback() {
			@Override
			public void onSuccess() {
				for(DataClientDeleteCallback listener : deleteCallbacks) {
					listener.onDelete();
				}
				callback.onSuccess();
			}
			@Override
			public void onError(String error) {
				callback.onError(error);
			}
		});
	}
	public boolean delete(Phonebook phonebook) {
		boolean success = deleteImpl(phonebook);
		if(success) {
			for(DataClientDeleteCallback callback : deleteCallbacks) {
				callback.onDelete();
			}
		}
		return success;
	}
	
	
	//delete
	protected abstract void deleteImpl(Phonebook phonebook, final DataProviderCallback callback);
	/**
	 * Implementations treat a null phonebook as a request to delete all stored data; both delete()
	 * overloads without a phonebook rely on this.
	 */
	protected abstract boolean deleteImpl(Phonebook phonebook);
	
	
	//delete contacts
	public boolean deleteContacts(Phonebook phonebook) {
		return deleteContactsImpl(phonebook);
	}
	protected abstract boolean deleteContactsImpl(Phonebook phonebook);
	
	
	//delete groups
	public boolean deleteGroups(Phonebook phonebook) {
		return deleteGroupsImpl(phonebook);
	}
	protected abstract boolean deleteGroupsImpl(Phonebook phonebook);
	
	
	//obtain phonebook asynchronously
	public abstract void obtain(DataProviderObtainingCallback<Phonebook> callback);
	
	
	//obtain phonebook synchronously
	public abstract Phonebook obtain();
	
	
	//get phonebook if it exists at this point
	public abstract Phonebook get();
	
	
	//items update callback
	public void onItemsUpdated(Collection<? extends PersistableModel> items) {
		// Relays items reported from outside to every item listener; nothing here calls it, and
		// iteration works on a snapshot, so a listener added during the loop is not called this
		// time.
		for(DataClientItemsUpdateCallback callback : itemsCallbacks) {
			callback.onUpdate(items);
		}
	}
	
	
	//subscribe callbacks
	public void subscribe(DataClientInsertCallback callback) {
		// Adding a listener that is already present (by equals) leaves a single entry, so it is
		// still notified once per event.
		insertCallbacks.add(callback);
	}
	public void subscribe(DataClientUpdateCallback callback) {
		updateCallbacks.add(callback);
	}
	public void subscribe(DataClientDeleteCallback callback) {
		deleteCallbacks.add(callback);
	}
	public void subscribe(DataClientItemsUpdateCallback callback) {
		itemsCallbacks.add(callback);
	}
	public void subscribe(PhonebookEntityCallback callback) {
		pbEntityCallbacks.add(callback);
	}
	
	
	//unsubscribe callbacks
	public void unsubscribe(DataClientInsertCallback callback) {
		// Removing a listener that was never subscribed does nothing.
		insertCallbacks.remove(callback);
	}
	public void unsubscribe(DataClientUpdateCallback callback) {
		updateCallbacks.remove(callback);
	}
	public void unsubscribe(DataClientDeleteCallback callback) {
		deleteCallbacks.remove(callback);
	}
	public void unsubscribe(DataClientItemsUpdateCallback callback) {
		itemsCallbacks.remove(callback);
	}
	public void unsubscribe(PhonebookEntityCallback callback) {
		pbEntityCallbacks.remove(callback);
	}
}
