package io.summa.coligo.grid.phonebook;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a whole phonebook contact added by a contact_diff. The main group is read from
 * "main_group_id", the key a contact of phonebook_full has, or else from "group_id".
 */
public class PhonebookContactDiffOperationAddValue {

    @SerializedName("contact_id")
    private String contactId;

    @SerializedName(value = PhonebookContact.MAIN_GROUP_ID, alternate = {"group_id"})
    private String groupId;

    @SerializedName("user_id")
    private String userId;

    private PhonebookContactDataDiffOperationAddValue data;

    public String getContactId() {
        return contactId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public PhonebookContactDataDiffOperationAddValue getData() {
        return data;
    }
}
