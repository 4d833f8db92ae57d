/*
 * Join parameters for a roster channel. They carry three integer diff values, for groups, members
 * and users, alongside the channel id handled by CommonJoinParams. The string constants name the
 * matching keys, plus a diff index key.
 */
package io.summa.coligo.grid.roster;

import io.summa.coligo.grid.base.CommonJoinParams;

public class RosterJoinParams extends CommonJoinParams {
    public static final String GROUP_DIFF = "roster_groups";
    public static final String MEMBER_DIFF = "roster_members";
    public static final String USER_DIFF = "roster_users";
    public static final String DIFF_INDEX = "diff_index";

    /**
     * Stored as given without range checks, so negative or zero values pass through unchanged.
     */
    private final int groupDiff;
    private final int memberDiff;
    private final int userDiff;

    public RosterJoinParams(String channelId, int groupDiff, int memberDiff, int userDiff) {
        super(channelId);
        // Every instance starts with refresh off and cache persistence on, before the diff values
        // are assigned.
        this.setRefresh(false);
        this.setPersistCache(true);
        this.groupDiff = groupDiff;
        this.memberDiff = memberDiff;
        this.userDiff = userDiff;
    }

    public int getMemberDiff() {
        return memberDiff;
    }

    public int getGroupDiff() {
        return groupDiff;
    }

    public int getUserDiff() {
        return userDiff;
    }
}
