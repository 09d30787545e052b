package com.fenrivik.ng.news.Model;

/**
 * One row of the feed drawer. The icon and count given to the constructor are not shown.
 */
public class NavDrawerItem {

    String title;
    boolean isCounterVisible;

    public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count) {
        this.title = title;
        this.isCounterVisible = isCounterVisible;
    }

    public String getTitle() {
        return title;
    }

    public boolean getCounterVisibility() {
        return isCounterVisible;
    }
}
