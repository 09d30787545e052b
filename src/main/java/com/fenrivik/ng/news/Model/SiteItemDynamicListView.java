/*
 * Stores a feed item's new place after a drag. ReorderListView passes each element's list index,
 * which is written into the SiteItem and saved with UpdateSiteItem.
 */
package com.fenrivik.ng.news.Model;

import android.content.Context;
import android.util.AttributeSet;

import com.fenrivik.ng.news.database.DatabaseHelper;

/**
 * A site's feed list on the edit screen, reordered by dragging.
 */
public class SiteItemDynamicListView extends ReorderListView<SiteItem> {

    public SiteItemDynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void savePosition(SiteItem siteItem, int position, DatabaseHelper databaseHelper) {
        siteItem.setPosition(position);
        databaseHelper.UpdateSiteItem(siteItem);
    }
}
