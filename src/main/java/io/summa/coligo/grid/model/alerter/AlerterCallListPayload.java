/*
 * Holds a timestamp with string-keyed maps of AlerterDevice and AlerterCall, plus their key
 * strings as constants.
 */
package io.summa.coligo.grid.model.alerter;

import java.util.Map;

public class AlerterCallListPayload {

    public static final String TIMESTAMP = "timestamp";
    public static final String CALL_LIST = "call_list";
    public static final String DEVICE_LIST = "device_list";
    public static final String METAS = "metas";

    /**
     * Unlike the diff payloads, both maps start null, so getDeviceList and getCallList return null
     * until set.
     */
    private Map<String,AlerterDevice> deviceList;
    private Map<String,AlerterCall> callList;

    /**
     * Reads 0 until setTimestamp is called.
     */
    private long timestamp;

    public AlerterCallListPayload() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, AlerterDevice> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(Map<String, AlerterDevice> deviceList) {
        this.deviceList = deviceList;
    }

    public Map<String, AlerterCall> getCallList() {
        return callList;
    }

    /**
     * Stores the given map reference as is, so later changes the caller makes to it show through
     * getCallList.
     */
    public void setCallList(Map<String, AlerterCall> callList) {
        this.callList = callList;
    }
}
