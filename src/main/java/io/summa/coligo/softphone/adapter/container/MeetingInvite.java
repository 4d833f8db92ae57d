package io.summa.coligo.softphone.adapter.container;

/**
 * The "invite to meeting" row of another user's profile; it carries that user's roster id.
 */
public class MeetingInvite {

    private final String rosterUserId;

    public MeetingInvite(String rosterUserId) {
        this.rosterUserId = rosterUserId;
    }

    public String getRosterUserId() {
        return rosterUserId;
    }
}
