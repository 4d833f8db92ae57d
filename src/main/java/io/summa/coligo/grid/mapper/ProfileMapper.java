/*
 * Converts between Profile objects and JSON. It builds the empty, user-id and update request
 * bodies with Jackson and reads a profile out of a response with Gson. Email and phone travel as
 * JSON text inside the JSON. An update writes each object serialized to a string, and reading
 * parses those strings back into ProfileGroupData lists.
 */
package io.summa.coligo.grid.mapper;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import io.summa.coligo.grid.model.Profile;
import io.summa.coligo.grid.model.ProfileGroupData;

import java.util.Arrays;

/**
 * Mapper between Profile plain object and json nodes.
 */
public class ProfileMapper {

    public static final String TAG = "ProfileMapper";

    private static final String EMAIL = "email";
    private static final String PHONE = "phone";
    private static final String USER_UID = "user_id";
    private static final String RESPONSE = "response";

    public static JsonNode mapEmptyNode() {
        final ObjectMapper mapper = new ObjectMapper();
        return mapper.createObjectNode();
    }


    public static JsonNode mapProfileUpdateNode(Profile profile) {
        final ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        try {
            // The email is written as a string that contains JSON, not as a nested node. If
            // serialization fails, the error is logged and the email key is left out of the body.
            objectNode.put(EMAIL, mapper.writeValueAsString(profile.getEmailObject()));
        } catch (JsonProcessingException e) {
            Log.e(TAG, "mapProfileUpdateNode: ", e);
        }
        try {
            // Phone follows the same rule as email, so one failing field does not stop the other
            // from being written.
            objectNode.put(PHONE, mapper.writeValueAsString(profile.getPhoneObject()));
        } catch (JsonProcessingException e) {
            Log.e(TAG, "mapProfileUpdateNode: ", e);
            e.printStackTrace();
        }

        return objectNode;
    }

    public static JsonNode mapProfileWithUID(String uid) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put(USER_UID, uid);
        return objectNode;
    }

    /**
     * Email and phone fields of the profile arrive as JSON strings and are
     * deserialized to lists of ProfileGroupData.
     *
     * @param jsonNode representing User's Profile
     * @return Profile
     */
    public static Profile mapProfile(final JsonNode jsonNode) {
        Gson gson = new Gson();
        if (jsonNode != null) {
            // The profile sits under the response key. If the key is missing, get returns null and
            // toString throws. A JSON null there makes Gson return null, which is handled below.
            Profile profile = gson.fromJson(jsonNode.get(RESPONSE).toString(), Profile.class);
            if (profile != null) {
                // The literal text null is skipped because Gson would parse it to a null array,
                // and Arrays.asList would then throw.
                if (!TextUtils.isEmpty(profile.getEmail()) && !profile.getEmail().equals("null")) {
                    profile.setEmailObject(Arrays.asList(gson.fromJson(profile.getEmail(), ProfileGroupData[].class)));
                }
                if (!TextUtils.isEmpty(profile.getPhone()) && !profile.getPhone().equals("null")) {
                    profile.setPhoneObject(Arrays.asList(gson.fromJson(profile.getPhone(), ProfileGroupData[].class)));
                }
            }
            return profile;
        }
        // A null node yields null rather than an empty Profile.
        return null;
    }

}
