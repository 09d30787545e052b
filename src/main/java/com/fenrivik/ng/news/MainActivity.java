package com.fenrivik.ng.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.fenrivik.ng.news.Model.AppRater;

/**
 * The newspaper list. SiteListFragment fills the content; the menu opens the settings and the
 * newspaper choice.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        AppRater.WhatsNewChecking(this);
        // The rating prompt comes back on every launch until the user rates or declines.
        if (!new Settings(this).getRatingDontShow()) {
            AppRater.app_launched(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, UserSettingActivity.class));
                return true;
            case R.id.action_add_newspapers:
                startActivity(new Intent(this, SelectCountryActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
