package io.summa.coligo.grid.chat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The message_data part of a chat message. Text messages use only text; image, video, audio and
 * file messages add the file service id, size and mime type (files also a file name); location
 * messages add the coordinates and zoom.
 */
public class ChatMessageData {

    private static final String TEXT = "text";
    private static final String FILE_SERVICE_ID = "file_service_id";
    private static final String SIZE = "size";
    private static final String TYPE = "type";
    private static final String FILENAME = "filename";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ZOOM = "zoom";

    private String text;
    private String fileServiceId;
    private long size;
    /**
     * Mime type of the attached file, e.g. "image/jpeg".
     */
    private String type;
    private String filename;
    private double latitude;
    private double longitude;
    private float zoom;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFileServiceId() {
        return fileServiceId;
    }

    public void setFileServiceId(String fileServiceId) {
        this.fileServiceId = fileServiceId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Flat string map for storage. Null strings and zero numbers are left out, since they read
     * back as the same defaults.
     */
    public Map<String, String> serialize() {
        Map<String, String> map = new LinkedHashMap<>();
        putIfSet(map, TEXT, text);
        putIfSet(map, FILE_SERVICE_ID, fileServiceId);
        putIfSet(map, TYPE, type);
        putIfSet(map, FILENAME, filename);
        if (size != 0) {
            map.put(SIZE, String.valueOf(size));
        }
        if (latitude != 0) {
            map.put(LATITUDE, String.valueOf(latitude));
        }
        if (longitude != 0) {
            map.put(LONGITUDE, String.valueOf(longitude));
        }
        if (zoom != 0) {
            map.put(ZOOM, String.valueOf(zoom));
        }
        return map;
    }

    /**
     * Rebuilds the data written by {@link #serialize()}. Missing or unparsable numbers read as 0.
     * An empty map gives null: the storage reads a deleted message's missing data back as an empty
     * map, and null data is what marks a message deleted.
     */
    public static ChatMessageData deserialize(Map<String, String> map) {
        if (map.isEmpty()) {
            return null;
        }
        ChatMessageData data = new ChatMessageData();
        data.setText(map.get(TEXT));
        data.setFileServiceId(map.get(FILE_SERVICE_ID));
        data.setType(map.get(TYPE));
        data.setFilename(map.get(FILENAME));
        try {
            if (map.containsKey(SIZE)) {
                data.setSize(Long.parseLong(map.get(SIZE)));
            }
            if (map.containsKey(LATITUDE)) {
                data.setLatitude(Double.parseDouble(map.get(LATITUDE)));
            }
            if (map.containsKey(LONGITUDE)) {
                data.setLongitude(Double.parseDouble(map.get(LONGITUDE)));
            }
            if (map.containsKey(ZOOM)) {
                data.setZoom(Float.parseFloat(map.get(ZOOM)));
            }
        } catch (NumberFormatException ignored) {
            // keeps the defaults for what could not be read
        }
        return data;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
