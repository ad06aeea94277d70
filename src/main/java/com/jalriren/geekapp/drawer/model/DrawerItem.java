package com.jalriren.geekapp.drawer.model;

/**
 * One drawer entry: a title and an icon. No entry carries a counter, so DrawerAdapter always
 * hides the counter view.
 */
public class DrawerItem {
    private String title;
    private int iconRes;

    public DrawerItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean hasCounter() {
        return false;
    }

    public String getCounter() {
        return null;
    }
}
