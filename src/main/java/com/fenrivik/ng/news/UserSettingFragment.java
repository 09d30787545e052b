/*
 * Runs the settings screen built from R.xml.user_settings. onCreate looks up each preference by
 * key and attaches listeners that save choices through a Settings object, switch the app locale,
 * and clear stored feeds or images through tasks behind confirmation dialogs. Other listeners open
 * the download and billing activities and subscribe to or unsubscribe from a Firebase topic. The
 * results of findPreference are used without null checks, so every key looked up here must exist
 * in the XML. The activity field is assigned first because every dialog, task and intent below
 * uses it.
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
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.database.DatabaseHelper;
import com.fenrivik.ng.news.util.AsyncTask;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Locale;

import static com.fenrivik.ng.news.Model.Constanst.SUBSCRIBE_TOPIC_KEY;

public class UserSettingFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_settings);

        // This must be assigned before any listener can fire, because the dialogs, tasks and
        // intents all use it as their context.
        activity = getActivity();
        final Settings settings = new Settings(getActivity());

        //language
        Preference prefLanguage = getPreferenceManager().findPreference("ChooseLanguage");
        prefLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Maps "1", "2" and "3" to en, es and fr and stores the number; any other value
                // falls back to "en" and stores nothing. For example, choosing "2" stores 2 and
                // switches the default Locale and resources to "es".
                String languageToLoad = "en"; // your language
                if (o.equals("1")){
                    settings.setChooseLanguage(1);
                    languageToLoad = "en"; // your language
                }else if (o.equals("2")){
                    settings.setChooseLanguage(2);
                    languageToLoad = "es";
                }else if (o.equals("3")){
                    settings.setChooseLanguage(3);
                    languageToLoad = "fr";
                }

                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                // Only the resource configuration is changed; nothing here recreates the activity,
                // so text already on screen keeps the old language until it is reloaded.
                getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
                // Returning false stops the preference framework from saving the new value itself,
                // so the choice is kept only through settings.setChooseLanguage.
                return false;
            }
        });

        //clear cached
        Preference prefClear_cache = getPreferenceManager().findPreference("clear_cached");
        prefClear_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Offers three choices: the neutral button clears feeds but keeps favorites, the
                // positive button clears all feeds, and the negative button cancels.
                AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.clear_cache)
                        .setMessage(R.string.clear_data_confirm)
                        .setNeutralButton(R.string.clear_cache_exclude_favorite, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new MyClearCacheTask().execute();
                                dialogInterface.dismiss();
                            }

                            // Each button declares its own copy of this task, and the two copies
                            // differ only in the delete call, so a change to one must be mirrored
                            // in the other.
                            class MyClearCacheTask extends AsyncTask<String, Void, Boolean> {
                                ProgressDialog mDialog;
                                private ProgressDialog progressDialog = new ProgressDialog(activity);

                                @Override
                                protected void onPreExecute() {
                                    mDialog = new ProgressDialog(activity);
                                    mDialog.setMessage(getResources().getString(R.string.clearing_cache));
                                    // Being cancelable lets the user close the progress dialog
                                    // early, but the database work carries on and onPostExecute
                                    // still calls dismiss.
                                    mDialog.setCancelable(true);
                                    mDialog.show();
                                }

                                @Override
                                protected Boolean doInBackground(String... strings) {
                                    // Each site's loaded time is set back to 0 and saved before
                                    // the feed rows are deleted.
                                    DatabaseHelper db = new DatabaseHelper(activity);
                                    List<SiteItem> siteItems = db.getAllSiteItem();
                                    for(SiteItem item : siteItems){
                                        item.setLoadedTime(0);
                                        db.UpdateSiteItem(item);
                                    }

                                    // Removes every feed that is not a favorite; the site rows
                                    // stay, now with a loaded time of 0.
                                    db.DeleteAllExcludeFavoriteFeeds();
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    // doInBackground always returns true, so the success toast is
                                    // shown on every completion, whatever the value of success.
                                    Toast toast = Toast.makeText(activity, R.string.clear_data_success, Toast.LENGTH_SHORT);
                                    toast.show();
                                    mDialog.dismiss();
                                }
                            }
                        })
                        .setPositiveButton(R.string.clear_all, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new MyClearCacheTask().execute();
                                dialog.dismiss();
                            }

                            class MyClearCacheTask extends AsyncTask<String, Void, Boolean> {
                                ProgressDialog mDialog;
                                private ProgressDialog progressDialog = new ProgressDialog(activity);

                                @Override
                                protected void onPreExecute() {
                                    mDialog = new ProgressDialog(activity);
                                    mDialog.setMessage(getResources().getString(R.string.clearing_cache));
                                    mDialog.setCancelable(true);
                                    mDialog.show();
                                }

                                @Override
                                protected Boolean doInBackground(String... strings) {
                                    DatabaseHelper db = new DatabaseHelper(activity);
                                    List<SiteItem> siteItems = db.getAllSiteItem();
                                    for(SiteItem item : siteItems){
                                        item.setLoadedTime(0);
                                        db.UpdateSiteItem(item);
                                    }

                                    // Unlike the neutral choice, this also removes favorite feeds.
                                    db.DeleteAllFeeds();
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    Toast toast = Toast.makeText(activity, R.string.clear_data_success, Toast.LENGTH_SHORT);
                                    toast.show();
                                    mDialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                confirmDialog.show();
                // Returning true marks the click as handled.
                return true;
            }
        });

        //clear_image
        Preference prefClear_image = getPreferenceManager().findPreference("clear_image");
        prefClear_image.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.clear_image)
                        .setMessage(R.string.clear_image_confirm)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new MyClearCacheTask().execute();
                                dialog.dismiss();
                            }

                            // This task only calls DeleteAllImageFeeds; it neither resets site
                            // loaded times nor touches feed rows.
                            class MyClearCacheTask extends AsyncTask<String, Void, Boolean> {
                                ProgressDialog mDialog;
                                private ProgressDialog progressDialog = new ProgressDialog(activity);

                                @Override
                                protected void onPreExecute() {
                                    mDialog = new ProgressDialog(activity);
                                    mDialog.setMessage(getResources().getString(R.string.clearing_image));
                                    mDialog.setCancelable(true);
                                    mDialog.show();
                                }

                                @Override
                                protected Boolean doInBackground(String... strings) {
                                    DatabaseHelper db = new DatabaseHelper(activity);
                                    db.DeleteAllImageFeeds();
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    Toast toast = Toast.makeText(activity, R.string.clear_image_success, Toast.LENGTH_SHORT);
                                    toast.show();
                                    mDialog.dismiss();
                                }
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

        //auto_download
        Preference prefauto_download = getPreferenceManager().findPreference("download_background");
        prefauto_download.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(activity, DownloadSettingActivity.class);
                startActivity(intent);
                return true;
            }
        });

        //remove_ads
        Preference prefremove_ads = getPreferenceManager().findPreference("remove_ads");
        Preference prefAds = getPreferenceManager().findPreference("ads");
        // Read once in onCreate; if ads are already blocked, both preferences are disabled and no
        // purchase listener is attached. A purchase made while this fragment is alive is not
        // reflected until it is created again.
        if(settings.getIsAdsBlocked()){
            prefAds.setEnabled(false);
            prefremove_ads.setEnabled(false);
        }else {
            prefremove_ads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(activity, InAppBillingActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        final Preference extra_browser = getPreferenceManager().findPreference("extra_browser");
        extra_browser.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The box is set explicitly and the value saved to Settings. Returning newValue
                // means an uncheck returns false, so the framework does not apply the change
                // itself, while setChecked has already updated the box.
                CheckBoxPreference p = (CheckBoxPreference)findPreference("extra_browser");
                boolean value = (boolean) newValue;
                p.setChecked(value);
                settings.setIsExtralWebBrowser(value);
                return (Boolean) newValue;
            }
        });

        final Preference sound_notification = getPreferenceManager().findPreference("sound_notification");
        // The sound option is enabled only while notifications are on; the notification listener
        // below keeps this in step on each toggle.
        if(settings.getNotification()){
            sound_notification.setEnabled(true);
        }else {
            sound_notification.setEnabled(false);
        }
        sound_notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference p = (CheckBoxPreference)findPreference("sound_notification");
                boolean value = (boolean) newValue;
                p.setChecked(value);
                settings.setSoundNotification(value);
                return (Boolean) newValue;
            }
        });

        final Preference notification = getPreferenceManager().findPreference("notification");
        notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference p = (CheckBoxPreference)findPreference("notification");
                boolean value = (boolean) newValue;
                p.setChecked(value);
                settings.setNotification(value);
                // Turning notifications on subscribes to the SUBSCRIBE_TOPIC_KEY topic and enables
                // the sound option; turning them off unsubscribes and disables it, leaving the
                // stored sound setting as it is.
                if(value){
                    FirebaseMessaging.getInstance().subscribeToTopic(SUBSCRIBE_TOPIC_KEY);
                    sound_notification.setEnabled(true);
                }else{
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(SUBSCRIBE_TOPIC_KEY);
                    sound_notification.setEnabled(false);
                }

                return (Boolean) newValue;
            }
        });
    }

    /**
     * Host activity reference, set in onCreate and read by every listener and clearing task in
     * this fragment.
     */
    Activity activity;
}
