/*
 * Builds an in-memory lookup from call-log phone numbers to a display name and avatar for the call
 * history list. setData first condenses the logs into a set of raw numbers and an
 * identity-to-number map. setCallHistoryContacts then matches roster users by identity, and
 * phonebook and device contacts by E.164-normalised number, storing each hit under the raw number.
 * resolveUserName and resolveAvatarLink read that cache, while addDataCallHistoryContact extends
 * it one log at a time. A shared flag marks full initialisation; setData is skipped while it is
 * set, and reset or resetFullInitialization clear it.
 */
package io.summa.coligo.grid.callhistory;

import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import io.summa.coligo.grid.common.obtain.ObtainCallback;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookProvider;
import io.summa.coligo.grid.phonebook.clients.Phonebook;
import io.summa.coligo.grid.phonebook.local.LocalContact;
import io.summa.coligo.grid.phonebook.local.LocalContactPhone;
import io.summa.coligo.grid.phonebook.local.LocalContactsProvider;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.utils.PhonebookUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to encapsulated logic to get real network phone number and
 * real user name for calls and update call history ui.
 * <br/>
 * If user is on Android device local contacts are loaded. Then if they
 * in contacts on device you can find them.
 * <br/>
 * But if contact in phone network and it is from roster(so it is real
 * grid contact on local sdk user) it can be found as well. Currently the
 * data of the local sdk roster client is used.
 * <br/>
 *
 **/
public class CallLogHelper {

    /**
     * Created lazily by getInstance; all cached state below lives on this one object.
     */
    public static CallLogHelper INSTANCE;
    /**
     * Raw numbers taken from processed logs via resolvePhoneNumber; it can hold null, which the
     * number pass skips.
     */
    private final HashSet<String> reducedDataNumbers = new HashSet<>();
    /**
     * Maps each non-null remote identity to the raw number of the last log processed with that
     * identity; a later log with the same identity overwrites it.
     */
    private final HashMap<String, String> reducedDataIdentity = new HashMap<>();
    /**
     * Result cache keyed by raw number and read by the resolve methods. As a ConcurrentHashMap it
     * rejects null keys, so each put follows a null check on the raw number.
     */
    private final ConcurrentHashMap<String, CallHistoryContact> callHistoryContacts;
    private final String tag = CallLogHelper.class.getSimpleName();
    /**
     * Set only at the end of setCallHistoryContacts, when roster and phonebook were both present
     * and no device-contact load was running.
     */
    private final AtomicBoolean helperFullyInitialized = new AtomicBoolean();
    /**
     * Single listener; registerCallback replaces it, and both notifications are skipped while it
     * is null.
     */
    private CallHistoryCallback callHistoryCallback;

    /**
     * Plain null check: the first call creates the instance and every later call returns that same
     * object.
     */
    public static CallLogHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CallLogHelper();
        }
        return INSTANCE;
    }

    private CallLogHelper() throws RuntimeException {
        this.callHistoryContacts = new ConcurrentHashMap<>();
    }

    /**
     * Set data for call log ui
     *
     * @param data call history list
     */
    @WorkerThread
    public void setData(@NonNull List<CallLog> data) {
        // Returns at once when already fully initialised or when given no logs, so an empty list
        // never triggers a rebuild. Once full initialisation is reached, further calls do nothing
        // until the flag is cleared.
        if (this.helperFullyInitialized.get() || data.isEmpty()) {
            Log.w(this.tag, "Call log helper setData abort");
            return;
        }
        // The reduced set and map must be filled first, because setCallHistoryContacts only reads
        // them.
        setReducedData(data);
        setCallHistoryContacts();

        if (data.isEmpty()) {
            Log.w(this.tag, "Call log helper data is empty");
        } else {
            Log.v(this.tag, "Call log helper data count: " + data.size());
        }

        if (this.callHistoryContacts.isEmpty()) {
            Log.w(this.tag, "Call log helper contacts are empty");
        } else {
            Log.v(this.tag, "Call log helper contacts count: " + this.callHistoryContacts.size());
        }
    }

    /**
     * Adds to the existing reduced data rather than replacing it, so numbers from earlier runs
     * remain.
     */
    private void setReducedData(@NonNull List<CallLog> data) {
        for (CallLog call : data) {
            updateReducedData(call);
        }
    }

    /**
     * Adds the resolved number even when it is null, and records identity to number only when the
     * log has a remote identity. Example: an incoming log with caller 555 and identity u1 adds 555
     * to the set and maps u1 to 555.
     */
    private void updateReducedData(CallLog call) {
        String number = resolvePhoneNumber(call);
        this.reducedDataNumbers.add(number);
        if (call.getRemoteIdentity() != null) {
            this.reducedDataIdentity.put(call.getRemoteIdentity(), number);
        }
    }

    /**
     * Returns an empty string, not null, when the log yields no number or the number has no cached
     * contact; otherwise it returns the cached name.
     */
    public String resolveUserName(@NonNull CallLog callLog) {
        String number = resolvePhoneNumber(callLog);
        if (number == null) {
            return "";
        }

        CallHistoryContact contact = this.callHistoryContacts.get(number);
        if (contact == null) {
            return "";
        }
        return contact.name;
    }

    /**
     * Same lookup as resolveUserName: a missing number or contact gives an empty string, otherwise
     * the avatar value stored in the cached contact.
     */
    @Nullable
    public String resolveAvatarLink(@NonNull CallLog callLog) {
        String number = resolvePhoneNumber(callLog);
        if (number == null) {
            return "";
        }

        CallHistoryContact contact = this.callHistoryContacts.get(number);
        if (contact == null) {
            return "";
        }
        return contact.avatar;
    }

    /**
     * Can return null
     */
    public String resolvePhoneNumber(@NonNull CallLog callLog) {
        return Objects.equals(callLog.getDirection(), CallLog.TYPE_INCOMING)
                ? callLog.getCaller()
                : callLog.getCallee();
    }

    @NonNull
    public String resolveCallType(@NonNull CallLog callLog) {
        String direction = callLog.getDirection();
        if (Objects.equals(direction, CallLog.TYPE_INCOMING)) {
            if (callLog.isAnswered()) {
                return CallLog.TYPE_INCOMING;
            } else {
                return CallLog.TYPE_MISSED;
            }
        } else {
            return CallLog.TYPE_OUTGOING;
        }
    }

    /**
     * Blocks on future.get() below, so it throws when called on the main looper instead of
     * stalling it.
     */
    private void setCallHistoryContacts() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Instantiation on main thread for call log helper is not allowed");
        }

        List<LocalContact> deviceContacts = new LinkedList<>();
        // Collects device contacts. An absent or uninitialised provider yields an empty list. A
        // provider still loading is asked through obtain, whose callback adds to the list.
        // Otherwise the already loaded contacts are copied, skipping a null result.
        Callable<List<LocalContact>> localContactsCallable = new Callable<List<LocalContact>>() {
            @Override
            public List<LocalContact> call() {
                Log.w(CallLogHelper.this.tag, "LOCAL contacts callable ");
                AtomicBoolean finished = new AtomicBoolean();
                final List<LocalContact> deviceContacts = new LinkedList<>();
                LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();
                if (localContactsProvider == null || !localContactsProvider.isInitialized()) {
                    finished.set(true);
                } else if (localContactsProvider.isLoadingContacts()) {
                    try {
                        Log.w(CallLogHelper.this.tag, "isLoadingContacts ");
                        localContactsProvider.obtain(new ObtainCallback<LocalContact>() {
                            @Override
                            public void onData(List<LocalContact> data) {
                                Log.w(CallLogHelper.this.tag, "onData ");
                                deviceContacts.addAll(data);
                                finished.set(true);
                            }
                        });
                    } catch (IllegalStateException | IllegalArgumentException e) {
                        Log.e(CallLogHelper.this.tag, e.getMessage(), e);
                        finished.set(true);
                    }
                } else {
                    try {
                        Log.w(CallLogHelper.this.tag, "not loading contacts ");
                        List<LocalContact> contacts = localContactsProvider.getLoadedContacts();
                        if (contacts != null) {
                            deviceContacts.addAll(contacts);
                        }
                        finished.set(true);
                    } catch (IllegalStateException e) {
                        Log.e(CallLogHelper.this.tag, e.getMessage(), e);
                        finished.set(true);
                    }
                }
                return deviceContacts;
            }
        };

        // Runs the callable on a one-thread executor and waits for its result. Any failure is
        // logged and leaves deviceContacts empty, and the finally block shuts the executor down in
        // every case.
        ExecutorService localContactsExecutor = Executors.newSingleThreadExecutor();
        try {
            Future<List<LocalContact>> future = localContactsExecutor.submit(localContactsCallable);
            deviceContacts.addAll(future.get());
        } catch (RejectedExecutionException | ExecutionException | InterruptedException e) {
            Log.e(this.tag, e.getMessage(), e);
        } finally {
            localContactsExecutor.shutdown();
        }

        if (deviceContacts.isEmpty()) {
            Log.w(this.tag, "Call log local contacts empty");
        } else {
            Log.v(this.tag, "Call log local contacts count: " + deviceContacts.size());
        }
        // Roster and phonebook are read once here. Either may be null; its list then stays empty,
        // and full initialisation is not reached.
        Roster roster = RosterProvider.INSTANCE.get();
        Phonebook phonebook = PhonebookProvider.INSTANCE.get();

        List<RosterUser> rosterUsers = new LinkedList<>();
        if (roster != null) {
            Log.v(this.tag, "Call log roster contacts count: " + roster.getUsers().size());
            rosterUsers.addAll(roster.getUsers());
        } else {
            Log.v(this.tag, "Call log roster not found: ");
        }

        List<PhonebookContact> phonebookContacts = new LinkedList<>();
        if (phonebook != null) {
            phonebookContacts.addAll(phonebook.getContacts());
            Log.v(this.tag, "Call log phonebook contacts count: " + phonebook.getContacts().size());
        } else {
            Log.v(this.tag, "Call log phonebook not found: ");
        }

        Log.d(this.tag, "Call log call history reduced numbers count: "
                + this.reducedDataNumbers.size() + " " + this);
        Log.d(this.tag, "Call log call history reduced identities count: "
                + this.reducedDataIdentity.size() + " " + this);
        // resolve by identity
        for (String callLogIdentity : this.reducedDataIdentity.keySet()) {

            // Identity pass: each logged identity is matched against roster users. The entry is
            // stored under the raw number but carries the E.164 form.
            String callLogPhoneNumberRaw = this.reducedDataIdentity.get(callLogIdentity);
            String callLogPhoneNumberE164 = PhonebookUtils.getE164NumberHacky(callLogPhoneNumberRaw, true);

            if (callLogIdentity == null || callLogPhoneNumberRaw == null) {
                continue;
            }

            // The first roster user whose IDENTITY field equals the logged identity supplies name
            // and avatar; later users are not checked.
            for (RosterUser rosterUser : rosterUsers) {

                String remoteUserIdentityForRoster = rosterUser.getFieldValue(RosterUser.IDENTITY);
                if (remoteUserIdentityForRoster != null
                        && Objects.equals(remoteUserIdentityForRoster, callLogIdentity)) {

                    String remoteAvatar = rosterUser.getFieldValue(RosterUser.AVATAR);
                    String remoteName = rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);
                    CallHistoryContact callHistoryContact = new CallHistoryContact(remoteName, remoteAvatar, callLogPhoneNumberE164);
                    this.callHistoryContacts.put(callLogPhoneNumberRaw, callHistoryContact);
                    break;
                }
            }
        }

        // resolve by phone number
        for (String callLogPhoneNumberRaw : this.reducedDataNumbers) {
            // Number pass, run after the identity pass, so a phonebook or device match for the
            // same raw number replaces the roster entry. Both sides are compared in the form
            // returned by getE164NumberHacky.
            String callLogPhoneNumberFormatted = PhonebookUtils.getE164NumberHacky(callLogPhoneNumberRaw, true);
            if (callLogPhoneNumberRaw == null) {
                continue;
            }

            boolean foundInPhone = false;
            for (PhonebookContact phonebookContact : phonebookContacts) {

                // DATA_NUMBERS is parsed as a JSON array of objects with a "number" key. A
                // malformed value is logged, and only the numbers read before the error take part.
                String numbers = phonebookContact.getData(PhonebookContact.DATA_NUMBERS);
                List<String> numbersList = new LinkedList<>();
                try {
                    JSONArray array = new JSONArray(numbers);
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject object = array.getJSONObject(i);
                        numbersList.add(PhonebookUtils.getE164NumberHacky(object.getString("number"), true));
                    }
                } catch (JSONException e) {
                    Log.e(this.tag, e.getMessage(), e);
                }

                // Every number of this contact is compared, but the outer loop stops after the
                // first phonebook contact that matched.
                for (String contactNumber : numbersList) {
                    if (contactNumber.equals(callLogPhoneNumberFormatted)) {
                        String avatar = phonebookContact.getData(PhonebookContact.AVATAR);
                        String displayName = phonebookContact.getDisplayName();
                        CallHistoryContact callHistoryContact = new CallHistoryContact(displayName, avatar, callLogPhoneNumberFormatted);
                        this.callHistoryContacts.put(callLogPhoneNumberRaw, callHistoryContact);
                        foundInPhone = true;
                    }
                }
                if (foundInPhone) {
                    break;
                }
            }

            // Device contacts are searched only when no phonebook contact matched this number.
            if (!foundInPhone) {
                boolean inContact = false;
                for (LocalContact localContact : deviceContacts) {
                    List<LocalContactPhone> phones = localContact.getPhones();
                    for (LocalContactPhone phone : phones) {
                        if (callLogPhoneNumberFormatted
                                .equals(PhonebookUtils.getE164NumberHacky(phone.getPhone(), true))) {
                            String displayName = localContact.getName();
                            Uri avatarUri = localContact.getAvatar();
                            // A missing avatar URI is stored as an empty string.
                            String avatar = avatarUri != null ? avatarUri.toString() : "";
                            CallHistoryContact callHistoryContact = new CallHistoryContact(displayName, avatar, callLogPhoneNumberFormatted);
                            this.callHistoryContacts.put(callLogPhoneNumberRaw, callHistoryContact);
                            inContact = true;
                        }
                        // This break ends only the current contact's phone loop; the scan goes on
                        // over later device contacts, so the last matching one is stored.
                        if (inContact) {
                            break;
                        }
                    }
                }
            }
        }
        // Full initialisation needs both roster and phonebook, and no running device-contact load.
        // Otherwise the flag stays clear, and a later non-empty setData runs the matching again.
        if (roster != null && phonebook != null) {
            if (checkLocalContactsLoading()) {
                return;
            }

            this.helperFullyInitialized.set(true);
            if (this.callHistoryCallback != null) {
                this.callHistoryCallback.onFullyInitialized();
            }
        }
    }

    /**
     * True only when a provider exists, is initialised and is still loading; a missing provider
     * counts as not loading.
     */
    private boolean checkLocalContactsLoading() {
        boolean loadingInProgress = false;
        LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();
        if (localContactsProvider == null) {
            return false;
        } else if (localContactsProvider.isInitialized()
                && localContactsProvider.isLoadingContacts()) {
            loadingInProgress = true;
        }
        return loadingInProgress;
    }

    @WorkerThread
    public void addDataCallHistoryContact(CallLog callLog) {
        String callLogPhoneNumberRaw = resolvePhoneNumber(callLog);
        String callLogPhoneNumberFE164 = PhonebookUtils.getE164NumberHacky(callLogPhoneNumberRaw, true);
        if (callLogPhoneNumberRaw == null) {
            return;
        }

        // Counts as saved only when the raw number is known and the log's remote identity maps to
        // a number. A log without a remote identity never counts, so it is resolved every time.
        // Example: 555 was seen with u1; a new log 555/u1 is skipped, while 555/u2 is resolved and
        // records u2 to 555.
        boolean alreadySaved = this.reducedDataNumbers.contains(callLogPhoneNumberRaw)
                && this.reducedDataIdentity.get(callLog.getRemoteIdentity()) != null;
        if (!alreadySaved) {
            // Recorded before the search, so a log with a remote identity counts as saved on the
            // next call even if nothing matches now.
            updateReducedData(callLog);
            boolean nameFound = false;

            List<RosterUser> rosterUsers = new ArrayList<>();
            Roster roster = RosterProvider.INSTANCE.get();
            if (roster != null) {
                Log.v(this.tag, "Call log roster contacts count: " + roster.getUsers().size());
                rosterUsers.addAll(roster.getUsers());
            } else {
                Log.v(this.tag, "Call log roster not found: ");
            }

            Phonebook phonebook = PhonebookProvider.INSTANCE.get();
            List<PhonebookContact> phonebookContacts = new LinkedList<>();
            if (phonebook != null) {
                phonebookContacts.addAll(phonebook.getContacts());
                Log.v(this.tag, "Call log phonebook contacts count: " + phonebook.getContacts().size());
            } else {
                Log.v(this.tag, "Call log phonebook not found: ");
            }

            LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();
            List<LocalContact> deviceContacts = new LinkedList<>();
            // Unlike the bulk path, nothing waits for a running load; a provider that is still
            // loading contributes no device contacts.
            if (localContactsProvider != null
                    && localContactsProvider.isInitialized()
                    && !localContactsProvider.isLoadingContacts()) {
                List<LocalContact> loadedContacts = localContactsProvider.getLoadedContacts();
                deviceContacts = loadedContacts;
            }

            String remoteIdentity = callLog.getRemoteIdentity();
            // The first roster user with an equal IDENTITY field wins; a null remote identity
            // never matches, because the roster value must be non-null.
            for (RosterUser rosterUser : rosterUsers) {
                String remoteUserIdentityForRoster = rosterUser.getFieldValue(RosterUser.IDENTITY);
                if (remoteUserIdentityForRoster != null
                        && Objects.equals(remoteUserIdentityForRoster, remoteIdentity)) {

                    String remoteAvatar = rosterUser.getFieldValue(RosterUser.AVATAR);
                    String remoteName = rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);
                    CallHistoryContact callHistoryContact = new CallHistoryContact(remoteName, remoteAvatar, callLogPhoneNumberFE164);
                    this.callHistoryContacts.put(callLogPhoneNumberRaw, callHistoryContact);
                    nameFound = true;
                    break;
                }
            }
            boolean foundInPhone = false;
            for (PhonebookContact phonebookContact : phonebookContacts) {

                String numbers = phonebookContact.getData(PhonebookContact.DATA_NUMBERS);
                List<String> numbersList = new LinkedList<>();
                try {
                    JSONArray array = new JSONArray(numbers);
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject object = array.getJSONObject(i);
                        numbersList.add(PhonebookUtils.getE164NumberHacky(object.getString("number"), true));
                    }
                } catch (JSONException e) {
                    Log.e(this.tag, e.getMessage(), e);
                }

                for (String contactNumber : numbersList) {
                    if (contactNumber.equals(callLogPhoneNumberFE164)) {
                        String avatar = phonebookContact.getData(PhonebookContact.AVATAR);
                        String displayName = phonebookContact.getDisplayName();
                        CallHistoryContact callHistoryContact = new CallHistoryContact(displayName, avatar, callLogPhoneNumberFE164);
                        this.callHistoryContacts.put(callLogPhoneNumberRaw, callHistoryContact);
                        nameFound = true;
                        foundInPhone = true;
                    }
                }
                if (foundInPhone) {
                    break;
                }
            }
            // Scanned even after a phonebook match, so a device contact with the same number
            // replaces it; the inner break again ends only the current contact's phone loop.
            for (LocalContact localContact : deviceContacts) {
                List<LocalContactPhone> phones = localContact.getPhones();
                boolean inContact = false;
                for (LocalContactPhone phone : phones) {
                    if (callLogPhoneNumberFE164
                            .equals(PhonebookUtils.getE164NumberHacky(phone.getPhone(), true))) {
                        String displayName = localContact.getName();
                        Uri avatarUri = localContact.getAvatar();
                        String avatar = avatarUri != null ? avatarUri.toString() : "";
                        CallHistoryContact callHistoryContact = new CallHistoryContact(displayName, avatar, callLogPhoneNumberFE164);
                        this.callHistoryContacts.put(callLogPhoneNumberRaw, callHistoryContact);
                        nameFound = true;
                        inContact = true;
                    }
                    if (inContact) {
                        break;
                    }
                }
            }
            Log.v(this.tag, "addDataCallHistoryContact: " + nameFound);
            // Fires only when at least one source matched, without saying which number changed.
            if (this.callHistoryCallback != null && nameFound) {
                this.callHistoryCallback.onNewContact();
            }
        }
    }

    /**
     * Replaces any earlier callback; passing null stops both notifications.
     */
    public void registerCallback(CallHistoryCallback callback) {
        this.callHistoryCallback = callback;
    }

    /**
     * onFullyInitialized runs on the thread that called setData; onNewContact runs on the caller's
     * thread of addDataCallHistoryContact after a match.
     */
    public interface CallHistoryCallback {

        void onFullyInitialized();

        void onNewContact();
    }

    /**
     * Cached result for one raw number; phoneNumber holds the E.164 form that was used for
     * matching.
     */
    private static class CallHistoryContact {

        public String name;
        public String avatar;
        public String phoneNumber;

        public CallHistoryContact(String name, String avatar, String phoneNumber) {
            this.name = name;
            this.avatar = avatar;
            this.phoneNumber = phoneNumber;
        }

    }

    /**
     * Clears the identity map, the contact cache and the flag, so the next non-empty setData
     * rebuilds. reducedDataNumbers is left as it is, and the rebuild adds to it.
     */
    public void reset() {
        Log.w(this.tag, "reset: " + this);
        this.reducedDataIdentity.clear();
        this.callHistoryContacts.clear();
        this.helperFullyInitialized.set(false);
    }

    /**
     * Clears only the flag and keeps cached contacts, so the next non-empty setData runs the
     * matching again on top of the existing cache.
     */
    public void resetFullInitialization() {
        this.helperFullyInitialized.set(false);
    }
}
