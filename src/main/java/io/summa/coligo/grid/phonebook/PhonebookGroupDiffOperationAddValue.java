package io.summa.coligo.grid.phonebook;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a whole phonebook group added by a group_diff.
 */
public class PhonebookGroupDiffOperationAddValue {

    @SerializedName("group_id")
    private String groupId;

    private String name;

    private String type;

    /**
     * A JSON number is read as its text.
     */
    private String order;

    @SerializedName("user_id")
    private String user_id;

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getOrder() {
        return order;
    }

    public String getUser_id() {
        return user_id;
    }
}
