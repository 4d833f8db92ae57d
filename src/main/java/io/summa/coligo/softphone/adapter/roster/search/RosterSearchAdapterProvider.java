/*
 * Supplies roster rows to a search list adapter and turns taps on those rows into calls, direct
 * chats, favourite toggles or profile screens through the Grid service. Rows come from a plain
 * list or from a RosterUsersFiltered source, and every replacement notifies the adapter, so
 * setAdapter must be called before setData or search. Each tap handler first resolves the tapped
 * view to an adapter position and stops when there is none. Only one row is expanded at a time,
 * tracked by both its position and its user ID. Results from Grid callbacks are posted to the UI
 * thread, and the chat and dial-dialog paths cast the context to an Activity (a ColigoActivity for
 * the dialog).
 */
package io.summa.coligo.softphone.adapter.roster.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.RosterUsersFiltered;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.activity.base.ColigoActivity;
import io.summa.coligo.softphone.adapter.ISearchAdapterProvider;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class RosterSearchAdapterProvider implements ISearchAdapterProvider<RosterUser> {

    private final String TAG = RosterSearchAdapterProvider.class.getSimpleName();
    private Context mContext;
    private List<RosterUser> mData;
    private RosterSearchAdapter mAdapter;
    /**
     * Same value as RecyclerView.NO_POSITION; getPosition maps every failure to it, so callers
     * compare only against this constant.
     */
    private final int NO_POSITION = -1;
    /**
     * Position of the expanded row, or NO_POSITION when no row is expanded.
     */
    private int currentPosition = -1;
    /**
     * User ID of the expanded row: null until the first expand, and "" after a collapse or reset.
     * isSelected requires both this and currentPosition to match, so a different user shifted into
     * the stored position does not show as expanded.
     */
    private String selected;
    /**
     * Default instance lets search run before a filtered source has been set.
     */
    private RosterUsersFiltered rosterUsersFiltered = new RosterUsersFiltered();
    /**
     * Kept so that a dialog that is still visible can be dismissed before a new one is shown.
     */
    private DialDialogFragment dialDialogFragment;

    /**
     * Overwritten on each call tap, so it refers only to the most recent profile listener.
     */
    private ProfileUpdateListener mProfileListener;

    public RosterSearchAdapterProvider(Context context) {
        mData = new LinkedList<>();
        mContext = context;
    }

    public void setAdapter(RosterSearchAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * The list is stored as given and fully refreshed; mAdapter must already be set.
     */
    public void setData(List<RosterUser> data) {
        mData = data;
        mAdapter.notifyDataSetChanged();
    }

    public void setData(RosterUsersFiltered rosterUsersFiltered) {
        this.rosterUsersFiltered = rosterUsersFiltered;
        mData = rosterUsersFiltered.getAllUsers();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Filtering is delegated to rosterUsersFiltered, and the result is shown through the matching
     * setData overload, which refreshes the whole list.
     */
    public void search(String query) {
        setData(rosterUsersFiltered.search(query));
    }

    @Override
    public int getItemCount() {
        // A null list, for example from setData(null), reports zero rows.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public RosterUser getItem(int position) {
        // No range check: the position must come from a bound row, which getPosition guarantees.
        return mData.get(position);
    }

    /**
     * Refreshes only the rows whose users changed. Items that are not a RosterUser are skipped,
     * and each updated user refreshes only its first equal row. For example, 2 updated users
     * against 50 rows cost at most 100 equals checks.
     */
    @Override
    public void itemsUpdated(Collection<? extends PersistableModel> items) {
        for (PersistableModel item : items) {
            if (item instanceof RosterUser) {
                RosterUser user = (RosterUser) item;
                for(int i = 0; i < mData.size(); i++) {
                    RosterUser candidate = mData.get(i);
                    boolean equal = user.equals(candidate);
                    if(equal) {
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Network connectivity is checked first, then the Grid connection state. Either failure shows
     * a toast and drops the action, so none of the handlers below run while offline or
     * disconnected.
     */
    void clickAction(RosterActions action, View clickedView) {
        if (!ConnectivityInfo.INSTANCE.isNetworkConnected()) {
            CommonHelper.getInstance().showToast(mContext, R.string.no_internet_connection);
            return;
        }

        if (((GridProvider.INSTANCE.obtain(mContext).getConnectionManager()).getConnectionState() != ConnectionManager.ConnState.CONNECTED)) {
            CommonHelper.getInstance().showToast(mContext, R.string.connection_not_connected);
            return;
        }

        switch (action) {
            case DEFAULT:
                performDefaultAction(clickedView);
                break;
            case CALL:
                callClicked(clickedView);
                break;
            case CHAT:
                chatClicked(clickedView);
                break;
            case FAVOURITE:
                favouriteClicked(clickedView);
                break;
            case PROFILE:
                infoClicked(clickedView);
                break;
            default:
                CommonHelper.getInstance().showToast(mContext, R.string.message_action_not_supported);
                break;
        }
    }

    /**
     * Toggles favourite status by user ID; the current status comes from the roster manager, not
     * from the row.
     */
    private void favouriteClicked(View v) {
        int pos = getPosition(v);

        if (pos == NO_POSITION) {
            Log.e(TAG, "favouriteClicked: no position");
            return;
        }

        RosterUser user = getItem(pos);
        if (isFavourite(user)) {
            GridProvider.INSTANCE.obtain(mContext).getRosterManager().removeFavoriteMember(user.getFieldValue(RosterUser.ID));
        } else {
            GridProvider.INSTANCE.obtain(mContext).getRosterManager().addFavoriteMember(user.getFieldValue(RosterUser.ID));
        }
    }

    private void callClicked(final View v) {
        Log.d(TAG, "callClicked() called with: v = [" + v + "]");

        int pos = getPosition(v);

        if (pos == NO_POSITION) {
            Log.e(TAG, "callClicked: no position");
            return;
        }

        RosterUser user = getItem(pos);
        String userId = user.getFields().get(RosterUser.ID);
        getPhonesAndMakeCall(v, userId);
    }

    /**
     * Asks Grid for the user's profile and decides how to dial once it arrives. The listener is
     * subscribed before getProfile is called, so a reply has a receiver however soon it comes.
     */
    private void getPhonesAndMakeCall(final View v, String userId) {
        Grid grid = GridProvider.INSTANCE.obtain(mContext);
        // The user is captured at tap time, so a list change before the reply does not change who
        // gets called.
        final RosterUser tappedUser = getItem(getPosition(v));
        grid.getProfileManager().subscribe(mProfileListener = new ProfileUpdateListener() {
            @Override
            public void onProfileConnected() {
            }

            @Override
            public void onProfileDisconnected() {
            }

            @Override
            public void onProfileSet() {
            }

            @Override
            public void onProfileReceived(Profile profile) {

                // The user from the tap is reused when the profile arrives. If the view is no
                // longer bound to an adapter position, nothing is dialled.
                int pos = getPosition(v);

                if (pos == NO_POSITION) {
                    Log.e(TAG, "callClicked: no position");
                    grid.getProfileManager().unsubscribe(this);
                    return;
                }

                RosterUser user = tappedUser;
                String extension = user.getFieldValue(RosterUser.EXTENSION);
                final String number = RosterUtils.extractNumberFromExtension(extension);

                // With extra phone numbers the user picks one; otherwise the extension is dialled directly
                if (profile.getPhoneObject() != null && !profile.getPhoneObject().isEmpty()) {
                    // Dialog order: the extension first, then each profile number. For example, a
                    // profile with one number captioned "Mobile" and one without a caption gives
                    // three rows: extension, Mobile, and the office label.
                    final ArrayList<PhoneWrapper> phones = new ArrayList<>();
                    phones.add(new PhoneWrapper(mContext.getResources().getString(R.string.user_profile_extension), number));

                    if (profile.getPhoneObject().size() > 0) {
                        for (ProfileGroupData item : profile.getPhoneObject()) {
                            String title = item.getCaption() == null ? mContext.getResources().getString(R.string.user_profile_office) : item.getCaption();
                            phones.add(new PhoneWrapper(title, item.getValue()));
                        }
                    }

                    ((Activity) v.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayMultipleNumbersDialog(phones);
                        }
                    });

                } else {
                    ((Activity) v.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CallHelper.getInstance().call(mContext, number);
                        }
                    });
                }
                // The listener removes itself after the first received profile, so one tap yields
                // at most one call or number dialog. A receive error also removes it.
                grid.getProfileManager().unsubscribe(this);
            }

            @Override
            public void onProfileSetError(GridError gridError) {

            }

            @Override
            public void onProfileReceiveError(GridError gridError) {
                // On a receive error the listener is removed without a toast, so the tap ends
                // silently.
                grid.getProfileManager().unsubscribe(this);
            }
        });

        grid.getProfileManager().getProfile(userId);
    }

    /**
     * Asks Grid for a direct chat with the row's user. A non-null chat ID opens ChatActivity with
     * it under "chat_id"; a null ID or an error shows a toast on the UI thread.
     */
    private void chatClicked(View v) {
        Log.d(TAG, "callClicked() called with: v = [" + v + "]");

        int pos = getPosition(v);

        if (pos == NO_POSITION) {
            Log.e(TAG, "callClicked: no position");
            return;
        }

        RosterUser user = getItem(pos);
        String userId = user.getFieldValue(RosterUser.ID);
        Grid grid = GridProvider.INSTANCE.obtain(mContext);
        grid.getChatManager().createChat(CHAT_TYPE.DIRECT, userId, new CreateRoomChatCallback() {
            @Override
            public void onChatCreate(String chatId) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (chatId != null) {
                            Intent i = new Intent(mContext, ChatActivity.class);
                            Bundle b = new Bundle();
                            b.putString("chat_id", chatId);
                            i.putExtras(b);
                            mContext.startActivity(i);
                        } else {
                            CommonHelper.getInstance().showToast(mContext, R.string.chat_create_error);
                        }
                    }
                });
            }

            @Override
            public void onChatCreatedError(GridError error) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonHelper.getInstance().showToast(mContext, error.getErrorMessage());
                    }
                });
            }
        });
    }

    /**
     * Opens ProfileActivity with the row's fields as extras, including the favourite status read
     * at tap time, so later changes are not reflected in the extras.
     */
    private void infoClicked(View v) {
        int pos = getPosition(v);

        if (pos == NO_POSITION) {
            Log.e(TAG, "infoClicked: no position");
            return;
        }

        RosterUser user = getItem(pos);
        String extension = user.getFieldValue(RosterUser.EXTENSION);
        String jobTitle = user.getFieldValue(RosterUser.JOB_TITLE);
        String avatarUri = user.getFieldValue(RosterUser.AVATAR);
        String name = user.getFieldValue(RosterUser.DISPLAY_NAME);
        Intent i = new Intent(mContext, ProfileActivity.class);

        i.putExtra("extension", extension);
        i.putExtra("job_title", jobTitle);
        i.putExtra("avatar", avatarUri);
        i.putExtra("company", RosterUtils.getCompanyNameForRosterUser(user, mContext));
        i.putExtra("username", name);
        i.putExtra("type", 1);
        i.putExtra("uid", user.getFieldValue(RosterUser.ID));
        i.putExtra("favorite", isFavourite(user));
        mContext.startActivity(i);
    }

    /**
     * Collapses the previously expanded row only when it belongs to a different user, then marks
     * this row. For example, with row 3 (user A) expanded, tapping row 5 (user B) refreshes row 3
     * as collapsed and then row 5 as expanded. Tapping row 3 again only refreshes row 3.
     */
    public void expandItem(final View view) {
        Log.d(TAG, "expandItem() called with: getPosition = [" + getPosition(view) + "]");
        Integer pos = getPosition(view);
        if (pos == NO_POSITION) {
            Log.e(TAG, "expandItem: no position");
            return;
        }

        RosterUser user = getItem(pos);
        String id = user.getFieldValue(RosterUser.ID);

        if (currentPosition != NO_POSITION && !selected.equals(id)) {
            collapseItemOnPosition(currentPosition);
        }

        selected = id;
        currentPosition = pos;
        mAdapter.notifyItemChanged(pos);
    }

    /**
     * Clears the single selection whichever row the view belongs to, then refreshes that view's
     * row.
     */
    public void collapseItem(final View view) {
        Log.d(TAG, "collapseItem() called with: getPosition = [" + getPosition(view) + "]");
        Integer pos = getPosition(view);
        if (pos == NO_POSITION) {
            Log.e(TAG, "collapseItem: no position");
            return;
        }

        collapseItemOnPosition(pos);
    }

    /**
     * Clears both the position and the ID, so isSelected is false for every row, and the next
     * expand skips collapsing.
     */
    private void collapseItemOnPosition(int position) {
        selected = "";
        currentPosition = NO_POSITION;
        mAdapter.notifyItemChanged(position);
    }

    /**
     * Reads the stored default tap action, which is "roster_chat" when unset. A stored value
     * matching none of the three cases does nothing.
     */
    private void performDefaultAction(View clickedView) {
        SharedPreferencesAppManager sharedPreferencesAppManager = new SharedPreferencesAppManager(mContext);
        String performAction;
        try {
            performAction = sharedPreferencesAppManager.getStringSharedPreference(SharedPreferencesAppManager.PREF_ROSTER_ACTION, "roster_chat");
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            // Unreadable preference falls back to opening the contact
            performAction = "roster_contact";
        }

        switch (performAction) {
            case "roster_chat":
                chatClicked(clickedView);
                break;
            case "roster_call":
                callClicked(clickedView);
                break;
            case "roster_contact":
                infoClicked(clickedView);
                break;
        }
    }

    /**
     * Returns NO_POSITION for a null view, a view without a ViewHolder, or a holder with no
     * adapter position.
     */
    private int getPosition(View view) {
        if (view == null) {
            Log.e(TAG, "getPosition: view null");
            return NO_POSITION;
        }

        RecyclerView.ViewHolder vh = RecyclerViewAdapterUtils.getViewHolder(view);

        if (vh == null) {
            Log.e(TAG, "getPosition:  recycler view does not exist");
            return NO_POSITION;
        }

        // The adapter position accounts for pending adapter updates and is NO_POSITION when the
        // item was removed or the data changed before layout.
        int pos = vh.getAdapterPosition();

        if (pos == RecyclerView.NO_POSITION) {
            Log.e(TAG, "getPosition: no position");
            return NO_POSITION;
        }

        return pos;
    }

    /**
     * Clears only the ID and leaves currentPosition unchanged. isSelected then fails for every
     * row, and the next expand on another row still collapses the old position.
     */
    public void resetSelected() {
        selected = "";
    }

    /**
     * True only when the row is at the stored position and its user ID matches the stored ID.
     */
    boolean isSelected(int position) {
        RosterUser user = getItem(position);
        return currentPosition == position && Objects.equals(selected, user.getFieldValue(RosterUser.ID));
    }

    boolean isSelected(View view) {
        int pos = getPosition(view);

        if (pos == NO_POSITION) {
            return false;
        }

        return isSelected(pos);
    }

    boolean isFavourite(RosterUser item) {
        return GridProvider.INSTANCE.obtain(mContext).getRosterManager().isFavouriteMember(item);
    }

    /**
     * For example, with 10 rows only position 9 is the last one; unbound views count as not last.
     */
    boolean isLastItem(View view) {
        int pos = getPosition(view);

        if (pos == NO_POSITION) {
            return false;
        }

        return pos == getItemCount() - 1;
    }

    /**
     * A dialog that is still visible is dismissed first, so only one number picker is shown at a
     * time. Picking an entry dials that entry's phone through CallHelper.
     */
    private void displayMultipleNumbersDialog(ArrayList<PhoneWrapper> values) {
        if (dialDialogFragment != null && dialDialogFragment.isVisible()) {
            dialDialogFragment.dismiss();
        }

        dialDialogFragment = DialDialogFragment.newInstance(values, mContext.getString(R.string.dialog_roster_dial_title), new DialDialogFragment.OnItemSelectedActionListener() {
            @Override
            public void onItemSelectedAction(PhoneWrapper item) {
                CallHelper.getInstance().call(mContext, item.getPhone());
            }
        });

        dialDialogFragment.show(((ColigoActivity) mContext).getSupportFragmentManager(), DialDialogFragment.class.getSimpleName());
    }
}
