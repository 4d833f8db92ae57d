package io.summa.coligo.grid.chat;

/**
 * A chat:message_status event: the new status and the server id of the message it applies to.
 */
public class ChatMessageStatus {

    private String status;
    private String statusId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The server id of the message whose status changed.
     */
    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }
}
