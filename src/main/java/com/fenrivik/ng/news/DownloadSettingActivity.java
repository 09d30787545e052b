/*
 * Settings screen for automatic downloading, built from the download_settings XML. onCreate
 * enables or disables five dependent preferences to match the stored auto_download flag, then
 * installs listeners. Toggling auto_download sets or cancels the alarm through SampleAlarmReceiver
 * and flips those five items. Clicking detail_download opens AutoDownloadSiteListActivity, and
 * changing DownloadInterval saves the new interval through Settings and restarts the alarm.
 * onPostCreate then inserts a toolbar above the preference list, and its navigation button closes
 * the screen.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class DownloadSettingActivity extends PreferenceActivity
{
    /**
     * One receiver instance serves every listener on this screen; they only call its setAlarm and
     * cancelAlarm, passing this activity.
     */
    SampleAlarmReceiver alarm = new SampleAlarmReceiver();
    Activity activity;
    private PendingIntent pendingIntent;
    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
             addPreferencesFromResource(R.xml.download_settings);

            // Kept in a field so the anonymous listeners below can pass this activity as a Context
            // and start intents from it.
            activity = this;
            final Settings settings = new Settings(this);
            Preference prefauto_download = getPreferenceManager()
                    .findPreference("auto_download");
            SharedPreferences prefs = prefauto_download.getSharedPreferences();
            // The stored flag, defaulting to false, sets the initial enabled state of the five
            // dependent preferences, so on a first run with nothing stored they all start
            // disabled.
            boolean auto_download = prefs.getBoolean("auto_download", false);
            if (auto_download) {
                getPreferenceScreen().findPreference("detail_download").setEnabled(true);
                getPreferenceScreen().findPreference("DownloadInterval").setEnabled(true);
                getPreferenceScreen().findPreference("WifiOnly").setEnabled(true);
                getPreferenceScreen().findPreference("Vibration").setEnabled(true);
                getPreferenceScreen().findPreference("PlaySound").setEnabled(true);
            } else {
                getPreferenceScreen().findPreference("detail_download").setEnabled(false);
                getPreferenceScreen().findPreference("DownloadInterval").setEnabled(false);
                getPreferenceScreen().findPreference("WifiOnly").setEnabled(false);
                getPreferenceScreen().findPreference("Vibration").setEnabled(false);
                getPreferenceScreen().findPreference("PlaySound").setEnabled(false);
            }
            prefauto_download
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        // Runs before the new value is saved, and returning true lets the
                        // preference store it. Turning on sets the alarm first and then enables
                        // the five items; turning off disables them first and then cancels the
                        // alarm.
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            Boolean autoDownload =  (Boolean) newValue;
                            if (autoDownload)
                            {

                                alarm.setAlarm(activity);
                                getPreferenceScreen().findPreference("detail_download").setEnabled(true);
                                getPreferenceScreen().findPreference("DownloadInterval").setEnabled(true);
                                getPreferenceScreen().findPreference("WifiOnly").setEnabled(true);
                                getPreferenceScreen().findPreference("Vibration").setEnabled(true);
                                getPreferenceScreen().findPreference("PlaySound").setEnabled(true);
                            } else {
                                getPreferenceScreen().findPreference("detail_download").setEnabled(false);
                                getPreferenceScreen().findPreference("DownloadInterval").setEnabled(false);
                                getPreferenceScreen().findPreference("WifiOnly").setEnabled(false);
                                getPreferenceScreen().findPreference("Vibration").setEnabled(false);
                                getPreferenceScreen().findPreference("PlaySound").setEnabled(false);
                                alarm.cancelAlarm(activity);
                            }

                            return true;
                        }
                    });

            Preference prefDownload_background = getPreferenceManager()
                    .findPreference("detail_download");
            // Opens AutoDownloadSiteListActivity; returning true marks the click as handled.
            prefDownload_background.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(activity, AutoDownloadSiteListActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });

        Preference prefeIntervalTimer = getPreferenceManager()
                .findPreference("DownloadInterval");
        prefeIntervalTimer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // newValue must be an integer string, for example "30" gives 30; anything else
                // makes parseInt throw. The interval is stored through Settings before the alarm
                // is cancelled and set again, so the restart happens only after the new value is
                // saved.
                int intervalTimer =  Integer.parseInt(newValue.toString());
                settings.setIntervalTimer(intervalTimer);
                alarm.cancelAlarm(activity);
                alarm.setAlarm(activity);
                return true;
            }
        });

        prefeIntervalTimer
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {

                        return true;
                    }
                });

        }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Walks three parents up from the list view to reach the enclosing layout; this depends on
        // how PreferenceActivity nests its views, and the cast fails if that ancestor is not a
        // LinearLayout.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflated with root as the parent so its layout parameters come from root, but not
        // attached, so that addView can place it at index 0.
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_download_toolbar, root, false);
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }}
