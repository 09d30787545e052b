/*
 * Shows two dialogs: a rate-the-app prompt and a what's-new notice. app_launched fills the static
 * title, package name and Settings fields, then shows the rate prompt every time it is called,
 * since no launch count is checked here. WhatsNewChecking compares the installed version code with
 * the one saved in the PRIVATE_PREF file and shows the what's-new dialog only when the installed
 * code is higher. The rate dialog's Rate and No thanks buttons write through the static settings
 * field, which only app_launched assigns, so app_launched must run before those buttons are
 * pressed.
 */
package com.fenrivik.ng.news.Model;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrivik.ng.news.R;
import com.fenrivik.ng.news.Settings;

public class AppRater {
    /**
     * Static, and overwritten on each call to app_launched or ShowRateDialog; it holds the last
     * context's values.
     */
    private static String APP_TITLE;
    private static String APP_PNAME;

    /**
     * Key under which the last version code that showed the what's-new dialog is stored in the
     * PRIVATE_PREF file.
     */
    private static final String VERSION_KEY = "version_number";
    /**
     * Public so other classes can read the version name that WhatsNewChecking saves on every call.
     */
    public static final String VERSION_NAME_KEY = "version_number_name";

    private static final String APP_RATER = "APP_RATER";
    public static final String PRIVATE_PREF = "myapp";

    Context mContext;
    /**
     * Static so the anonymous button listeners can reach it; null until app_launched runs.
     */
    static Settings settings;

    public static void app_launched(Context mContext) {
        APP_TITLE = mContext.getResources().getString(R.string.app_name);
        APP_PNAME = mContext.getPackageName();
        settings = new Settings(mContext);

        // The editor is opened on the APP_RATER file and handed to ShowRateDialog, which does not
        // use it in this file.
        SharedPreferences prefs = mContext.getSharedPreferences(APP_RATER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.commit();
        ShowRateDialog(mContext, editor);
    }


    /* Whats new checking */

    public static void WhatsNewChecking(Context mContext) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PRIVATE_PREF, Context.MODE_PRIVATE);

        // Both values default to 0, so if the package lookup fails the current code stays 0, the
        // check below is false, and no dialog appears.
        int currentVersionNumber = 0;
        int savedVersionNumber = sharedPref.getInt(VERSION_KEY, 0);
        String versionName = "";

        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            currentVersionNumber = pi.versionCode;
            versionName = pi.versionName;

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(VERSION_NAME_KEY, versionName);
            editor.commit();
        } catch (Exception e) {
        }

        // Example: on a fresh install the saved code is 0 and the installed code is 5, so the
        // dialog shows and 5 is stored; on the next launch 5 > 5 is false.
        if (currentVersionNumber > savedVersionNumber) {
            // This is the first run of this new version.
            showWhatsNewDialog(versionName, mContext);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(VERSION_KEY, currentVersionNumber);
            editor.commit();
        }
    }

    private static void showWhatsNewDialog(String versionName, Context mContext) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_whatsnew, null);
        TextView textView = (TextView) view.findViewById(R.id.app_version);
        textView.setText(String.format(mContext.getResources().getString(R.string.app_version), versionName));

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        TextView textViewWhatNew = (TextView) view.findViewById(R.id.textViewWhatNew);
        // Each dash-separated piece goes on its own line, with the dashes removed and a trailing
        // newline; for example "a-b" becomes "a\nb\n".
        String[] whatNewArray = mContext.getString(R.string.what_new_content).split("-");
        String result = "";

        for (String s : whatNewArray) {
            result = result + s + "\n";
        }
        textViewWhatNew.setText(result);

        builder.setView(view)
                .setTitle(R.string.what_new)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    //Popup Rating dialog
    //Ask user to rate or remind later or no thanks.
    public static void ShowRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        // Title and package name are set here as well, so the title and store link work without
        // app_launched; settings is not set here.
        APP_TITLE = mContext.getResources().getString(R.string.app_name);
        APP_PNAME = mContext.getPackageName();
        LayoutInflater li = LayoutInflater.from(mContext);
        View promptsView = li.inflate(R.layout.rating_app, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder.setTitle(String.format(mContext.getResources().getString(R.string.rate), APP_TITLE));

        // The dialog is created before the listeners are wired so that Remind later and No thanks
        // can dismiss this same instance.
        final AlertDialog alertDialog = alertDialogBuilder.create();

        TextView txtTitle = (TextView) promptsView.findViewById(R.id.txtTitle);
        txtTitle.setText(String.format(mContext.getResources().getString(R.string.rate_message), APP_TITLE));

        Button btnRateNow = (Button) promptsView.findViewById(R.id.btnUpdateNow);
        btnRateNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only records the choice and opens the store page. This button does not dismiss
                // the dialog. Without a store app there is no page to open.
                settings.setRatingDontShow(true);
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        Button btnRemindLate = (Button) promptsView.findViewById(R.id.btnRemindLate);
        btnRemindLate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses without recording anything, so the next app_launched call shows the
                // prompt again.
                alertDialog.dismiss();
            }
        });
        Button btnNoThank = (Button) promptsView.findViewById(R.id.btnNoThanks);
        btnNoThank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores the don't-show flag before closing the dialog; this file writes the flag
                // but never reads it.
                settings.setRatingDontShow(true);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
