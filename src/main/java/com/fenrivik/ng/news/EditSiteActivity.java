/*
 * Screen for editing the feeds (site items) of the one site whose ID arrives in the intent, backed
 * by DatabaseHelper. onCreate loads the site and its items and binds them to a
 * SiteItemDynamicListView through the inner CustomSiteItemListAdapter. Editing, adding, deleting
 * and resetting all write to the database first. Each then reloads the list, passes it to
 * listView.setSiteList and builds a new adapter, so the field, the view and the adapter always
 * share one list. Add and edit go through ShowEditDialog, which rejects empty fields and checks
 * the URL with Utitlites.checkFeedContent on a background thread before anything is saved.
 */
package com.fenrivik.ng.news;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrivik.ng.news.Model.Constanst;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.Model.SiteItemDynamicListView;
import com.fenrivik.ng.news.Model.Utitlites;
import com.fenrivik.ng.news.database.DatabaseHelper;

import java.util.HashMap;
import java.util.List;

public class EditSiteActivity extends ActionBarActivity {
    DatabaseHelper databaseHelper;
    int siteID;
    Site siteSelected;
    List<SiteItem> siteItemArrayList;
    SiteItemDynamicListView listView;
    /**
     * Kept so the inner adapter, dialogs and the AsyncTask can pass this activity as a Context.
     */
    EditSiteActivity activity;
    CustomSiteItemListAdapter customSiteListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_site);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity = this;
        databaseHelper = new DatabaseHelper(this);
        // Falls back to site ID 1 when the intent carries no ID, and the lookup must find a site,
        // because its name is read on the next line.
        siteID = getIntent().getIntExtra(Constanst.SITE_ID_KEY, 1);
        siteSelected = databaseHelper.getSiteByID(siteID);
        getSupportActionBar().setTitle(siteSelected.GetSiteName());
        siteItemArrayList = databaseHelper.getSiteItemsBySiteID(siteID);
        listView =(SiteItemDynamicListView)findViewById(R.id.editSiteList);
        // The same list object goes to both the list view and the adapter, so a change made to it
        // through one is visible to the other.
        listView.setSiteList(siteItemArrayList,databaseHelper);
        customSiteListAdapter = new CustomSiteItemListAdapter(this, siteItemArrayList);
        listView.setAdapter(customSiteListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes siteItemArrayList directly, which lines up with the
                // rows because the adapter draws from that same list. The tapped item opens in
                // edit mode.
                SiteItem item = siteItemArrayList.get(i);
                ShowEditDialog(item.getSiteItemName(),item.getSiteItemURL(),false,item);
            }
        });
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_site_main_menu, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Home goes back, Add opens an empty dialog in add mode with no item, and Undo asks to reset
     * the site; any other item is left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean check = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add:
                ShowEditDialog("","",true,null);
                break;
            case R.id.action_undo:
                ResetSiteToDefault(siteSelected);
                break;
            default:
                check = super.onOptionsItemSelected(item);
        }
        return check;
    }
    /**
     * Asks for confirmation, then rewrites every item of the site, hidden ones included, from its
     * stored defaults. Items with IsDefault 0 are hidden and those with IsDefault 1 are shown,
     * while other values keep their hide flag. Positions are renumbered in the order returned, so
     * three items get 0, 1 and 2, and each name and URL is restored from its backup copy.
     */
    private void ResetSiteToDefault(final Site site)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.reset_to_default)
                .setMessage(String.format(getResources().getString(R.string.reset_confirm),site.GetSiteName()))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        int position = 0;
                        List<SiteItem> listSiteItem = databaseHelper.getAllSiteItemsBySiteID(siteID);
                        for (SiteItem siteItem : listSiteItem) {
                            //Default
                            if (siteItem.getIsDefault() ==  0) {
                                siteItem.setIsHide(1);
                            } else if (siteItem.getIsDefault() == 1) {
                                siteItem.setIsHide(0);
                            }
                            siteItem.setPosition(position);
                            //Backup
                            siteItem.setSiteItemName(siteItem.getSiteItemNameBackup());
                            siteItem.setSiteItemURL(siteItem.getSiteItemURLBackup());
                            databaseHelper.UpdateSiteItem(siteItem);
                            position++;
                        }
                        // Reloads after the updates so the view shows the reset order and
                        // visibility, then rebinds it with a fresh adapter.
                        siteItemArrayList = databaseHelper.getSiteItemsBySiteID(siteID);
                        listView.setSiteList(siteItemArrayList, databaseHelper);
                        customSiteListAdapter = new CustomSiteItemListAdapter(activity, siteItemArrayList);
                        listView.setAdapter(customSiteListAdapter);
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

/**
 * A non-static inner class, so it reads the activity's databaseHelper, listView, siteID and
 * activity fields directly.
 */
public class CustomSiteItemListAdapter extends BaseAdapter {

    /**
     * Caches the row views found once per inflated row; siteIdTemp is never added to the layout
     * and only carries the bound item's ID as text.
     */
    class ViewHolder {
        TextView siteName;
        ImageView imageViewPopup;
        TextView siteIdTemp;
    }
    /**
     * Maps each item to its index at construction time, giving fixed IDs for the lifetime of this
     * adapter; every reload builds a new adapter and so a new map.
     */
    HashMap<SiteItem, Integer> mIdMap = new HashMap<SiteItem, Integer>();
    final int INVALID_ID = -1;
    private List<SiteItem> listData;
    private LayoutInflater layoutInflater;

    public CustomSiteItemListAdapter(Context context, List<SiteItem> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
        for (int i = 0; i < listData.size(); ++i) {
            mIdMap.put(listData.get(i), i);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    /**
     * Positions outside the map, such as 3 in a three-item list or any negative value, return -1;
     * others return the index the item had when the adapter was built.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        SiteItem item = (SiteItem) getItem(position);
        return mIdMap.get(item);
    }

    /**
     * Inflates a row only when there is no view to recycle, and stores the holder as the view's
     * tag so a recycled row skips the lookups.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final SiteItem siteItem = listData.get(position);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.edit_site_rows, null);
            holder = new ViewHolder();
            holder.siteName =(TextView) convertView
                    .findViewById(R.id.txtSiteName);
            holder.imageViewPopup = (ImageView) convertView
                    .findViewById(R.id.button_popup);
            holder.siteIdTemp = new TextView(activity);
            final ViewHolder rowHolder = holder;
            // The listener is attached once per inflated view, so it cannot rely on this call's
            // position. Instead it reads the ID that the latest getView wrote into siteIdTemp,
            // which keeps a recycled row pointing at the item it currently shows.
            holder.imageViewPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the item from the database by that ID at click time, so the popup
                    // acts on the stored values rather than the row's snapshot.
                    final SiteItem siteItemPopup = databaseHelper.getSiteItemsByID(Integer.parseInt(rowHolder.siteIdTemp.getText().toString()));
                    PopupMenu popup = new PopupMenu(activity, rowHolder.imageViewPopup);
                    popup.getMenuInflater().inflate(R.menu.site_list_popup, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            boolean check = true;
                            switch (menuItem.getItemId()) {
                                case R.id.popup_menu_item_edit:
                                    ShowEditDialog(siteItemPopup.getSiteItemName(),siteItemPopup.getSiteItemURL(),false,siteItemPopup);
                                    break;
                                case R.id.popup_menu_item_delete:
                                    DeleteSiteItem(siteItemPopup);
                                    break;
                                // Reordering is not done from the menu; it only shows a toast
                                // message.
                                case R.id.popup_menu_item_reodering:
                                    Toast toast = Toast
                                            .makeText(
                                                    activity,
                                                    R.string.reordering_item, Toast.LENGTH_SHORT);
                                    toast.show();
                                    break;
                                default:
                                    // Returning false tells the popup that the item was not
                                    // handled here.
                                    check = false;
                            }
                            return check;
                        }
                    });
                    popup.show();//showing popup menu

                }
            });
            convertView.setTag(holder);
        } else
            {
                holder = (ViewHolder) convertView.getTag();
        }
        holder.siteName.setText(siteItem.getSiteItemName());
        // Rebinds the hidden ID on every call, new or recycled, which the popup listener depends
        // on.
        holder.siteIdTemp.setText(String.valueOf(siteItem.getID()));
        return convertView;
    }


    /**
     * Asks for confirmation, then marks the item hidden and updates it rather than removing its
     * row. The list is then reloaded and rebound, and a success toast names the item.
     */
    private void DeleteSiteItem(final SiteItem siteItem) {
        AlertDialog confirmDialog =new AlertDialog.Builder(activity)
                .setTitle(R.string.delete)
                .setMessage(String.format(getResources().getString(R.string.delete_confirm),siteItem.getSiteItemName()))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        siteItem.setIsHide(1);
                        databaseHelper.UpdateSiteItem(siteItem);
                        siteItemArrayList = databaseHelper.getSiteItemsBySiteID(siteID);
                        listView.setSiteList(siteItemArrayList, databaseHelper);
                        customSiteListAdapter = new CustomSiteItemListAdapter(activity, siteItemArrayList);
                        listView.setAdapter(customSiteListAdapter);
                        dialog.dismiss();
                        Toast toast = Toast
                                .makeText(
                                        activity,
                                        String.format(getResources().getString(R.string.delete_title_success),siteItem.getSiteItemName()), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss the dialog
                             dialog.dismiss();
                    }
                })
                .create();

        confirmDialog.show();
    }
}

    /**
     * isAddNew chooses between inserting a new item and updating siteItem, which is null when
     * adding. title and URL fill the two fields, and a save is taken only after the URL check
     * below passes.
     */
    private void ShowEditDialog(final String title, final String URL, final boolean isAddNew, final SiteItem siteItem) {

        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.custom_dialog_add_item, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // set the dialog layout to alertdialog builder
        alertDialogBuilder.setView(promptsView);
        final EditText txtTitle = (EditText) promptsView
                .findViewById(R.id.title);
        final EditText txtURL =(EditText) promptsView
                .findViewById(R.id.url);
        txtTitle.setText(title);
        txtURL.setText(URL);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(R.string.save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {


                                // An empty title shows an alert whose OK reopens this dialog with
                                // the original title and URL arguments, not with what was typed,
                                // because the save button has already closed the dialog.
                                if (txtTitle.getText().length() == 0)
                                {
                                    new AlertDialog.Builder(activity)
                                            .setTitle(getResources().getString(R.string.empty))
                                            .setMessage(getResources().getString(R.string.title_not_empty))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    ShowEditDialog(title, URL, isAddNew, siteItem);
                                                }})
                                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                                    txtTitle.setFocusable(true);
                                }
                                else if (txtURL.getText().length()== 0)
                                {
                                    new AlertDialog.Builder(activity)
                                            .setTitle(getResources().getString(R.string.empty))
                                            .setMessage(getResources().getString(R.string.url_not_empty))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    ShowEditDialog(title, URL, isAddNew, siteItem);
                                                }})
                                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                                    txtURL.setFocusable(true);
                                }
                                else
                                {
                                    try
                                    {
                                        // Both fields are filled, so the URL is checked off the UI
                                        // thread and the result decides what is saved.
                                        new MyAsyncTask().execute(txtURL.getText().toString());
                                    }catch (Exception ex)
                                    {

                                    }
                                }


                            }

                            // Declared inside the save listener so it can use txtTitle, txtURL,
                            // isAddNew and siteItem. onPreExecute and onPostExecute run on the UI
                            // thread around the background check.
                            class MyAsyncTask extends AsyncTask<String, Void, Boolean> {
                                ProgressDialog mDialog;
                                private ProgressDialog progressDialog = new ProgressDialog(activity);

                                @Override
                                protected void onPreExecute() {
                                    // The progress dialog is created here on the UI thread and
                                    // kept in mDialog so onPostExecute can dismiss it.
                                    mDialog = new ProgressDialog(activity);
                                    mDialog.setMessage(getResources().getString(R.string.checking_feed_content));
                                    mDialog.setCancelable(true);
                                    mDialog.show();
                                }

                                @Override
                                protected Boolean doInBackground(String... strings) {
                                    // strings[0] is the single URL passed to execute.
                                    return Utitlites.checkFeedContent(strings[0]);
                                }

                                @Override
                                protected void onPostExecute(Boolean isFeed) {
                                    super.onPostExecute(isFeed);
                                    mDialog.dismiss();
                                   // Edit path: a valid feed copies the typed title and URL into
                                   // the existing item, updates it, then reloads and rebinds the
                                   // list.
                                   if (!isAddNew) {
                                       if (isFeed) {
                                           siteItem.setSiteItemName(txtTitle.getText().toString());
                                           siteItem.setSiteItemURL(txtURL.getText().toString());
                                           databaseHelper.UpdateSiteItem(siteItem);
                                           siteItemArrayList = databaseHelper.getSiteItemsBySiteID(siteID);
                                           listView.setSiteList(siteItemArrayList, databaseHelper);
                                           customSiteListAdapter = new CustomSiteItemListAdapter(activity, siteItemArrayList);
                                           listView.setAdapter(customSiteListAdapter);
                                           Toast.makeText(activity, R.string.saved_success, Toast.LENGTH_LONG).show();
                                       } else {
                                           Toast.makeText(activity, String.format(getResources().
                                                   getString(R.string.url_feed_invalid), txtURL.getText().toString()), Toast.LENGTH_LONG).show();
                                           // An invalid feed reopens the dialog with the typed
                                           // values kept, still in edit mode with the same item.
                                           ShowEditDialog(txtTitle.getText().toString(), txtURL.getText().toString(), false, siteItem);
                                       }
                                   }
                                    else
                                   {
                                       // Add path: the new item gets IsDefault 0, so a later reset
                                       // to default hides it. Its URL backup is set to the entered
                                       // URL.
                                       if (isFeed) {
                                           SiteItem item = new SiteItem();
                                           item.setSiteItemName(txtTitle.getText().toString());
                                           item.setSiteItemURL(txtURL.getText().toString());
                                           item.setSiteItemURLBackup(txtURL.getText().toString());
                                           item.setIsDefault(0);
                                           // Placed after the highest position among this
                                           // newspaper's feeds; if the maximum is 4, it gets 5.
                                           int maxPosition = 0;
                                           // All items of the site are scanned, hidden ones
                                           // included; with none, maxPosition stays 0 and the new
                                           // item gets position 1.
                                           for (SiteItem feedItem : databaseHelper.getAllSiteItemsBySiteID(siteID))
                                               maxPosition = Math.max(maxPosition, feedItem.getPosition());
                                           item.setPosition(maxPosition + 1);
                                           item.setSiteID(siteID);
                                           databaseHelper.InsertSiteItem(item);
                                           siteItemArrayList = databaseHelper.getSiteItemsBySiteID(siteID);
                                           listView.setSiteList(siteItemArrayList, databaseHelper);
                                           customSiteListAdapter = new CustomSiteItemListAdapter(activity, siteItemArrayList);
                                           listView.setAdapter(customSiteListAdapter);
                                           Toast.makeText(activity, R.string.saved_success, Toast.LENGTH_LONG).show();
                                       } else {
                                           Toast.makeText(activity, String.format(getResources().
                                                   getString(R.string.url_feed_invalid), txtURL.getText().toString()), Toast.LENGTH_LONG).show();
                                           // Reopens in add mode with the typed values; siteItem
                                           // is still null here.
                                           ShowEditDialog(txtTitle.getText().toString(), txtURL.getText().toString(), true, siteItem);
                                       }
                                   }
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel closes the dialog without saving anything.
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
