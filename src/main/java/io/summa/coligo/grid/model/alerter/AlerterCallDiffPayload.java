/*
 * Holds a timestamp and two string-keyed maps of AlerterCall, leaves and joins, with matching key
 * strings as constants.
 */
package io.summa.coligo.grid.model.alerter;

import java.util.HashMap;
import java.util.Map;

public class AlerterCallDiffPayload {

    public static final String TIMESTAMP = "timestamp";
    public static final String LEAVES = "leaves";
    public static final String JOINS = "joins";
    public static final String METAS = "metas";

    /**
     * Defaults are 0 and empty maps, so the getters return non-null maps unless a setter passes
     * null.
     */
    private long timestamp = 0;
    private Map<String,AlerterCall> leaves = new HashMap<>();
    private Map<String,AlerterCall> joins = new HashMap<>();

    public AlerterCallDiffPayload(){
    };

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, AlerterCall> getLeaves() {
        return leaves;
    }

    /**
     * Replaces the map reference rather than merging entries; setJoins behaves the same way.
     */
    public void setLeaves(Map<String, AlerterCall> leaves) {
        this.leaves = leaves;
    }

    public Map<String, AlerterCall> getJoins() {
        return joins;
    }

    public void setJoins(Map<String, AlerterCall> joins) {
        this.joins = joins;
    }
}
