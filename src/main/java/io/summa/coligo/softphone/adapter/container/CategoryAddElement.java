package io.summa.coligo.softphone.adapter.container;

/**
 * The "add phone" / "add email" row closing an editable profile section. The type is the section
 * code of the elements it adds (2 phone, 3 email) and the data is the row's label.
 */
public class CategoryAddElement {

    private final int type;
    private final String data;

    public CategoryAddElement(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
