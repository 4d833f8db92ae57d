package io.summa.coligo.softphone.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat push as read from the FCM data "body" by PushNotificationHelper.getChatMessageFromPush:
 * meeting_id, from, content.data.local_id, message_type and the displayable text, plus the
 * title resolved from the chat list and, for meeting invites, the meeting URL. It travels as a
 * Parcelable extra of the push broadcast to AppService, which posts the notification.
 */
public class PushNotificationChatModel implements Parcelable {

    private String title;
    private String meetingId;
    private String from;
    private String localId;
    private String messageType;
    private String messageText;
    private String meetingUrl;

    public PushNotificationChatModel() {
    }

    protected PushNotificationChatModel(Parcel in) {
        title = in.readString();
        meetingId = in.readString();
        from = in.readString();
        localId = in.readString();
        messageType = in.readString();
        messageText = in.readString();
        meetingUrl = in.readString();
    }

    public static final Creator<PushNotificationChatModel> CREATOR = new Creator<PushNotificationChatModel>() {
        @Override
        public PushNotificationChatModel createFromParcel(Parcel in) {
            return new PushNotificationChatModel(in);
        }

        @Override
        public PushNotificationChatModel[] newArray(int size) {
            return new PushNotificationChatModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads them.
        dest.writeString(title);
        dest.writeString(meetingId);
        dest.writeString(from);
        dest.writeString(localId);
        dest.writeString(messageType);
        dest.writeString(messageText);
        dest.writeString(meetingUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMeetingUrl() {
        return meetingUrl;
    }

    public void setMeetingUrl(String meetingUrl) {
        this.meetingUrl = meetingUrl;
    }
}
