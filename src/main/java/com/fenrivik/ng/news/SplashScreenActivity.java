/*
 * Shows a randomly chosen stored feed title with its site name as the splash message, then runs a
 * background task that does one of two jobs. It either downloads fresh ad unit keys from a remote
 * text file, or, when the last check is still recent, prunes old image and hot-trend feeds.
 * onCreate stores the last check time in loadTime before starting the task, and the task reads it
 * on the worker thread. Whatever happens in the background, onPostExecute opens MainActivity and
 * closes the splash.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.FeedData;
import com.fenrivik.ng.news.Model.Utitlites;
import com.fenrivik.ng.news.database.DatabaseHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SplashScreenActivity extends Activity {

    String now_playing;
    String earned;
   DatabaseHelper databaseHelper;
    Settings  settings;
    /**
     * Time of the last ad-key check as stored in Settings; 0 means no time was stored, which
     * forces a fresh check on this launch.
     */
    long loadTime =0;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        databaseHelper=new DatabaseHelper(SplashScreenActivity.this);
        settings=new Settings(this);
        List<FeedData> feedDataList= databaseHelper.getFeedForSplashScreen();
        Random rand = new Random();
        // nextInt needs a positive bound, so this requires getFeedForSplashScreen to return at
        // least one feed; with three feeds n is 0, 1 or 2.
        int n = rand.nextInt(feedDataList.size());
        FeedData feed=feedDataList.get(n);
        String site = databaseHelper.getSiteByID(feed.getSiteID()).GetSiteName();
        String textInstruction=feed.getTitle()+"("+site+")";
        TextView txtInstruction = (TextView)findViewById(R.id.txtInstructionText);
        txtInstruction.setText(textInstruction);
        // The splash text is drawn 5 units larger than the user's chosen text size, e.g. a setting
        // of 14 becomes 19.
        txtInstruction.setTextSize(settings.getTextSize()+5);

         // Must be assigned before execute so the background task sees the stored check time.
         loadTime=settings.getAdMobCheckDate();
        new PrefetchData().execute();

    }
    private class PrefetchData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            final URL url;
            HttpURLConnection conn = null;


            String admobNativeKey =getResources().getString(R.string.native_admob_unit_id);
            String admobNativeAppID = getResources().getString(R.string.native_admob_app_id);
            String admobKey = getResources().getString(R.string.banner_ad_unit_id);
            String admodInterestialKey = getResources().getString(R.string.interestial_admob_unit_id);
            String admodInterestialAppIDKey = getResources().getString(R.string.interestial_admob_app_id);




            try {
                boolean isNeedCheckAdmobKey =true;
                if (loadTime!=0){
                    Date currentDate = new Date();
                    // The helper compares now with the stored time, and its boolean decides
                    // whether the remote key file is fetched again on this launch.
                    isNeedCheckAdmobKey =Utitlites.CompareTwoDateTime_UpdateData_CheckAdmobKey(currentDate,String.valueOf(loadTime));

                    // When no new check is due, the launch does housekeeping instead: image feeds
                    // and hot-trend feeds are pruned with 4 and 15 as the day arguments, and the
                    // 2000 ms sleep keeps the splash on screen. A failure here is only logged and
                    // does not stop the launch.
                    if (!isNeedCheckAdmobKey) {
                        try{
                            //Delete old image feeds and hot trend feeds
                            databaseHelper.DeleteImageFeedsAfterDay(4);
                            databaseHelper.DeleteHotTrendsFeedsAfterDay(15);
                            Thread.sleep(2000);
                        }catch (Exception ex){
                            Log.e("DB",ex.getMessage());
                        }
                    }

                }
                if (isNeedCheckAdmobKey){

                    // With ads blocked no key file is downloaded, but the check date below is
                    // still refreshed.
                    if (!settings.getIsAdsBlocked()){

                                    url = new URL(getResources().getString(R.string.country_list_url)+"admobkey_native.txt");

                        conn = (HttpURLConnection) url.openConnection();
                        // Connect and read are each limited to 3000 ms, so a slow server holds the
                        // splash for about 3 s per stage before the exception path takes over.
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(3000);
                        conn.connect();


                        InputStream inputStream = conn.getInputStream();

                        //****Doc du lieu
                        String result = Utitlites.convertStreamToString(inputStream);
                        // The body must hold at least six semicolon-separated fields in this
                        // order: native key, native app ID, banner key, interstitial key,
                        // interstitial app ID and an integer ad type, e.g. "a;b;c;d;e;3" stores
                        // type 3. Fewer fields or a non-numeric sixth field throws before any
                        // setter runs, so nothing is saved.
                        String[] resultArray = result.split(";");
                        admobNativeKey= resultArray[0];
                        admobNativeAppID= resultArray[1];
                        admobKey= resultArray[2];
                        admodInterestialKey =resultArray[3] ;
                        admodInterestialAppIDKey =resultArray[4] ;
                        int admodType =Integer.parseInt(resultArray[5]);

                        settings.setAdmobNativeKey(admobNativeKey);
                        settings.setAdmobNativeAppIDKey(admobNativeAppID);
                        settings.setAdMobKey(admobKey);
                        settings.setAdmobInterestialAppIDKey(admodInterestialAppIDKey);
                        settings.setAdmobInterestialKey(admodInterestialKey);
                        settings.setAdmobType(admodType);
                    }

                    // The check time is saved only after a pass without exceptions, so a failed
                    // download leaves the previous time in place.
                    long dateLong =Utitlites.ConvertDateToLong(new Date());
                    settings.setAdMobCheckDate(dateLong);

                }
            }catch (Exception ex){
                // Any failure ends the task early, but onPostExecute still runs with null, so the
                // app still moves on to MainActivity.
                return null;
            }

            finally {
                // Runs on both normal and exceptional exit, closing the connection whenever one
                // was opened.
                if (conn!=null)
                    conn.disconnect();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //Go to main activity
            Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
            // finish removes the splash from the back stack, so Back from MainActivity does not
            // return here.
            startActivity(i);

            // close this activity
            finish();

        }
    }
}
