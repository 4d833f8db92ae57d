/*
 * Turns failures into GridError objects. A static table, built once at class load, maps local
 * numeric codes to fixed messages. build reads that table, while the transform overloads pull a
 * code, reason or description out of an envelope's payload.response node. When nothing usable is
 * present, they fall back to UNCOVERED_ERROR or SERVER_ERROR with the text "Error occurred.". The
 * Context overload can also swap the description for an app string resource named after an
 * eight-character server code.
 */
package io.summa.coligo.grid.error;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.phoenix.Envelope;

import java.util.HashMap;

public class ErrorBuilder {

    /**
     * Fallback code for errors the server payload does not describe; it has no message in
     * mErrorCodeMap, so build with it yields a null message.
     */
    public final static String UNCOVERED_ERROR = "10000";

    /*
     * 10500 - Network specific errors.
     */
    public final static String NO_INTERNET_CONNECTION = "10500";
    /**
     * These authentication input codes are declared under the 10500 heading but use 106xx.
     */
    public final static String WRONG_CREDENTIALS = "10603";
    public final static String EMPTY_URL = "10600";
    public final static String EMPTY_USER_PASS = "10601";
    public final static String EMPTY_USER_PASS_TOKEN = "10604";
    /**
     * Substituted whenever the server sends an empty code or answers with only a reason or
     * description; it has no entry in the message table.
     */
    public final static String SERVER_ERROR = "10602";

    /*
    * Auth token error codes.
    */
    public final static String TOKEN_EXPIRED = "YFZ01006";
    public final static String TOKEN_INVALID = "YFZ01007";
    public final static String TOKEN_REFRESH_EXPIRED = "KFoC3001";
    /**
     * Shares its value with TOKEN_REFRESH_EXPIRED, so a code comparison cannot tell the two apart.
     */
    public final static String TOKEN_REFRESH_INVALID = "KFoC3001";

    /*
    * 10100 - Specific error codes for mapping channel.
    */
    public final static String MAPPING_CHANNEL_ERROR = "10100";
    /**
     * As in most channel groups below, a general code ending in 00 is paired with an io variant
     * ending in 01.
     */
    public final static String MAPPING_CHANNEL_IO_ERROR = "10101";

    /*
    * 10200 - Specific error codes for settings channel.
    */
    public final static String SETTINGS_CHANNEL_ERROR = "10200";
    public final static String SETTINGS_CHANNEL_IO_ERROR = "10201";

    /*
    * 10300 - Specific error codes for sopho channel.
    */
    public final static String SOPHO_CHANNEL_ERROR = "10300";
    public final static String SOPHO_CHANNEL_IO_ERROR = "10301";
    /**
     * Although grouped with the sopho channel, these three use the 118xx range.
     */
    public final static String SOPHO_NO_ENDPOINT = "11800";
    public final static String SOPHO_CHANNEL_SOPHO_PARAMS_NOT_COMPLETE = "11801";
    public final static String SOPHO_CHANNEL_DISABLED = "11802";

    /*
     * 10400 - Socket error codes.
     */
    public final static String SOCKET_ERROR = "10400";
    public final static String SOCKET_CLOSE = "10401";
    /**
     * Uses 12100, outside the 104xx socket range.
     */
    public final static String SOCKET_CLOSING = "12100";
    public final static String SOCKET_ALREADY_CONNECTED = "10402";

    /*
     * 10800 - Specific error codes for alerter channel.
     */
    public final static String ALERTER_CHANNEL_ERROR = "10800";
    public final static String ALERTER_CHANNEL_IO_ERROR = "10801";

    /*
     * 10900 - Specific error codes for presence channel.
     */
    public final static String PRESENCE_CHANNEL_ERROR = "10900";
    public final static String PRESENCE_CHANNEL_IO_ERROR = "10901";

    /*
    * 11000 - Specific error codes for avatar channel.
    */
    public final static String AVATAR_CHANNEL_ERROR = "11000";
    public final static String AVATAR_CHANNEL_IO_ERROR = "11001";
    public final static String AVATAR_DOWNLOAD_FAILED = "11002";

    /*
    * 11100 - Specific error codes for roster channel.
    */
    public final static String ROSTER_CHANNEL_ERROR = "11100";
    public final static String ROSTER_CHANNEL_IO_ERROR = "11101";
    /**
     * The two roster presence codes have no entry in mErrorCodeMap, so build returns them with a
     * null message.
     */
    public final static String ROSTER_PRESENCE_CHANNEL_ERROR = "11102";
    public final static String ROSTER_PRESENCE_CHANNEL_IO_ERROR = "11103";

    /*
     * 10700 - Specific error codes for call channel.
     */
    public final static String CALL_ERROR = "10700";
    /**
     * Call codes run consecutively from 10701 to 10712 after the general 10700.
     */
    public final static String CALL_ADD_ERROR = "10701";
    public final static String CALL_HOLD_ERROR = "10702";
    public final static String CALL_UNHOLD_ERROR = "10703";
    public final static String CALL_TOGGLE_ERROR = "10704";
    public final static String CALL_ANSWER_ERROR = "10705";
    public final static String CALL_WEB_RTC_ERROR = "10706";
    public final static String CALL_DOES_NOT_EXIST = "10707";
    public final static String CALL_CALLING_SELF_ERROR = "10708";
    public final static String CALL_BLIND_TRANSFER_ERROR = "10709";
    public final static String CALL_UNHOLD_WHILE_GSM_ACTIVE = "10710";
    public final static String CALL_ATTENDED_TRANSFER_ERROR = "10711";
    public final static String CALL_UNABLE_TO_ATTENDED_TRANSFER = "10712";

    /*
    * 11200 - Specific error codes for phonebook channel.
    */
    public final static String PHONEBOOK_CHANNEL_ERROR = "11200";
    public final static String PHONEBOOK_CHANNEL_IO_ERROR = "11201";

    /*
     * 11600 - Specific error codes for profile channel.
     */
    public final static String PROFILE_CHANNEL_ERROR = "11600";
    public final static String PROFILE_CHANNEL_IO_ERROR = "11601";

    /**
     * Its message equals the default text that the transform methods use as a literal.
     */
    public final static String ERROR_OCCURRED = "11500";
    /*
     * 11400 - Specific error codes for auth channel.
    */
    public final static String AUTH_CHANNEL_ERROR = "11400";
    public final static String AUTH_CHANNEL_IO_ERROR = "11401";

    /*
     * 11700 - Specific error codes for notification channel.
    */
    public final static String NOTIFICATION_CHANNEL_ERROR = "11700";
    public final static String NOTIFICATION_CHANNEL_IO_ERROR = "11701";

    /*
     * 11900 - Specific error codes for status channel.
     */
    public final static String STATUS_CHANNEL_ERROR = "11900";
    public final static String STATUS_CHANNEL_IO_ERROR = "11901";

    /*
     * 12000 - Specific error codes for drive channel.
     */
    public final static String DRIVE_CHANNEL_ERROR = "12000";
    public final static String DRIVE_CHANNEL_IO_ERROR = "12001";

    /*
     * 12200 - Specific error codes for meetings channel.
     */
    public final static String MEETINGS_CHANNEL_ERROR = "12200";
    public final static String MEETINGS_CHANNEL_IO_ERROR = "12201";

    /*
     * 113xx - Specific error codes for chat room
     */
    public final static String CHAT_MANAGEMENT_CHANNEL_ERROR = "11307";
    public final static String CHAT_MANAGEMENT_CHANNEL_IO_ERROR = "11309";
    public final static String CHAT_ROOM_CHANNEL_ERROR = "11304";
    public final static String CHAT_ROOM_CHANNEL_IO_ERROR = "11305";
    public final static String CHAT_ROOM_CHANNEL_ALREADY_CONNECTED = "11310";
    public final static String CHAT_ROOM_CHANNEL_DISCONNECT_PREVIOUS = "11311";
    public final static String CHAT_ROOM_CHANNEL_DISCONNECTED = "11312";

    public final static String CHAT_FILE_UPLOAD_ERROR = "11300";
    public final static String CHAT_FILE_UPLOAD_ERROR_REMOVE_MESSAGE = "11313";
    public final static String CHAT_FILE_DOWNLOAD_ERROR = "11301";
    public final static String CHAT_START_COMMAND_ERROR = "11302";
    /**
     * No message is registered for this code, so build gives it a null message.
     */
    public final static String CHAT_NOT_STARTED = "11303";
    public final static String CHAT_COULD_NOT_PULL_HISTORY = "11306";
    public final static String CHAT_ROOM_CHANNEL_SET_SEEN_ERROR = "11308";

    public final static String CHAT_UNSUPPORTED_FILE_TYPE = "11314";
    public final static String CHAT_UNSUPPORTED_FILE_SIZE = "11315";

    /**
     * Filled by the static block and read by build and transform(Envelope, String); a code with no
     * entry gives null from get.
     */
    private static HashMap<String, String> mErrorCodeMap = new HashMap<>();

    static {
        // The order of puts does not matter for lookups, except that a repeated key would keep
        // only its last message.
        mErrorCodeMap.put(ERROR_OCCURRED, "Error occurred.");
        // 101xx - Mapping channel
        mErrorCodeMap.put(MAPPING_CHANNEL_ERROR, "Mapping channel error.");
        mErrorCodeMap.put(MAPPING_CHANNEL_IO_ERROR, "Mapping channel error io exception.");
        // 102xx - Settings channel
        mErrorCodeMap.put(SETTINGS_CHANNEL_ERROR, "Home settings error.");
        mErrorCodeMap.put(SETTINGS_CHANNEL_IO_ERROR, "Home settings error io exception.");
        // 103xx - Sopho channel
        mErrorCodeMap.put(SOPHO_CHANNEL_ERROR, "Sopho channel error.");
        mErrorCodeMap.put(SOPHO_CHANNEL_IO_ERROR, "Sopho channel error io exception.");
        mErrorCodeMap.put(SOPHO_NO_ENDPOINT, "No softphone login parameters provided.");
        mErrorCodeMap.put(SOPHO_CHANNEL_SOPHO_PARAMS_NOT_COMPLETE, "Sopho parameters are not fully provided.");
        mErrorCodeMap.put(SOPHO_CHANNEL_DISABLED, "Sopho is disabled.");
        // 104xx - Socket
        mErrorCodeMap.put(SOCKET_ERROR, "Socket error.");
        mErrorCodeMap.put(SOCKET_CLOSE, "Socket close.");
        mErrorCodeMap.put(SOCKET_CLOSING, "Socket closing.");
        mErrorCodeMap.put(SOCKET_ALREADY_CONNECTED, "Socket already connected or connecting.");
        // 105xx - No internet connection
        mErrorCodeMap.put(NO_INTERNET_CONNECTION, "There is no internet connection.");
        // 106xx - Auth error codes
        mErrorCodeMap.put(WRONG_CREDENTIALS, "Wrong credentials.");
        mErrorCodeMap.put(EMPTY_URL, "Empty url.");
        mErrorCodeMap.put(EMPTY_USER_PASS, "Empty username or password.");
        mErrorCodeMap.put(EMPTY_USER_PASS_TOKEN, "Empty token.");
        // 108xx - Alerter channel
        mErrorCodeMap.put(ALERTER_CHANNEL_ERROR, "Alerter channel error.");
        mErrorCodeMap.put(ALERTER_CHANNEL_IO_ERROR, "Alerter channel io error.");
        // 110xx - Avatar channel
        mErrorCodeMap.put(AVATAR_CHANNEL_ERROR, "Avatar channel error.");
        mErrorCodeMap.put(AVATAR_CHANNEL_IO_ERROR, "Avatar channel io error.");
        // 111xx - Roster channel
        mErrorCodeMap.put(ROSTER_CHANNEL_ERROR, "Roster channel error.");
        mErrorCodeMap.put(ROSTER_CHANNEL_IO_ERROR, "Roster channel io error.");
        // 109xx - Presence channel
        mErrorCodeMap.put(PRESENCE_CHANNEL_ERROR, "Presence channel error.");
        mErrorCodeMap.put(PRESENCE_CHANNEL_IO_ERROR, "Presence channel io error.");
        // call errors
        mErrorCodeMap.put(CALL_DOES_NOT_EXIST, "Call does not exist.");
        mErrorCodeMap.put(CALL_ADD_ERROR, "There was an error while adding a call.");
        mErrorCodeMap.put(CALL_UNHOLD_WHILE_GSM_ACTIVE, "Attempting to un hold while gsm call is active.");
        mErrorCodeMap.put(CALL_UNABLE_TO_ATTENDED_TRANSFER, "Unable to make an attended transfer.");
        mErrorCodeMap.put(CALL_TOGGLE_ERROR, "Unable to toggle the calls.");
        mErrorCodeMap.put(CALL_HOLD_ERROR, "Unable to put the call on hold.");
        mErrorCodeMap.put(CALL_UNHOLD_ERROR, "Unable to unhold the call.");
        // Shares its text with CALL_UNABLE_TO_ATTENDED_TRANSFER, so the message alone does not
        // show which code occurred.
        mErrorCodeMap.put(CALL_ATTENDED_TRANSFER_ERROR, "Unable to make an attended transfer.");
        mErrorCodeMap.put(CALL_BLIND_TRANSFER_ERROR, "Unable to make a blind transfer.");
        mErrorCodeMap.put(CALL_ERROR, "Unable to make a call.");
        mErrorCodeMap.put(CALL_WEB_RTC_ERROR, "WebRTC errored while creating a call.");
        mErrorCodeMap.put(CALL_ANSWER_ERROR, "Unable to answer a call.");
        mErrorCodeMap.put(CALL_CALLING_SELF_ERROR, "Calling self error.");
        // 112xx - PhonebookDefault channel
        mErrorCodeMap.put(PHONEBOOK_CHANNEL_ERROR, "PhonebookDefault channel error");
        mErrorCodeMap.put(PHONEBOOK_CHANNEL_IO_ERROR, "PhonebookDefault channel io error");
        // 116xx - Profile channel
        mErrorCodeMap.put(PROFILE_CHANNEL_ERROR, "Profile channel error");
        mErrorCodeMap.put(PROFILE_CHANNEL_IO_ERROR, "Profile channel io error");
        // 114xx - Auth channel
        mErrorCodeMap.put(AUTH_CHANNEL_ERROR, "Auth channel error");
        mErrorCodeMap.put(AUTH_CHANNEL_IO_ERROR, "Auth channel io error");
        // 110xx - Avatar channel
        mErrorCodeMap.put(AVATAR_DOWNLOAD_FAILED, "Avatar download failed.");
        // 117xx - Notification channel
        mErrorCodeMap.put(NOTIFICATION_CHANNEL_ERROR, "Notification channel error.");
        mErrorCodeMap.put(NOTIFICATION_CHANNEL_IO_ERROR, "Notification channel error io exception.");
        // 119xx - Status channel
        mErrorCodeMap.put(STATUS_CHANNEL_ERROR, "Status channel error");
        mErrorCodeMap.put(STATUS_CHANNEL_IO_ERROR, "Status channel io error");
        // 120xx - Drive channel
        mErrorCodeMap.put(DRIVE_CHANNEL_ERROR, "Drive channel error.");
        mErrorCodeMap.put(DRIVE_CHANNEL_IO_ERROR, "Drive channel io error.");
        // 122xx - Meetings channel
        mErrorCodeMap.put(MEETINGS_CHANNEL_ERROR, "Meetings channel error.");
        mErrorCodeMap.put(MEETINGS_CHANNEL_IO_ERROR, "Meetings channel io error.");

        // 113xx - ChatRoom channel
        mErrorCodeMap.put(CHAT_MANAGEMENT_CHANNEL_ERROR, "ChatRoom management channel error");
        mErrorCodeMap.put(CHAT_MANAGEMENT_CHANNEL_IO_ERROR, "ChatRoom management channel io error");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_ERROR, "ChatRoom channel error");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_IO_ERROR, "ChatRoom channel io error");

        mErrorCodeMap.put(CHAT_FILE_UPLOAD_ERROR, "Chat file upload error.");
        mErrorCodeMap.put(CHAT_FILE_DOWNLOAD_ERROR, "Chat file download error.");
        mErrorCodeMap.put(CHAT_START_COMMAND_ERROR, "ChatRoom start command error.");

        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_ALREADY_CONNECTED, "ChatRoom room already connected.");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_DISCONNECT_PREVIOUS, "Disconnect previous chat room.");
        mErrorCodeMap.put(CHAT_COULD_NOT_PULL_HISTORY, "Couldn't pull chat history.");
        mErrorCodeMap.put(CHAT_FILE_UPLOAD_ERROR_REMOVE_MESSAGE, "Chat file upload error. remove message");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_SET_SEEN_ERROR, "Chat Set Seen message failure");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_DISCONNECTED, "ChatRoom channel is disconnected.");

        mErrorCodeMap.put(CHAT_UNSUPPORTED_FILE_TYPE, "File type is not supported.");
        // The 50MB figure is message text only; this class performs no size check.
        mErrorCodeMap.put(CHAT_UNSUPPORTED_FILE_SIZE, "File size is too large. Limit is 50MB. ");
    }

    public static GridError build(ErrorType errorType, String gridCode) {
        // The message comes from the table. For example, build(ErrorType.CHANNEL_ERROR,
        // DRIVE_CHANNEL_ERROR) gives code 12000 with "Drive channel error.", while an unregistered
        // code gives a null message.
        return new GridError(errorType, gridCode, mErrorCodeMap.get(gridCode));
    }

    public static GridError transform(ErrorType type, String description) {
        // Wraps free text under UNCOVERED_ERROR, keeping the caller's type.
        return new GridError(type, UNCOVERED_ERROR, description);
    }

    /**
     * This is generic method for transforming envelope errors coming from IO to processable GridError
     *
     * @param envelope Error Envelope
     * @return GridError
     */
    public static GridError transform(Envelope envelope) {
        // A missing envelope or payload yields the generic server error instead of throwing.
        if (envelope == null) {
            return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, "Error occurred.");
        }

        JsonNode payload = envelope.getPayload();

        if (payload == null) {
            return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, "Error occurred.");
        }

        // Defaults kept when the code branch finds an empty code or no description.
        String errorCode = UNCOVERED_ERROR;
        String description = "Error occurred.";

        // The response node is checked for code, then reason, then description, and the first
        // field present decides the result.
        if (payload.get("response") != null) {
            JsonNode response = payload.get("response");

            // get returns Java null only for an absent field, so a field holding JSON null still
            // takes this branch.
            if (response.get("code") != null) {
                // Example: {"code":"YFZ01006","description":"x"} gives code YFZ01006 with
                // description "x", while {"code":""} gives 10602 with "Error occurred.".
                errorCode = response.get("code").asText();
                // The server description is taken only alongside a non-empty code; with an empty
                // code, the default text stays.
                if (!TextUtils.isEmpty(errorCode)) {
                    if (response.has("description")) {
                        description = response.get("description").asText();
                    }
                }

                // Leaves any non-empty code unchanged and turns an empty one into SERVER_ERROR.
                errorCode = extractErrorCode(errorCode);

                // The type is SERVER_ERROR here regardless of the code.
                return new GridError(ErrorType.SERVER_ERROR, errorCode, description);
            } else if (response.get("reason") != null) {
                // The reason text becomes the description, held briefly in errorCode, while the
                // code is fixed to SERVER_ERROR, so {"reason":"r"} gives (10602, "r").
                errorCode = response.get("reason").asText();

                return new GridError(ErrorType.SERVER_ERROR, SERVER_ERROR, errorCode);
            } else if (response.get("description") != null) {
                // Reached only when neither code nor reason is present.
                description = response.get("description").asText();

                return new GridError(ErrorType.SERVER_ERROR, SERVER_ERROR, description);
            }
        }

        // Covers a payload without a response node and a response with none of the three fields.
        return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, "Error occurred.");
    }

    /**
     * This is generic method for transforming envelope errors by using application context resource strings to provide nice description of the error.
     * For adding new error description, use proper string resource.
     *
     * @param envelope Error Envelope
     * @param context  Application context
     * @return GridError
     */
    public static GridError transform(Envelope envelope, Context context) {
        // Same flow as transform(Envelope) apart from the resource lookup on the code branch; the
        // reason and description branches never consult resources.
        if (envelope == null) {
            return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, "Error occurred.");
        }

        JsonNode payload = envelope.getPayload();

        if (payload == null) {
            return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, "Error occurred.");
        }

        String errorCode = UNCOVERED_ERROR;
        String description = "Error occurred.";

        if (payload.get("response") != null) {
            JsonNode response = payload.get("response");

            if (response.get("code") != null) {
                errorCode = response.get("code").asText();
                if (!TextUtils.isEmpty(errorCode)) {
                    if (response.has("description")) {
                        description = response.get("description").asText();
                    }
                }

                errorCode = extractErrorCode(errorCode);
                // With an eight-character server code and a matching app string resource, the
                // resource text replaces the server description. For example, a resource named
                // YFZ01006 supplies the message, while 10602 has five characters and keeps the
                // original.
                description = extractErrorCodeMessage(description, errorCode, context);

                return new GridError(ErrorType.SERVER_ERROR, errorCode, description);
            } else if (response.get("reason") != null) {
                errorCode = response.get("reason").asText();

                return new GridError(ErrorType.SERVER_ERROR, SERVER_ERROR, errorCode);
            } else if (response.get("description") != null) {
                description = response.get("description").asText();

                // Like the reason branch, this keeps the server text and fixes the code to
                // SERVER_ERROR.
                return new GridError(ErrorType.SERVER_ERROR, SERVER_ERROR, description);
            }
        }

        return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, "Error occurred.");
    }

    /**
     * This is generic method for transforming envelope errors coming from IO to processable GridError
     * This method uses the error code map for getting descriptive messages
     *
     * @param envelope Error Envelope
     * @param errorCode   Grid error code no
     * @return GridError
     */
    public static GridError transform(Envelope envelope, String errorCode) {
        // Starts from the caller's code and its registered message, or "Error occurred." when the
        // code is unregistered, and returns them unless the server supplies text.
        String errorMessage = mErrorCodeMap.get(errorCode);
        if (errorMessage == null) {
            errorMessage = "Error occurred.";
        }

        if (envelope == null) {
            // Example: DRIVE_CHANNEL_IO_ERROR with a null envelope gives (12001, "Drive channel io
            // error.").
            return new GridError(ErrorType.SERVER_ERROR, errorCode, errorMessage);
        }

        JsonNode payload = envelope.getPayload();

        if (payload == null) {
            return new GridError(ErrorType.SERVER_ERROR, errorCode, errorMessage);
        }

        // The server's code field is ignored here, and description is checked before reason, the
        // reverse of the other envelope overloads.
        if (payload.get("response") != null) {
            JsonNode response = payload.get("response");

            if (response.get("description") != null) {
                // Server text replaces the caller's code with SERVER_ERROR, so {"description":"d"}
                // gives (10602, "d") whatever code was passed.
                errorMessage = response.get("description").asText();

                return new GridError(ErrorType.SERVER_ERROR, SERVER_ERROR, errorMessage);
            } else if (response.get("reason") != null) {
                errorMessage = response.get("reason").asText();

                return new GridError(ErrorType.SERVER_ERROR, SERVER_ERROR, errorMessage);
            }
        }

        // Reached without a response node, or when it has neither description nor reason.
        return new GridError(ErrorType.SERVER_ERROR, errorCode, errorMessage);
    }

    /**
     * Method only for extracting error code from server error message.
     *
     * @param responseErrorCodeStr Error code (YFZ01006, KFZZC1001)
     * @return Error code or SERVER_ERROR
     */
    public static String extractErrorCode(String responseErrorCodeStr) {
        // TextUtils.isEmpty is true for null and for the empty string, so both map to
        // SERVER_ERROR; whitespace-only text passes through unchanged.
        if (!TextUtils.isEmpty(responseErrorCodeStr)) {
            return responseErrorCodeStr;
        } else {
            return SERVER_ERROR;
        }
    }

    /**
     * Method only for extracting error code message by using application context resource strings.
     * For new error’s, for now, add it to the strings.xml file and it will be extracted.
     *
     * @param originMessage       Original/Generic message for the error.
     * @param responseErrorMsgKey String representation of the response error message key from the server
     * @param context             Application context for extracting
     * @return Extracted response message
     */
    public static String extractErrorCodeMessage(String originMessage, String responseErrorMsgKey, Context context) {
        // Only 8-character server keys map to string resources
        if (!TextUtils.isEmpty(responseErrorMsgKey) && responseErrorMsgKey.length() == 8) {
            // The key is looked up as a string resource name in the app's own package;
            // getIdentifier returns 0 when no such resource exists.
            int stringId = context.getResources().getIdentifier(responseErrorMsgKey, "string", context.getPackageName());

            if (stringId != 0) {
                return context.getResources().getString(stringId);
            }
        }

        // Returned for empty keys, keys of any other length, or names with no matching resource.
        return originMessage;
    }
}
