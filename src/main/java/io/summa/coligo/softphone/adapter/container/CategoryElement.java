package io.summa.coligo.softphone.adapter.container;

/**
 * One value row of a profile section. The title is the label ("mobile", "work", ...) and the type
 * is the section code the profile screens use: 2 phone, 3 email, 5 extension.
 */
public class CategoryElement {

    private String title;
    private String data;
    private final int type;

    public CategoryElement(String title, String data, int type) {
        this.title = title;
        this.data = data;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }
}
