/*
 * File-system storage client that keeps one Phonebook as a cache in the phonebook field. Each
 * write first goes to DataManager.FILESYSTEM and counts as a success only when the returned count
 * equals the collection size; only then is the cache changed. Asynchronous forms run their work on
 * mExecutor and report through the callback, while synchronous forms run on the caller's thread.
 * The cache is built from both stored tables by getPhonebookLazy, is cleared by deletes, and is
 * otherwise created empty by insert when absent.
 */
package io.summa.coligo.grid.phonebook.clients;

import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.data.DataProviderCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class PhonebookDefaultClient extends PhonebookDataClient {
	
	/**
	 * Null until a load or an insert creates it, and set back to null by any successful delete,
	 * whole or partial.
	 */
	private Phonebook phonebook;

	/**
	 * Every asynchronous insert, update, delete and obtain task is queued here.
	 */
	private final Executor mExecutor = TaskExecutor.getNewInstance(1);
	
	
	//insert
	@Override
	protected void insertImpl(final Phonebook phonebook, final DataProviderCallback callback) {
		mExecutor.execute(new Runnable() {
			public void run() {
				Collection<PhonebookGroup> groups = phonebook.getGroups();
				Collection<PhonebookContact> contacts = phonebook.getContacts();
				
				// Groups are written before contacts; a short count from either makes the whole
				// call fail, e.g. 3 groups with 2 written gives onError even when every contact
				// was written.
				int grpsInserted = DataManager.FILESYSTEM.insert(groups);
				int ctsInserted = DataManager.FILESYSTEM.insert(contacts);
				
				boolean grpsSuccess = grpsInserted == groups.size();
				boolean ctsSuccess = ctsInserted == contacts.size();
				if(grpsSuccess && ctsSuccess) {
					// When no cache exists, an empty PhonebookDefault is created rather than
					// loading stored data, so the cache then holds only this call's entries until
					// getPhonebookLazy reloads it.
					if(PhonebookDefaultClient.this.phonebook == null) {
						PhonebookDefaultClient.this.phonebook = new PhonebookDefault();
					}
					// addContacts and addGroups skip entries the cache already contains, so
					// re-inserting the same contact does not duplicate it in memory.
					PhonebookDefaultClient.this.phonebook.addContacts(contacts);
					PhonebookDefaultClient.this.phonebook.addGroups(groups);
					
					if(callback != null) {
						callback.onSuccess();
					}
				} else {
					if(callback != null) {
						callback.onError("Failed to insert data.");
					}
				}
			}
		});
	}
	/**
	 * Synchronized on this client, the same monitor as getPhonebookLazy, so a synchronous insert
	 * and a lazy load do not interleave; the asynchronous insert above takes no lock.
	 */
	@Override
	protected synchronized boolean insertImpl(final Phonebook phonebook) {
		Collection<PhonebookGroup> groups = phonebook.getGroups();
		Collection<PhonebookContact> contacts = phonebook.getContacts();
		
		int grpsInserted = DataManager.FILESYSTEM.insert(groups);
		int ctsInserted = DataManager.FILESYSTEM.insert(contacts);
		
		boolean grpsSuccess = grpsInserted == groups.size();
		boolean ctsSuccess = ctsInserted == contacts.size();
		if(grpsSuccess && ctsSuccess) {
			if(PhonebookDefaultClient.this.phonebook == null) {
				PhonebookDefaultClient.this.phonebook = new PhonebookDefault();
			}
			PhonebookDefaultClient.this.phonebook.addContacts(contacts);
			PhonebookDefaultClient.this.phonebook.addGroups(groups);
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected boolean insertContactsImpl(Phonebook phonebook) {
		// Ensures the cache exists before the contacts are added to it; the cache is loaded from
		// storage first, and the contains check in addContacts avoids adding anything twice.
		if(this.phonebook == null) getPhonebookLazy();
		Collection<PhonebookContact> contacts = phonebook.getContacts();
		int inserted = DataManager.FILESYSTEM.insert(contacts);
		
		// Success needs every contact written; e.g. 5 contacts with 4 written returns false and
		// leaves the cache unchanged.
		boolean success = inserted == contacts.size() ? true : false;
		if(success) {
			// this.phonebook was loaded above if it did not exist yet.
			PhonebookDefaultClient.this.phonebook.addContacts(contacts);
		}
		
		return success;
	}
	
	@Override
	protected boolean insertGroupsImpl(Phonebook phonebook) {
		if(this.phonebook == null) getPhonebookLazy();
		Collection<PhonebookGroup> groups = phonebook.getGroups();
		int inserted = DataManager.FILESYSTEM.insert(groups);
		
		boolean success = inserted == groups.size() ? true : false;
		if(success) {
			PhonebookDefaultClient.this.phonebook.addGroups(groups);
		}
		
		return success;
	}
	
	
	//update
	@Override
	protected void updateImpl(final DataProviderCallback callback) {
		mExecutor.execute(new Runnable() {
			public void run() {
				// Update writes back the cached phonebook's own entries, not a supplied one, so
				// the cache must already exist when the task runs.
				Collection<PhonebookGroup> groups = phonebook.getGroups();
				Collection<PhonebookContact> contacts = phonebook.getContacts();
				
				int grpsUpdated = DataManager.FILESYSTEM.update(groups);
				int ctsUpdated = DataManager.FILESYSTEM.update(contacts);
				
				boolean grpsSuccess = grpsUpdated == groups.size();
				boolean ctsSuccess = ctsUpdated == contacts.size();
				if(grpsSuccess && ctsSuccess) {
					if(callback != null) {
						callback.onSuccess();
					}
				} else {
					if(callback != null) {
						callback.onError("Failed to update data.");
					}
				}
			}
		});
	}
	@Override
	protected boolean updateImpl() {
		// Same as the asynchronous update, but on the calling thread; it also dereferences the
		// cache directly.
		Collection<PhonebookGroup> groups = phonebook.getGroups();
		Collection<PhonebookContact> contacts = phonebook.getContacts();
		
		int grpsUpdated = DataManager.FILESYSTEM.update(groups);
		int ctsUpdated = DataManager.FILESYSTEM.update(contacts);
		
		boolean grpsSuccess = grpsUpdated == groups.size();
		boolean ctsSuccess = ctsUpdated == contacts.size();
		if(grpsSuccess && ctsSuccess) {
			return true;
		} else {
			return false;
		}
	}
	
	
	//noDiff
	@Override
	protected boolean noDiffImpl() {
		// Always reports success, so noDiff on this client always notifies the insert listeners.
		return true;
	}
	
	
	//delete*
	@Override
	protected void deleteImpl(final Phonebook data, final DataProviderCallback callback) {
		mExecutor.execute(new Runnable() {
			public void run() {
				List<PhonebookContact> ctsList = new LinkedList<PhonebookContact>();
				List<PhonebookGroup> grpsList = new LinkedList<PhonebookGroup>();
				// A null phonebook empties both the contact and group tables; no count is checked,
				// so this path always reports success.
				if(data == null) {
					DataManager.FILESYSTEM.nuke(PhonebookContact.PHONEBOOK_CONTACT_DB_NAME);
					DataManager.FILESYSTEM.nuke(PhonebookGroup.PHONEBOOK_GROUP_DB_NAME);
					
					// The cached phonebook is cleared whether or not a callback was supplied.
					PhonebookDefaultClient.this.phonebook = null;
					if(callback != null) {
						callback.onSuccess();
					}
				} else {
					ctsList.addAll(data.getContacts());
					grpsList.addAll(data.getGroups());
					
					int grpsDeleted = DataManager.FILESYSTEM.delete(grpsList);
					int ctsDeleted = DataManager.FILESYSTEM.delete(ctsList);
					
					// Both counts must match the list sizes; a partial delete reports "Couldn't
					// delete data." and keeps the cache.
					boolean grpsSuccess = grpsDeleted == grpsList.size();
					boolean ctsSuccess = ctsDeleted == ctsList.size();
					if(grpsSuccess && ctsSuccess) {
						// The whole cache is dropped even when only some entries were deleted, so
						// the next obtain rebuilds it from storage.
						PhonebookDefaultClient.this.phonebook = null;
						if(callback != null) {
							callback.onSuccess();
						}
					} else {
						if(callback != null) {
							callback.onError("Couldn't delete data.");
						}
					}
				}
			}
		});
	}
	@Override
	protected boolean deleteImpl(Phonebook phonebook) {
		List<PhonebookContact> ctsList = new LinkedList<PhonebookContact>();
		List<PhonebookGroup> grpsList = new LinkedList<PhonebookGroup>();
		// Synchronous delete-all: empties both tables, clears the cache and returns true without
		// checking anything.
		if(phonebook == null) {
			DataManager.FILESYSTEM.nuke(PhonebookContact.PHONEBOOK_CONTACT_DB_NAME);
			DataManager.FILESYSTEM.nuke(PhonebookGroup.PHONEBOOK_GROUP_DB_NAME);
			
			this.phonebook = null;
			return true;
			
		} else {
			ctsList.addAll(phonebook.getContacts());
			grpsList.addAll(phonebook.getGroups());
			
			int grpsDeleted = DataManager.FILESYSTEM.delete(grpsList);
			int ctsDeleted = DataManager.FILESYSTEM.delete(ctsList);
			
			boolean grpsSuccess = grpsDeleted == grpsList.size();
			boolean ctsSuccess = ctsDeleted == ctsList.size();
			if(grpsSuccess && ctsSuccess) {
				this.phonebook = null;
				return true;
				
			} else {
				return false;
			}
		}
	}
	@Override
	protected boolean deleteContactsImpl(Phonebook phonebook) {
		// Loads the cache first so the deleted contacts can be removed from it; each removal fires
		// the cache's contact-removed hook.
		if(this.phonebook == null) getPhonebookLazy();
		Collection<PhonebookContact> contacts = phonebook.getContacts();
		int deleted = DataManager.FILESYSTEM.delete(contacts);
		
		boolean success = deleted == contacts.size();
		if(success) {
			for(PhonebookContact contact : contacts) {
				this.phonebook.removeContact(contact);
			}
		}
		
		return success;
	}
	@Override
	protected boolean deleteGroupsImpl(Phonebook phonebook) {
		if(this.phonebook == null) getPhonebookLazy();
		Collection<PhonebookGroup> groups = phonebook.getGroups();
		int deleted = DataManager.FILESYSTEM.delete(groups);
		
		boolean success = deleted == groups.size();
		if(success) {
			for(PhonebookGroup group : groups) {
				// removeGroup records the group's index before removing it and reports it to
				// onGroupRemove; a group not in the cache is reported with index -1.
				this.phonebook.removeGroup(group);
			}
		}
		
		return success;
	}
	
	
	//obtaining
	@Override
	public void obtain(final DataProviderObtainingCallback<Phonebook> callback) {
		mExecutor.execute(new Runnable() {
			public void run() {
				// The callback receives the phonebook on the executor's thread, not the caller's.
				Phonebook phonebook = getPhonebookLazy();
				if(callback != null) {
					callback.onSuccess(phonebook);
				}
			}
		});
	}
	@Override
	public Phonebook obtain() {
		return getPhonebookLazy();
	}
	@Override
	public Phonebook get() {
    	// Returns the cache as it is, without loading it, so this is null before any load or
    	// insert and after any delete.
    	return this.phonebook;
	}
	
	private synchronized Phonebook getPhonebookLazy() {
    	// Reloads both when there is no cache and when the cache has no groups, so a phonebook
    	// holding only contacts is read from storage again on every call.
    	if(phonebook == null || this.phonebook.getGroups().isEmpty()) {
    		List<PhonebookContact> contacts = new LinkedList<PhonebookContact>();
    		List<PhonebookGroup> groups = new LinkedList<PhonebookGroup>();
    		
    		Collection<GridEntityDTO> contactsDTO = DataManager.FILESYSTEM.select(PhonebookContact.PHONEBOOK_CONTACT_DB_NAME);
    		Collection<GridEntityDTO> groupsDTO = DataManager.FILESYSTEM.select(PhonebookGroup.PHONEBOOK_GROUP_DB_NAME);
    		
    		for(GridEntityDTO contactDTO : contactsDTO) {
    			PhonebookContact contact = new PhonebookContact();
    			contact.populateWithData(contactDTO);
    			contacts.add(contact);
    		}
    		
    		for(GridEntityDTO groupDTO : groupsDTO) {
    			PhonebookGroup group = new PhonebookGroup();
    			group.populateWithData(groupDTO);
    			groups.add(group);
    		}
    		
    		// Replaces any existing cache; only caches built here get attachEntityCallbacks, and
    		// it is called after the stored entries have been added.
    		this.phonebook = new PhonebookDefault();
    		this.phonebook.addContacts(contacts);
    		this.phonebook.addGroups(groups);
			this.phonebook.attachEntityCallbacks(this);
    	}
    	
    	return this.phonebook;
	}
}
