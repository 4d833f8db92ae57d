/*
 * Supplies a phonebook search list with its rows and handles the actions tapped on them. A query
 * is run against the held PhonebookContactsFiltered set, and the result list replaces the rows
 * shown before the adapter is notified. Row actions first check network connectivity and then the
 * grid connection state. They then map the tapped view to its adapter position and act on the
 * contact at that index. At most one row is expanded at a time, recorded by the pair selected
 * member ID and currentPosition. setAdapter must be called before any method that notifies the
 * adapter, or those calls fail on a null adapter.
 */
package io.summa.coligo.softphone.adapter.phonebook.search;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.ConnectivityInfo;
import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.clients.PhonebookContactsFiltered;
import io.summa.coligo.grid.phonebook.local.LocalContact;
import io.summa.coligo.grid.phonebook.local.LocalContactsProvider;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.activity.base.ColigoActivity;
import io.summa.coligo.softphone.adapter.ISearchAdapterProvider;
import io.summa.coligo.softphone.adapter.phonebook.PhonebookActions;
import io.summa.coligo.softphone.adapter.roster.PhoneWrapper;
import io.summa.coligo.softphone.helper.CallHelper;
import io.summa.coligo.softphone.helper.CommonHelper;
import io.summa.coligo.softphone.utils.PhonebookUtils;
import io.summa.coligo.softphone.widget.dialog.DialDialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class PhonebookSearchAdapterProvider implements ISearchAdapterProvider<PhonebookContact> {

    /**
     * Marker for "no row". It has the same value as RecyclerView.NO_POSITION (-1), so the adapter
     * position returned by a view holder can be compared with it directly.
     */
    private final int NO_POSITION = -1;
    private final Context mContext;
    private PhonebookSearchAdapter adapter;
    /**
     * Rows currently shown. The list is replaced as a whole by search results or by the full list
     * of a new filtered set, never edited in place.
     */
    private List<PhonebookContact> data;
    /**
     * Member ID of the expanded row. It is null until the first expand and empty after a collapse
     * or reset.
     */
    private String selected;
    /**
     * Adapter position of the expanded row. It is read together with selected, so a row only
     * counts as expanded when both its index and its ID match.
     */
    private int currentPosition = NO_POSITION;
    private final String tag;
    /**
     * Source of both the full contact list and search results. It starts as an empty instance
     * until setData(PhonebookContactsFiltered) replaces it.
     */
    private PhonebookContactsFiltered phonebookContactsFiltered;



    public PhonebookSearchAdapterProvider(Context context) {
        mContext = context;
        this.data = new LinkedList<>();

        tag = PhonebookSearchAdapterProvider.class.getSimpleName();
        phonebookContactsFiltered = new PhonebookContactsFiltered();
    }




    public Context getContext() {
        return mContext;
    }

    public void setAdapter(PhonebookSearchAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Used for search results. It swaps the list and then redraws every row.
     */
    private void setData(List<PhonebookContact> data) {

        this.data = data;
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes a new filtered set and shows its full contact list. A later search call filters this
     * new set.
     */
    public void setData(PhonebookContactsFiltered phonebookContactsFiltered) {

        adapter.notifyDataSetChanged();
        this.phonebookContactsFiltered = phonebookContactsFiltered;
        this.data = phonebookContactsFiltered.getAllContacts();
    }

    public void search(String query) {
        List<PhonebookContact> searchedData = phonebookContactsFiltered.search(query);
        setData(searchedData);
    }

    @Override
    public int getItemCount() {

        // A null list is treated as empty, so the RecyclerView shows zero rows instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public PhonebookContact getItem(int position) {
        // There is no bounds check. Callers pass positions from getPosition or from adapter
        // binding, which must be within the current list.
        return data.get(position);
    }

    @Override
    public void itemsUpdated(Collection<? extends PersistableModel> persistableModels) {
        for (PersistableModel persistableModel : persistableModels) {
            if (persistableModel instanceof PhonebookContact) {
                PhonebookContact phonebookContact = (PhonebookContact) persistableModel;
                for (int i = 0; i < data.size(); i++) {
                    PhonebookContact currentPhonemember = data.get(i);

                    if (phonebookContact.equals(currentPhonemember)) {
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Network connectivity is checked first, then the grid connection. Either failure shows a
     * toast and stops before any action runs. DEFAULT does nothing, and any other unlisted
     * constant, such as CHAT, gets a "not supported" toast.
     */
    void clickAction(PhonebookActions action, View view) {
        if (!ConnectivityInfo.INSTANCE.isNetworkConnected()) {
            CommonHelper.getInstance().showToast(mContext, R.string.no_internet_connection);
            return;
        }

        Grid grid = GridProvider.INSTANCE.obtain(mContext);

        IConnectionManager connectionManager = grid.getConnectionManager();

        if (connectionManager.getConnectionState() != ConnectionManager.ConnState.CONNECTED) {
            CommonHelper.getInstance().showToast(mContext, R.string.connection_not_connected);
            return;
        }

        switch (action) {
            case CALL:
                callClicked(view);
                break;
            case FAVOURITE:
                favouriteClicked(view);
                break;
            case PROFILE:
                infoClicked(view);
                break;
            case DEFAULT:
                return;
            default:
                CommonHelper.getInstance().showToast(mContext, R.string.message_action_not_supported);

        }


    }

    /**
     * Local contacts are toggled through the local contacts provider with an asynchronous
     * callback. Grid contacts are toggled through the phonebook manager, chosen by the contact's
     * current favourite status.
     */
    private void favouriteClicked(View view) {
        int position = getPosition(view);
        if (position == NO_POSITION) {
            Log.e(tag, "favouriteClicked: no position");
            return;
        }

        PhonebookContact phonebookContact = getItem(position);

        if (phonebookContact.isLocalContact()) {
            LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();
            if (localContactsProvider == null) {
                Log.w(tag, "Local contacts provider is null");
                return;
            }
            try {
                localContactsProvider.toggleFavorite(phonebookContact.getLocalContactId(),
                        (localContactId, isFavorite) -> {
                            Log.v(tag, String.format("Local contacts favorite: %s -> %s", localContactId, isFavorite));
                            // The callback may run off the main thread, and RecyclerView updates
                            // must run on the UI thread, so both the row redraw and the refresh
                            // broadcast are posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                adapter.notifyItemChanged(position);
                                Intent broadcastIntent = new Intent();
                                // The broadcast lets other listeners reload local contacts after
                                // the favourite flag changed.
                                broadcastIntent.setAction(LocalContact.BROADCAST_ACTION_REFRESH);
                                view.getContext().sendBroadcast(broadcastIntent);
                            });
                        });
            } catch (IllegalStateException ex) {
                Log.e(tag, ex.getMessage(), ex);
            }
            // Local contacts stop here and never reach the phonebook manager.
            return;
        }

        if (isFavourite(phonebookContact)) {

            GridProvider.INSTANCE.obtain(mContext).getPhonebookManager()
                    .removeFavoriteMember(phonebookContact.getFieldValue(PhonebookContact.ID));
        } else {
            GridProvider.INSTANCE.obtain(mContext).getPhonebookManager()
                    .addFavoriteMember(phonebookContact.getFieldValue(PhonebookContact.ID));
        }
    }

    /**
     * The number of parsed phone numbers decides the outcome. With none, a toast is shown. With
     * one, it is dialled at once. With several, a picker dialog opens and dials the chosen entry.
     */
    private void callClicked(final View view) {

        Log.d(tag, "callClicked() called with: v = [" + view + "]");

        int position = getPosition(view);
        if (position == NO_POSITION) {
            Log.e(tag, "callClicked: no position");
            return;
        }

        PhonebookContact phonebookContact = getItem(position);
        String phonebookNumbers = phonebookContact.getData(PhonebookContact.DATA_NUMBERS);

        // Numbers are stored as JSON in the contact's DATA_NUMBERS field and are parsed into
        // caption and phone pairs.
        ArrayList<PhoneWrapper> phoneList = PhonebookUtils.getPhonesAndLabelsFromJson(phonebookNumbers, mContext);

        if (phoneList.isEmpty()) {
            Log.d(tag, "callClicked() called with: v = [" + view + "], [ NO PHONE NUMBERS FOUND ]");

            CommonHelper.getInstance().showToast(mContext, R.string.no_phone_numbers_found);
        } else if (phoneList.size() == 1) {
            String number = phoneList.get(0).getPhone();

            CallHelper.getInstance().call(mContext, number);
        } else {
            // The context is cast to ColigoActivity to reach its fragment manager. Any other
            // context type throws ClassCastException here.
            DialDialogFragment.newInstance(phoneList, mContext.getString(R.string.dialog_roster_dial_title),
                    phoneWrapper -> CallHelper.getInstance().call(mContext, phoneWrapper.getPhone()))
                    .show(((ColigoActivity) mContext).getSupportFragmentManager(), DialDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Opens the profile screen for the tapped contact, passing its fields as string extras.
     */
    private void infoClicked(View view) {
        int position = getPosition(view);
        if (position == NO_POSITION) {
            Log.e(tag, "infoClicked: no position");
            return;
        }

        PhonebookContact phonebookContact = getItem(position);

        String ext = phonebookContact.getData(PhonebookContact.EXTENSION);
        String title = phonebookContact.getData(PhonebookContact.JOB_TITLE);
        String avatarId = phonebookContact.getData(PhonebookContact.AVATAR);
        String username = phonebookContact.getDisplayName();
        String phone = phonebookContact.getData(PhonebookContact.DATA_NUMBERS);
        String company = phonebookContact.getData(PhonebookContact.DATA_COMPANY_NAME);
        String uid = phonebookContact.getFieldValue(PhonebookContact.ID);
        // The email list is serialized to a JSON string with Gson so it can travel as a single
        // intent extra.
        String emailsJson = new Gson().toJson(phonebookContact.getAppendices().getEmails());
        Intent intent = new Intent(mContext, ProfileActivity.class);
        intent.putExtra("extension", ext);
        intent.putExtra("job_title", title);
        intent.putExtra("avatar", avatarId);
        intent.putExtra("company", company);
        intent.putExtra("username", username);
        intent.putExtra("phone", phone);
        intent.putExtra("type", 0);
        intent.putExtra("favorite", isFavourite(phonebookContact));
        intent.putExtra("uid", uid);
        intent.putExtra("APPENDICES_EMAIL_ADDRESSES", emailsJson);
        mContext.startActivity(intent);
    }

    /**
     * If a different member is already expanded, it is collapsed first; then the tapped row is
     * recorded and redrawn. For example, with row 2 expanded, tapping row 5 redraws row 2 as
     * collapsed, sets selected to row 5's ID and currentPosition to 5, and redraws row 5. Tapping
     * the already expanded member only redraws it.
     */
    public void expandItem(View v) {
        Log.d(tag, "expandItem() called with: getPosition = [" + getPosition(v) + "]");
        int position = getPosition(v);
        if (position == NO_POSITION) {
            Log.e(tag, "expandItem: no position");
            return;
        } else {

            PhonebookContact phonebookContact = getItem(position);
            String memberId = phonebookContact.getFieldValue(PhonebookContact.ID);

            // selected is non-null here, because currentPosition only leaves NO_POSITION in the
            // same step that sets selected.
            if (currentPosition != NO_POSITION && !selected.equals(memberId)) {
                collapseItemOnPosition(currentPosition);
            }

            selected = memberId;
            currentPosition = position;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Clears the expanded state whichever row held it, and redraws only the tapped row.
     */
    public void collapseItem(View v) {
        Log.d(tag, "collapseItem() called with: getPosition = [" + getPosition(v) + "]");
        int position = getPosition(v);
        if (NO_POSITION == position) {
            Log.e(tag, "collapseItem: no position");
            return;
        } else {
            collapseItemOnPosition(position);
        }
    }

    /**
     * Both fields are cleared before the notify, so the rebind sees isSelected as false.
     */
    private void collapseItemOnPosition(int currentCollapsingPosition) {
        selected = "";
        currentPosition = NO_POSITION;

        adapter.notifyItemChanged(currentCollapsingPosition);
    }

    /**
     * Resolves a view inside a row to its view holder through the advrecyclerview helper. It
     * returns NO_POSITION for a null view, a view outside any holder, or a holder without a
     * current adapter position.
     */
    private int getPosition(View parentView) {
        if (parentView == null) {
            Log.e(tag, "getPosition: view null");
            return NO_POSITION;
        }
        RecyclerView.ViewHolder vh = RecyclerViewAdapterUtils.getViewHolder(parentView);
        if (vh == null) {
            Log.e(tag, "getPosition:  recycler view does not exist");
            return NO_POSITION;
        }
        int position = vh.getAdapterPosition();
        if (position == NO_POSITION) {
            Log.e(tag, "getPosition: no position");
            return NO_POSITION;
        }
        return position;
    }

    /**
     * Clears only the ID. currentPosition is kept, but isSelected then fails on the ID check.
     */
    public void resetSelected() {
        selected = "";
    }

    boolean isSelected(int position) {
        PhonebookContact phonebookContact = getItem(position);

        // Objects.equals tolerates the null selected value present before the first expand.
        return currentPosition == position && Objects.equals(selected, phonebookContact.getFieldValue(PhonebookContact.ID));
    }

    boolean isSelected(View v) {
        int position = getPosition(v);
        if (NO_POSITION == position) {
            Log.e(tag, "isSelected: no position");
            return false;
        }

        return isSelected(position);
    }


    /**
     * For local contacts, the local provider is asked first. For grid contacts, the check goes
     * straight to the phonebook manager.
     */
    boolean isFavourite(PhonebookContact phonebookContact) {
        if (phonebookContact.isLocalContact()) {
            LocalContactsProvider localContactsProvider = LocalContactsProvider.INSTANCE.get();
            if (localContactsProvider == null) {
                Log.w(tag, "Local contacts provider is null");
            } else {
                try {
                    return localContactsProvider.isFavorite(phonebookContact.getLocalContactId());
                } catch (IllegalStateException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                }
            }
        }
        // Falls back to the phonebook manager when the local lookup is unavailable
        return GridProvider.INSTANCE.obtain(mContext).getPhonebookManager().isFavouriteMember(phonebookContact);
    }

    /**
     * Returns true only for the final row. An unresolved view yields false.
     */
    boolean isLastItem(View view) {
        int position = getPosition(view);
        if (position == NO_POSITION) {
            return false;
        }

        return position == getItemCount() - 1;
    }
}
