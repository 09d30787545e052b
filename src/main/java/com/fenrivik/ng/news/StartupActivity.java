/*
 * Entry screen that counts launches, may preload an interstitial ad, and picks the next screen
 * from the database contents. It applies the saved language before handing over and finishing. The
 * static settings and activity fields are assigned in onCreate and read by showAdmobInterstitial,
 * so that method may only run after onCreate has set them.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.database.DatabaseHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.List;
import java.util.Locale;

public class StartupActivity extends Activity {
    static Settings settings;
    static Activity activity;
    /**
     * Only loaded in this class; nothing here shows it.
     */
    public static InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DatabaseHelper databaseHelper = new DatabaseHelper(StartupActivity.this);

        List<Site> sites = databaseHelper.getAllSite();

        int feedCount = databaseHelper.GetCountFeed();

        settings = new Settings(this);

        int  launchAppCount =settings.getLaunchAppCount();
        // The incremented count is saved before the ad check, so that check already includes this
        // launch.
        launchAppCount ++;
        settings.setLaunchAppCount(launchAppCount);

        activity = this;

        StartupActivity.showAdmobInterstitial();

        Intent intent = null;
        String languageToLoad = "en";

        int getChooseLanguageValue = settings.getChooseLanguage();

        // No sites yet goes to country selection, stored feeds go through the splash screen, and
        // sites without feeds go straight to MainActivity.
        if(sites.size() == 0)
        {
            intent = new Intent(this, SelectCountryActivity.class);

            settings.setChooseLanguage(getChooseLanguageValue);

        }
        else if(feedCount >0)
        {
            intent = new Intent(this, SplashScreenActivity.class);
        }
        else
        {
            intent = new Intent(this, MainActivity.class);
        }

        // Values 1, 2 and 3 map to English, Spanish and French; any other stored value keeps the
        // English default.
        if(getChooseLanguageValue == 1) {
            languageToLoad = "en";
        }else if(getChooseLanguageValue == 2) {
            languageToLoad = "es";
        }else if(getChooseLanguageValue == 3) {
            languageToLoad = "fr";
        }

        // The locale is set both as the JVM default and on the base context's resources before the
        // next screen is started.
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        startActivity(intent);
        finish();



    }


    public static void showAdmobInterstitial(){

        // All three conditions must hold: ads not blocked, ad type 3 and a launch count above 5.
        // For example, the launch that raises the count to 6 is the first to qualify.
        if (!settings.getIsAdsBlocked() && settings.getAdmobType() ==3 && settings.getLaunchAppCount()>5){
            // Create the InterstitialAd and set it up.

            MobileAds.initialize(activity, settings.getAdmobInterestialAppIDKey());

            mInterstitialAd = new InterstitialAd(activity);
            mInterstitialAd.setAdUnitId(settings.getAdmobInterestialKey());

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mInterstitialAd.loadAd(adRequest);




        }

    }


}
