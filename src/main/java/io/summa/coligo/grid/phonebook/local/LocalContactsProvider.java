package io.summa.coligo.grid.phonebook.local;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.summa.coligo.grid.activity.AppCompatGridActivity;
import io.summa.coligo.grid.callhistory.CallLogHelper;
import io.summa.coligo.grid.common.callback.CallbackOperation;
import io.summa.coligo.grid.common.callback.Callbacks;
import io.summa.coligo.grid.common.lifecycle.LifecycleCallback;
import io.summa.coligo.grid.common.lifecycle.LifecycleCheck;
import io.summa.coligo.grid.common.lifecycle.initialization.Initialization;
import io.summa.coligo.grid.common.lifecycle.termination.Termination;
import io.summa.coligo.grid.common.obtain.Obtain;
import io.summa.coligo.grid.common.obtain.ObtainCallback;
import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;
import io.summa.coligo.grid.phonebook.PhonebookContact;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Obtains contacts from local storage.
 */
@SuppressWarnings("unused")
public class LocalContactsProvider implements Obtain<LocalContact>,
        Initialization<Void>, Termination<Void> {

    public static final int CONTACTS_PERMISSION_REQUEST = 101;
    /**
     * Set only by the first provider to initialize successfully. Later instances do not replace
     * it.
     */
    public static AtomicReference<LocalContactsProvider> INSTANCE = new AtomicReference<>();

    private final AppCompatGridActivity context;

    private final SharedPreferencesManagerImpl preferencesManager;

    private final LifecycleCallback<Void> lifecycleCallback = new LifecycleCallback<Void>() {

        @Override
        public void onInitialized(final boolean success, final Void... args) {
            // The flags are updated before callbacks run, so a callback that checks
            // isInitialized() sees the final result.
            check.setInitializing(false);
            check.setInitialized(success);

            callbacks.doOnAll(new CallbackOperation<LifecycleCallback<Void>>() {

                @Override
                public void perform(LifecycleCallback<Void> callback) {
                    if (success)
                        Log.d(tag, "Local contacts provider initialization success");
                    else
                        Log.e(tag, "Local contacts provider initialization failure");
                    callback.onInitialized(success, args);
                }
            });

            // Only the first successful provider is published. An existing instance is kept.
            if (success && INSTANCE.get() == null) {
                INSTANCE.set(LocalContactsProvider.this);
            }
        }

        @Override
        public void onShutdown(final boolean success, final Void... args) {
            callbacks.doOnAll(new CallbackOperation<LifecycleCallback<Void>>() {

                @Override
                public void perform(LifecycleCallback<Void> callback) {
                    if (success)
                        Log.d(tag, "Local contacts provider shut down");
                    else
                        Log.e(tag, "Local contacts provider shut down failure");
                    callback.onShutdown(success, args);
                    check.setShuttingDown(false);
                }
            });
        }
    };

    /**
     * Gson will be used to turn an object into a JSON string and back
     * to store the list of favorite contact IDs.
     */
    private final Gson gson = new Gson();

    /**
     * Responsible for checking for lifecycle state and avoiding situations
     * where an attempt is made to use this provider without proper
     * initialization or a call is made to initialize an already initialized
     * provider.
     * @see LifecycleCheck
     */
    private final LifecycleCheck check = new LifecycleCheck();

    /**
     * Callbacks registered for the lifecycle events of this provider.
     */
    private final Callbacks<LifecycleCallback<Void>> callbacks =
            new Callbacks<>();

    /**
     * Signals that local contacts are currently being obtained in
     * a background thread. This is controlled to avoid unnecessary queries.
     */
    private final AtomicBoolean obtainingContacts = new AtomicBoolean();

    /**
     * Indicates whether the BroadcastReceiver responsible for receiving
     * the contacts permission response has been registered, so it is
     * registered and unregistered only once.
     */
    private final AtomicBoolean receiverRegistered = new AtomicBoolean();

    /**
     * This Executor will be used to run data retrieval tasks
     * in the background and avoid blocking the main UI thread.
     */
    private final Executor executor =
            TaskExecutor.getNewInstance(5);

    /**
     * This callback will be used when local contacts are obtained.
     */
    private final ObtainCallback<LocalContact> obtainContactsCallback =
            new ObtainCallback<LocalContact>() {

        @Override
        public void onData(final List<LocalContact> data) {
            contactsObtainCallbacks.doOnAll(
                    new CallbackOperation<ObtainCallback<LocalContact>>() {

                @Override
                public void perform(ObtainCallback<LocalContact> callback) {
                    callback.onData(data);
                }
            });
        }
    };

    /**
     * List of contacts obtained from local storage
     * that are available on the phonebook.
     */
    private final List<PhonebookContact> phonebookLocalContacts =
            new LinkedList<>();

    /**
     * Contact favorites on the device.
     * This is stored in a LinkedBlockingQueue so that favorites keep
     * the order in which they were added.
     */
    private LinkedBlockingQueue<Long> favorites;

    /**
     * Notifies the caller when the loaded contact list is available.
     */
    private final Callbacks<ObtainCallback<LocalContact>> contactsObtainCallbacks =
            new Callbacks<>();

    /**
     * Local tag for logs.
     */
    private final String tag = LocalContactsProvider.class.getSimpleName();

    /**
     * IntentFilter action for contact permission request.
     */
    private final String permissionReqAction =
            AppCompatGridActivity.BROADCAST_REQUEST_RESULT_ACTION;

    /**
     * Listens for contact permission request result.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String resultCodeExtra = AppCompatGridActivity.BROADCAST_REQUEST_RESULT_CODE;
            final String resultSuccessExtra = AppCompatGridActivity.BROADCAST_REQUEST_RESULT_SUCCESS;

            if (intent != null && permissionReqAction.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();

                // getInt returns 0 when the extra is missing, so results without a code never
                // match this request code.
                if (extras != null && CONTACTS_PERMISSION_REQUEST == extras.getInt(resultCodeExtra)) {
                    boolean success = extras.getBoolean(resultSuccessExtra);
                    Log.i(tag, "Contact permission request result received: " + success);
                    // The permission result ends the pending initialization. A denial reports
                    // failure to every registered callback.
                    lifecycleCallback.onInitialized(success);

                    CallLogHelper.getInstance().resetFullInitialization();
                }
            }
        }
    };

    public LocalContactsProvider(AppCompatGridActivity context) {
        this.context = context;
        preferencesManager = new SharedPreferencesManagerImpl(context);
    }

    @Override
    public void initialize(LifecycleCallback<Void> callback)
            throws IllegalStateException {
        check.failOnInitialized();

        // Register before the initializing check, so callers arriving while the permission request
        // is pending still get the single result.
        callbacks.register(callback);

        if (check.isInitializing()) {
            return;
        }

        check.setInitializing(true);
        // The receiver must be registered before asking for permission, otherwise the result
        // broadcast could arrive with nobody listening.
        registerReceiver();
        requestPermission();
    }

    @Override
    public void shutdown(LifecycleCallback<Void> callback) {
        callbacks.register(callback);

        if (check.isShuttingDown()) {
            return;
        }

        check.setShuttingDown(true);
        terminate();

        lifecycleCallback.onShutdown(true);
    }

    /**
     * Obtains the list of contacts from the local storage.
     * In case of success it will be delivered
     * to the registered callbacks.
     *
     * @param callback Delivers the list of contacts
     * @throws IllegalStateException This service is not in a valid state for
     *                               retrieving the list of contacts
     */
    @Override
    public void obtain(ObtainCallback<LocalContact> callback)
            throws IllegalStateException, IllegalArgumentException {
        if (check.isInitializing() || check.isShuttingDown()) {
            String errMsg = (check.isInitializing()) ?
                    "Local contacts provider is not ready yet" :
                    "Local contacts provider is shutting down";
            throw new IllegalStateException(errMsg);

        } else if (callback == null) {
            throw new IllegalArgumentException("Callback is null");
        }

        // Register before the in-progress check, so a caller arriving during a running load
        // receives that load's result instead of starting a second query.
        contactsObtainCallbacks.register(callback);

        if (obtainingContacts.get()) {
            Log.v(tag, "Contacts are being obtained");
            return;
        }

        // Cleared only after the callbacks have been given the list, so getLoadedContacts cannot
        // read a half-built list.
        obtainingContacts.set(true);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    List<LocalContact> list = getContactList();
                    obtainContactsCallback.onData(list);
                } finally {
                    obtainingContacts.set(false);
                }
            }
        };

        executor.execute(task);
    }

    /**
     * Receives the full list of all contacts from local storage
     * so we can display a list of them on the phonebook UI.
     *
     * @param list All phonebook contacts
     */
    public void setPhonebookContacts(List<PhonebookContact> list) {
        // The entries are copied in, so later changes to the caller's list are not reflected here.
        phonebookLocalContacts.clear();
        phonebookLocalContacts.addAll(list);
    }

    /**
     * Obtained local contacts.
     *
     * @return A list of PhonebookContact objects
     */
    public List<PhonebookContact> getAsPhonebookContacts() {
        // Returns the internal list itself, not a copy.
        return phonebookLocalContacts;
    }

    /**
     * Threadsafe addition of a local contact ID to the favorites.
     * This is saved to local storage in a background thread.
     *
     * @param contactId The favorite contact ID to add
     * @param callback  Callback to notify
     * @throws IllegalStateException Local contacts have not yet been obtained
     */
    public void addToFavorites(final long contactId,
                               final LocalContactFavoritesCallback callback)
            throws IllegalStateException {
        // Checked on the caller's thread, so a missing favorites list throws to the caller instead
        // of failing inside the executor.
        checkFavorites();

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // A duplicate add is ignored: nothing is saved and the callback is not called.
                synchronized (LocalContactsProvider.this) {
                    if (favorites.contains(contactId)) {
                        return;
                    }

                    favorites.add(contactId);
                }
                saveFavorites();
                callback.onFavorites(contactId, isFavorite(contactId));
            }
        };

        executor.execute(task);
    }

    /**
     * Threadsafe removal of local contact IDs marked as favorite.
     * This is saved to local storage in a background thread.
     *
     * @param contactId The favorite contact ID to remove
     * @param callback  Callback to notify
     * @throws IllegalStateException Local contacts have not yet been obtained
     */
    public void removeFromFavorites(final long contactId,
                                    final LocalContactFavoritesCallback callback)
            throws IllegalStateException {
        checkFavorites();

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Removing an ID that is not a favorite does nothing: nothing is saved and the
                // callback is not called.
                if (favorites.contains(contactId)) {
                    favorites.remove(contactId);
                    saveFavorites();
                    callback.onFavorites(contactId, isFavorite(contactId));
                }
            }
        };

        executor.execute(task);
    }

    /**
     * Marks a contact as favorite if not already a favorite
     * or removes from favorites if the contact id already is a favorite.
     *
     * @param contactId The favorite contact ID to check
     * @param callback  Callback to notify
     * @throws IllegalStateException Local contacts have not yet been obtained
     */
    public void toggleFavorite(final long contactId,
                               final LocalContactFavoritesCallback callback)
            throws IllegalStateException {
        // The decision uses the state at call time. The queued task checks again, so if another
        // change lands first, the toggle may do nothing and send no callback.
        if (isFavorite(contactId)) {
            removeFromFavorites(contactId, callback);
        } else {
            addToFavorites(contactId, callback);
        }
    }

    public List<Long> getFavorites() throws IllegalStateException {
        checkFavorites();
        // A snapshot in the order the IDs were added. Changing it does not affect the stored
        // favorites.
        return new LinkedList<>(favorites);
    }

    public boolean isFavorite(long contactId) throws IllegalStateException {
        checkFavorites();
        return favorites.contains(contactId);
    }

    @Override
    public boolean isInitialized() {
        return check.isInitialized();
    }

    public boolean isLoadingContacts() {
        return obtainingContacts.get();
    }

    public List<LocalContact> getLoadedContacts()
            throws IllegalStateException {
        if (obtainingContacts.get()) {
            throw new IllegalStateException("Local contacts are loading");
        }
        // A copy of the list from the most recent completed load; empty before the first load.
        return new LinkedList<>(contacts);
    }

    @SuppressWarnings("SameParameterValue")
    private boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or with no permissions given, everything counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                int stat = ActivityCompat.checkSelfPermission(context, permission);
                if (PackageManager.PERMISSION_GRANTED != stat) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether the contacts permission is granted, requests it if not,
     * and completes initialization when it is available.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.READ_CONTACTS
            };
            if (!hasPermissions(context, permissions)) {
                // The answer arrives later as a broadcast handled by the receiver. Until then
                // initialization stays pending.
                ActivityCompat.requestPermissions(
                        context, permissions, CONTACTS_PERMISSION_REQUEST);
            } else {
                // permissions exist
                lifecycleCallback.onInitialized(true);
            }
        } else {
            // runtime permissions are not required below API 23
            lifecycleCallback.onInitialized(true);
        }
    }

    private void terminate() {
        Log.v(tag, "Terminating: " + this);
        unregisterReceiver();
    }

    /**
     * Synchronized together with the flag so the receiver is registered at most once.
     * Unregistering a receiver that is not registered throws.
     */
    private synchronized void registerReceiver() {
        if (!receiverRegistered.get()) {
            IntentFilter filter = new IntentFilter(permissionReqAction);
            context.registerReceiver(receiver, filter);
            receiverRegistered.set(true);
        }
    }

    private synchronized void unregisterReceiver() {
        if (receiverRegistered.get()) {
            context.unregisterReceiver(receiver);
            receiverRegistered.set(false);
        }
    }

    /**
     * Queries the device contacts with their phones, avatar and emails,
     * keeps those with a name and at least one phone, sorted by name.
     * This method runs in a background thread.
     *
     * @return The list of obtained contacts
     */
    private List<LocalContact> getContactList() {
        // Each load assigns a fresh list, so copies taken from an earlier load are unaffected.
        contacts = new LinkedList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Contacts.CONTENT_URI;
        Cursor cur = contentResolver.query(uri, null, null, null, null);

        if (cur != null) {
            Log.v(tag, "Local contacts queried: " + cur.getCount());

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    long contactId = cur.getLong(
                            cur.getColumnIndex(Contacts._ID));

                    String name = cur.getString(cur.getColumnIndex(
                            Contacts.DISPLAY_NAME));

                    LocalContact contact = new LocalContact(contactId);
                    contact.setName(name);

                    // Phone rows are queried only for contacts that report having a number.
                    if (cur.getInt(cur.getColumnIndex(
                            Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = contentResolver.query(
                                Phone.CONTENT_URI,
                                null,
                                Phone.CONTACT_ID + " = ?",
                                new String[]{String.valueOf(contactId)},
                                null);

                        if (pCur != null) {
                            while (pCur.moveToNext()) {
                                String phone = pCur.getString(
                                        pCur.getColumnIndex(Phone.NUMBER));
                                int type;

                                // A missing or non-numeric type, including null, falls back to the
                                // home label.
                                try {
                                    type = Integer.parseInt(pCur.getString(
                                            pCur.getColumnIndex(Phone.TYPE)));
                                } catch (NumberFormatException ex) {
                                    Log.e(tag, ex.getMessage(), ex);
                                    type = Phone.TYPE_HOME;
                                }

                                // Turns the numeric type into a localized label, for example the
                                // home type shown as its string resource.
                                int typeString =
                                        Phone.getTypeLabelResource(type);

                                String label = context.getString(typeString);
                                contact.addPhone(
                                        new LocalContactPhone(label, phone));
                            }
                            pCur.close();
                        }
                    }

                    Uri person = ContentUris.withAppendedId(uri, contactId);
                    Uri photo = Uri.withAppendedPath(
                            person, Contacts.Photo.DISPLAY_PHOTO);
                    AssetFileDescriptor afd = null;

                    // Opening the descriptor is only a test for a display photo. The avatar is set
                    // only when it opens, and the descriptor is closed right away because only the
                    // URI is kept.
                    try {
                        afd = contentResolver.openAssetFileDescriptor(
                                photo, "r");
                        contact.setAvatar(photo);
                    } catch (IOException e) {
                        // the contact has no photo
                    } finally {
                        if (afd != null) {
                            try {
                                afd.close();
                            } catch (IOException ex) {
                                // ignored
                            }
                        }
                    }

                    // The contact ID is a long, so the selection only ever contains digits.
                    Cursor emailCur = contentResolver.query(
                            Email.CONTENT_URI,
                            null,
                            Email.CONTACT_ID + " = " + contactId,
                            null,
                            null);

                    if (emailCur != null) {
                        while (emailCur.moveToNext()) {
                            String email = emailCur.getString(
                                    emailCur.getColumnIndex(Email.DATA));
                            contact.addEmail(email);
                        }
                        emailCur.close();
                    }

                    // Only contacts with a non-empty name and at least one phone are kept. Email
                    // and avatar are optional.
                    if (!TextUtils.isEmpty(contact.getName())
                            && !contact.getPhones().isEmpty()) {
                        contacts.add(contact);
                    }
                }
            } else {
                Log.w(tag, "Local contacts query cursor has no data");
            }
            cur.close();
        } else {
            Log.w(tag, "Local contacts query cursor is null");
        }

        // Names are compared after upper-casing, so case does not affect order. Collections.sort
        // is stable, so equal names keep their query order.
        Collections.sort(contacts, new Comparator<LocalContact>() {

            @Override
            public int compare(LocalContact contact1, LocalContact contact2) {
                if (contact1 != null && contact2 != null) {
                    String name1 = contact1.getName().toUpperCase();
                    String name2 = contact2.getName().toUpperCase();
                    return name1.compareTo(name2);
                }
                return 0;
            }
        });

        // Favorites are rebuilt on every load, so checkFavorites throws until the first load
        // finishes.
        initializeFavorites(contacts);
        return contacts;
    }

    private void initializeFavorites(List<LocalContact> contacts) {
        String favoritesJson = "";

        try {
            favoritesJson = preferencesManager.getStringSharedPreference(
                    PREFERENCES_KEY_LOCAL_CONTACTS_FAVORITES, "");
        } catch (GeneralSecurityException e) {
            Log.e(tag, e.getMessage(), e);
        }

        boolean saveNewFavorites = false;

        // Empty when nothing is stored or the read failed. Starts an empty list and saves it.
        if (TextUtils.isEmpty(favoritesJson)) {
            // no favorites have been saved yet
            favorites = new LinkedBlockingQueue<>();
            saveNewFavorites = true;
        } else {
            // The TypeToken keeps the element type, so the stored JSON array comes back as a queue
            // of Long.
            Type type = new TypeToken<LinkedBlockingQueue<Long>>() {}.getType();
            favorites = gson.fromJson(favoritesJson, type);
        }

        // make sure only contact IDs which still exist in the current device
        // are saved as favorites
        List<Long> currentContactIDs = new LinkedList<>();
        // Only IDs of kept contacts are collected, so a favorite whose contact now has no name or
        // no phone is dropped as well.
        for (LocalContact contact : contacts) {
            currentContactIDs.add(contact.getId());
        }

        // Example: stored [5, 9] with only contact 9 kept gives [9], which is then saved.
        Iterator<Long> iter = favorites.iterator();
        while (iter.hasNext()) {
            long favorite = iter.next();
            if (!currentContactIDs.contains(favorite)) {
                iter.remove();
                if (!saveNewFavorites) {
                    saveNewFavorites = true;
                }
            }
        }

        // Written only when the list was new or pruned. A failed write is logged and the load
        // still completes.
        if (saveNewFavorites) {
            try {
                saveFavorites();
            } catch (IllegalStateException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }

        Log.v(tag, "Local contact favorites initialized: " + favorites);
    }

    /**
     * A write failure is rethrown as IllegalStateException. Inside the add and remove tasks this
     * ends the task before the callback is reached.
     */
    private void saveFavorites() throws IllegalStateException {
        if (favorites == null) {
            throw new IllegalStateException("Local contact " +
                    "favorites have not been initialized");
        }

        // Stored as a JSON array of IDs in insertion order, for example [12,40].
        String json = gson.toJson(favorites);

        try {
            preferencesManager.setSharedPreference(
                    PREFERENCES_KEY_LOCAL_CONTACTS_FAVORITES, json);
        } catch (GeneralSecurityException e) {
            Log.e(tag, e.getMessage(), e);
            throw new IllegalStateException(e.getMessage());
        }

        Log.v(tag, "Local contact favorites saved: " + favorites);
    }

    private void checkFavorites() throws IllegalStateException {
        // Null until the first contact load has run initializeFavorites.
        if (favorites == null) {
            throw new IllegalStateException(
                    "Local contacts have not been obtained yet");
        }
    }

    /**
     * The same key is used for reading and writing the favorites JSON.
     */
    public static final String PREFERENCES_KEY_LOCAL_CONTACTS_FAVORITES =
            "local_contacts_favorites";

    private List<LocalContact> contacts = new LinkedList<>();
}
