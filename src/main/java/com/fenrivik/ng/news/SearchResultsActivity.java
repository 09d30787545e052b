package com.fenrivik.ng.news;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.fenrivik.ng.news.Model.FeedAdapter;
import com.fenrivik.ng.news.database.DatabaseHelper;

/**
 * Receives the search submitted in DetailSiteActivity and lists the stored articles whose title or
 * description holds the query.
 */
public class SearchResultsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        String query = getIntent().getStringExtra(SearchManager.QUERY);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(query);

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new FeedAdapter(this, R.layout.feed_list_rows,
                databaseHelper.getFeedDatabySearchKeyword(query), databaseHelper,
                getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Opened without SITE_ID, DetailSiteActivity shows the site it stored when the search was
        // submitted.
        startActivity(new Intent(this, DetailSiteActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        return true;
    }
}
