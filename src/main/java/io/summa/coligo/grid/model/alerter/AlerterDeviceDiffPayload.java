/*
 * Holds added and removed AlerterDevice entries in two string-keyed maps; the constants hold the
 * key strings "added", "removed", "path", "type" and "value".
 */
package io.summa.coligo.grid.model.alerter;

import java.util.HashMap;
import java.util.Map;

public class AlerterDeviceDiffPayload {
    public static final String ADD = "added";
    public static final String REMOVE = "removed";
    public static final String PATH = "path";
    public static final String TYPE = "type";
    public static final String VALUE = "value";


    /**
     * Both maps start empty, so the getters return non-null maps unless a setter passes null; the
     * setters replace a map rather than merge into it.
     */
    private Map<String,AlerterDevice> add = new HashMap<>();
    private Map<String,AlerterDevice> remove = new HashMap<>();


    public AlerterDeviceDiffPayload(){
    }

    public Map<String, AlerterDevice> getAdd() {
        return add;
    }

    public void setAdd(Map<String, AlerterDevice> add) {
        this.add = add;
    }

    public Map<String, AlerterDevice> getRemove() {
        return remove;
    }

    public void setRemove(Map<String, AlerterDevice> remove) {
        this.remove = remove;
    }

}
