/*
 * Lets the user pick news sites for a country and stores the chosen ones, with their feeds, in the
 * local database. On creation it downloads a site list for the requested or device country, passes
 * it through Utitlites.DecryptionString, parses it with Gson into Site objects that each carry
 * their SiteItem feeds, and shows them in a checkable list. Check state lives on the Site objects,
 * written by each row's checkbox and by the two bulk checkboxes. onClickNext then downloads icons
 * and inserts the checked sites and items on a background thread before opening MainActivity. Both
 * background tasks use the shared mDialog field for their progress dialogs.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.Constanst;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.Model.SitesSource;
import com.fenrivik.ng.news.Model.Utitlites;
import com.fenrivik.ng.news.database.DatabaseHelper;
import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class SelectNewspapersActivity extends ActionBarActivity {


    ListView listView;
    /**
     * Backing list for the adapter, filled once the site list has been parsed; the Site objects
     * here also hold each row's checked flag.
     */
    ArrayList<Site> siteList = new ArrayList<>();
    DatabaseHelper databaseHelper;
    ProgressDialog mDialog;
    SelectNewspapersActivity.CustomAdapter adapter;
    CheckBox cboxAll, cboxUnAll;
    /**
     * Stored on every inserted site: 1 when the database had no sites when Next was pressed,
     * otherwise 0.
     */
    private int isSiteDefault = 1;
    SelectNewspapersActivity activity = null;

    Settings settings;
    String countryCodeSelected;

    /**
     * Replaced by the version in the parsed site list and saved to settings on the first setup;
     * stays 1 if parsing fails.
     */
    int databaseVersionFromServer = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_newspapers);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = (ListView) findViewById(R.id.listViewNewspapers);
        activity = this;
        databaseHelper = new DatabaseHelper(activity);
        settings = new Settings(activity);

        ensureFetcher();

        countryCodeSelected = getIntent().getStringExtra(Constanst.COUNTRY_CODE_KEY);

        // Without a country code in the intent, the device locale's country is used.
        if (countryCodeSelected == null)
            countryCodeSelected = getResources().getConfiguration().locale.getCountry();

        urlDatasource = getResources().getString(R.string.country_list_url);

        // The request URL is the configured base, the country code and "/database.txt"; the
        // response is handled in MyAsyncTask.onPostExecute.
        new MyAsyncTask().execute(urlDatasource + countryCodeSelected + "/database.txt");


        cboxAll = (CheckBox) findViewById(R.id.cbBoxAll);
        cboxAll.setChecked(true);
        cboxAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all checks every site and unchecks the clear-all box, so the two boxes
                // behave as opposites. A tap on the checked box keeps it checked.
                cboxAll.setChecked(true);
                for (int i = 0; i < siteList.size(); i++) {
                    siteList.get(i).setIscheckedflag(true);
                }
                cboxUnAll.setChecked(false);
                adapter.notifyDataSetChanged();
            }
        });
        cboxUnAll = (CheckBox) findViewById(R.id.cbBoxUn);
        cboxUnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear-all mirrors select-all: it unchecks every site and the select-all box.
                for (int i = 0; i < siteList.size(); i++) {
                    Site s = siteList.get(i);
                    s.setIscheckedflag(false);
                }
                cboxAll.setChecked(false);
                adapter.notifyDataSetChanged();
            }
        });


    }

    AsyncTask<Void, Integer, Integer> insertSiteTask;

    /**
     * Validates the selection, then inserts the checked sites in the background and moves on to
     * MainActivity.
     */
    public void onClickNext(View view) {
        final ArrayList<Site> sitesSelected = getSitesSelected();

        // First-time setup is marked only when at least one site is chosen and the database is
        // still empty, so later additions leave the saved date, version and country alone.
        if (sitesSelected.size() > 0 && databaseHelper.getAllSite().size() == 0) {
            settings.setUpdateCheckDate(Utitlites.ConvertDateToLong(new Date()));
            settings.setDatabaseVersion(databaseVersionFromServer);
            settings.setCountryCodeSelected(countryCodeSelected);
        }

        if (databaseHelper.getAllSite().size() == 0) {
            isSiteDefault = 1;
        } else {
            isSiteDefault = 0;
        }

        // The warning appears only on first setup with nothing checked; if sites already exist,
        // Next with no selection runs the task over an empty list and goes straight to
        // MainActivity.
        if (sitesSelected.size() == 0 && databaseHelper.getAllSite().size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.no_newspaper))
                    .setMessage(getResources().getString(R.string.no_newspaper_selected))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            insertSiteTask = new AsyncTask<Void, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {

                    int current = 0;
                    // Runs off the main thread, so a slow icon download only delays the progress
                    // bar.
                    for (Site site : sitesSelected) {

                        // A failed or unreachable icon is stored as a null icon array instead of
                        // stopping the loop.
                        Bitmap bm = downloadBitmap(site.GetSiteIconPath());

                        if (bm != null) {
                            site.SetIconArray(Utitlites.ConvertBitmapToByteArray(bm));
                        } else {
                            site.SetIconArray(null);
                        }
                        site.SetIsDefault(isSiteDefault);
                        // The returned Site carries the database ID, which the loop below needs
                        // before inserting its items.
                        site = databaseHelper.InsertSite(site);

                        // The items were built before the site had a database ID, so each one gets
                        // the new ID here before insertion.
                        for (SiteItem siteItem : site.getSiteItemList()) {
                            siteItem.setSiteID(site.getID());
                            databaseHelper.InsertSiteItem(siteItem);
                        }
                        // The published value is the index of the site just stored, so for 3 sites
                        // the bar receives 0, 1 and 2.
                        publishProgress(current);
                        current++;
                    }
                    return null;
                }


                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    mDialog = new ProgressDialog(activity);
                    mDialog.setMessage(getResources().getString(R.string.data_processing));
                    mDialog.setCancelable(false);
                    mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                    // The bar's maximum is the number of sites to insert; it is not cancelable, so
                    // the user waits until every site is stored.
                    int total = sitesSelected.size();
                    mDialog.setMax(total);
                    mDialog.show();
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    mDialog.setProgress(values[0]);
                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);

                    mDialog.dismiss();
                    // MainActivity is started only after all inserts finish, so it reads a
                    // complete site list.
                    Intent myIntent = new Intent(activity, MainActivity.class);

                    startActivity(myIntent);
                }
            }.execute();
        }
    }

    private void ensureFetcher() {
    }

    /**
     * Fetches and decodes an image synchronously, so it must be called from a background thread;
     * returns null on any failure.
     */
    public static Bitmap downloadBitmap(String urlImg) {
        Bitmap bitmap = null;

        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(urlImg);
            urlConnection = (HttpURLConnection) uri.openConnection();

            // The 5000 ms limit applies only to opening the connection.
            int connectTimeout = 5000;

            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.connect();
            InputStream input = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            // Any exception, from a bad URL, network error or decoding, yields the still-null
            // bitmap; the finally block still disconnects.
            return bitmap;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return bitmap;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Returns the sites whose checked flag is set, in list order; the list is empty if nothing is
     * checked or nothing was loaded.
     */
    private ArrayList<Site> getSitesSelected() {
        ArrayList<Site> result = new ArrayList<>();
        for (Site site : siteList) {
            if (site.ischeckedflag()) {
                result.add(site);
            }
        }
        return result;
    }

    String urlDatasource;

    /**
     * Downloads the site list text in the background, then on the main thread turns it into Site
     * objects and attaches the adapter.
     */
    private class MyAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(SelectNewspapersActivity.this);
        InputStream inputStream = null;
        String result = "";

        protected void onPreExecute() {
            mDialog = new ProgressDialog(activity);
            mDialog.setMessage(getResources().getString(R.string.loading_newspaper));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            // Any failure while decoding, parsing or building sites only dismisses the dialog,
            // leaving the list as far as it was filled and without an adapter.
            try {
                s = Utitlites.DecryptionString(s);
                Gson gson = new Gson();
                SitesSource sitesSourceObject = gson.fromJson(s, SitesSource.class);

                databaseVersionFromServer = sitesSourceObject.getVersion();

                // Positions continue after the highest one already stored, so new sites sort after
                // existing ones.
                int position = databaseHelper.GetMaxSitePosition();
                for (SitesSource.SiteSource siteSourceRow : sitesSourceObject.getSites()) {
                    Site site = new Site();
                    site.SetSiteName(siteSourceRow.getName());
                    site.SetSiteURL(siteSourceRow.getUrl());
                    site.SetIsDefault(siteSourceRow.is_default());
                    site.setModify(siteSourceRow.getModify());
                    // The icon path is a favicon lookup URL built from the site URL; rows fetch it
                    // lazily when displayed.
                    site.SetSiteIconPath("http://www.google.com/s2/favicons?domain_url=" + siteSourceRow.getUrl());
                    site.SetPosition(position);
                    site.setCountryCode(countryCodeSelected);
                    // Sites marked with modify == 2 are not offered in the list
                    if (site.getModify() != 2) {
                        siteList.add(site);
                    }
                    // The position advances for skipped rows too: with a stored maximum of 5 and
                    // three rows where the second has modify 2, the listed sites get 5 and 7.
                    position++;

                    // A row with isLeaf 0 lists its own feeds; any other value turns the site
                    // itself into one feed item.
                    if (siteSourceRow.isLeaf() == 0) {
                        SitesSource.SiteItemSource[] siteItemSourceList = siteSourceRow.getfeeds();
                        int sisPosition = 0;
                        ArrayList<SiteItem> siteItems = new ArrayList<>();

                        for (SitesSource.SiteItemSource siteItemSource : siteItemSourceList) {
                            SiteItem siteItem = new SiteItem();
                            // The site has no database ID yet, so this value is replaced in
                            // onClickNext after the site is inserted.
                            siteItem.setSiteID(site.getID());
                            siteItem.setSiteItemName(siteItemSource.getName());
                            siteItem.setIsFavorite(siteItemSource.isDirect());
                            siteItem.setSiteItemURL(siteItemSource.getUrl());
                            siteItem.setSiteItemURLBackup(siteItemSource.getUrl());

                            siteItem.setSiteItemNameBackup(siteItemSource.getName());
                            siteItem.setIsSync(0);
                            // Feed positions restart at 0 for each site and follow the order in
                            // the source.
                            siteItem.setPosition(sisPosition);
                            siteItem.setIsDefault(1);
                            siteItem.setEncoding(siteItemSource.getEncoding());
                            siteItem.setIsHide(0);
                            siteItems.add(siteItem);
                            sisPosition++;
                        }
                        site.setSiteItemList(siteItems);
                    } else {
                        // The single item reuses the site's name, URL, direct flag and encoding,
                        // at position 0.
                        ArrayList<SiteItem> siteItems = new ArrayList<>();
                        SiteItem siteItem = new SiteItem();
                        siteItem.setSiteID(site.getID());
                        siteItem.setSiteItemName(siteSourceRow.getName());
                        siteItem.setSiteItemURL(siteSourceRow.getUrl());
                        siteItem.setSiteItemURLBackup(siteSourceRow.getUrl());
                        siteItem.setIsFavorite(siteSourceRow.isDirect());
                        siteItem.setSiteItemNameBackup(siteSourceRow.getName());
                        siteItem.setIsSync(0);
                        siteItem.setPosition(0);
                        siteItem.setIsDefault(1);
                        siteItem.setIsHide(0);
                        siteItem.setEncoding(siteSourceRow.getEncoding());
                        siteItems.add(siteItem);
                        site.setSiteItemList(siteItems);
                    }
                }

                // The adapter is created only after every row is parsed, so the list appears all
                // at once.
                adapter = new SelectNewspapersActivity.CustomAdapter(
                        activity, R.layout.select_newspapers_rows, siteList);

                listView.setAdapter(adapter);

                mDialog.dismiss();

            } catch (Exception ex) {
                mDialog.dismiss();
            }

        }


        @Override
        protected String doInBackground(String... params) {
            // A network failure returns the empty string, which then fails in onPostExecute and
            // just closes the dialog.
            String result = "";
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                result = Utitlites.convertStreamToString(inputStream);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }


    /**
     * Loads one row's icon in the background, shows it and keeps its bytes on the Site so later
     * redraws decode locally.
     */
    private class ImageNewspaperDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * A weak reference lets a discarded row view be collected while the download is still
         * running.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Site mSite;
        private int mPosition;

        public ImageNewspaperDownloaderTask(ImageView imageView, Site site, int position) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            mSite = site;
            mPosition = position;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task shows nothing and caches nothing.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);

                        // Caching the bytes makes getCustomView take the decode path next time
                        // instead of starting another download.
                        mSite.SetIconArray(Utitlites.ConvertBitmapToByteArray(bitmap));
                        siteList.set(mPosition, mSite);
                    }
                }
            }
        }
    }

    /**
     * Draws each Site as a row with a checkbox, name and icon, for both the list and drop-down
     * views.
     */
    private class CustomAdapter extends ArrayAdapter<Site> {


        private Activity activity;
        private ArrayList data;
        Site tempValues = null;
        LayoutInflater inflater;

        public CustomAdapter(SelectNewspapersActivity activity, int textViewResourceId, ArrayList objects) {
            super(activity, textViewResourceId, objects);
            this.activity = activity;
            data = objects;
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }


        public int getCount() {
            return data.size();
        }


        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public Site getItem(int position) {
            return super.getItem(position);
        }

        public View getCustomView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so no listener or
            // tag is shared between rows.
            View row = inflater.inflate(R.layout.select_newspapers_rows, parent, false);
            tempValues = null;
            tempValues = (Site) data.get(position);

            TextView txtNewspaper = (TextView) row.findViewById(R.id.txtNewspapers);
            ImageView imgNewspaper = (ImageView) row.findViewById(R.id.imageNewspaper);
            // The icon stays hidden until bytes are decoded here or the download task shows it.
            imgNewspaper.setVisibility(View.INVISIBLE);

            CheckBox chkbox = (CheckBox) row.findViewById(R.id.cbBox);
            chkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read from the tag when the box changes, so the flag is
                    // written to the Site this row shows.
                    int getPosition = (Integer) buttonView.getTag();
                    getItem(getPosition).setIscheckedflag(isChecked);
                }
            });
            // The tag must be set before setChecked, because setChecked can fire the listener
            // above, which reads it.
            chkbox.setTag(position);
            chkbox.setChecked(tempValues.ischeckedflag());


            txtNewspaper.setText(tempValues.GetSiteName());

            // Cached icon bytes are decoded on the main thread; without them and with an icon
            // path, a download starts and fills the cache.
            byte[] imgArray = tempValues.GetIconArray();
            if (imgArray != null) {
                imgNewspaper.setVisibility(View.VISIBLE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imgArray, 0, imgArray.length);
                imgNewspaper.setImageBitmap(bitmap);
            } else if (imgArray == null && (tempValues).GetSiteIconPath() != null) {
                ImageNewspaperDownloaderTask imageNewspaperDownloaderTask = new ImageNewspaperDownloaderTask(imgNewspaper, tempValues, position);
                imageNewspaperDownloaderTask.execute(tempValues.GetSiteIconPath());
            }

            return row;
        }
    }

}
