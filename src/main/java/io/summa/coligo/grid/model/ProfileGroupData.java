package io.summa.coligo.grid.model;

/**
 * One phone or email entry of a profile, e.g. {"label":"work","value":"+3212345","caption":null}.
 * Read by Gson and written by Jackson through the getters, so both use the names label, value and
 * caption.
 */
public class ProfileGroupData {

    private String label;
    private String value;
    private String caption;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
