/*
 * Holds an immutable title and icon resource ID for one navigation drawer row, read by
 * NavDrawerListAdapter when it fills each row view.
 */
package com.qualevan.vimobileplus;

/**
 * One cell of the navigation drawer: its title and icon resource (-1 when it has none).
 */
public class NavDrawerItem {

    private final String mTitle;
    private final int mIcon;

    public NavDrawerItem(String title, int icon) {
        this.mTitle = title;
        this.mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }
}
