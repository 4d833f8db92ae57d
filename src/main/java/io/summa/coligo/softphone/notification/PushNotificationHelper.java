/*
 * Parses the JSON string stored under the "body" key of a Firebase push's data map into what the
 * app acts on: the content type, the service (chat or call), the call id and a chat message model.
 * Each method parses the body on its own with a new ObjectMapper, so they can be called in any
 * order. Each falls back to a default when a field is absent or parsing throws.
 */
package io.summa.coligo.softphone.notification;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.helper.MeetingsHelper;

import java.io.IOException;
import java.util.Map;

public class PushNotificationHelper {

    public static final String TAG = PushNotificationHelper.class.getSimpleName();

    /**
     * Return values of getServiceTypeFromPush, and the service extra values that
     * PushNotificationBroadcastReceiver matches.
     */
    public static final String CALL = "call";

    public static final String CHAT = "chat";

    public static final String MESSAGE_TYPE = "message";

    /**
     * Default returned by the type and service parsers whenever the body lacks the expected field
     * or value.
     */
    public static final String NOT_SUPPORTED = "not_supported";

    /**
     * Returns MESSAGE_TYPE only when body.content.type reads exactly "message", as in
     * {"content":{"type":"message"}}; any other type, a missing content object or an IOException
     * yields NOT_SUPPORTED.
     */
    public static String getTypeFromPush(RemoteMessage message) {
        String messageType = NOT_SUPPORTED;

        Map<String, String> data = message.getData();
        String body = data.get("body");
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode actualObj = mapper.readTree(body);

            if (actualObj != null) {
                JsonNode content = actualObj.get("content");
                if (content != null) {
                    JsonNode type = content.get("type");
                    if (type != null && type.asText().equals("message")) {
                        messageType = MESSAGE_TYPE;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getTypeFromPush: ", e);
        }

        return messageType;
    }

    /**
     * Maps the top-level "service" field onto CHAT or CALL: {"service":"chat"} gives CHAT, while
     * {"service":"sms"} or no service field gives NOT_SUPPORTED. Unlike the other parsers, this
     * one catches every Exception, not just IOException.
     */
    public static String getServiceTypeFromPush(RemoteMessage message) {
        String serviceType = NOT_SUPPORTED;

        Map<String, String> data = message.getData();
        String body = data.get("body");
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode actualObj = mapper.readTree(body);

            if (actualObj != null) {
                JsonNode service = actualObj.get("service");
                if (service != null) {
                    String serviceTypeString = service.asText();
                    if (serviceTypeString.equals(CHAT)) {
                        serviceType = CHAT;
                    } else if (serviceTypeString.equals(CALL)) {
                        serviceType = CALL;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return serviceType;
    }

    /**
     * Returns the text of the top-level "call_id" field, or null when the field is absent or an
     * IOException is thrown, so callers must handle null.
     */
    public static String getCallIdFromPush(RemoteMessage message) {
        String callId = null;

        Map<String, String> data = message.getData();
        String body = data.get("body");
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode actualObj = mapper.readTree(body);

            if (actualObj != null) {
                JsonNode service = actualObj.get("call_id");
                if (service != null) {
                    callId = service.asText();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getCallIdFromPush: ", e);
        }

        return callId;
    }

    /**
     * Builds the chat model field by field and leaves each missing field unset; the title is
     * preset to the unknown string resource and is not changed here.
     */
    public static PushNotificationChatModel getChatMessageFromPush(Context context, RemoteMessage message) {
        PushNotificationChatModel newMessageModel = new PushNotificationChatModel();
        newMessageModel.setTitle(context.getResources().getString(R.string.unknown));

        Map<String, String> data = message.getData();
        String body = data.get("body");
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode actualObj = mapper.readTree(body);

            if (actualObj != null) {
                JsonNode meetingId = actualObj.get("meeting_id");
                if (meetingId != null) {
                    newMessageModel.setMeetingId(meetingId.asText());
                }
                JsonNode from = actualObj.get("from");
                if (from != null) {
                    newMessageModel.setFrom(from.asText());
                }
                JsonNode content = actualObj.get("content");
                if (content != null) {
                    JsonNode contentData = content.get("data");
                    if (contentData != null) {
                        JsonNode localId = contentData.get("local_id");
                        if (localId != null) {
                            newMessageModel.setLocalId(localId.asText());
                        }
                        // Without a message_type the model is returned with no message text,
                        // because the switch below needs a type to pick the text.
                        JsonNode messageType = contentData.get("message_type");
                        if (messageType != null) {
                            newMessageModel.setMessageType(messageType.asText());
                        } else {
                            return newMessageModel;
                        }
                        JsonNode messageData = contentData.get("message_data");
                        if (messageData != null) {
                            // Only text messages keep their own text; image, audio, video,
                            // location and file messages get a fixed resource string instead, and
                            // an unlisted type leaves the text unset.
                            switch (newMessageModel.getMessageType()) {
                                case "text": {
                                    JsonNode textData = messageData.get("text");
                                    if (textData != null) {
                                        // A text that is a meeting invite gets the generic meeting
                                        // string as its text and keeps the original text as the
                                        // meeting URL.
                                        if (MeetingsHelper.isMeetingInvite(textData.asText())) {
                                            newMessageModel.setMessageText(context.getResources().getString(R.string.notification_meeting_message));
                                            newMessageModel.setMeetingUrl(textData.asText());
                                        } else {
                                            newMessageModel.setMessageText(textData.asText());
                                        }
                                    }
                                    break;
                                }
                                case "image":
                                    newMessageModel.setMessageText(context.getResources().getString(R.string.notification_image_message));
                                    break;
                                case "audio":
                                    newMessageModel.setMessageText(context.getResources().getString(R.string.notification_audio_message));
                                    break;
                                case "video":
                                    newMessageModel.setMessageText(context.getResources().getString(R.string.notification_video_message));
                                    break;
                                case "location":
                                    newMessageModel.setMessageText(context.getResources().getString(R.string.notification_location_message));
                                    break;
                                case "file":
                                    newMessageModel.setMessageText(context.getResources().getString(R.string.notification_file_message));
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // When readTree throws, no field has been set yet, so the model comes back with only
            // the preset title.
            Log.e(TAG, "getChatMessageFromPush: ", e);
        }

        return newMessageModel;
    }
}
