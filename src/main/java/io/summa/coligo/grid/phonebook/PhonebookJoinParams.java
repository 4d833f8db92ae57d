/*
 * Carries the phonebook join parameters: the user locale plus three int diff values for contacts,
 * groups and members.
 */
package io.summa.coligo.grid.phonebook;

import io.summa.coligo.grid.base.CommonJoinParams;

public class PhonebookJoinParams extends CommonJoinParams {
    public final static String DIFF_INDEX = "diff_index";

    public final static String USER_DIFF = "phonebook_contacts";
    public final static String GROUP_DIFF = "phonebook_groups";
    public final static String MEMBER_DIFF = "phonebook_members";

    private final int userDiff;
    private final int groupDiff;
    private final int memberDiff;

    /**
     * Arguments arrive in group, member, contact order, and the contact value is stored as
     * userDiff; refresh is switched off and cache persistence on at construction.
     */
    public PhonebookJoinParams(final String userLocale, final int phonebookGroupDiff, final int phonebookMemberDiff, final int phonebookContactDiff) {
        super(userLocale);
        setRefresh(false);
        setPersistCache(true);
        groupDiff = phonebookGroupDiff;
        memberDiff = phonebookMemberDiff;
        userDiff = phonebookContactDiff;
    }

    public int getMemberDiff() {
        return memberDiff;
    }

    public int getGroupDiff() { return groupDiff; }

    public int getUserDiff() {
        return userDiff;
    }
}
