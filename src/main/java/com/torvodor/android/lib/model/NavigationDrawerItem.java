package com.torvodor.android.lib.model;

/**
 * A row of the navigation drawer: a drawable resource id and a title.
 */
public class NavigationDrawerItem {

    private int icon;
    private String title;

    /**
     * Set once here; the class has no setters.
     */
    public NavigationDrawerItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
