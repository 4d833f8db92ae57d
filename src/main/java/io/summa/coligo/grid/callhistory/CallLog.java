/*
 * Holds one call-history record as a free-form map of string fields, with getters for the
 * well-known keys and persistence through GridEntityDTO. instantiate writes the map under
 * CALL_LOG_FIELDS and populateWithData reads it back from the same key, replacing the current map.
 * Records sort newest first by start time, with records lacking a start time placed last.
 */
package io.summa.coligo.grid.callhistory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.summa.coligo.grid.database.GridEntityDTO;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.helper.JodaTimeHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class CallLog extends PersistableModel implements Comparable<CallLog> {

    /**
     * getIdentifier returns CALL_LOG_DB_NAME; CALL_LOG_FIELDS is the DTO key under which the whole
     * field map is stored.
     */
    public static final String CALL_LOG_DB_NAME = "call_log_db";
    public static final String CALL_LOG_FIELDS = "call_log_fields";

    public static final String CALLEE = "callee";
    public static final String CALLER = "caller";
    public static final String DIRECTION = "direction";
    public static final String DURATION = "duration";
    public static final String END_TIME = "end_time";
    public static final String REMOTE_IDENTITY = "remote_identity";
    public static final String START_TIME = "start_time";

    public static final String SESSION_ID = "session_id";

    /**
     * Direction values compared against DIRECTION; CallLogHelper.resolveCallType returns the last
     * three as its display type.
     */
    public static final String ANONYMOUS = "anonymous";
    public static final String TYPE_INCOMING = "incoming";
    public static final String TYPE_MISSED = "missed";
    public static final String TYPE_OUTGOING = "outgoing";

    /**
     * Keys are normally the constants above, but setFieldValue accepts any key, and every entry is
     * persisted by instantiate.
     */
    private Map<String, String> fields = new HashMap<>();

    @NonNull
    public Map<String, String> getFields() {
        return fields;
    }

    public String getFieldValue(String fieldName) {
        return fields.get(fieldName);
    }

    public void setFieldValue(String fieldName, String fieldValue) {
        fields.put(fieldName, fieldValue);
    }

    public void clearFieldValue(String fieldName) {
        fields.remove(fieldName);
    }

    public String getRemoteIdentity() {
        return fields.get(REMOTE_IDENTITY);
    }

    public String getStartTime() {
        return fields.get(START_TIME);
    }

    public String getEndTime() {
        return fields.get(END_TIME);
    }

    public String getDirection() {
        return fields.get(DIRECTION);
    }

    public String getDuration() {
        return fields.get(DURATION);
    }

    public String getCaller() {
        return fields.get(CALLER);
    }

    public String getCallee() {
        return fields.get(CALLEE);
    }

    /**
     * Only a duration of exactly "0" counts as unanswered; a missing duration, or "00", counts as
     * answered.
     */
    public boolean isAnswered() {
        return !Objects.equals(fields.get(DURATION), "0");
    }

    @NonNull
    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO entity = super.instantiate();
        entity.putDataStringMap(CALL_LOG_FIELDS, fields);
        return entity;
    }

    @Override
    @NonNull
    public CallLog populateWithData(@NonNull GridEntityDTO entity) {
        super.populateWithData(entity);

        // Replaces the map wholesale rather than merging, so fields set before population are
        // dropped.
        fields = entity.getDataStringMap(CALL_LOG_FIELDS);
        return this;
    }

    @NonNull
    @Override
    public String getIdentifier() {
        return CALL_LOG_DB_NAME;
    }

    @Override
    public int compareTo(@NonNull CallLog callLog) {
        String startTime = getStartTime();
        String startTimeOther = callLog.getStartTime();

        if (startTime == null && startTimeOther == null) {
            return 0;
        }

        if (startTime == null) {
            return 1;
        }

        if (startTimeOther == null) {
            return -1;
        }

        long startTimeLong = JodaTimeHelper.parseDateToMillis(startTime);
        long startTimeOtherLong = JodaTimeHelper.parseDateToMillis(startTimeOther);
        return Long.compare(startTimeOtherLong, startTimeLong);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
