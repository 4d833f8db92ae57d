/*
 * Gson model of a membership diff value pairing a user ID with a group ID.
 */
package io.summa.coligo.grid.roster;

import com.google.gson.annotations.SerializedName;

public class RosterMemberDiffOperationValue {

    @SerializedName("user_id")
    String userId;

    @SerializedName("group_id")
    String groupId;
}
