/*
 * Pairs a forward type with a string value, both fixed by the constructor because no setters
 * exist.
 */
package io.summa.coligo.grid.model;

public class ReachForwardModel {

    private FORWARD_TYPE type;
    private String value;

    public ReachForwardModel(FORWARD_TYPE type, String value) {
        this.type = type;
        this.value = value;
    }

    public FORWARD_TYPE getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Three forward kinds; the format of the value string is not checked here.
     */
    public enum FORWARD_TYPE {
        FORWARD_ON_BUSY_EXTERNAL,
        FORWARD_ON_NO_ANSWER_EXTERNAL,
        FORWARD_ON_UNCONDITIONAL
    }
}
