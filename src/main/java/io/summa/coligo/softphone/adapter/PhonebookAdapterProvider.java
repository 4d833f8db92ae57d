/*
 * Feeds an expandable RecyclerView with phonebook groups and their contacts, held as a list of
 * (group, contact list) pairs, and merges the device's local contacts into that list as one more
 * group. Grid data arrives through setData and the itemAdded, itemRemoved and itemsUpdated
 * callbacks; each edits the pairs and notifies the expandable item manager. For local contacts,
 * initialize() starts the provider, its lifecycle callback calls loadLocalContacts, and the obtain
 * callback posts applyLocalContacts to the main thread. One expanded child is tracked by contact
 * ID and position, and row clicks are turned from views back into (group, child) positions to
 * call, toggle favourites or open a profile. setAdapter must be called before setData or
 * applyLocalContacts runs, because both use the adapter without a null check.
 */
package io.summa.coligo.softphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.ConnectivityInfo;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.activity.AppCompatGridActivity;
import io.summa.coligo.grid.common.lifecycle.LifecycleCallback;
import io.summa.coligo.grid.common.obtain.ObtainCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;
import io.summa.coligo.grid.phonebook.clients.PhonebookGrouped;
import io.summa.coligo.grid.phonebook.local.LocalContact;
import io.summa.coligo.grid.phonebook.local.LocalContactPhone;
import io.summa.coligo.grid.phonebook.local.LocalContactsProvider;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.activity.base.ColigoActivity;
import io.summa.coligo.softphone.adapter.phonebook.DummyPhonebookContact;
import io.summa.coligo.softphone.adapter.phonebook.PhonebookActions;
import io.summa.coligo.softphone.adapter.roster.PhoneWrapper;
import io.summa.coligo.softphone.helper.CallHelper;
import io.summa.coligo.softphone.helper.CommonHelper;
import io.summa.coligo.softphone.utils.PhonebookUtils;
import io.summa.coligo.softphone.widget.dialog.DialDialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhonebookAdapterProvider implements IAdapterProvider<PhonebookGroup, PhonebookContact> {

    private final String tag = PhonebookAdapterProvider.class.getSimpleName();
    private final Context context;
    /**
     * Each pair is a group and its contacts. The outer index is the group position and the inner
     * index the child position given to the manager. Iterators over copy-on-write lists see a
     * snapshot, so the loops here do not throw when entries change while they run.
     */
    private CopyOnWriteArrayList<Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>>> data;
    /**
     * Holds the contact ID of the expanded child, paired with its (group, child) position at the
     * moment it was expanded; null means nothing is expanded.
     */
    private Pair<String, Pair<Integer, Integer>> mCurrentlySelected;
    private PhonebookAdapter mAdapter;
    private final RecyclerViewExpandableItemManager manager;
    /**
     * Last list delivered by the local contacts provider. It starts empty, so applyLocalContacts
     * can run before any load and then adds no contacts.
     */
    private List<LocalContact> localContacts;
    private final LocalContactsProvider localContactsProvider;
    /**
     * Kept so that a visible number picker can be dismissed before a new one is shown.
     */
    private DialDialogFragment dialDialogFragment;
    /**
     * Stores the delivered list, then posts applyLocalContacts to the main looper so that the list
     * edits and adapter notifications run on the main thread, whichever thread delivers the
     * contacts.
     */
    private final ObtainCallback<LocalContact> localContactsObtainCallback = localContacts -> {
        Log.i(tag, "Local contacts have been obtained. Count: " + localContacts.size());
        PhonebookAdapterProvider.this.localContacts = localContacts;
        new Handler(Looper.getMainLooper())
                .post(() -> PhonebookAdapterProvider.this.applyLocalContacts());
    };
    private final LifecycleCallback<Void> localContactsLifecycleCallback = new LifecycleCallback<Void>() {
        @Override
        public void onShutdown(boolean success, Void... anything) {
            if (success) {
                Log.d(tag, "Local contacts provider has been shut down");
                return;
            }
            Log.e(tag, "Local contacts provider was not shut down");
        }

        @Override
        public void onInitialized(boolean success, Void... anything) {
            if (success) {
                Log.d(tag, "Local contacts provider has been initialized");
            } else {
                Log.e(tag, "Local contacts provider was not initialized");
            }
            loadLocalContacts();
        }
    };

    /**
     * Any context that is not an AppCompatGridActivity is rejected, because the local contacts
     * provider is built from it. Creating the provider does not initialize it; initialize() must
     * be called before local contacts can load.
     */
    public PhonebookAdapterProvider(Context context, RecyclerViewExpandableItemManager manager)
            throws IllegalArgumentException, IllegalStateException {
        if (!(context instanceof AppCompatGridActivity)) {
            String errorMessage = String.format("Local contacts provider requires %s parent context",
                    AppCompatGridActivity.class.getSimpleName());
            throw new IllegalArgumentException(errorMessage);
        }
        this.manager = manager;
        this.context = context;
        this.localContacts = new LinkedList<>();
        this.data = new CopyOnWriteArrayList<>();
        this.localContactsProvider = new LocalContactsProvider((AppCompatGridActivity) context);
    }

    /**
     * Provider errors are logged and not rethrown; the result arrives through onShutdown.
     */
    public void shutdown() {
        Log.d(tag, "Local contacts provider is going to be shut down");
        try {
            localContactsProvider.shutdown(localContactsLifecycleCallback);
        } catch (IllegalStateException e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Does nothing when the provider is already initialized. Otherwise the result comes back
     * through onInitialized, which then loads the contacts.
     */
    public void initialize() {
        Log.d(tag, "Local contacts provider is going to be initialized");
        try {
            if (!localContactsProvider.isInitialized()) {
                localContactsProvider.initialize(localContactsLifecycleCallback);
            } else {
                Log.v(tag, "Local contacts provider is ready");
            }
        } catch (IllegalStateException e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    public boolean isInitialized() {
        return localContactsProvider.isInitialized();
    }

    /**
     * Does nothing while the provider is not initialized; delivered contacts come back through
     * localContactsObtainCallback.
     */
    public void loadLocalContacts() {
        try {
            if (localContactsProvider.isInitialized()) {
                localContactsProvider.obtain(localContactsObtainCallback);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    public Context getContext() {
        return context;
    }

    public void setAdapter(PhonebookAdapter adapter) {
        this.mAdapter = adapter;
    }

    /**
     * A null argument is ignored and keeps the current data. Otherwise the whole list is replaced
     * by a copy, and the adapter is refreshed before the placeholder check, which is posted and so
     * runs later. applyLocalContacts then finds or creates the local contacts group in the new
     * list and fills it from the last loaded local contacts.
     */
    public void setData(PhonebookGrouped groupedData) {
        if (groupedData == null) {
            return;
        }
        this.data = groupedData.copyCollection();
        mAdapter.notifyDataSetChanged();
        checkDummyData();
        applyLocalContacts();
    }

    @Override
    public int getGroupCount() {
        // Only the counts guard against null data; the item and ID getters index the list directly
        // and throw for out-of-range positions.
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        if (data == null) {
            return 0;
        }
        return data.get(groupPosition).second.size();
    }

    @Override
    public PhonebookGroup getGroupItem(int groupPosition) {
        return data.get(groupPosition).first;
    }

    @Override
    public PhonebookContact getChildItem(int groupPosition, int childPosition) {
        return data.get(groupPosition).second.get(childPosition);
    }

    /**
     * The ID comes from the contact's UUID string via parseLongFromUUID. An unparsable value is
     * logged and gives 0, as does a null or empty one, so several children can share the ID 0.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        PhonebookContact applicationContact = data.get(groupPosition).second.get(childPosition);
        String value = applicationContact.getFieldValue(PhonebookContact.ID);
        try {
            return parseLongFromUUID(value);
        } catch (IllegalArgumentException e) {
            Log.e(tag, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Same derivation as getChildId, using the group's ID value; a bad or missing UUID gives 0.
     */
    @Override
    public long getGroupId(int groupPosition) {
        PhonebookGroup group = data.get(groupPosition).first;
        String value = group.getValue(PhonebookGroup.ID);
        try {
            return parseLongFromUUID(value);
        } catch (IllegalArgumentException e) {
            Log.e(tag, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Only one child is expanded at a time. A previous selection is cleared and its row redrawn
     * first, then the new one is stored by contact ID and position, and its row is redrawn so the
     * view holder can ask isExpanded.
     */
    public void expandItem(View view) {
        Log.d(tag, "expandItem() called with: v = [" + view + "]");
        Pair<Integer, Integer> pair = getPositionPair(view);
        if (pair == null) {
            Log.e(tag, "expandItem: position pair is null");
            return;
        }
        PhonebookContact applicationContact = getChildItem(pair.first, pair.second);
        if (mCurrentlySelected != null) {
            collapsePreviousItem(mCurrentlySelected);
        }
        mCurrentlySelected = new Pair<>(applicationContact.getFieldValue(PhonebookContact.ID), pair);
        manager.notifyChildItemChanged(pair.first, pair.second);
    }

    /**
     * Clears the selection whatever row the view belongs to, but redraws only that row.
     */
    public void collapseItem(View view) {
        Log.d(tag, "collapseOther() called with: v = [" + view + "]");
        Pair<Integer, Integer> pair = getPositionPair(view);
        if (pair == null) {
            Log.e(tag, "collapseOther: position pair is null");
            return;
        }
        mCurrentlySelected = null;
        manager.notifyChildItemChanged(pair.first, pair.second);
    }

    /**
     * The stored position can be stale after rows are removed, so the redraw happens only when it
     * is still in range. Example: a selection stored at (2, 5) with group 2 now holding 3 children
     * is cleared without a redraw.
     */
    private void collapsePreviousItem(Pair<String,Pair<Integer,Integer>> previouslyExpanded) {
        mCurrentlySelected = null;
        if (previouslyExpanded.second.first < data.size()
                && previouslyExpanded.second.second < data.get(previouslyExpanded.second.first).second.size()) {
            manager.notifyChildItemChanged(previouslyExpanded.second.first, previouslyExpanded.second.second);
        }
    }

    /**
     * Resolves a view inside a row to (group, child). The holder's adapter position counts the
     * flattened rows of all groups, and the manager turns it into a packed expandable position.
     * Returns null when the view, its holder or its position is missing.
     */
    private Pair<Integer,Integer> getPositionPair(View view) {
        if (view == null) {
            Log.e(tag, "getPositionPair: view null");
            return null;
        }
        RecyclerView.ViewHolder vh = RecyclerViewAdapterUtils.getViewHolder(view);
        if (vh == null) {
            Log.e(tag, "getPositionPair:  recycler view does not exist");
            return null;
        }
        // since adapter is wrapped in others we have to take that in account
        int rawPosition = vh.getAdapterPosition();
        if (rawPosition ==RecyclerView.NO_POSITION) {
            Log.e(tag, "getPositionPair: no position");
            return null;
        }

        // The packed long carries both indices; the two static helpers split it into the group
        // part and the child part.
        long expandablePosition = manager.getExpandablePosition(rawPosition);
        int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition);
        int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePosition);

        return new Pair<>(groupPosition, childPosition);
    }



    /**
     * The child goes into the first group equal to the given one, with its position clamped to the
     * end of that group: position 7 in a 3-item group inserts at index 3. Negative positions are
     * dropped, and nothing is inserted when no group matches. The placeholder check follows
     * because the favourites group may have gained its first real contact.
     */
    @Override
    public void itemAdded(PhonebookGroup group, PhonebookContact child, int position) {
        Log.d(tag, "itemAdded() called with: group = [" + group + "], child = [" + child + "], position = [" + position + "]");
        if (data == null) {
            Log.e(tag, "itemAdded: data invalid");
            return;
        }
        if (position < 0) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair = data.get(i);
            if (pair.first.equals(group)) {
                if (position > pair.second.size()) {
                    position = pair.second.size();
                }
                pair.second.add(position, child);
                manager.notifyChildItemInserted(i, position);
                break;
            }
        }

        checkDummyData();
    }

    /**
     * New groups are always appended, so the inserted index equals the old group count.
     */
    @Override
    public void groupItemAdded(PhonebookGroup group) {
        Log.d(tag, "groupItemAdded() called with: group = [" + group + "]");
        if (data == null) {
            Log.e(tag, "groupItemAdded: data invalid");
            return;
        }
        int groupPosition = data.size();
        Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair = new Pair<>(group, new CopyOnWriteArrayList<PhonebookContact>());
        data.add(groupPosition, pair);
        manager.notifyGroupItemInserted(groupPosition);
    }

    /**
     * Children are only accepted with their group through itemAdded; this call just logs.
     */
    @Override
    public void childItemAdded(PhonebookContact child) {
        Log.e(tag, "childItemAdded: unexpected call");
    }

    /**
     * The child is found by equals, not by the given position, and the first equal entry is
     * removed from every group equal to the given one. The placeholder check then runs, since a
     * favourites group may have become empty.
     */
    @Override
    public void itemRemoved(PhonebookGroup group, PhonebookContact child, int position) {
        Log.d(tag, "itemRemoved() called with: group = [" + group + "], child = [" + child + "], position = [" + position + "]");
        if (data == null) {
            Log.e(tag, "itemRemoved: data invalid");
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair = data.get(i);
            if (!pair.first.equals(group)) {
                continue;
            }
            for (int j = 0; j < pair.second.size(); j++) {
                PhonebookContact applicationContact = pair.second.get(j);
                if (child.equals(applicationContact)) {
                    pair.second.remove(j);
                    manager.notifyChildItemRemoved(i, j);
                    break;
                }
            }
        }

        checkDummyData();
    }

    /**
     * Indices of groups equal to the given one are gathered in a first pass, then each is removed
     * and notified.
     */
    @Override
    public void groupItemRemoved(PhonebookGroup group, int position) {
        Log.d(tag, "groupItemRemoved() called with: group = [" + group + "], position = [" + position + "]");

        List<Integer> markForDelete = new LinkedList<>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).first.equals(group)) {
                markForDelete.add(i);
            }
        }

        for (Integer foundIndex : markForDelete) {
            data.remove(foundIndex.intValue());
            manager.notifyGroupItemRemoved(foundIndex);
        }
    }

    /**
     * Children are only removed with their group through itemRemoved; this call just logs.
     */
    @Override
    public void childItemRemoved(PhonebookContact child) {
        Log.e(tag, "childItemRemoved: unexpected call");
    }

    /**
     * Changes no data and only redraws rows. Each instance is matched by equals at every position,
     * so a contact that appears in several groups, such as a group and the favourites group, has
     * each of its rows redrawn. Instances of any other type are ignored.
     */
    @Override
    public void itemsUpdated(Collection<? extends PersistableModel> instances) {
        Log.d(tag, "itemsUpdated() called with: instances = [" + instances + "]");
        for (PersistableModel persistable : instances) {
            if (persistable instanceof PhonebookGroup) {
                PhonebookGroup model = (PhonebookGroup) persistable;
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).first.equals(model)) {
                        manager.notifyGroupItemChanged(i);
                    }
                }
            } else if (persistable instanceof PhonebookContact) {
                PhonebookContact model = (PhonebookContact) persistable;
                for (int i = 0; i < data.size(); i++) {
                    Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> phonebookPair = data.get(i);
                    for (int j = 0; j < phonebookPair.second.size(); j++) {
                        if (model.equals(phonebookPair.second.get(j))) {
                            manager.notifyChildItemChanged(i, j);
                        }
                    }
                }

            }
        }
    }

    /**
     * Every action, opening the profile included, needs both a network connection and a CONNECTED
     * grid connection; otherwise a toast is shown and nothing else happens. DEFAULT does nothing,
     * and any other action shows a not-supported toast.
     */
    void clickAction(PhonebookActions action, View v) {
        if (!ConnectivityInfo.INSTANCE.isNetworkConnected()) {
            CommonHelper.getInstance().showToast(context, R.string.no_internet_connection);
            return;
        }
        if (GridProvider.INSTANCE.obtain(context).getConnectionManager().getConnectionState() != ConnectionManager.ConnState.CONNECTED) {
            CommonHelper.getInstance().showToast(context, R.string.connection_not_connected);
            return;
        }
        switch (action) {
            case DEFAULT:
                break;
            case CALL:
                callClicked(v);
                break;
            case FAVOURITE:
                favouriteClicked(v);
                break;
            case PROFILE:
                infoClicked(v);
                break;
            default:
                CommonHelper.getInstance().showToast(context, R.string.message_action_not_supported);
                break;
        }
    }

    /**
     * false is only a starting value; for grid contacts toggleFavorites works out the current
     * state from group membership before choosing add or remove.
     */
    private void favouriteClicked(View v) {
        Pair<Integer, Integer> rawPosition = getPositionPair(v);
        if (rawPosition == null) {
            Log.e(tag, "favouriteClicked: pair is null");
            return;
        }
        boolean favourite = false;
        PhonebookContact phonebookContact = getChildItem(rawPosition.first, rawPosition.second);
        toggleFavorites(phonebookContact, favourite);
    }

    /**
     * The contact's DATA_NUMBERS value is JSON that PhonebookUtils parses into number wrappers.
     * Zero numbers show a toast, one is called at once, and more open a picker whose choice is
     * called.
     */
    private void callClicked(View v) {
        Log.d(tag, "callClicked() called with: v = [" + v + "]");
        Pair<Integer, Integer> rawPosition = getPositionPair(v);

        if (rawPosition == null) {
            return;
        }

        String phoneNumbers = getChildItem(rawPosition.first, rawPosition.second).getData(PhonebookContact.DATA_NUMBERS);
        ArrayList<PhoneWrapper> phones = PhonebookUtils.getPhonesAndLabelsFromJson(phoneNumbers, context);

        if (phones.isEmpty()) {
            Log.d(tag, "callClicked() called with: v = [" + v + "]" + ", [ NO PHONE NUMBERS FOUND ]");
            CommonHelper.getInstance().showToast(context, R.string.no_phone_numbers_found);
            return;
        }

        if (phones.size() == 1) {
            CallHelper.getInstance().call(context, phones.get(0).getPhone());
        } else {
            displayMultipleNumbersDialog(phones);
        }
    }

    /**
     * A visible picker is dismissed first, so only one is shown. The cast means the context must
     * also be a ColigoActivity, which the constructor does not check.
     */
    private void displayMultipleNumbersDialog(ArrayList<PhoneWrapper> phones) {
        if (dialDialogFragment != null && dialDialogFragment.isVisible()) {
            dialDialogFragment.dismiss();
        }

        dialDialogFragment = DialDialogFragment.newInstance(phones,
                context.getString(R.string.dialog_roster_dial_title),
                clickedNumber -> CallHelper.getInstance().call(context, clickedNumber.getPhone()));
        dialDialogFragment.show(((ColigoActivity) context).getSupportFragmentManager(),
                DialDialogFragment.class.getSimpleName());
    }

    /**
     * Copies the contact's fields into intent extras for ProfileActivity. The email list is sent
     * as a Gson JSON array, "type" is always 0, and the favourite flag comes from isFavourite.
     */
    private void infoClicked(View v) {
        Pair<Integer, Integer> rawPosition = getPositionPair(v);

        if (rawPosition == null) {
            Log.e(tag, "infoClicked: pair is null");
            return;
        }
        PhonebookContact phonebookContact = getChildItem(rawPosition.first, rawPosition.second);

        String extension = phonebookContact.getData(PhonebookContact.EXTENSION);
        String jobTitle = phonebookContact.getData(PhonebookContact.JOB_TITLE);
        String avatar = phonebookContact.getData(PhonebookContact.AVATAR);
        String name = phonebookContact.getDisplayName();
        String phones = phonebookContact.getData(PhonebookContact.DATA_NUMBERS);
        String company = phonebookContact.getData(PhonebookContact.DATA_COMPANY_NAME);
        String uid = phonebookContact.getFieldValue(PhonebookContact.ID);

        List<String> emails = phonebookContact.getAppendices().getEmails();
        String emailsJson = new Gson().toJson(emails);

        Intent profileIntent = new Intent(context, ProfileActivity.class);
        profileIntent.putExtra("extension", extension);
        profileIntent.putExtra("job_title", jobTitle);
        profileIntent.putExtra("avatar", avatar);
        profileIntent.putExtra("company", company);
        profileIntent.putExtra("username", name);
        profileIntent.putExtra("phone", phones);
        profileIntent.putExtra("type", 0);
        profileIntent.putExtra("favorite", isFavourite(phonebookContact));
        profileIntent.putExtra("uid", uid);
        profileIntent.putExtra("APPENDICES_EMAIL_ADDRESSES", emailsJson);
        context.startActivity(profileIntent);
    }

    @Override
    public Pair<String, Pair<Integer, Integer>> getSelectedItem() {
        return mCurrentlySelected;
    }

    /**
     * A null or empty UUID throws. The search scans groups in list order and returns the first
     * contact whose ID matches, so a contact that is also in the favourites group comes from
     * whichever group is listed first. Returns null when none matches.
     */
    public PhonebookContact getContact(String uuid) throws IllegalArgumentException {
        if (TextUtils.isEmpty(uuid)) {
            throw new IllegalArgumentException("Can't get contact for empty UUID.");
        }
        if (data != null) {
            for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> phonebookPair : data) {
                if (phonebookPair.second != null) {
                    for (PhonebookContact phonebookContactItem : phonebookPair.second) {
                        if (uuid.equals(phonebookContactItem.getFieldValue(PhonebookContact.ID))) {
                            String logMessage = String.format("Got phonebook contact for uuid %s: %s", uuid, phonebookContactItem);
                            Log.v(tag, logMessage);
                            return phonebookContactItem;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * For grid contacts the parameter is only ever raised to true: it becomes true when the
     * contact's group list holds the ID of any favorite-type group, and true removes the favourite
     * while false adds it. Passing true therefore always removes. Local contacts are toggled by
     * the provider instead, and its callback updates the favourites group and posts an adapter
     * refresh.
     */
    public void toggleFavorites(PhonebookContact applicationContact, boolean isFavourite) {
        if (!applicationContact.isLocalContact()) {
            for (int i = 0; i < data.size(); i++) {
                PhonebookGroup phonebookGroup = data.get(i).first;
                if (phonebookGroup.getValue(PhonebookGroup.TYPE) != null) {
                    if ("favorite".equals(phonebookGroup.getValue(PhonebookGroup.TYPE))) {
                        if (applicationContact.getGroups().contains(phonebookGroup.getValue(PhonebookGroup.ID))) {
                            isFavourite = true;
                            break;
                        }
                    }
                }
            }
            if (isFavourite) {
                GridProvider.INSTANCE
                        .obtain(context)
                        .getPhonebookManager()
                        .removeFavoriteMember(applicationContact.getFieldValue(PhonebookContact.ID));
            } else {
                GridProvider.INSTANCE
                        .obtain(context)
                        .getPhonebookManager()
                        .addFavoriteMember(applicationContact.getFieldValue(PhonebookContact.ID));
            }
            return;
        }
        // Local contacts keep their favourite state in the provider, so their grid group
        // membership is not consulted here.
        try {
            long localContactId = applicationContact.getLocalContactId();
            localContactsProvider.toggleFavorite(localContactId, (contactId, isNowFavorite) -> {
                String logMessage = String.format("Local contacts favorite: %s -> %s",
                        contactId,
                        isNowFavorite);
                Log.v(tag, logMessage);
                refreshLocalContactsFavorites(applicationContact, true);
            });
        } catch (IllegalStateException e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Local contacts are asked of the provider, with false when it throws. Grid contacts are
     * favourites when their group list contains the ID of any group whose TYPE is "favorite".
     */
    boolean isFavourite(PhonebookContact phonebookContact) {
        if (phonebookContact.isLocalContact()) {
            try {
                long localContactId = phonebookContact.getLocalContactId();
                return localContactsProvider.isFavorite(localContactId);
            } catch (IllegalStateException e) {
                Log.e(tag, e.getMessage(), e);
            }
            return false;
        }
        for (int i = 0; i < data.size(); i++) {
            PhonebookGroup phonebookGroup = data.get(i).first;
            if (phonebookGroup.getValue(PhonebookGroup.TYPE) != null) {
                if ("favorite".equals(phonebookGroup.getValue(PhonebookGroup.TYPE))) {
                    if (phonebookContact.getGroups().contains(phonebookGroup.getValue(PhonebookGroup.ID))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps the top 28 bits of the UUID's most significant 64 bits, using an arithmetic shift by
     * 36. Example: "12345678-9abc-def0-…" has most significant bits 0x123456789abcdef0, and the
     * shift leaves 0x1234567. UUIDs that share their first seven hex digits give the same ID, and
     * a set top bit gives a negative ID. Null or empty gives 0, and a malformed string throws from
     * UUID.fromString.
     */
    private long parseLongFromUUID(String value) throws IllegalArgumentException {
        if (value == null || TextUtils.isEmpty(value)) {
            return 0;
        }
        UUID uuid = UUID.fromString(value);
        long longFirst = uuid.getMostSignificantBits();
        return longFirst >> 36;
    }

    /**
     * Each call makes a new instance, so finding the placeholder in a list depends on the equals
     * of DummyPhonebookContact.
     */
    private PhonebookContact getDummyUser() {
        return new DummyPhonebookContact();
    }

    /**
     * Posting means the check runs after the current main-thread work. For each group whose TYPE
     * field is "favorite", an empty group gets the placeholder at index 0 when the provider also
     * has no local favourites; if it has some, or the group has real contacts, any placeholder is
     * removed. When the provider throws, local favourites count as empty.
     */
    private void checkDummyData() {
        // Runs on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair = data.get(i);
                    PhonebookGroup model = pair.first;
                    if (model.getFields().get(RosterGroup.TYPE) != null) {
                        if ("favorite".equals(model.getFields().get(RosterGroup.TYPE))) {
                            PhonebookContact dummyUser = getDummyUser();
                            boolean emptyLocalFavorites = true;
                            try {
                                emptyLocalFavorites = localContactsProvider.getFavorites().isEmpty();
                            } catch (IllegalStateException e) {
                                Log.w(tag, e.getMessage());
                            }
                            // A group that holds only the placeholder passes this test, but the
                            // inner check leaves it unchanged, so the placeholder is never
                            // inserted twice.
                            if ((pair.second.isEmpty()
                                    || (pair.second.size() == 1 && pair.second.contains(dummyUser)))
                                    && emptyLocalFavorites) {
                                if (pair.second.isEmpty()) {
                                    pair.second.add(dummyUser);
                                    manager.notifyChildItemInserted(i, 0);
                                }
                            } else {
                                int foundPosition = pair.second.indexOf(getDummyUser());
                                if (foundPosition != -1) {
                                    pair.second.remove(dummyUser);
                                    manager.notifyChildItemRemoved(i, foundPosition);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * True only when the stored ID equals this child's ID and the stored group position equals
     * groupPosition; the stored child position is not compared, so the row stays expanded after
     * its child shifts within the same group. The containment check uses a contact that carries
     * only the selected ID, so it depends on how PhonebookContact.equals treats such a contact.
     */
    boolean isExpanded(int groupPosition, int childPosition) {
        if (data == null || data.isEmpty()) {
            return false;
        }

        if (data.get(groupPosition).second.isEmpty()) {
            return false;
        }

        PhonebookContact operatorToCheck = getChildItem(groupPosition, childPosition);

        PhonebookContact currentlyExpanded = getCurrentlyExpandedContact();
        return currentlyExpanded != null
                && data.get(groupPosition).second.contains(currentlyExpanded)
                && mCurrentlySelected.first.equals(operatorToCheck.getFieldValue(PhonebookContact.ID))
                && mCurrentlySelected.second.first == groupPosition;
    }

    /**
     * Same test, starting from a view; false when the view cannot be resolved to a position.
     */
    boolean isExpanded(View view) {
        Pair<Integer, Integer> rawPosition = getPositionPair(view);
        if (rawPosition == null) {
            Log.e(tag, "isExpanded: pair is null");
            return false;
        }

        return isExpanded(rawPosition.first, rawPosition.second);
    }

    /**
     * True only for the last child of the last group: with 3 groups, the last holding 4 children,
     * only (2, 3) qualifies.
     */
    boolean isLastItem(View view) {
        Pair<Integer, Integer> rawPosition = getPositionPair(view);
        if (rawPosition == null) {
            Log.e(tag, "isLastItem: position pair is null");
            return false;
        }
        int maxGroupPosition = getGroupCount() - 1;
        int maxChildPosition = getChildCount(rawPosition.first) - 1;

        return rawPosition.first == maxGroupPosition && rawPosition.second == maxChildPosition;
    }

    /**
     * Builds a new contact holding only the selected ID, for equality checks; null when nothing is
     * selected.
     */
    private PhonebookContact getCurrentlyExpandedContact() {
        PhonebookContact contact = null;
        if (mCurrentlySelected != null) {
            contact = new PhonebookContact();
            contact.setFieldValue(PhonebookContact.ID, mCurrentlySelected.first);
        }
        return contact;
    }

    /**
     * The local group is found or created by a type made from the localized label, upper-cased,
     * trimmed and with spaces turned into underscores. A new group gets a random UUID as ID and
     * the current group count as order. Each local contact is then matched or created in that
     * group. The adapter refresh and the handover of the list to the provider happen only when the
     * last contact in the list was newly created in this pass.
     */
    private void applyLocalContacts() {
        UUID uuid = UUID.randomUUID();
        String label = context.getString(R.string.local_contacts).toUpperCase();
        PhonebookGroup phonebookGroup = initGroup(label
                        .trim()
                        .replace(" ", "_"),
                label,
                uuid.toString(),
                String.valueOf(data.size()));
        CopyOnWriteArrayList<PhonebookContact> phonebookContacts = getPhonebookContacts(phonebookGroup);
        if (phonebookContacts != null) {
            for (LocalContact localContact : localContacts) {
                boolean newlyAdded = initLocalContact(localContact, phonebookGroup, phonebookContacts);
                int localContactIndex = localContacts.indexOf(localContact);
                int localContactSize = localContacts.size();
                boolean isLastItem = localContactIndex == localContactSize - 1;
                if (newlyAdded && isLastItem) {
                    mAdapter.notifyDataSetChanged();
                    localContactsProvider.setPhonebookContacts(phonebookContacts);
                }
            }
        } else {
            Log.e(tag, "Obtained null contacts collection");
        }
    }

    /**
     * An existing entry is matched by its LOCAL_CONTACT_ID field against the local contact's ID as
     * a string. A new entry gets a random contact ID, the group's UUID as main group, the name as
     * first name with an empty last name, the avatar string under both AVATAR and DATA, the phones
     * as JSON, and the emails as appendices. Both paths sync favourites without an adapter
     * refresh; returns true only when an entry was created.
     */
    private boolean initLocalContact(LocalContact localContact,
                                 PhonebookGroup phonebookGroup,
                                 CopyOnWriteArrayList<PhonebookContact> phonebookContacts) {
        PhonebookContact phonebookContact = null;
        Iterator<PhonebookContact> iterator = phonebookContacts.iterator();
        while (iterator.hasNext()) {
            PhonebookContact contact = iterator.next();
            String requestedLocalId = String.valueOf(localContact.getId());
            String foundLocalId = contact.getFieldValue(LocalContact.LOCAL_CONTACT_ID);
            if (requestedLocalId.equals(foundLocalId)) {
                phonebookContact = contact;
                break;
            }
        }
        if (phonebookContact == null) {
            phonebookContact = new PhonebookContact();
            HashMap<String, String> data = new HashMap<>();
            HashMap<String, String> fields = new HashMap<>();
            fields.put(PhonebookContact.ID, UUID.randomUUID().toString());
            fields.put(PhonebookContact.MAIN_GROUP_ID, phonebookGroup.getUuid());
            fields.put(LocalContact.LOCAL_CONTACT_ID, String.valueOf(localContact.getId()));
            data.put(PhonebookContact.DATA_FIRST_NAME, localContact.getName());
            data.put(PhonebookContact.DATA_LAST_NAME, "");
            data.put(PhonebookContact.AVATAR, localContact.getAvatarString());
            data.put(PhonebookContact.DATA, localContact.getAvatarString());
            List<LocalContactPhone> phones = localContact.getPhones();
            if (phones != null && !phones.isEmpty()) {
                String stringifiedPhones = wrapLocalContactPhones(phones);
                data.put(PhonebookContact.DATA_NUMBERS, stringifiedPhones);
            }
            List<String> emails = localContact.getEmails();
            if (emails != null && !emails.isEmpty()) {
                for (String emailAddress : emails) {
                    phonebookContact.getAppendices().addEmail(emailAddress);
                }
            }
            phonebookContact.setFields(fields);
            phonebookContact.setData(data);
            phonebookContacts.add(phonebookContact);
            refreshLocalContactsFavorites(phonebookContact, false);
            return true;
        }
        refreshLocalContactsFavorites(phonebookContact, false);
        return false;
    }

    /**
     * Uses the first group whose TYPE is "favorite". The contact is added there when the provider
     * marks it favourite and it is absent, and removed when it is not favourite. With no
     * favourites group nothing changes, but the placeholder check is still scheduled, as it is
     * after a caught provider error.
     */
    private void refreshLocalContactsFavorites(PhonebookContact phonebookContact, boolean notifyDataChanged) {
        try {
            long localContactId = phonebookContact.getLocalContactId();
            PhonebookGroup favoritesGroup = null;
            CopyOnWriteArrayList<PhonebookContact> favoritesGroupContacts = null;
            for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : data) {
                if ("favorite".equals(pair.first.getValue(PhonebookGroup.TYPE))) {
                    favoritesGroup = pair.first;
                    favoritesGroupContacts = pair.second;
                    break;
                }
            }
            if (favoritesGroup != null && favoritesGroupContacts != null) {
                if (localContactsProvider.isFavorite(localContactId)) {
                    if (!favoritesGroupContacts.contains(phonebookContact)) {
                        if (favoritesGroupContacts.add(phonebookContact)) {
                            String message = String.format("Local contact item added to favorites adapter: %s",
                                    phonebookContact);
                            Log.v(tag, message);
                        }
                    }
                } else {
                    if (favoritesGroupContacts.contains(phonebookContact)) {
                        if (favoritesGroupContacts.remove(phonebookContact)) {
                            String message = String.format("Local contact item removed to favorites adapter: %s",
                                    phonebookContact);
                            Log.v(tag, message);
                        }
                    }
                }
                if (notifyDataChanged) {
                    Looper mainLooper = Looper.getMainLooper();
                    new Handler(mainLooper).post(() -> mAdapter.notifyDataSetChanged());
                }
            }
        } catch (IllegalStateException e) {
            Log.e(tag, e.getMessage(), e);
        }
        checkDummyData();
    }

    /**
     * A group whose TYPE already equals the given type is returned as is, so name, ID and order
     * only apply to a new group, which groupItemAdded appends and announces to the manager.
     */
    private PhonebookGroup initGroup(String type,
                                 String name,
                                 String id,
                                 String order) {
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : data) {
            PhonebookGroup phonebookGroup = pair.first;
            if (type.equals(phonebookGroup.getValue(PhonebookGroup.TYPE))) {
                return phonebookGroup;
            }
        }
        PhonebookGroup phonebookGroup = new PhonebookGroup();
        phonebookGroup.setValue(PhonebookGroup.TYPE, type);
        phonebookGroup.setValue(PhonebookGroup.NAME, name);
        phonebookGroup.setValue(PhonebookGroup.ID, id);
        phonebookGroup.setValue(PhonebookGroup.ORDER, order);
        groupItemAdded(phonebookGroup);
        return phonebookGroup;
    }

    /**
     * Returns the live contact list of the first group with the same TYPE, so additions to it show
     * up in data. Returns null when the requested type is null or no group has it. For a pair
     * whose list is null, a new list is returned that is not stored in data.
     */
    private CopyOnWriteArrayList<PhonebookContact> getPhonebookContacts(PhonebookGroup phonebookGroup) {
        for (Pair<PhonebookGroup, CopyOnWriteArrayList<PhonebookContact>> pair : data) {
            PhonebookGroup foundGroup = pair.first;
            String requestedGroupType = phonebookGroup.getValue(PhonebookGroup.TYPE);
            if (requestedGroupType != null) {
                if (requestedGroupType.equals(foundGroup.getValue(PhonebookGroup.TYPE))) {
                    CopyOnWriteArrayList<PhonebookContact> phonebookContactCollection = pair.second;
                    if (phonebookContactCollection == null) {
                        phonebookContactCollection = new CopyOnWriteArrayList<>();
                    }
                    return phonebookContactCollection;
                }
            }
        }
        return null;
    }

    /**
     * Gson turns the wrappers into a JSON array of objects keyed by the wrapper's field names; the
     * result is stored as the contact's DATA_NUMBERS value.
     */
    private String wrapLocalContactPhones(List<LocalContactPhone> localContactPhones) {
        List<LocalContactPhoneWrapper> phoneWrappers = new ArrayList<>();
        for (LocalContactPhone localContactPhone : localContactPhones) {
            String number = localContactPhone.getPhone();
            String contactNumberType = localContactPhone.getType();
            LocalContactPhoneWrapper localContactPhoneWrapper = new LocalContactPhoneWrapper(number, contactNumberType);
            phoneWrappers.add(localContactPhoneWrapper);
        }
        return new Gson().toJson(phoneWrappers);
    }

    /**
     * Exists only to give Gson the shape of each phone entry; renaming its fields changes the JSON
     * keys stored for local contact numbers.
     */
    private static class LocalContactPhoneWrapper {

        String number;

        String contactNumberType;

        public LocalContactPhoneWrapper(String number, String contactNumberType) {
            this.number = number;
            this.contactNumberType = contactNumberType;
        }
    }
}
