/*
 * Screen for picking a country before choosing newspapers. An AsyncTask downloads list.txt from
 * the URL in the country_list_url resource and turns its "code-name" entries into Country objects
 * with flag image URLs. A spinner then shows them through CustomAdapter, whose rows load flags
 * with the shared ImageFetcher. The chosen code is held in the static countryCodeSelected, which
 * is preset from resources, the locale or saved state, and onClickNext passes it to
 * SelectNewspapersActivity.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.Constanst;
import com.fenrivik.ng.news.Model.Country;
import com.fenrivik.ng.news.Model.Utitlites;
import com.fenrivik.ng.news.util.ImageCache;
import com.fenrivik.ng.news.util.ImageFetcher;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SelectCountryActivity extends ActionBarActivity {
    private ImageFetcher mImageFetcher;

    /**
     * doInBackground fetches the list on a worker thread. onPreExecute and onPostExecute run on
     * the UI thread, so they can show the dialog and fill the spinner.
     */
    private class MyAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(SelectCountryActivity.this);

        InputStream inputStream = null;
        String result = "";

        @Override
        protected void onPreExecute() {
            // Uses the activity's mDialog field rather than this task's own dialog, because
            // onDestroy dismisses mDialog.
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage(getResources().getString(R.string.loading_country));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Entries are split on ';' and then on '-', and only entries with exactly two parts
            // are kept. "us-United States;gw-Guinea-Bissau" keeps us only, since the second entry
            // splits into three parts.
            String[] countryArray = result.split(";");
            for (String s : countryArray) {
                String[] country = s.split("-");
                if (country != null && country.length == 2) {
                    Country c = new Country();
                    c.setCountryCode(country[0]);
                    c.setCountryName(country[1]);
                    // The flag URL follows the pattern base + code + "/" + code + ".png", for
                    // example base + "us/us.png".
                    c.setUrl(countryListURL + country[0] + "/" + country[0] + ".png");
                    countryList.add(c);
                }
            }
            adapter = new CustomAdapter(activity, R.layout.spinner_country_rows, countryList);
            spinnerCountry.setAdapter(adapter);
            // getCountryByCode matches case-insensitively. When no entry matches, it returns null
            // and indexOf gives -1.
            spinnerCountry.setSelection(countryList.indexOf(getCountryByCode(countryCodeSelected)));
            mDialog.dismiss();
            // A failed download returns "", which parses to no countries, so Next is disabled.
            if(countryList.size()==0)
            {
                findViewById(R.id.btNext).setEnabled(false);
            }
        }

        @Override
        protected String doInBackground(String... param) {
            String result = "";
            try {
                // The file name is appended straight to the base URL, so the resource must end
                // with '/'.
                URL url = new URL(param[0] + "list.txt");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
// Starts the query
                conn.connect();
                InputStream inputStream = conn.getInputStream();
                result = Utitlites.convertStreamToString(inputStream);
            } catch (Exception e) {
                Log.e("IOException", e.toString());
                e.printStackTrace();
            }
            return result;
        }
    }

    Spinner spinnerCountry;
    CustomAdapter adapter;
    String countryListURL = null;
    ArrayList<Country> countryList = new ArrayList<Country>();
    int position = 0;
    SelectCountryActivity activity = null;
    ProgressDialog mDialog;
    MyAsyncTask countryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity = this;
        // Without a connection a warning is shown, and Next is disabled only once the user presses
        // OK.
        if (!Utitlites.checkConnection(activity)) {
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.no_connection))
                    .setMessage( getResources().getString(R.string.no_connection_initial))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            findViewById(R.id.btNext).setEnabled(false);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        // Must run before the adapter is built, because every row loads its flag through
        // mImageFetcher.
        ensureFetcher();
        // The code from resources is the default selection, and the device locale's country is
        // used only when the resource is null. A recreated screen keeps the code it saved.
        countryCodeSelected=getResources().getString(R.string.country_code);
        if(countryCodeSelected ==null)
        {
            countryCodeSelected = getResources().getConfiguration().locale.getCountry();
        }
        // A saved code overrides the resource and locale defaults.
        if (savedInstanceState != null)
            countryCodeSelected = savedInstanceState.getString(STATE_COUNTRY);
        spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
        countryListURL = getResources().getString(R.string.country_list_url);
        countryTask = new MyAsyncTask();
        countryTask.execute(countryListURL);
        // Keeps countryCodeSelected in step with the spinner, so onClickNext and
        // onSaveInstanceState use the last selection.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int pos, long id) {
                Country countrySelected = (Country) adapterView.getItemAtPosition(pos);
                countryCodeSelected = countrySelected.getCountryCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    static final String STATE_COUNTRY = "contrycode";
    /**
     * Static, so the value is shared by every instance of this screen in the process and outlives
     * a single activity.
     */
    static String countryCodeSelected;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_COUNTRY, countryCodeSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends whatever code is current, which is the preset default if the user never changed the
     * spinner.
     */
    public void onClickNext(View view) {
        Intent intent = new Intent(getBaseContext(), SelectNewspapersActivity.class);
        intent.putExtra(Constanst.COUNTRY_CODE_KEY, countryCodeSelected);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list download and its dialog end with this screen.
        countryTask.cancel(true);
        mDialog.dismiss();
        // The image cache is cleared and then closed when the screen is destroyed.
        mImageFetcher.clearCache();
        mImageFetcher.closeCache();
    }

    /**
     * Creates the fetcher once and attaches an image cache named "cache" through the support
     * fragment manager. Later calls leave the existing one in place.
     */
    private void ensureFetcher() {
        if (mImageFetcher == null) {
            mImageFetcher =
                    new ImageFetcher(this, 64);
            mImageFetcher.addImageCache(getSupportFragmentManager(), new ImageCache.ImageCacheParams(this, "cache"));
        }
    }

    /**
     * Holds Country objects even though it is typed for String, and casts each one back in
     * getCustomView. The closed spinner and its drop-down use the same row builder.
     */
    private class CustomAdapter extends ArrayAdapter<String> {
        private Activity activity;
        private ArrayList data;
        LayoutInflater inflater;
        Country tempValues = null;

        public CustomAdapter(SelectCountryActivity activitySpinner,
                             int textViewResourceId, ArrayList objects) {
            super(activitySpinner, textViewResourceId, objects);

            /********** Take passed values **********/
            activity = activitySpinner;
            data = objects;

            /***********  Layout inflator to call external xml layout () **********************/
            inflater = (LayoutInflater) activity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // This funtion called for each row ( Called data.size() times )
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // This funtion called for each row ( Called data.size() times )
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            View row = inflater.inflate(R.layout.spinner_country_rows, parent, false);
            tempValues = null;
            tempValues = (Country) data.get(position);
            TextView txtCountry = (TextView) row.findViewById(R.id.txtCountryName);
            ImageView imgFlag = (ImageView) row.findViewById(R.id.imageFlag);
            txtCountry.setText(tempValues.getCountryName());
            mImageFetcher.loadImage(tempValues.getFlagUrl(), imgFlag);
            return row;
        }
    }

    /**
     * Returns the first country whose code equals countryCode, ignoring case, or null when none
     * does. A null code matches nothing, because equalsIgnoreCase(null) is false.
     */
    private Country getCountryByCode(String countryCode) {
        Country mCountry = null;
        for (Country c : countryList) {
            if (c.getCountryCode().equalsIgnoreCase(countryCode)) {
                mCountry = c;
                break;
            }
        }
        return mCountry;
    }
}
