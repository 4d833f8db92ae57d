package io.summa.coligo.grid.roster;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a roster membership added by a member_diff: a user put into a group.
 */
public class RosterMemberDiffOperationAddValue {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("group_id")
    private String groupId;

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }
}
