/*
 * Stores a site's new place after a drag. ReorderListView calls savePosition with each element's
 * list index, and this writes that index into the Site and saves it with UpdateSite.
 */
package com.fenrivik.ng.news.Model;

import android.content.Context;
import android.util.AttributeSet;

import com.fenrivik.ng.news.database.DatabaseHelper;

/**
 * The newspaper list, reordered by dragging.
 */
public class DynamicListView extends ReorderListView<Site> {

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void savePosition(Site site, int position, DatabaseHelper databaseHelper) {
        site.SetPosition(position);
        databaseHelper.UpdateSite(site);
    }
}
