package io.summa.coligo.grid.roster;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a whole roster group added by a group_diff; the keys are those of
 * {@link RosterGroup}.
 */
public class RosterGroupDiffOperationAddValue {

    @SerializedName(RosterGroup.ID)
    private String groupId;

    @SerializedName(RosterGroup.NAME)
    private String name;

    @SerializedName(RosterGroup.OWNER_ID)
    private String ownerId;

    @SerializedName(RosterGroup.TYPE)
    private String type;

    /**
     * A JSON number is read as its text.
     */
    @SerializedName(RosterGroup.ORDER)
    private String order;

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getType() {
        return type;
    }

    public String getOrder() {
        return order;
    }
}
