package io.summa.coligo.grid.phonebook;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a phonebook membership added by a member_diff: a contact put into a group.
 */
public class PhonebookMemberDiffOperationAddValue {

    @SerializedName("contact_id")
    private String contactId;

    @SerializedName("group_id")
    private String groupId;

    public String getContactId() {
        return contactId;
    }

    public String getGroupId() {
        return groupId;
    }
}
