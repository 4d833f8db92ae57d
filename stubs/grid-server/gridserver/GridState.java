/*
 * Holds the server's data in memory, built once from the JSON tree that load reads either from the
 * class path or from a file under the working directory. Each user entry becomes a User whose
 * settings, profile, reach, devices and call history are deep copies, so changing them leaves the
 * parsed tree kept in data untouched. A user shows online only while one of its sessions is signed
 * in and presence_hide is not "yes". Every avatar name on a user or phonebook contact maps to a
 * generated 48x48 PNG disc coloured from that id. Static helpers build and read JSON nodes and
 * format UTC times.
 */
package gridserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The stand-in server's data: the users of grid-data.json with their settings, profile, reach
 * profile, devices and call history, plus the avatar images, all held in memory.
 */
final class GridState {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String DATA_FILE = "grid-data.json";

    final String sipDomain;
    final String company;
    final List<String> busyStatuses = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> externalTokens = new HashMap<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final JsonNode data;

    static final class User {
        final String id;
        final String username;
        final String password;
        final ObjectNode settings;
        final ObjectNode profile;
        final ObjectNode reach;
        final ObjectNode devices;
        final String conferenceCode;
        final ArrayNode callHistory;
        final Map<String, JsonNode> subscriptions = new LinkedHashMap<>();
        final List<GridServer.Session> sessions = new ArrayList<>();
        String presence = "offline";

        User(JsonNode node) {
            id = node.get("user_id").asText();
            username = node.get("username").asText();
            password = node.get("password").asText();
            settings = (ObjectNode) node.get("settings").deepCopy();
            profile = node.has("profile") ? (ObjectNode) node.get("profile").deepCopy() : JSON.createObjectNode();
            reach = node.has("reach") ? (ObjectNode) node.get("reach").deepCopy() : JSON.createObjectNode();
            if (!reach.has("active_status")) {
                reach.set("active_status", NullNode.getInstance());
            }
            devices = node.has("devices") ? (ObjectNode) node.get("devices").deepCopy() : JSON.createObjectNode();
            conferenceCode = text(node, "conference_code");
            callHistory = node.has("call_history") ? (ArrayNode) node.get("call_history").deepCopy() : JSON.createArrayNode();
        }

        String setting(String key) {
            return text(settings, key);
        }

        /**
         * The number part of the extension setting, e.g. "201" of "201@pbx.localhost".
         */
        String number() {
            String extension = setting("extension");
            return extension == null ? null : extension.split("@")[0];
        }

        String displayName() {
            String name = setting("displayname");
            return name != null ? name : username;
        }

        boolean paid() {
            return "with_softphone".equals(setting("coligo_mobile"));
        }

        boolean signedIn() {
            for (GridServer.Session session : sessions) {
                if (session.signedIn) {
                    return true;
                }
            }
            return false;
        }

        /**
         * What others see: online while signed in somewhere, unless the user hides the presence.
         */
        String computePresence() {
            return signedIn() && !"yes".equals(setting("presence_hide")) ? "online" : "offline";
        }

        String activeStatus() {
            return text(reach, "active_status");
        }
    }

    GridState(JsonNode data) {
        this.data = data;
        sipDomain = data.has("sip_domain") ? data.get("sip_domain").asText() : "pbx.localhost";
        company = text(data, "company");
        for (JsonNode status : data.path("busy_statuses")) {
            busyStatuses.add(status.asText());
        }
        for (JsonNode node : data.get("users")) {
            User user = new User(node);
            users.put(user.id, user);
            String avatar = user.setting("avatar");
            if (avatar != null) {
                avatars.put(avatar, placeholderPng(user.id));
            }
        }
        for (JsonNode contact : data.path("phonebook").path("contacts")) {
            String avatar = text(contact.path("data"), "avatar");
            if (avatar != null) {
                avatars.put(avatar, placeholderPng(contact.get("contact_id").asText()));
            }
        }
    }

    /**
     * Reads grid-data.json from the class path, or from stubs/grid-server beside the working
     * directory when the class path does not carry it.
     */
    static GridState load() throws IOException {
        InputStream in = GridState.class.getClassLoader().getResourceAsStream(DATA_FILE);
        if (in == null) {
            File file = new File("stubs/grid-server/" + DATA_FILE);
            if (!file.exists()) {
                throw new IOException(DATA_FILE + " is neither on the class path nor in stubs/grid-server");
            }
            in = new FileInputStream(file);
        }
        try {
            return new GridState(JSON.readTree(in));
        } finally {
            in.close();
        }
    }

    User byUsername(String username) {
        if (username == null) {
            return null;
        }
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username.trim())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Finds the user whose extension number is the given number; "sip:" and "@domain" are
     * stripped first, so "sip:202@pbx.localhost" finds extension 202.
     */
    User byNumber(String uri) {
        if (uri == null) {
            return null;
        }
        String number = uri.startsWith("sip:") ? uri.substring(4) : uri;
        number = number.split("@")[0].trim();
        for (User user : users.values()) {
            if (number.equals(user.number())) {
                return user;
            }
        }
        return null;
    }

    // JSON helpers shared by the other classes.

    static String text(JsonNode node, String field) {
        if (node == null) {
            return null;
        }
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Builds an object from key/value pairs; values may be String, Number, Boolean, JsonNode or
     * null.
     */
    static ObjectNode obj(Object... keyValues) {
        ObjectNode node = JSON.createObjectNode();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            node.set((String) keyValues[i], JSON.valueToTree(keyValues[i + 1]));
        }
        return node;
    }

    static ArrayNode arr(Object... items) {
        ArrayNode node = JSON.createArrayNode();
        for (Object item : items) {
            node.add(JSON.<JsonNode>valueToTree(item));
        }
        return node;
    }

    /**
     * Wall-clock time through Date, which a Robolectric sandbox leaves on the real clock.
     */
    static long millis() {
        return new Date().getTime();
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Now in UTC, in the form the client writes itself: 2024-05-06T08:20:00.123000Z.
     */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static Iterable<String> fieldNames(final JsonNode node) {
        return new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return node.fieldNames();
            }
        };
    }

    /**
     * A 48x48 PNG placeholder: a disc in a colour derived from the seed on a light background.
     */
    static byte[] placeholderPng(String seed) {
        int size = 48;
        int hash = seed.hashCode();
        int red = 64 + (hash & 0x7f);
        int green = 64 + ((hash >> 8) & 0x7f);
        int blue = 64 + ((hash >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                int dx = x - size / 2;
                int dy = y - size / 2;
                boolean inside = dx * dx + dy * dy <= (size / 2 - 2) * (size / 2 - 2);
                raw.write(inside ? red : 240);
                raw.write(inside ? green : 240);
                raw.write(inside ? blue : 240);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            compressed.write(buffer, 0, n);
        }
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89);
        png.write('P');
        png.write('N');
        png.write('G');
        png.write(0x0d);
        png.write(0x0a);
        png.write(0x1a);
        png.write(0x0a);
        byte[] header = new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, body.length);
        out.write(typeBytes, 0, 4);
        out.write(body, 0, body.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
