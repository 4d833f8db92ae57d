package io.summa.coligo.grid.phonebook.local;

/**
 * One phone number of a device contact with its type label, e.g. "Mobile".
 */
public class LocalContactPhone {

    private final String type;
    private final String phone;

    /**
     * @param type  The localized label of the number type.
     * @param phone The number as stored on the device.
     */
    public LocalContactPhone(String type, String phone) {
        this.type = type;
        this.phone = phone;
    }

    public String getType() {
        return type;
    }

    public String getPhone() {
        return phone;
    }
}
