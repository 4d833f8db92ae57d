package io.summa.coligo.grid.model.alerter;

/**
 * A device of the user known to the alerter: its id (the device_list key) and its type, e.g.
 * "mobile".
 */
public class AlerterDevice {

    private String id;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
