package io.summa.coligo.softphone.adapter.container;

/**
 * Section header row of the profile lists, e.g. "Phone" or "Email".
 */
public class Category {

    private final String categoryTitle;

    public Category(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }
}
