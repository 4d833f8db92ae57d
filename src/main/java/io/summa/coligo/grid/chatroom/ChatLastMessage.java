/*
 * Gson model of a chat's last message. The top level holds the sender, a creation time string and
 * a Content. Content holds a type and a Data. Data holds the message type and a MessageData with
 * text, zoom, longitude, latitude, type, size and file_service_id. Fields without @SerializedName
 * are read under their Java names. ChatRoom keeps some of these values flattened under dotted keys
 * that follow this same nesting.
 */
package io.summa.coligo.grid.chatroom;

import com.google.gson.annotations.SerializedName;

public class ChatLastMessage {

    @SerializedName("content")
    private Content content;

    @SerializedName("created_at")
    private String createdAt;

    private String from;

    public String getFrom() {
        return from;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Content getContent() {
        return content;
    }

    public class Content {
        private String type;

        private Data data;

        public String getType() {
            return type;
        }

        public Data getData() {
            return data;
        }
    }

    public class Data {
        @SerializedName("message_type")
        private String messageType;

        /**
         * The JSON key "message_data" fills the field named data, which is read through
         * getMessageData.
         */
        @SerializedName("message_data")
        private MessageData data;

        public MessageData getMessageData() {
            return data;
        }

        public String getMessageType() {
            return messageType;
        }
    }

    public class MessageData {

        @SerializedName("text")
        private String text;

        /**
         * Primitive fields keep their Java default of 0 when the JSON lacks them, so a 0 here
         * cannot be told apart from an absent value.
         */
        private int zoom;

        @SerializedName("longitude")
        private double longitude;

        @SerializedName("latitude")
        private double latitude;

        private String type;

        private int size;

        @SerializedName("file_service_id")
        private String fileServiceId;

        public String getText() {
            return text;
        }

        public int getZoom() {
            return zoom;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public String getType() {
            return type;
        }

        public int getSize() {
            return size;
        }

        public String getFileServiceId() {
            return fileServiceId;
        }
    }
}
