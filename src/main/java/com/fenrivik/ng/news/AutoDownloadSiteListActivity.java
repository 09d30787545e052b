/*
 * Reads all stored sites from the database once in onCreate and uses that one list for two things:
 * the names shown in the rows and the ID lookup on a tap. A tap starts
 * AutoDownloadSiteItemActivity with the tapped site's ID under Constanst.SITE_ID_KEY. Because both
 * uses share siteList, a row's position is the index of its site. An empty database gives an empty
 * list, so there is nothing to tap.
 */
package com.fenrivik.ng.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrivik.ng.news.Model.Constanst;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored sites; a tap opens that site's items for choosing which ones download in the
 * background.
 */
public class AutoDownloadSiteListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to become the action bar here before the getSupportActionBar calls below
        // can set its up button and title.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.select_newspaper_item_download);

        // Row i of the list shows siteList's site i.
        final List<Site> siteList = new DatabaseHelper(this).getAllSite();
        List<String> siteNames = new ArrayList<>();
        for (Site site : siteList) {
            siteNames.add(site.GetSiteName());
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, siteNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AutoDownloadSiteListActivity.this, AutoDownloadSiteItemActivity.class);
                // The click position indexes siteList directly. The receiving activity reads the
                // ID under this key; the test reads it as "SITE_ID".
                intent.putExtra(Constanst.SITE_ID_KEY, siteList.get(position).getID());
                startActivity(intent);
            }
        });
    }
}
