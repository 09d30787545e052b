/*
 * Shows the site items of one site as a checklist and keeps each item's download sync flag in the
 * database in step with the boxes. onCreate loads the items for the site ID passed in the intent
 * and hands that same list to CustomAdapter. The select-all and clear-all boxes change the very
 * SiteItem objects the rows draw from, save each one, then refresh the list. Each row's own box
 * saves a single item's flag as soon as it is toggled.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.Constanst;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.database.DatabaseHelper;

import java.util.ArrayList;

public class AutoDownloadSiteItemActivity extends ActionBarActivity{
    ListView listView;
    CustomAdapter adapter;
    ArrayList<SiteItem> siteItemList = new ArrayList<SiteItem>();
    AutoDownloadSiteItemActivity activity = null;
    /**
     * Replaced in onCreate by the intent's site ID, which falls back to 1 when the extra is
     * absent.
     */
    int siteSelectedID = 0;
    CheckBox cboxAll;
    CheckBox cboxUnAll;
    String countryCodeSelected;
    ProgressDialog mDialog;
    DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autodownload_siteitem);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.select_newspaper_item_download);

        // Initialize the views
        listView = (ListView) findViewById(R.id.listViewNewspapers);
        activity = this;

        // Get the selected site ID
        siteSelectedID = getIntent().getIntExtra(Constanst.SITE_ID_KEY, 1);

        databaseHelper = new DatabaseHelper(activity);

        // Get data from db
        siteItemList = databaseHelper.getSiteItemsBySiteID(siteSelectedID);

        // Hook up data with the list
        adapter = new CustomAdapter(activity, 0, siteItemList);
        // The adapter keeps this same list object, so the bulk loops below can edit siteItemList
        // and then only need notifyDataSetChanged to redraw the rows.
        listView.setAdapter(adapter);

        cboxAll = (CheckBox) findViewById(R.id.cbBoxAll);
        cboxAll.setChecked(false);
        // Select all sets both the checked flag and isSync to 1 on every item and writes each item
        // to the database, one update per item; with an empty list nothing is written and only the
        // boxes change.
        cboxAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the checked box keeps it checked.
                cboxAll.setChecked(true);
                for (int i=0;i<siteItemList.size();i++){
                    SiteItem s = siteItemList.get(i);
                    s.setIscheckedflag(true);
                    s.setIsSync(1);
                    databaseHelper.UpdateSiteItem(s);
                }
                // cboxUnAll is assigned further down in onCreate, and this listener only reads it
                // when tapped, by which time it is set. Unchecking it keeps both bulk boxes from
                // showing as checked at once.
                cboxUnAll.setChecked(false);
                adapter.notifyDataSetChanged();
            }
        });

        cboxUnAll = (CheckBox) findViewById(R.id.cbBoxUn);
        // Clear all mirrors select all with isSync 0 for every item; it unchecks the select-all
        // box and leaves its own check state to the tap.
        cboxUnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0;i<siteItemList.size();i++){
                    SiteItem s = siteItemList.get(i);
                    s.setIscheckedflag(false);
                    s.setIsSync(0);
                    databaseHelper.UpdateSiteItem(s);
                }
                cboxAll.setChecked(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Row adapter over the activity's item list; data is the same list passed to the superclass,
     * so getCount and getItem agree.
     */
    private class CustomAdapter extends ArrayAdapter<SiteItem> {
        LayoutInflater inflater;
        private Activity activity;
        private ArrayList data;

        public int getCount() {
            return data.size();
        }

        public CustomAdapter(AutoDownloadSiteItemActivity activity,
                             int textViewResourceId, ArrayList objects) {
            super(activity, textViewResourceId, objects);
            this.activity = activity;
            data = objects;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Drop-down rows and list rows share the same layout and binding.
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public SiteItem getItem(int position) {
            return super.getItem(position);
        }

        // This funtion called for each row ( Called data.size() times )
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // Layout for row view
            View row = inflater.inflate(R.layout.select_newspapers_rows, parent,
                    false);
            // Get each Row
            final SiteItem siteItem = getItem(position);
            // Get each row's control
            TextView txtNewspaper = (TextView) row.findViewById(R.id.txtNewspapers);
            // Every call inflates a new row and ignores convertView, so no state from an earlier
            // item carries over; the image view in the row layout is hidden for these rows.
            ImageView imgNewspaper = (ImageView) row.findViewById(R.id.imageNewspaper);
            imgNewspaper.setVisibility(View.GONE);
            CheckBox chkbox = (CheckBox) row.findViewById(R.id.cbBox);
            // Setting values for each row control
            chkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Toggling saves only this item's isSync as 1 or 0 and leaves its checked flag
                // untouched.
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked){
                        siteItem.setIsSync(1);
                    } else {
                        siteItem.setIsSync(0);
                    }
                    databaseHelper.UpdateSiteItem(siteItem);
                }
            });
            // Only isSync decides the box state: 1 checks it, and any other value, such as 0,
            // leaves it unchecked.
            if (siteItem.getIsSync() ==1) {
                chkbox.setChecked(true);
            } else {
                chkbox.setChecked(false);
            }
            txtNewspaper.setText(siteItem.getSiteItemName());

            return row;
        }
    }
}
