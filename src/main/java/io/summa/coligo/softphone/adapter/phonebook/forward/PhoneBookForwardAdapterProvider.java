/*
 * Holds the contact list behind the call-forward adapter and turns a chosen contact into a
 * forwarding request. setData loads either a plain list or a filtered source, whose full contact
 * list becomes the items. search replaces the items with that source's matches. itemsUpdated swaps
 * changed contacts in place by ID. setAdapter must come first, since setData, search and updates
 * all notify the adapter. Outcomes for a chosen contact reach the fragment through its callback
 * interface.
 */
package io.summa.coligo.softphone.adapter.phonebook.forward;

import android.content.Context;

import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.clients.PhonebookContactsFiltered;
import io.summa.coligo.grid.utils.PhonebookUtils;
import io.summa.coligo.softphone.adapter.ISearchAdapterProvider;
import io.summa.coligo.softphone.fragment.call.PhoneBookForwardFragment;
import io.summa.coligo.softphone.fragment.call.callback.PhoneBookForwardProviderCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class PhoneBookForwardAdapterProvider implements ISearchAdapterProvider<PhonebookContact> {

    public static final String TAG = PhoneBookForwardAdapterProvider.class.getSimpleName();
    private Context mContext;
    private List<PhonebookContact> mContacts;
    private PhonebookContactsFiltered mPhonebookContactsFiltered;
    private PhoneBookForwardAdapter mAdapter;
    private PhoneBookForwardProviderCallback mPhoneBookForwardProviderCallback;


    public PhoneBookForwardAdapterProvider(PhoneBookForwardFragment fragment) {
        mPhoneBookForwardProviderCallback = fragment;
        mContacts = new LinkedList<>();
        mContext = fragment.getContext();
    }

    @Override
    public int getItemCount() {
        // A null list, possible after setData is given null, counts as empty.
        return mContacts == null ? 0 : mContacts.size();
    }

    @Override
    public PhonebookContact getItem(int position) {

        // Null is returned only for a missing or empty list; an out-of-range position on a
        // non-empty list still throws.
        if (mContacts == null || mContacts.isEmpty()) {
            return null;
        }

        return mContacts.get(position);
    }

    @Override
    public void itemsUpdated(Collection<? extends PersistableModel> updatedModels) {
        // Only PhonebookContact models are applied; other models in the batch are ignored.
        for (PersistableModel model : updatedModels) {
            if (model instanceof PhonebookContact) {
                updateItem((PhonebookContact) model);
            }
        }
    }


    public void forwardCallOrShowDialogToChooseNumber(PhonebookContact contact) {

        // The contact's numbers JSON decides the outcome: no numbers reports that there is no
        // number, one number forwards at once, and two or more ask the fragment to choose. Each
        // outcome is silently skipped if there is no callback.
        String json = contact.getData(PhonebookContact.DATA_NUMBERS);
        ArrayList<String> phonesFromJson = PhonebookUtils.getPhonesFromJson(json, mContext);

        if (phonesFromJson.isEmpty()) {

            if (mPhoneBookForwardProviderCallback != null) {
                mPhoneBookForwardProviderCallback.phoneBookShowNoPhoneNumber();
            }
            return;
        }

        if (phonesFromJson.size() == 1) {
            // call right away
            if (mPhoneBookForwardProviderCallback != null) {
                mPhoneBookForwardProviderCallback.phoneBookForwardSelection(phonesFromJson.get(0));
            }

        } else {
            // show dialog to choose number
            if (mPhoneBookForwardProviderCallback != null) {
                mPhoneBookForwardProviderCallback.phoneBookForwardMultipleChoice(phonesFromJson);
            }
        }
    }


    /**
     * No filtered source exists until setData(PhonebookContactsFiltered) has run, so until then
     * the query is dropped and the list stays as it was.
     */
    public void search(String data) {

        if (mPhonebookContactsFiltered != null) {
            setData(mPhonebookContactsFiltered.search(data));
        }
    }

    public void setAdapter(PhoneBookForwardAdapter adapter) {
        mAdapter = adapter;
    }

    public void setData(List<PhonebookContact> contacts) {
        mContacts = contacts;
        mAdapter.notifyDataSetChanged();
    }

    public void setData(PhonebookContactsFiltered inPhonebookContactsFiltered) {

        mPhonebookContactsFiltered = inPhonebookContactsFiltered;
        mContacts = mPhonebookContactsFiltered.getAllContacts();

        mAdapter.notifyDataSetChanged();
    }

    public void updateItem(PhonebookContact item) {
        // A linear scan compares ID field values. Only the first match is replaced and redrawn,
        // and a contact that is not already listed is not added.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getFieldValue(PhonebookContact.ID).equals(item.getFieldValue(PhonebookContact.ID))) {
                mContacts.set(i, item);
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }



}
