/*
 * Shows the stored news sites in a DynamicListView and, when the update settings allow, offers to
 * update the site catalogue from a server. onCreate may start CheckUpdateDataTask, which downloads
 * a per-country database.txt, parses it into a SitesSource, compares its version with the stored
 * one, fills siteListUpdate through getContentToUpdate and shows a dialog listing new, changed and
 * removed sites. Choosing to update starts UpdateDataTask, which applies deletions, feed syncs and
 * inserts through DatabaseHelper on a background thread, then reloads the list and replaces the
 * adapter. The fields siteArrayList, siteListUpdate, siteDeleteLocal and databaseServerVersion are
 * shared by these steps, so the check must complete before the update runs.
 */
package com.fenrivik.ng.news;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrivik.ng.news.Model.Constanst;
import com.fenrivik.ng.news.Model.DynamicListView;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.Model.SitesSource;
import com.fenrivik.ng.news.Model.Utitlites;
import com.fenrivik.ng.news.database.DatabaseHelper;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SiteListFragment extends Fragment
{
    /**
     * Replaced by a new instance whenever the list is reloaded after a delete or an update,
     * because item IDs are computed only when an adapter is built.
     */
    CustomSiteListAdapter customSiteListAdapter;
    /**
     * Created in onCreateView and used by the row popup and by both tasks, so those paths need
     * onCreateView to have run first.
     */
    DatabaseHelper databaseHelper;
    DynamicListView listView;
    /**
     * The list on screen; the same instance goes to the DynamicListView and the adapter, and is
     * replaced after each delete or update.
     */
    List<Site> siteArrayList;
    Settings settings;

    /**
     * Version read from the last parsed server source; UpdateDataTask stores it as the local
     * version, and the No thanks button stores it as the ignored version.
     */
    int databaseServerVersion = 1;
    /**
     * Sites built from the server source; it is filled only while empty, so one fragment instance
     * builds it at most once.
     */
    ArrayList<Site> siteListUpdate = new ArrayList<>();
    /**
     * Local default sites whose URL is missing from the server list; UpdateDataTask deletes these
     * before handling the server entries.
     */
    List<Site> siteDeleteLocal = new ArrayList<>();

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] mPlanetTitles;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // An update check runs only when the check flag is set and the date comparison helper
        // returns true for the current date and the stored check date.
        settings = new Settings(getContext());

        if(settings.getCheckUpdate())
        {
            if (Utitlites.CompareTwoDateTime_UpdateData_CheckAdmobKey(new Date(), String.valueOf(settings.getUpdateCheckDate())))
            {
                // The check date is saved before the request starts, so a failed download is not
                // retried until the helper allows a check again.
                settings.setUpdateCheckDate(Utitlites.ConvertDateToLong(new Date()));
                // The URL is the country_list_url resource plus the selected country code plus
                // "/database.txt".
                new CheckUpdateDataTask().execute(getResources().getString(R.string.country_list_url) + settings.getCountryCodeSelected() + "/database.txt");
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.content_main, container, false);

        listView = (DynamicListView) rootView.findViewById(R.id.siteList);
        databaseHelper = new DatabaseHelper(getContext());
        // The same list object is handed to the DynamicListView, together with the helper, and to
        // the adapter, so both work on one list.
        siteArrayList = databaseHelper.getAllSite();
        listView.setSiteList(siteArrayList, databaseHelper);

        customSiteListAdapter = new CustomSiteListAdapter(getContext(), siteArrayList);
        listView.setAdapter(customSiteListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap opens the detail screen and passes only the site's ID, so that screen has
                // to load the site itself.
                Site siteSelected = (Site) parent.getItemAtPosition(position);
                Intent intent = new Intent(getContext(), DetailSiteActivity.class);
                intent.putExtra(Constanst.SITE_ID_KEY,siteSelected.getID());
                startActivity(intent);
            }
        });

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return rootView;

    }

    /**
     * Adapter whose item IDs come from mIdMap, which maps each Site to its index at construction
     * time; hasStableIds returns true, so a changed list needs a new adapter to get fresh IDs.
     */
    public class CustomSiteListAdapter extends BaseAdapter
    {
        /**
         * Keyed by Site objects, so lookups rely on Site's equals and hashCode; for a list [A, B,
         * C] it holds A→0, B→1, C→2.
         */
        HashMap<Site, Integer> mIdMap = new HashMap<Site, Integer>();
        private List<Site> listData;
        private LayoutInflater layoutInflater;
        final int INVALID_ID = -1;

        public boolean hasStableIds() {
            return true;
        }

        public CustomSiteListAdapter(Context aContext, List<Site> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);

            for (int i = 0; i < listData.size(); ++i) {
                mIdMap.put(listData.get(i), i);
            }
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions outside the map give -1; with three sites, position 3 returns -1 and
            // position 2 returns the ID stored for that site.
            if (position < 0 || position >= mIdMap.size()) {
                return INVALID_ID;
            }
            Site item = (Site) getItem(position);
            return mIdMap.get(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Site site = listData.get(position);
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.site_list_rows, null);
                holder = new ViewHolder();
                holder.siteName = (TextView) convertView.findViewById(R.id.txtSiteName);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imgSiteImage);
                holder.imageViewPopup = (ImageView) convertView.findViewById(R.id.button_popup);
                // This TextView is not part of the layout; it only carries the bound site's ID as
                // text for the popup listener.
                holder.siteIdTemp = new TextView(getContext());

                final ViewHolder holder1 = holder;
                holder.imageViewPopup.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Parses the stored ID text and loads the Site from the database rather
                        // than from listData.
                        final Site sitePopup = databaseHelper.getSiteByID(Integer.parseInt(holder1.siteIdTemp.getText().toString()));
                        PopupMenu popup = new PopupMenu(getContext(), holder1.imageViewPopup);
                        //Inflating the Popup using xml file
                        popup.getMenuInflater().inflate(R.menu.site_list_popup, popup.getMenu());
                        //registering popup with OnMenuItemClickListener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                // Unknown menu IDs return false so the click is not consumed; the
                                // three handled items return true.
                                switch (item.getItemId())
                                {
                                    case R.id.popup_menu_item_edit:
                                        Intent intent = new Intent(getContext(), EditSiteActivity.class);
                                        intent.putExtra(Constanst.SITE_ID_KEY,sitePopup.getID());
                                        startActivity(intent);
                                        break;
                                    case R.id.popup_menu_item_delete:
                                        DeleteSite(sitePopup);
                                        break;
                                    // Reordering is not done here; this item only shows a toast
                                    // message.
                                    case R.id.popup_menu_item_reodering:
                                        Toast toast= Toast.makeText(getContext(), R.string.reordering_newspaper, Toast.LENGTH_SHORT);
                                        toast.show();
                                        break;
                                    default:
                                        return false;
                                }
                                return true;
                            }
                        });
                        popup.show();//showing popup menu
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.siteName.setText(site.GetSiteName());
            // Has to be set on every bind, because the popup listener on a reused row depends on
            // it.
            holder.siteIdTemp.setText(String.valueOf(site.getID()));

            byte[] imgArray = site.GetIconArray();
            if (imgArray != null)
            {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imgArray, 0, imgArray.length);
                holder.imageView.setImageBitmap(bitmap);
            }
            return convertView;
        }

        /**
         * Asks for confirmation first; on confirm it deletes the site, reloads every site from the
         * database, and gives the list view a new adapter so positions and IDs match the new list.
         */
        private void DeleteSite(final Site site)
        {
            AlertDialog confirmDialog =new AlertDialog.Builder(getContext())
                    .setTitle(R.string.delete)
                    .setMessage(String.format(getResources().getString(R.string.delete_confirm),site.GetSiteName()))
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                            databaseHelper.DeleteSite(site);
                            siteArrayList = databaseHelper.getAllSite();
                            listView.setSiteList(siteArrayList, databaseHelper);
                            // A fresh adapter rebuilds mIdMap; the old map would still hold the
                            // deleted site's index.
                            customSiteListAdapter = new CustomSiteListAdapter(getContext(), siteArrayList);
                            listView.setAdapter(customSiteListAdapter);
                            dialog.dismiss();
                            Toast toast= Toast.makeText(getContext(),String.format(getResources().getString(R.string.delete_newspaper_success),site.GetSiteName()), Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            confirmDialog.show();
        }

        class ViewHolder {
            TextView siteName;
            TextView siteIdTemp;
            ImageView imageView;
            ImageView imageViewPopup;
        }
    }

    /**
     * Downloads the server catalogue on a background thread, then, on the UI thread, decides
     * whether to prompt for an update.
     */
    private class CheckUpdateDataTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
        }

        protected void onPostExecute(final String result)
        {
            // doInBackground returns an empty string on any exception, so a failed download ends
            // here silently.
            if(result == null || result.isEmpty())
                return;

            String datasource = Utitlites.DecryptionString(result);
            Gson gson = new Gson();
            // The response is passed through the Utitlites helper first, and the result is parsed
            // as JSON by Gson; a null parse result stops the check.
            final SitesSource sitesSource = gson.fromJson(datasource, SitesSource.class);
            if(sitesSource == null)
                return;

            databaseServerVersion = sitesSource.version;
            int databaseLocalVersion = settings.getDatabaseVersion();
            int databaseVersionIgnoreKey = settings.getDatabaseVersionIgnoreKey();

            // Continues only when the server version is above both the local version and the
            // ignored version; for example server 5, local 4, ignored 3 continues, while ignored 5
            // or local 5 returns.
            if(databaseServerVersion <= databaseLocalVersion || databaseVersionIgnoreKey >= databaseServerVersion)
                return;

            String addNew = "";
            String modify = "";
            String delete = "";

            // The size check keeps a second call from adding the same sites again.
            if(siteListUpdate.size() == 0)
                getContentToUpdate(sitesSource);


            for(Site site : siteListUpdate)
            {
                // Modify code 0 is new, 1 is changed and 2 is removed, but each counts only when
                // existence agrees; a code 0 site already stored is left out of the summary.
                if (site.getModify() == 0 && !databaseHelper.checkSiteExist(site))
                    addNew += site.GetSiteName() + ",";
                else if (site.getModify() == 1 && databaseHelper.checkSiteExist(site))
                    modify += site.GetSiteName() + ",";
                else if (site.getModify() == 2 && databaseHelper.checkSiteExist(site))
                    delete += site.GetSiteName() + ",";
            }

            for(Site site : siteArrayList)
            {
                // Local default sites whose URL is not in the server list are queued for deletion
                // and named in the delete summary.
                if(!Contains(siteListUpdate, site.GetSiteURL()) && site.GetIsDefault() == 1)
                {
                    siteDeleteLocal.add(site);
                    delete += site.GetSiteName() + ",";
                }
            }

            // Removes the trailing comma, for example "A,B," becomes "A,B"; an empty string is
            // left as it is.
            if(addNew.length() > 0)
                addNew = addNew.substring(0, addNew.length() - 1);
            if(modify.length() > 0)
                modify = modify.substring(0, modify.length() - 1);
            if(delete.length() > 0)
                delete = delete.substring(0, delete.length() - 1);

            // The three name lists fill the positional placeholders in the New, Update, Delete
            // order.
            String contentSiteNeedUpdate = String.format("\n - New: %1$s \n - Update: %2$s \n - Delete: %3$s \n", addNew, modify, delete);

            LayoutInflater li = LayoutInflater.from(getContext());
            View promptsView = li.inflate(R.layout.update_database, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder.setTitle(R.string.update_now);
            final AlertDialog alertDialog = alertDialogBuilder.create();

            TextView txtTitle = (TextView) promptsView.findViewById(R.id.txtTitle);
            txtTitle.setText(R.string.update_message);

            Button btnUpdateNow = (Button) promptsView.findViewById(R.id.btnUpdateNow);
            btnUpdateNow.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Saves the check date again, makes sure siteListUpdate is built, then closes
                    // the prompt before UpdateDataTask shows its own progress dialog.
                    settings.setUpdateCheckDate(Utitlites.ConvertDateToLong(new Date()));
                    if(siteListUpdate.size() == 0)
                        getContentToUpdate(sitesSource);
                    alertDialog.dismiss();
                    new UpdateDataTask().execute();
                }
            });

            Button btnRemindLate = (Button) promptsView.findViewById(R.id.btnRemindLate);
            btnRemindLate.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Only closes the prompt; no version is stored, so a later check can prompt
                    // again for the same version.
                    alertDialog.dismiss();
                }
            });

            Button btnNoThank = (Button) promptsView.findViewById(R.id.btnNoThanks);
            btnNoThank.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Stores the server version as ignored, so the version check skips prompts
                    // until a higher version appears.
                    settings.setDatabaseVersionIgnoreKey(databaseServerVersion);
                    alertDialog.dismiss();
                }
            });

            TextView txtShowDetail = (TextView) promptsView.findViewById(R.id.txtMoreDetail);
            txtShowDetail.setText(contentSiteNeedUpdate);
            alertDialog.show();
        }

        /**
         * Turns each server entry into a Site with its feed items; positions start at the current
         * maximum, so with a maximum of 7 three entries get 7, 8 and 9.
         */
        private void getContentToUpdate(SitesSource sitesSource)
        {
            int position = databaseHelper.GetMaxSitePosition();
            for(SitesSource.SiteSource ss : sitesSource.getSites())
            {
                Site site = new Site();
                site.SetSiteName(ss.getName());
                site.SetSiteURL(ss.getUrl());
                site.SetIsDefault(ss.is_default());
                site.setModify(ss.getModify());
                site.SetSiteIconPath(ss.getIcon());
                site.SetPosition(position);
                site.setCountryCode(settings.getCountryCodeSelected());

                if(ss.getIcon() != null)
                    site.SetSiteIconPath(getResources().getString(R.string.country_list_url) + settings.getCountryCodeSelected() + "/Icons/"+ ss.getIcon());

                siteListUpdate.add(site);
                position ++;

                // When isLeaf is 0, each feed becomes one SiteItem with positions 0 to n-1;
                // otherwise the site's own name and URL form a single item at position 0.
                if(ss.isLeaf() == 0)
                {
                    SitesSource.SiteItemSource[] siteItemSourceList = ss.getfeeds();
                    int sisPosition = 0;
                    ArrayList<SiteItem> siteItems = new ArrayList<>();
                    for(SitesSource.SiteItemSource sis: siteItemSourceList)
                    {
                        SiteItem item = new SiteItem();
                        // The site is not stored yet at this point; UpdateDataTask sets the real
                        // site ID on each item before inserting it.
                        item.setSiteID(site.getID());
                        item.setSiteItemName(sis.getName());
                        item.setSiteItemURL(sis.getUrl());
                        // The backup name and URL start equal to the server values.
                        item.setSiteItemNameBackup(sis.getName());
                        item.setSiteItemURLBackup(sis.getUrl());
                        item.setIsFavorite(sis.isDirect());
                        item.setIsSync(0);
                        item.setPosition(sisPosition);
                        item.setIsDefault(1);
                        item.setEncoding(sis.getEncoding());
                        item.setIsHide(0);
                        siteItems.add(item);
                        sisPosition++;
                    }
                    site.setSiteItemList(siteItems);
                }
                else
                {
                    ArrayList<SiteItem> siteItems = new ArrayList<>();
                    SiteItem item = new SiteItem();
                    item.setSiteID(site.getID());
                    item.setSiteItemName(ss.getName());
                    item.setSiteItemURL(ss.getUrl());
                    item.setSiteItemNameBackup(ss.getName());
                    item.setSiteItemURLBackup(ss.getUrl());
                    item.setIsFavorite(ss.isDirect());
                    item.setIsSync(0);
                    item.setPosition(0);
                    item.setIsDefault(1);
                    item.setIsHide(0);
                    item.setEncoding(ss.getEncoding());
                    siteItems.add(item);
                    site.setSiteItemList(siteItems);
                }
            }
        }

        @Override
        protected String doInBackground(String... param)
        {
            // Any exception is logged and leaves the empty result, which onPostExecute treats as
            // no update; the connection is closed in finally on both paths.
            String result = "";
            HttpURLConnection conn = null;
            try
            {
                URL url = new URL(param[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                InputStream inputStream = conn.getInputStream();
                // The whole response body is read into one string by the Utitlites helper.
                result = Utitlites.convertStreamToString(inputStream);
            } catch (Exception e) {
                Log.e("IOException", e.toString());
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            return result;
        }
    }

    /**
     * Applies the queued changes to the database in the background and then refreshes the list on
     * the UI thread.
     */
    private class UpdateDataTask extends AsyncTask<String, Void, String>
    {
        private ProgressDialog progressDialog = new ProgressDialog(getContext());
        ProgressDialog mDialog;

        @Override
        protected void onPreExecute()
        {
            mDialog = new ProgressDialog(getContext());
            mDialog.setMessage(getResources().getString(R.string.updating_newspaper));
            // The progress dialog cannot be cancelled, so the user cannot interact with the list
            // while the database is changing.
            mDialog.setCancelable(false);
            mDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s)
        {
            // Reloads from the database and builds a new adapter, as after a single delete.
            siteArrayList = databaseHelper.getAllSite();
            listView.setSiteList(siteArrayList, databaseHelper);
            customSiteListAdapter = new CustomSiteListAdapter(getContext(), siteArrayList);
            listView.setAdapter(customSiteListAdapter);
            mDialog.dismiss();
            super.onPostExecute(s);
        }

        /**
         * An item counts as present on the server only when both its URL and its name match one
         * server item.
         */
        private boolean checkSiteItemIsExist(SiteItem siteItem, ArrayList<SiteItem> lstSiteItemServer)
        {
            for(SiteItem si : lstSiteItemServer)
            {
                if(si.getSiteItemURL().equals(siteItem.getSiteItemURL()) && si.getSiteItemName().equals(siteItem.getSiteItemName()))
                    return true;
            }
            return false;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Local-only default sites are deleted first, then each server entry is applied
            // according to its modify code.
            for (Site site : siteDeleteLocal)
                databaseHelper.DeleteSite(site);

            for (Site site : siteListUpdate)
            {
                // Server entries are matched to stored sites by URL.
                Site currentSite = databaseHelper.getSiteByURL(site.GetSiteURL());
                if (site.getModify() == 2)
                    databaseHelper.DeleteSite(currentSite);
                else if (site.getModify() == 1)//Sync SiteItem
                {
                    // For a changed site, stored items missing from the server list are deleted,
                    // then every server item is inserted under the stored site's ID.
                    ArrayList<SiteItem> siteItemsCurrent = databaseHelper.getSiteItemsBySiteID(currentSite.getID());

                    for (SiteItem currentSiteItem : siteItemsCurrent)
                    {
                        if (!checkSiteItemIsExist(currentSiteItem, site.getSiteItemList()))
                           //remove link not exist to server
                            databaseHelper.DeleteSiteItem(currentSiteItem);
                    }

                    for (SiteItem item : site.getSiteItemList())
                    {
                        item.setSiteID(currentSite.getID());
                        databaseHelper.InsertSiteItem(item);
                    }
                }
                else//New Site
                {
                    // New sites are inserted only when not already stored; the icon comes from the
                    // favicon service for the site URL, or stays null when the download returns
                    // nothing.
                    if (!databaseHelper.checkSiteExist(site))
                    {
                        Bitmap bm = SelectNewspapersActivity.downloadBitmap("http://www.google.com/s2/favicons?domain_url=" + site.GetSiteURL());
                        if (bm != null)
                            site.SetIconArray(Utitlites.ConvertBitmapToByteArray(bm));
                        else
                            site.SetIconArray(null);

                        // Places the new site after every existing site, replacing the position
                        // set in getContentToUpdate.
                        site.SetPosition(databaseHelper.GetMaxSitePosition() + 1);
                        // The returned Site is used so that its items get the ID assigned on
                        // insert.
                        site = databaseHelper.InsertSite(site);

                        for (SiteItem item : site.getSiteItemList())
                        {
                            item.setSiteID(site.getID());
                            databaseHelper.InsertSiteItem(item);
                        }
                    }
                }
            }
            // Stores the server version and clears the check flag, so onCreate makes no further
            // checks until that flag is set again.
            settings.setDatabaseVersion(databaseServerVersion);
            settings.setCheckUpdate(false);
            return null;
        }
    }

    /**
     * The comparison uses the site URL.
     */
    boolean Contains(List<Site> siteList, String siteURL)
    {
        // Linear scan that returns true on the first equal URL; an empty list returns false.
        for (Site item : siteList)
        {
            if (item.GetSiteURL().equals(siteURL))
                return true;
        }
        return false;
    }
}
