package io.summa.coligo.grid.meetings;

/**
 * Invite and join URLs return directly; the host URL arrives through a callback.
 */
public interface IMeetingsManager {

    String getInviteMeetingUrl();
    String getJoinMeetingUrl(String params);
    void getHostMeetingUrl(GetMeetingUrlCallback callback);
    boolean isMeetingRoomOwner(String params);
}
