/*
 * Supplies an expandable roster list of groups, each holding roster users, and turns row clicks
 * into calls, chats, profile screens and favourite toggles. The data is kept as a list of (group,
 * users) pairs that setData fills from a RosterGrouped copy and that the itemAdded, itemRemoved,
 * groupItemAdded, groupItemRemoved and itemsUpdated callbacks then edit in place, reporting each
 * change to the expandable item manager. Click handlers map a clicked view back to a (group,
 * child) position through the manager and read the user from that list. A single expanded row is
 * tracked by user ID and position so bound rows can show their action menu. An empty favourite
 * group gets a placeholder user so it still shows a row.
 */
package io.summa.coligo.softphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.ConnectivityInfo;
import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.chatroom.CHAT_TYPE;
import io.summa.coligo.grid.chatroom.CreateRoomChatCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.Profile;
import io.summa.coligo.grid.model.ProfileGroupData;
import io.summa.coligo.grid.profile.ProfileUpdateListener;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.RosterGrouped;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.activity.base.ColigoActivity;
import io.summa.coligo.softphone.adapter.roster.DummyUser;
import io.summa.coligo.softphone.adapter.roster.PhoneWrapper;
import io.summa.coligo.softphone.adapter.roster.RosterActions;
import io.summa.coligo.softphone.helper.CallHelper;
import io.summa.coligo.softphone.helper.CommonHelper;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;
import io.summa.coligo.softphone.utils.RosterUtils;
import io.summa.coligo.softphone.widget.dialog.DialDialogFragment;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * class responsible for providing and modifying data for adapter
 */

public class RosterAdapterProvider implements IAdapterProvider<RosterGroup, RosterUser> {

    private final String TAG = RosterAdapterProvider.class.getSimpleName();

    private RecyclerViewExpandableItemManager mManager;
    private RosterAdapter mAdapter;
    private Context mContext;
    /**
     * Ordered (group, users) pairs. Group index and child index here are the positions reported to
     * mManager, so every edit must change this list first and then notify with the same indexes.
     */
    private CopyOnWriteArrayList<Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>>
            mData = new CopyOnWriteArrayList<>();
    private ProfileUpdateListener mProfileListener;
    /**
     * The one expanded row as (user ID, (group, child)), or null when nothing is expanded;
     * expandItem, collapseItem and collapseOther keep it to at most one entry.
     */
    private Pair<String, Pair<Integer, Integer>> mCurrentlySelected;
    /**
     * Last dial dialog shown, kept so a new one can dismiss it before showing.
     */
    private DialDialogFragment dialDialogFragment;

    public RosterAdapterProvider(Context c, RecyclerViewExpandableItemManager mManager) {
        this.mManager = mManager;
        mContext = c;
    }

    /**
     * Must be called before setData, which calls notifyDataSetChanged on this adapter.
     */
    public void setAdapter(RosterAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Replaces the whole list with the roster's copy, refreshes the adapter, then makes sure an
     * empty favourite group gets its placeholder row. A null roster leaves the current list
     * untouched.
     */
    public void setData(RosterGrouped roster) {
        Log.d(TAG, "setData() called with: roster = [" + roster + "]");
        if (roster == null) {
            return;
        }
        mData = roster.copyCollection();
        mAdapter.notifyDataSetChanged();
        checkDummyData();
    }

    @Override
    public int getGroupCount() {
        if (mData == null) {
            return 0;
        }
        return mData.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        if (mData == null) {
            return 0;
        }
        // Callers must pass a valid group position; an index outside the list throws rather than
        // returning 0.
        return mData.get(groupPosition).second.size();
    }

    @Override
    public RosterGroup getGroupItem(int groupPosition) {
        return mData.get(groupPosition).first;
    }

    @Override
    public RosterUser getChildItem(int group, int child) {
        return mData.get(group).second.get(child);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child IDs come from the user's UUID so RecyclerView can keep stable IDs across updates.
        String id = mData.get(groupPosition).second.get(childPosition).getFieldValue(RosterUser.ID);
        try {
            // A string that is not a UUID makes UUID.fromString throw IllegalArgumentException; it
            // is logged and the ID falls back to 0.
            return parseLongFromUUID(id);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // This method is used to get the ID of the group at the given groupPosition.
        String id = mData.get(groupPosition).first.getFieldValue(RosterGroup.ID);
        // Same UUID-to-long mapping as getChildId; a missing or malformed group ID yields 0.
        try {
            return parseLongFromUUID(id);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * method call when item is expanded
     *
     * @param child View
     */
    public void expandItem(View child) {
        Log.d(TAG, "expandItem() called with: v = [" + child + "]");
        // The view is resolved to a position at click time, so the row currently bound to it
        // decides which user is expanded.
        Pair<Integer, Integer> pair = getPositionPair(child);
        if (pair == null) {
            Log.e(TAG, "expandItem: position pair is null");
            return;
        }

        RosterUser u = getChildItem(pair.first, pair.second);
        // Only one row may be expanded: the previous one is cleared and its row refreshed before
        // the new one is recorded.
        if (mCurrentlySelected != null) {
            collapseOther(mCurrentlySelected.second);
        }
        // The user ID is stored alongside the position so isExpanded can still match the right
        // user after the list shifts.
        mCurrentlySelected = new Pair<>(u.getFieldValue(RosterUser.ID), pair);
        // Rebinding the row lets the adapter ask isExpanded and draw the action menu.
        mManager.notifyChildItemChanged(pair.first, pair.second);
    }

    /**
     * method call when item is collapse
     *
     * @param v View
     */
    public void collapseItem(View v) {
        Log.d(TAG, "collapseItem() called with: v = [" + v + "]");
        Pair<Integer, Integer> pair = getPositionPair(v);
        if (pair == null) {
            Log.e(TAG, "collapseItem: position pair is null");
            return;
        }
        // Clears the selection no matter which row the view belongs to, then refreshes only that
        // row.
        mCurrentlySelected = null;
        mManager.notifyChildItemChanged(pair.first, pair.second);
    }

    private void collapseOther(Pair<Integer, Integer> pair) {
        mCurrentlySelected = null;
        // The stored position can be stale after removals, so the row is refreshed only if both
        // indexes still fall inside the current list.
        if (pair.first < mData.size() && pair.second < mData.get(pair.first).second.size()) {
            mManager.notifyChildItemChanged(pair.first, pair.second);
        }
    }

    /**
     * method to perform default action
     *
     * @param view to which was action done
     */
    private void performDefaultAction(View view) {
        // Picks the tap action from a user preference: chat when unset, the contact screen if
        // reading the preference throws a GeneralSecurityException.
        SharedPreferencesAppManager manager = new SharedPreferencesAppManager(mContext);
        String action;
        try {
            action = manager.getStringSharedPreference(SharedPreferencesAppManager.PREF_ROSTER_ACTION, "roster_chat");
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            action = "roster_contact";
        }
        // A stored value other than the three known keys matches no case, so the tap does nothing.
        switch (action) {
            case "roster_chat":
                chatClicked(view);
                break;
            case "roster_call":
                callClicked(view);
                break;
            case "roster_contact":
                infoClicked(view);
                break;
        }
    }

    /**
     * method returns pair of position (group, child) of position in {@link io.summa.coligo.softphone.adapter.roster.RosterAdapter}
     *
     * @param v View (eg. from click listener)
     * @return Pair of group an pair position
     */
    private Pair<Integer, Integer> getPositionPair(View v) {
        if (v == null) {
            Log.e(TAG, "getPositionPair: view null");
            return null;
        }

        // Finds the ViewHolder that owns the view, so a button inside a row also resolves to that
        // row.
        final RecyclerView.ViewHolder vh =
                RecyclerViewAdapterUtils.getViewHolder(v);
        if (vh == null) {
            Log.e(TAG, "getPositionPair:  recycler view does not exist");
            return null;
        }

        // get position of the item (group or child)
        int flatPosition = vh.getAdapterPosition();
        if (flatPosition == RecyclerView.NO_POSITION) {
            Log.e(TAG, "getPositionPair: no position");
            return null;
        }

        // The adapter position is flat over groups and children; the manager converts it to a
        // packed expandable position, which is then split into group and child indexes.
        long expandablePosition = mManager.getExpandablePosition(flatPosition);
        // get group and child position from position, that can be found in
        // RecyclerViewExpandableItemManager - it is not valid position in RosterAdapter.
        int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition);
        int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePosition);
        return new Pair<>(groupPosition, childPosition);
    }


    @Override
    public void itemAdded(RosterGroup group, RosterUser child, int position) {
        Log.d(TAG, "itemAdded() called with: group = [" + group + "], child = [" + child + "], position = [" + position + "]");

        if (mData == null) {
            Log.e(TAG, "itemAdded: data invalid");
            return;
        }

        // Negative positions are ignored without touching the list.
        if (position < 0) {
            return;
        }

        for (int g = 0; g < mData.size(); g++) {
            Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> p = mData.get(g);
            // Only the first group that equals the given group receives the child.
            if (p.first.equals(group)) {
                // Positions past the end are clamped, e.g. a group with 3 users and position 7
                // inserts at index 3.
                if (position > p.second.size()) {
                    // just insert in the end
                    position = p.second.size();
                }

                // A user already in the group is not added twice; the insert is logged as
                // unexpected instead.
                if (!p.second.contains(child)) {
                    // check for duplicates
                    p.second.add(position, child);
                    mManager.notifyChildItemInserted(g, position);
                } else {
                    // should NOT happen
                    Log.e(TAG, "SHOULD NOT HAPPEN - itemAdded() called with: group = [" + group + "], child = [" + child + "], position = [" + position + "]");
                }
                break;
            }
        }

        // Adding a real favourite may leave the placeholder next to it, so the placeholder check
        // runs after every insert.
        checkDummyData();
    }

    @Override
    public void groupItemAdded(RosterGroup group) {
        Log.d(TAG, "groupItemAdded() called with: group = [" + group + "]");
        if (mData == null) {
            Log.e(TAG, "groupItemAdded: data invalid");
            return;
        }

        // New groups are always appended, so the notified position is the old size.
        int position = mData.size();
        mData.add(position, new Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>>(group, new CopyOnWriteArrayList<RosterUser>()));

        mManager.notifyGroupItemInserted(position);
    }

    @Override
    public void childItemAdded(RosterUser child) {

        // Children arrive only with their group through itemAdded, so this callback just logs.
        Log.e(TAG, "childItemAdded: unexpected call");
    }

    /**
     * when there is no user in favourite group, this user is inserted
     */
    private RosterUser getDummyUser() {
        // A fresh instance on each call; checkDummyData also uses one as the lookup key when
        // removing the placeholder.
        return new DummyUser();
    }

    @Override
    public void itemRemoved(RosterGroup group, RosterUser child, int position) {
        Log.d(TAG, "itemRemoved() called with: group = [" + group + "], child = [" + child + "], position = [" + position + "]");

        if (mData == null) {
            Log.e(TAG, "itemRemoved: data invalid");
            return;
        }

        // Every group equal to the given one is scanned, but within each group only the first
        // matching child is removed.
        for (int g = 0; g < mData.size(); g++) {
            Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> p = mData.get(g);
            if (p.first.equals(group)) {
                for (int c = 0; c < p.second.size(); c++) {
                    if (child.equals(p.second.get(c))) {
                        p.second.remove(c);
                        // Notified with the index the child had before removal, as the manager
                        // expects.
                        mManager.notifyChildItemRemoved(g, c);
                        break;
                    }
                }
            }
        }

        // Removing the last favourite leaves the group empty, so the placeholder is put back here.
        checkDummyData();
    }


    @Override
    public void groupItemRemoved(RosterGroup group, int position) {
        Log.d(TAG, "groupItemRemoved() called with: group = [" + group + "], position = [" + position + "]");

        for (int g = 0; g < mData.size(); g++) {
            // A matching group is removed and reported with its index at removal time.
            if (mData.get(g).first.equals(group)) {
                mData.remove(g);
                mManager.notifyGroupItemRemoved(g);
            }
        }
    }


    @Override
    public void childItemRemoved(RosterUser child) {
        Log.e(TAG, "childItemRemoved: unexpected call");
    }

    /**
     * Only refreshes rows: the list is not changed, since the updated instances are matched to
     * stored rows by equals.
     */
    @Override
    public void itemsUpdated(Collection<? extends PersistableModel> instances) {
        Log.d(TAG, "itemsUpdated() called with: instances = [" + instances + "]");

        RosterUser user;
        RosterGroup group;
        for (PersistableModel entity : instances) {
            if (entity instanceof RosterGroup) {
                group = (RosterGroup) entity;
                // Every group position equal to the updated group is refreshed.
                for (int g = 0; g < mData.size(); g++) {
                    if (mData.get(g).first.equals(group)) {
                        mManager.notifyGroupItemChanged(g);
                    }
                }
            } else if (entity instanceof RosterUser) {
                user = (RosterUser) entity;
                // A user can sit in several groups, so each row holding an equal user is
                // refreshed, not just the first.
                for (int g = 0; g < mData.size(); g++) {
                    Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> p = mData.get(g);
                    for (int c = 0; c < p.second.size(); c++) {
                        if (user.equals(p.second.get(c))) {
                            mManager.notifyChildItemChanged(g, c);
                        }
                    }
                }
            }
        }
    }

    /**
     * method called when some action in list is done
     *
     * @param action to be done
     * @param view   to which was action done
     */
    void clickAction(RosterActions action, View view) {
        // Both the device network and the Grid connection must be up before any action, including
        // opening the profile screen.
        if (!ConnectivityInfo.INSTANCE.isNetworkConnected()) {
            CommonHelper.getInstance().showToast(mContext, R.string.no_internet_connection);
            return;
        }
        Grid grid = GridProvider.INSTANCE.obtain(mContext);
        // check if connection state is connected, some actions requires it
        if (grid.getConnectionManager().getConnectionState() != ConnectionManager.ConnState.CONNECTED) {
            CommonHelper.getInstance().showToast(mContext, R.string.connection_not_connected);
            return;
        }
        switch (action) {
            case CALL:
                callClicked(view);
                break;
            case PROFILE:
                infoClicked(view);
                break;
            case CHAT:
                chatClicked(view);
                break;
            // DEFAULT defers to the user's preferred tap action in performDefaultAction.
            case DEFAULT:
                performDefaultAction(view);
                break;
            case FAVOURITE:
                favouriteClicked(view);
                break;
            default:
                CommonHelper.getInstance().showToast(mContext, R.string.message_action_not_supported);
                break;
        }
    }

    /**
     * Add/remove user to/from favourites
     *
     * @param view view to which was action done
     */
    private void favouriteClicked(View view) {
        // Same favourite test as isFavourite: the user counts as a favourite if its group IDs
        // include the ID of a group whose type is "favorite".
        Pair<Integer, Integer> pair = getPositionPair(view);
        if (pair == null) {
            Log.e(TAG, "favouriteClicked: pair is null");
            return;
        }
        RosterUser user = getChildItem(pair.first, pair.second);
        boolean favorite = false;
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> p : mData) {
            if (p.first.getFieldValue(RosterGroup.TYPE) != null && "favorite".equals(p.first.getFieldValue(RosterGroup.TYPE)) &&
                    user.getGroups().contains(p.first.getFieldValue(RosterGroup.ID))) {
                favorite = true;
                break;
            }
        }
        // Toggles membership through the roster manager; this method does not edit mData itself.
        if (favorite) {
            GridProvider.INSTANCE.obtain(mContext).getRosterManager().removeFavoriteMember(user.getFieldValue(RosterUser.ID));
        } else {
            GridProvider.INSTANCE.obtain(mContext).getRosterManager().addFavoriteMember(user.getFieldValue(RosterUser.ID));
        }
    }

    private void callClicked(final View view) {
        Log.d(TAG, "callClicked() called with: v = [" + view + "]");
        Pair<Integer, Integer> pair = getPositionPair(view);
        if (pair == null) {
            Log.e(TAG, "callClicked: pair is null");
            return;
        }
        RosterUser user = getChildItem(pair.first, pair.second);
        // The user's ID is passed on for the profile request; the dial number is worked out again
        // from the view in getPhonesAndMakeCall.
        getPhonesAndMakeCall(view, user.getFields().get(RosterUser.ID));
    }


    private void getPhonesAndMakeCall(final View view, String user_uid) {

        final Grid grid = GridProvider.INSTANCE.obtain(mContext);

        // The position is resolved from the view when the call is requested, so the row bound
        // to the view at that moment decides the user.
        Pair<Integer, Integer> pair = getPositionPair(view);
        if (pair == null) {
            Log.e(TAG, "callClicked: pair is null");
            return;
        }
        RosterUser user = getChildItem(pair.first, pair.second);

        // The number dialled directly and listed first in the chooser is derived from the user's
        // extension.
        final String number = RosterUtils.extractNumberFromExtension(user.getFieldValue(RosterUser.EXTENSION));

        // Only the latest listener is kept in the field. It unsubscribes itself after the first
        // profile arrives or the profile request fails.
        mProfileListener = new ProfileUpdateListener() {

            // Profile callbacks are not assumed to run on the main thread, so both branches post
            // UI work through the view's Activity.
            @Override
            public void onProfileReceived(final Profile resultProfile) {

                // A profile with no extra phones, null or empty, dials the extension straight
                // away.
                if (resultProfile.getPhoneObject() == null || resultProfile.getPhoneObject().isEmpty()) {
                    // no additional phones in profile => call the extension directly
                    ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CallHelper.getInstance().call(mContext, number);
                        }
                    });
                } else {
                    // profile has additional phones => let user choose the number
                    final ArrayList<PhoneWrapper> phones = new ArrayList<>();
                    // The chooser lists the extension first, then each profile phone; a phone with
                    // no caption is labelled with the office string.
                    PhoneWrapper p = new PhoneWrapper(mContext.getResources().getString(R.string.user_profile_extension), number);
                    phones.add(p);
                    if (resultProfile.getPhoneObject().size() > 0) {
                        for (ProfileGroupData data : resultProfile.getPhoneObject()) {
                            String caption = data.getCaption() == null ? mContext.getResources().getString(R.string.user_profile_office) : data.getCaption();
                            phones.add(new PhoneWrapper(caption, data.getValue()));
                        }
                    }
                    ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayMultipleNumbersDialog(phones);
                        }
                    });
                }
                // Unsubscribing after the first profile stops later profile events from triggering
                // another call or dialog.
                grid.getProfileManager().unsubscribe(this);
            }

            @Override
            public void onProfileReceiveError(GridError error) {
                // On failure the listener is removed and nothing is dialled or shown.
                grid.getProfileManager().unsubscribe(this);
            }

            @Override
            public void onProfileSet() {
            }

            @Override
            public void onProfileSetError(GridError error) {
            }

            @Override
            public void onProfileConnected() {
            }

            @Override
            public void onProfileDisconnected() {
            }
        };

        // Subscribing before requesting the profile ensures the reply is not missed.
        grid.getProfileManager().subscribe(mProfileListener);
        grid.getProfileManager().getProfile(user_uid);
    }

    /**
     * method start activity with user profile
     *
     * @param view view to which was action done
     */
    private void infoClicked(View view) {
        // Reads the user at the clicked position and passes its fields to ProfileActivity under
        // fixed extra keys; "type" is set to 1 and "favorite" is computed with isFavourite.
        if (mData == null) {
            return;
        }
        Pair<Integer, Integer> pair = getPositionPair(view);
        if (pair == null) {
            Log.e(TAG, "infoClicked: pair is null");
            return;
        }
        RosterUser user = getChildItem(pair.first, pair.second);
        String extension = user.getFieldValue(RosterUser.EXTENSION);
        String job = user.getFieldValue(RosterUser.JOB_TITLE);
        String img = user.getFieldValue(RosterUser.AVATAR);
        String name = user.getFieldValue(RosterUser.DISPLAY_NAME);
        Intent intent = new Intent(mContext, ProfileActivity.class);
        intent.putExtra("extension", extension);
        intent.putExtra("job_title", job);
        intent.putExtra("avatar", img);
        intent.putExtra("company", RosterUtils.getCompanyNameForRosterUser(user, mContext));
        intent.putExtra("username", name);
        intent.putExtra("type", 1);
        intent.putExtra("uid", user.getFieldValue(RosterUser.ID));
        intent.putExtra("favorite", isFavourite(user));
        mContext.startActivity(intent);
    }

    /**
     * create chat with user
     *
     * @param view view to which was action done
     */
    private void chatClicked(View view) {
        Log.d(TAG, "callClicked() called with: v = [" + view + "]");
        Pair<Integer, Integer> pair = getPositionPair(view);
        if (pair == null) {
            Log.e(TAG, "callClicked: pair is null");
            return;
        }
        RosterUser user = getChildItem(pair.first, pair.second);

        // Asks the chat manager for a direct chat with this user; the result arrives through the
        // callback.
        GridProvider.INSTANCE.obtain(mContext).getChatManager().createChat(CHAT_TYPE.DIRECT, user.getFieldValue(RosterUser.ID), new CreateRoomChatCallback() {
            @Override
            public void onChatCreate(final String chat_id) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null chat ID counts as failure and shows the chat-create error toast
                        // instead of opening the chat.
                        if (chat_id != null) {
                            Intent intent = new Intent(mContext, ChatActivity.class);
                            Bundle args = new Bundle();
                            args.putString("chat_id", chat_id);
                            intent.putExtras(args);
                            mContext.startActivity(intent);
                        } else {
                            CommonHelper.getInstance().showToast(mContext, R.string.chat_create_error);
                        }
                    }
                });
            }

            @Override
            public void onChatCreatedError(final GridError gridError) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Grid error's own message is shown as the toast text.
                        CommonHelper.getInstance().showToast(mContext, gridError.getErrorMessage());
                    }
                });
            }
        });
    }

    @Override
    public Pair<String, Pair<Integer, Integer>> getSelectedItem() {
        // The returned pair is the live selection object, null when no row is expanded.
        return mCurrentlySelected;
    }

    /**
     * method called to decide if user is in favourite
     *
     * @return true if selected user is in favourites
     */
    boolean isFavourite(RosterUser u) {
        // Checks only groups loaded in mData whose type is "favorite"; a group with a null type
        // never counts.
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> p : mData) {
            if (p.first.getFieldValue(RosterGroup.TYPE) != null && "favorite".equals(p.first.getFieldValue(RosterGroup.TYPE)) &&
                    u.getGroups().contains(p.first.getFieldValue(RosterGroup.ID))) {
                return true;
            }
        }
        return false;
    }

    private void checkDummyData() {
        // Keeps the favourite group from being empty: an empty one gets a placeholder row, and
        // once it holds more than one entry the placeholder is removed.
        for (Pair<RosterGroup, CopyOnWriteArrayList<RosterUser>> p : mData) {
            if (p.first.getFieldValue(RosterGroup.TYPE) != null && "favorite".equals(p.first.getFieldValue(RosterGroup.TYPE))) {
                if (p.second.size() == 0) {
                    p.second.add(getDummyUser());
                    // The insertion and removal are reported for group index 0, so the favourite
                    // group is expected first in the list.
                    mManager.notifyChildItemInserted(0, 0);
                } else if (p.second.size() > 1) {
                    // The placeholder is found by indexOf with a new DummyUser, so removal depends
                    // on DummyUser's equals matching the stored placeholder.
                    int index = p.second.indexOf(getDummyUser());
                    if (index != -1) {
                        p.second.remove(getDummyUser());
                        mManager.notifyChildItemRemoved(0, index);
                    }
                }
            }
        }
    }

    /**
     * method called to find out which roster item is expanded, in case of expanded button menu is visible
     *
     * @param view View
     * @return true in case of expanded menu is visible
     */
    boolean isExpanded(View view) {
        // A view that cannot be mapped to a position is treated as collapsed.
        Pair<Integer, Integer> pair = getPositionPair(view);
        if (pair == null) {
            Log.e(TAG, "isExpanded: position pair is null");
            return false;
        }
        return isExpanded(pair.first, pair.second);
    }

    boolean isExpanded(int groupPosition, int childPosition) {
        // Returns false early when there is no data or the group has no children, so getChildItem
        // below is not called on an empty group.
        if (mData == null || mData.isEmpty() || mData.get(groupPosition).second.isEmpty()) {
            return false;
        }
        RosterUser expendableUser = getChildItem(groupPosition, childPosition);
        // Builds a RosterUser carrying only the selected ID; the contains check below depends on
        // RosterUser.equals treating it as equal to the stored user.
        RosterUser currentlyExpanded = getCurrentlyExpandedUser();
        if (currentlyExpanded == null) {
            return false;
        }
        // All three must hold: the selected user is still in this group, the row's user ID equals
        // the selected ID, and the group index equals the one stored at expand time.
        return mData.get(groupPosition).second.contains(currentlyExpanded) &&
                mCurrentlySelected.first.equals(expendableUser.getFieldValue(RosterUser.ID)) &&
                mCurrentlySelected.second.first == groupPosition;
    }

    private RosterUser getCurrentlyExpandedUser() {
        if (mCurrentlySelected != null) {
            RosterUser u = new RosterUser();
            u.setFieldValue(RosterUser.ID, mCurrentlySelected.first);
            return u;
        }
        return null;
    }

    boolean isLastItem(View view) {
        Pair<Integer, Integer> pair = getPositionPair(view);
        if (pair == null) {
            Log.e(TAG, "isLastItem: position pair is null");
            return false;
        }
        // True only for the last child of the last group, e.g. with 2 groups where group 1 has 4
        // users, only position (1, 3).
        return pair.first == getGroupCount() - 1 && pair.second == getChildCount(pair.first) - 1;
    }

    private long parseLongFromUUID(String uuid) throws IllegalArgumentException {
        // Missing or empty IDs map to 0, the same fallback callers use for a malformed UUID.
        if (uuid == null || TextUtils.isEmpty(uuid)) {
            return 0;
        }
        // Keeps the top 28 of the 64 most-significant bits, sign-extended: for a UUID beginning
        // 12345678-..., the shift drops the low 9 hex digits and leaves 0x1234567.
        long id = UUID.fromString(uuid).getMostSignificantBits();
        return id >> 36;
    }

    private void displayMultipleNumbersDialog(ArrayList<PhoneWrapper> phones) {
        // A dialog still on screen is dismissed first, so only one chooser is visible at a time.
        if (dialDialogFragment != null && dialDialogFragment.isVisible()) {
            dialDialogFragment.dismiss();
        }
        dialDialogFragment = DialDialogFragment.newInstance(phones, mContext.getString(R.string.dialog_roster_dial_title), new DialDialogFragment.OnItemSelectedActionListener() {
            @Override
            public void onItemSelectedAction(PhoneWrapper phoneWrapper) {
                // Choosing an entry dials its number directly.
                CallHelper.getInstance().call(mContext, phoneWrapper.getPhone());
            }
        });
        // Requires mContext to be a ColigoActivity to reach its support fragment manager.
        dialDialogFragment.show(((ColigoActivity) mContext).getSupportFragmentManager(), DialDialogFragment.class.getSimpleName());
    }

}
