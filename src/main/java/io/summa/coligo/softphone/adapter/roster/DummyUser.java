package io.summa.coligo.softphone.adapter.roster;

import io.summa.coligo.grid.roster.RosterUser;

/**
 * Placeholder roster user with a fixed id
 */

public class DummyUser extends RosterUser {


    /**
     * Every DummyUser gets this same ID.
     */
    private static final String DUMMY_ITEM_ID = "8b913804-7387-43b0-ac01-4d76784bee31";

    public DummyUser() {
        setFieldValue(ID, DUMMY_ITEM_ID);
    }
}
