/*
 * Builds empty JSON request bodies for avatar link calls and copies link parts from a server reply
 * into an Avatar. Both map methods read the node at response.link and write each part under the
 * matching upload or download key. They create a new Avatar when null is passed.
 */
package io.summa.coligo.grid.avatar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class AvatarMapper {
    private static final String LINK = "link";
    private static final String RESPONSE = "response";

    /**
     * Each of the three request builders makes a new ObjectMapper and returns an empty object
     * node.
     */
    public static JsonNode mapAvatarUploadLink() {
        return new ObjectMapper().createObjectNode();
    }

    public static JsonNode mapAvatarDownloadLink() {
        return new ObjectMapper().createObjectNode();
    }

    public static JsonNode mapAvatarDeleteLink() {
        return new ObjectMapper().createObjectNode();
    }

    public static Avatar mapDownloadEnvelopeToAvatar(Avatar avatar, JsonNode node) {
        // The reply must hold response.link with every key read below; Jackson's get returns null
        // for a missing field, so any gap ends in a NullPointerException.
        JsonNode avatarNode = node.get(RESPONSE).get(LINK);

        if (avatar == null) {
            avatar = new Avatar();
        }

        avatar.setValue(Avatar.DOWNLOAD_PREFIX + Avatar.PROTOCOL, avatarNode.get(Avatar.PROTOCOL).asText());
        avatar.setValue(Avatar.DOWNLOAD_PREFIX + Avatar.ADDRESS, avatarNode.get(Avatar.ADDRESS).asText());
        avatar.setValue(Avatar.DOWNLOAD_PREFIX + Avatar.PORT, avatarNode.get(Avatar.PORT).asText());
        avatar.setValue(Avatar.DOWNLOAD_PREFIX + Avatar.PATH, avatarNode.get(Avatar.PATH).asText());

        return avatar;
    }

    public static Avatar mapUploadEnvelopeToAvatar(Avatar avatar, JsonNode node) {
        JsonNode avatarNode = node.get(RESPONSE).get(LINK);


        if (avatar == null) {
            avatar = new Avatar();
        }

        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.PROTOCOL, avatarNode.get(Avatar.PROTOCOL).asText());
        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.ADDRESS, avatarNode.get(Avatar.ADDRESS).asText());
        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.PORT, avatarNode.get(Avatar.PORT).asText());
        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.PATH, avatarNode.get(Avatar.PATH).asText());
        // The token is copied only for uploads, since getUploadLink puts it in the query string.
        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.TOKEN, avatarNode.get(Avatar.TOKEN).asText());

        return avatar;
    }
}
