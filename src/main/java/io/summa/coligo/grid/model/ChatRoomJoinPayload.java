package io.summa.coligo.grid.model;

/**
 * The response of a chat room join: the member id of the user in the room and the meeting
 * (chat) id the join applies to.
 */
public class ChatRoomJoinPayload {

    private String memberId;
    private String meetingId;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }
}
