/*
 * Shows the phonebook as a searchable list from which the user picks a number to forward the
 * current call to. onCreateView inflates the shared roster layout, and init builds the adapter
 * provider, the adapter and a filtered phonebook client. onStart subscribes to the client,
 * registers it with the phonebook manager and loads data, and onStop undoes each of those steps.
 * Insert and update callbacks are posted to the UI thread before they touch the provider. A tapped
 * contact comes back through the provider callback methods, which show a toast, show a number
 * chooser or pass one number to the host activity.
 */
package io.summa.coligo.softphone.fragment.call;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.phonebook.clients.Phonebook;
import io.summa.coligo.grid.phonebook.clients.PhonebookContactsFiltered;
import io.summa.coligo.grid.phonebook.clients.PhonebookContactsFilteredClient;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.phonebook.forward.PhoneBookForwardAdapter;
import io.summa.coligo.softphone.adapter.phonebook.forward.PhoneBookForwardAdapterProvider;
import io.summa.coligo.softphone.fragment.BaseFragment;
import io.summa.coligo.softphone.fragment.call.callback.PhoneBookForwardCallback;
import io.summa.coligo.softphone.fragment.call.callback.PhoneBookForwardProviderCallback;
import io.summa.coligo.softphone.helper.CommonHelper;
import io.summa.coligo.softphone.widget.CustomRecyclerView;
import io.summa.coligo.softphone.widget.SearchableEditText;
import io.summa.coligo.softphone.widget.dialog.ForwardPhoneBookDialogFragment;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Lists phonebook contacts so the current call can be forwarded blind to one of their numbers.
 * The host activity must implement PhoneBookForwardCallback. It uses the same screen as
 * RosterForwardFragment: toolbar, search field and list.
 */
public class PhoneBookForwardFragment extends BaseFragment implements PhoneBookForwardProviderCallback {

    public static final String TAG = PhoneBookForwardFragment.class.getSimpleName();

    private CustomRecyclerView mRecyclerView;
    private SearchableEditText mSearchableEditText;
    private TextView mTVEmptyList;
    private View mVSearchPanel;
    private Toolbar mToolbar;

    private PhoneBookForwardAdapterProvider mPhoneBookForwardAdapterProvider;
    private PhoneBookForwardAdapter mPhoneBookForwardAdapter;
    private PhoneBookForwardCallback mPhoneBookForwardCallback;
    /**
     * Created in init, so it stays null until the first onCreateView; onStop guards against that.
     */
    private PhonebookContactsFilteredClient mContactsFilteredClient;

    /**
     * Both typing and the clear button end in handlePhoneBookSearch, the clear button with an
     * empty query; focus changes need no action.
     */
    private SearchableEditText.SearchableListener searchableListener =
            new SearchableEditText.SearchableListener() {
                @Override
                public void onTextChanged(CharSequence text) {
                    handlePhoneBookSearch(text.toString());
                }

                @Override
                public void onClearText() {
                    handlePhoneBookSearch("");
                }

                @Override
                public void onFocusChanged(boolean gainFocus) {

                }
            };

    /**
     * The client got a new copy of the phonebook, so the list is loaded again on the UI thread.
     */
    private DataClientInsertCallback dataClientInsertCallback = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            // The callback can fire after the fragment is detached, when getActivity returns null,
            // so there is no UI thread to post to and the event is dropped.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initPhoneBookGet();
                }
            });
        }
    };

    /**
     * Changed items are handed to the provider instead of reloading the whole phonebook.
     */
    private DataClientItemsUpdateCallback dataClientItemsUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(final Collection<? extends PersistableModel> instances) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPhoneBookForwardAdapterProvider != null) {
                        mPhoneBookForwardAdapterProvider.itemsUpdated(instances);
                    }
                }
            });
        }
    };

    public static PhoneBookForwardFragment newInstance() {
        return new PhoneBookForwardFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is the context here; holding it as the callback is how a chosen
            // number reaches the call screen.
            mPhoneBookForwardCallback = (PhoneBookForwardCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
            // Rethrown with a message naming the missing interface, so a wrong host fails at
            // attach rather than at the first selection.
            throw new ClassCastException(context.toString() + " must implement " + PhoneBookForwardCallback.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Once cleared, the fragment keeps no reference to the activity, and
        // phoneBookForwardSelection does nothing.
        mPhoneBookForwardCallback = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The roster forward layout is reused, which is why the view ids carry roster names.
        View view = inflater.inflate(R.layout.roster_forward_fragment_layout, container, false);
        mRecyclerView = view.findViewById(R.id.rvRoster);
        mSearchableEditText = view.findViewById(R.id.etRosterSearch);
        mTVEmptyList = view.findViewById(R.id.tvEmptyList);
        mVSearchPanel = view.findViewById(R.id.searchPanel);
        mToolbar = view.findViewById(R.id.tbRosterForwardFragment);
        init();
        return view;
    }

    private void init() {
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow behaves like the system back key.
                getActivity().onBackPressed();
            }
        });

        mVSearchPanel.setBackgroundColor(getResources().getColor(R.color.slate_grey));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setEmptyView(mTVEmptyList);

        // The provider reports a tapped contact back to this fragment as a provider callback.
        mPhoneBookForwardAdapterProvider = new PhoneBookForwardAdapterProvider(this);
        mPhoneBookForwardAdapter = new PhoneBookForwardAdapter(mPhoneBookForwardAdapterProvider);
        mRecyclerView.setAdapter(mPhoneBookForwardAdapter);

        mSearchableEditText.setListener(searchableListener);
        // A new client is made for each view; it is subscribed and registered only in onStart.
        mContactsFilteredClient = new PhonebookContactsFilteredClient();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The search box starts empty on each start, so initPhoneBookGet finds no text and applies
        // no filter.
        resetSearch();
        // Each subscribe here and the registerClient below are undone by onStop, which keeps them
        // balanced across repeated start and stop cycles.
        mContactsFilteredClient.subscribe(dataClientInsertCallback);
        mContactsFilteredClient.subscribe(dataClientItemsUpdateCallback);
        getGrid().getPhonebookManager().registerClient(mContactsFilteredClient);
        // The client may already hold the phonebook when it is registered again.
        initPhoneBookGet();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null when onStop runs without any view ever having been created, since the client comes
        // from init.
        if (mContactsFilteredClient != null) {
            mContactsFilteredClient.unsubscribe(dataClientInsertCallback);
            mContactsFilteredClient.unsubscribe(dataClientItemsUpdateCallback);
            getGrid().getPhonebookManager().unregisterClient(mContactsFilteredClient);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRecyclerView != null) {
            // Unhooks the adapter from the recycler before the view references are dropped.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mSearchableEditText = null;
        mTVEmptyList = null;
        mVSearchPanel = null;
        mToolbar = null;
    }

    /**
     * Asks the client for the phonebook. The result replaces the provider's data and, if the
     * search box holds text, is filtered by that text at once.
     */
    void initPhoneBookGet() {
        mContactsFilteredClient.obtain(new DataProviderObtainingCallback<Phonebook>() {
            @Override
            public void onSuccess(Phonebook phonebook) {
                // The cast relies on the filtered client delivering a PhonebookContactsFiltered.
                mPhoneBookForwardAdapterProvider.setData((PhonebookContactsFiltered) phonebook);
                // A search typed before the data arrived is applied to the new data.
                if (mSearchableEditText != null && mSearchableEditText.getText() != null
                        && mSearchableEditText.getText().length() > 0) {
                    mPhoneBookForwardAdapterProvider.search(mSearchableEditText.getText().toString());
                }
                if (mRecyclerView != null) {
                    // Setting the same adapter again makes the recycler rebuild its rows from the
                    // new data; the null check covers a result that arrives after onDestroyView.
                    mRecyclerView.setAdapter(mPhoneBookForwardAdapter);
                }
            }

            @Override
            public void onError(String error) {
                // A failed load is only logged, and the list keeps whatever it showed before.
                Log.d(TAG, "onError() called with: message = [" + error + "]");
            }
        });
    }

    private void handlePhoneBookSearch(String text) {
        if (mPhoneBookForwardAdapter != null) {
            // Search goes through the adapter rather than the provider; before init the adapter is
            // null and typing is ignored.
            mPhoneBookForwardAdapter.search(text);
        }
    }

    public void resetSearch() {
        if (mSearchableEditText != null) {
            // With the view destroyed the field is null and nothing happens.
            mSearchableEditText.getText().clear();
        }
    }

    //region PhoneBookForwardProviderCallback
    @Override
    public void phoneBookShowNoPhoneNumber() {
        // Shown when the chosen contact has no number to forward to.
        CommonHelper.getInstance().showToast(getContext(), R.string.no_phone_numbers_found);
    }

    @Override
    public void phoneBookForwardMultipleChoice(ArrayList<String> phoneNumbers) {
        // A dialog is not shown into a finishing activity, so the choice is dropped.
        if (isActivityFinishing()) {
            return;
        }
        ForwardPhoneBookDialogFragment dialogFragment =
                ForwardPhoneBookDialogFragment.newInstance(phoneNumbers, this);
        // The child fragment manager ties the dialog to this fragment's lifecycle.
        dialogFragment.show(getChildFragmentManager(), ForwardPhoneBookDialogFragment.class.getSimpleName());
    }

    @Override
    public void phoneBookForwardSelection(String phoneNumber) {
        Log.d(TAG, "phoneBookForwardSelection() called with: phoneNumber = [" + phoneNumber + "]");
        if (mPhoneBookForwardCallback != null) {
            // Hands the number to the host activity, which does the forward; after onDetach the
            // selection is lost.
            mPhoneBookForwardCallback.onPhoneBookForwardCall(phoneNumber);
        }
    }
    //endregion
}
