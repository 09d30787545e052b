/*
 * Settings screen built from an XML preference resource, with listeners that write each change
 * through Settings. Language changes reset the app locale and close the screen. Two cache actions
 * and one image action each ask for confirmation, then run database cleanup on a background task
 * that shows a progress dialog and finishes with a toast. Other entries open the download or
 * billing screens, or toggle the browser and notification flags. Turning notifications on or off
 * also subscribes or unsubscribes the push topic and enables the sound option only while
 * notifications are on. onPostCreate inserts a toolbar whose back arrow closes the screen.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.database.DatabaseHelper;
import com.fenrivik.ng.news.util.AsyncTask;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Locale;

import static com.fenrivik.ng.news.Model.Constanst.SUBSCRIBE_TOPIC_KEY;

public class UserSettingActivity extends PreferenceActivity {
    /**
     * Set in onCreate so the anonymous listeners and the local task classes can build dialogs,
     * helpers and intents from this activity.
     */
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


        // Must come first, because every findPreference call below looks up keys defined in this
        // resource; a missing key returns null and the listener setup throws.
        addPreferencesFromResource(R.xml.user_settings);
        activity = this;
        // Final so the listeners can capture it; every listener writes through this one Settings
        // instance.
        final Settings settings=new Settings(this);

        Preference prefLanguage = getPreferenceManager().findPreference("ChooseLanguage");
        prefLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String languageToLoad = "en";
                // newValue arrives as the list entry's string value. Only "1", "2" and "3" are
                // stored; any other string leaves the stored choice unchanged while English is
                // still applied.
                if(newValue.equals("1"))
                {
                    settings.setChooseLanguage(1);
                    languageToLoad = "en";
                }
                else if(newValue.equals("2"))
                {
                    settings.setChooseLanguage(2);
                    languageToLoad = "es";
                }
                else if(newValue.equals("3"))
                {
                    settings.setChooseLanguage(3);
                    languageToLoad = "fr";
                }
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());

                finish();

                // Returning false tells the preference framework not to persist newValue itself,
                // so the choice lives only in Settings; the screen has already been finished
                // above.
                return false;
            }

        });


        Preference prefClear_cache = getPreferenceManager().findPreference("clear_cached");
        prefClear_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {

                // Three choices: neutral clears feeds but keeps favorites, positive clears every
                // feed, and negative only closes the dialog.
                AlertDialog confirmDialog =
                        new AlertDialog.Builder(activity)
                                //set title and message
                                .setTitle(R.string.clear_cache)
                                .setMessage(R.string.clear_data_confirm)

                                .setNeutralButton(R.string.clear_cache_exclude_favorite,new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Declared inside the click handler, so each tap builds
                                        // and runs a fresh task instance.
                                        class MyClearCacheTask extends AsyncTask<String, Void, Boolean> {
                                            ProgressDialog mDialog;

                                            @Override
                                            protected void onPreExecute() {

                                                // mDialog is created only here, so the dismiss in
                                                // onPostExecute depends on this having run first.
                                                mDialog = new ProgressDialog(activity);
                                                mDialog.setMessage(getResources().getString(R.string.clearing_cache));
                                                mDialog.setCancelable(true);
                                                mDialog.show();
                                            }

                                            private ProgressDialog progressDialog = new ProgressDialog(activity);

                                            @Override
                                            protected Boolean doInBackground(String... strings) {

                                                DatabaseHelper db = new DatabaseHelper(UserSettingActivity.this.activity);

                                                List<SiteItem> siteItems = db.getAllSiteItem();
                                                // Every site item gets a loaded time of 0 before the
                                                // feeds are deleted, so no site keeps a stored load
                                                // time for feeds that are gone.
                                                for (SiteItem item : siteItems) {
                                                    item.setLoadedTime(0);
                                                    db.UpdateSiteItem(item);
                                                }

                                                // This call is the only difference from the
                                                // clear-all task below: favorite feeds survive.
                                                db.DeleteAllExcludeFavoriteFeeds();

                                                return true;
                                            }

                                            @Override
                                            protected void onPostExecute(final Boolean success) {
                                                super.onPostExecute(success);

                                                // The toast is shown whatever the success value, and
                                                // doInBackground always returns true; the progress
                                                // dialog is dismissed after it.
                                                Toast toast = Toast.makeText(
                                                        UserSettingActivity.this.activity,
                                                        R.string.clear_data_success,
                                                        Toast.LENGTH_SHORT);


                                                toast.show();

                                                mDialog.dismiss();
                                            }

                                            ;
                                        }
                                        // The confirmation dialog closes at once; progress is
                                        // shown by the task's own dialog.
                                        new MyClearCacheTask().execute();
                                        dialog.dismiss();

                                    }
                                })
                                .setPositiveButton(R.string.clear_all, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        class MyClearCacheTask extends AsyncTask<String, Void, Boolean> {
                                            ProgressDialog mDialog;

                                            @Override
                                            protected void onPreExecute() {

                                                mDialog = new ProgressDialog(activity);
                                                mDialog.setMessage(getResources().getString(R.string.clearing_cache));
                                                mDialog.setCancelable(true);
                                                mDialog.show();
                                            }

                                            private ProgressDialog progressDialog = new ProgressDialog(activity);

                                            @Override
                                            protected Boolean doInBackground(String... strings) {

                                                DatabaseHelper db = new DatabaseHelper(UserSettingActivity.this.activity);

                                                // Same reset of site load times as the neutral
                                                // branch.
                                                List<SiteItem> siteItems = db.getAllSiteItem();
                                                for (SiteItem item : siteItems) {
                                                    item.setLoadedTime(0);
                                                    db.UpdateSiteItem(item);
                                                }

                                                // Unlike the neutral branch, this removes favorite
                                                // feeds too.
                                                db.DeleteAllFeeds();


                                                return true;
                                            }

                                            @Override
                                            protected void onPostExecute(final Boolean success) {
                                                super.onPostExecute(success);

                                                Toast toast = Toast.makeText(
                                                        UserSettingActivity.this.activity,
                                                        R.string.clear_data_success,
                                                        Toast.LENGTH_SHORT);


                                                toast.show();

                                                mDialog.dismiss();
                                            }


                                        }
                                        new MyClearCacheTask().execute();
                                        dialog.dismiss();

                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                confirmDialog.show();
                return true;
            }
        });





        // Image clearing offers only OK and Cancel, with no option to keep anything.
        Preference prefClear_image = getPreferenceManager().findPreference("clear_image");
        prefClear_image.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {

                AlertDialog confirmDialog =
                        new AlertDialog.Builder(activity)
                                //set title and message
                                .setTitle(R.string.clear_image)
                                .setMessage(R.string.clear_image_confirm)

                                .setPositiveButton(R.string.ok,new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        class MyClearCacheTask extends AsyncTask<String, Void, Boolean> {
                                            ProgressDialog mDialog;

                                            @Override
                                            protected void onPreExecute() {

                                                mDialog = new ProgressDialog(activity);
                                                // Same task shape as the cache tasks, but with its
                                                // own progress message and success toast.
                                                mDialog.setMessage(getResources().getString(R.string.clearing_image));
                                                mDialog.setCancelable(true);
                                                mDialog.show();
                                            }

                                            private ProgressDialog progressDialog = new ProgressDialog(activity);

                                            @Override
                                            protected Boolean doInBackground(String... strings) {

                                                DatabaseHelper db = new DatabaseHelper(UserSettingActivity.this.activity);

                                                // Removes image feeds only; site load times are left
                                                // untouched, unlike the cache tasks.
                                                db.DeleteAllImageFeeds();


                                                return true;
                                            }

                                            @Override
                                            protected void onPostExecute(final Boolean success) {
                                                super.onPostExecute(success);

                                                Toast toast = Toast.makeText(
                                                        UserSettingActivity.this.activity,
                                                        R.string.clear_image_success,
                                                        Toast.LENGTH_SHORT);


                                                toast.show();

                                                mDialog.dismiss();
                                            }



                                        }
                                        new MyClearCacheTask().execute();
                                        dialog.dismiss();

                                    }
                                })

                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                confirmDialog.show();

                return true;
            }
        });

        Preference prefauto_download = getPreferenceManager().findPreference("download_background");
        prefauto_download.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Returning true below marks the click as handled.
                Intent intent = new Intent(activity, DownloadSettingActivity.class);
                UserSettingActivity.this.startActivity(intent);

                return true;
            }
        });

        // Both entries are looked up before the ads check so either branch can change them.
        Preference prefremove_ads = getPreferenceManager().findPreference("remove_ads");
        Preference prefAds = getPreferenceManager().findPreference("ads");


        // With ads blocked, both ad entries are disabled and remove_ads gets no listener;
        // otherwise only remove_ads is wired, to the billing screen, and the ads entry stays
        // enabled without a listener.
        if(settings.getIsAdsBlocked() == true)
        {
            prefAds.setEnabled(false);
            prefremove_ads.setEnabled(false);
        }
        else
        {

            prefremove_ads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    Intent intent = new Intent(activity, InAppBillingActivity.class);
                    UserSettingActivity.this.startActivity(intent);

                    return true;
                }
            });

        }


        Preference extra_browser = getPreferenceManager().findPreference("extra_browser");
        extra_browser.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox is also set by hand, and returning the new value lets the framework
                // persist it, so the preference store and Settings hold the same flag.
                CheckBoxPreference p = (CheckBoxPreference) findPreference("extra_browser");
                // The cast relies on this being a CheckBoxPreference, which delivers a Boolean as
                // the new value.
                boolean value = ((Boolean)newValue).booleanValue();
                p.setChecked(value);

                //set extra web browser flag here
                        settings.setIsExtralWebBrowser(value);

                return ((Boolean)newValue).booleanValue();
            }
        });


        // Final so the notification listener below can enable or disable it.
        final Preference sound_notification = getPreferenceManager().findPreference("sound_notification");

        // The sound option starts enabled only when notifications are on, matching what the
        // notification listener does on each change.
        if (settings.getNotification())
            sound_notification.setEnabled(true);
        else
            sound_notification.setEnabled(false);

        sound_notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference p = (CheckBoxPreference) findPreference("sound_notification");
                boolean value = ((Boolean)newValue).booleanValue();
                // Same pattern as the browser flag: the checkbox, Settings and the returned value
                // all carry the new state.
                p.setChecked(value);

                //set sound notification flag here
                        settings.setSoundNotification(value);

                return ((Boolean)newValue).booleanValue();
            }
        });


        Preference notification = getPreferenceManager().findPreference("notification");
        notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference p = (CheckBoxPreference) findPreference("notification");
                boolean value = ((Boolean)newValue).booleanValue();
                p.setChecked(value);

                //set notification flag here
                settings.setNotification(value);

                // Turning notifications on subscribes to the push topic and enables the sound
                // option; turning them off unsubscribes and disables it. The stored sound flag is
                // left unchanged in both cases.
                if(value == true) {
                    FirebaseMessaging.getInstance().subscribeToTopic(SUBSCRIBE_TOPIC_KEY);
                    sound_notification.setEnabled(true);
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(SUBSCRIBE_TOPIC_KEY);
                    sound_notification.setEnabled(false);
                }

                return ((Boolean)newValue).booleanValue();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Add the toolbar above the preference list
        LinearLayout rootView = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // rootView comes from three getParent calls above the preference list, so this relies on
        // the PreferenceActivity layout nesting and on that ancestor being a LinearLayout.
        // Inflating with attachToRoot false leaves addView to place the toolbar at index 0, above
        // the list.
        Toolbar bar = (Toolbar) LayoutInflater.from(this)
                .inflate(R.layout.settings_toolbar, rootView, false);
        rootView.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon acts as Back by closing the settings screen.
                finish();
            }
        });
    }
}
