/*
 * Shows one site as a swipeable set of pages, one per site item, with a tab strip above and a side
 * drawer listing the same items. onCreate takes the site ID from the intent, falling back to one
 * saved in this activity's preferences, then loads the site and its items from DatabaseHelper. The
 * same item list feeds the pager adapter and the drawer, so a position means the same item in
 * both: drawer taps move the pager and page changes check the drawer row. Settings decide whether
 * an interstitial or a banner ad appears. The toolbar menu opens the site editor and dialogs for
 * several display settings.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.Constanst;
import com.fenrivik.ng.news.Model.NavDrawerItem;
import com.fenrivik.ng.news.Model.PagerSlidingTabStrip;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.database.DatabaseHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class DetailSiteActivity extends AppCompatActivity {
    int siteItemID = 0;
    int siteSelectedID = 0;
    /**
     * Shared by the pager adapter, the drawer entries and the drawer's feed-status lookup; all
     * three index it by the same position.
     */
    List<SiteItem> siteItemList = new ArrayList<>();
    Activity activity;
    private NavDrawerListAdapter adapter;
    Settings settings;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ArrayList<NavDrawerItem> navDrawerItems;
    Site siteSelected;
    /**
     * Only set when the banner branch in onCreate runs; otherwise it stays null, which is why
     * every use checks it.
     */
    LinearLayout adsLayout;
    ImageView imgMenu;
    DatabaseHelper databaseHelper;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private ViewPageAdapter viewPageAdapter;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_site_pager);
        // Must be set before getDefaultSiteIDSelected runs a few lines below, since that method
        // reads preferences through this field.
        activity = this;
        settings = new Settings(activity);
        databaseHelper = new DatabaseHelper(this);

        Intent intent = getIntent();
        // Without the extra, the ID last stored by a search submit is used, or 1 if none was ever
        // stored.
        siteSelectedID = intent.getIntExtra(Constanst.SITE_ID_KEY, getDefaultSiteIDSelected());

        siteSelected = databaseHelper.getSiteByID(siteSelectedID);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title comes from the loaded Site, so getSiteByID must have returned a site for this
        // ID.
        getSupportActionBar().setTitle(siteSelected.GetSiteName());

        siteItemList = databaseHelper.getSiteItemsBySiteID(siteSelectedID);

        // Set up the view pager and tabs
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        viewPageAdapter = new ViewPageAdapter(getSupportFragmentManager(),siteItemList);
        imgMenu = (ImageView) findViewById(R.id.ic_menu);
        pager.setAdapter(viewPageAdapter);

        // Converts 4 dp to pixels for the current screen, e.g. 8 px at a density of 2.0, truncated
        // by the int cast.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);

        tabs.setIndicatorColor(getResources().getColor(R.color.grid_header));
        tabs.setDividerColor(getResources().getColor(R.color.grid_header));

        tabs.setIndicatorHeight((int) getResources().getDimension(R.dimen.tabstrip_indicator_height));
        // mDrawerLayout and mDrawerList are assigned further down; these callbacks read them only
        // when the pager moves, after onCreate has set both. Any scroll closes an open drawer, and
        // a selected page checks the matching drawer row.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }

            @Override
            public void onPageSelected(int position) {
                mDrawerList.setItemChecked(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Build the drawer list items
        navDrawerItems = new ArrayList<>();
        // One drawer entry per site item, in list order, so drawer position i and page i refer to
        // the same item.
        for (SiteItem item : siteItemList) {
            navDrawerItems.add(new NavDrawerItem(item.getSiteItemName(), 0, true, ""));
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView)findViewById(R.id.list_slidermenu);
        adapter = new NavDrawerListAdapter(getApplicationContext(),navDrawerItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position,
                                    long id) {
                // Positions line up because the drawer entries and the pages are both built from
                // siteItemList.
                pager.setCurrentItem(position);

            }
        });
        mDrawerList.setDivider(getResources().getDrawable(R.drawable.background_tabs));
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The menu icon turns 90 degrees while the drawer is open and back to 0 when it
                // closes.
                imgMenu.setRotation(90);
                super.onDrawerOpened(drawerView);
                // Opening hides the banner and closing shows it again; adsLayout is null unless a
                // banner was built.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hide the Ads
                        if (adsLayout != null) {
                            adsLayout.setVisibility(View.GONE);
                        }
                        // Redrawing the rows re-reads each item's feed status from the database,
                        // so the counters are refreshed each time the drawer opens.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Show the Ads
                        if (adsLayout != null) {
                            adsLayout.setVisibility(View.VISIBLE);
                        }
                        imgMenu.setRotation(0);
                    }
                });
                super.onDrawerClosed(drawerView);
            }
        });

        // Starts with the first row checked to match the pager's first page.
        mDrawerList.setItemChecked(0 , true);

        // Ads need ads not blocked and more than three launches, e.g. a launch count of 3 shows
        // none and 4 does. Type 3 shows the interstitial held by StartupActivity, and only once it
        // has finished loading; type 2 builds a banner here.
        if (!settings.getIsAdsBlocked()
                && settings.getAdmobType() == 3
                && settings.getLaunchAppCount() > 3){
            if (StartupActivity.mInterstitialAd != null && StartupActivity.mInterstitialAd.isLoaded()) {
                StartupActivity.mInterstitialAd.show();
            }
        } else if (!settings.getIsAdsBlocked()  // Banner is Admob
                && settings.getAdmobType() == 2
                && settings.getLaunchAppCount() > 3){  // 2 = Banner
            // Create the adView.
            adsLayout = (LinearLayout)findViewById(R.id.adsLayout);
            String admobAdUnitId = settings.getAdMobKey();
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(admobAdUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            adsLayout.addView(mAdView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show or hide the Ads
                            if (settings.getIsAdsBlocked()) {
                                adsLayout.setVisibility(View.GONE);
                            } else {
                                adsLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Drawer rows: a title from the NavDrawerItem and a counter text read from the database.
     */
    public  class NavDrawerListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<NavDrawerItem> navDrawerItems;

        public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
            this.context = context;
            this.navDrawerItems = navDrawerItems;
        }

        @Override
        public int getCount() {
            return navDrawerItems.size();
        }

        @Override
        public Object getItem(int position) {
            return navDrawerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are reused through convertView; a new row is inflated only when the list has
            // none to recycle.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            }

            TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
            TextView txtCount = (TextView) convertView.findViewById(R.id.counter);
            txtTitle.setText(navDrawerItems.get(position).getTitle());

            // Looks up the item in the activity's siteItemList by the same position, which relies
            // on the drawer entries being built from that list in order; it runs a database query
            // for every row drawn.
            String feedsStaus = databaseHelper.getFeedStatusBySiteItem(siteItemList.get(position).getID());

            // displaying count
            // check whether it set visible or not
            if(navDrawerItems.get(position).getCounterVisibility()){
                txtCount.setText(feedsStaus);
            }else{
                // hide the counter view
                txtCount.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    /**
     * One DetailSitePageFragment per site item, built from the item's ID and its page position;
     * tab titles are the item names.
     */
    private class ViewPageAdapter extends FragmentPagerAdapter {

        private List<SiteItem> siteItemList = null;

        public ViewPageAdapter(FragmentManager fr, List<SiteItem> listData) {
            super(fr);
            this.siteItemList = listData;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return siteItemList.get(i).getSiteItemName();
        }

        @Override
        public int getCount() {
            return siteItemList.size();
        }

        @Override
        public Fragment getItem(int i) {
           // FragmentPagerAdapter keeps created fragments in the FragmentManager, so this only
           // runs for a position that has no fragment there yet.
           return DetailSitePageFragment.newInstance(siteItemList.get(i).getID(), i);
        }
    }

    /**
     * Reads the site ID that onQueryTextSubmit saves under PREFERENCE_FILE_KEY in this activity's
     * own preferences, defaulting to 1.
     */
    private int getDefaultSiteIDSelected() {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getInt(Constanst.PREFERENCE_FILE_KEY, 1);
    }

    ///////////////////////TOOLBAR//////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail_site_menu_main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchViewItem.getActionView();
        // Search uses the searchable configuration registered for this activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Store the selected site ID
                SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Saving the current site lets this activity reopen on the same site when it is
                // started without a site ID; commit writes synchronously before the search goes
                // ahead.
                editor.putInt(Constanst.PREFERENCE_FILE_KEY, siteSelectedID);
                editor.commit();
                // Returning false leaves the submit to SearchView's default handling, which
                // launches the search.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                Intent intentMgr = new Intent(getBaseContext(), EditSiteActivity.class);
                // Passes the shown site's ID so the editor opens on the same site.
                intentMgr.putExtra(Constanst.SITE_ID_KEY, siteSelected.getID());
                startActivity(intentMgr);
                result = true;
                break;
            case R.id.action_edit_fontsize:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                final String[] textSizeArray = getResources().getStringArray(R.array.textSizeArrayValue);
                final int textSize = settings.getTextSize();
                // Finds where the stored size sits in the value array, e.g. values 12, 14, 16 and
                // a stored 14 give index 1; a size not in the array leaves the first choice
                // selected.
                int selectedIndex = 0;
                // Try to find the index
                for (int i=0;i<textSizeArray.length;i++) {
                    if(textSizeArray[i].equals(String.valueOf(textSize))) {
                        selectedIndex = i;
                        break;
                    }
                }

                builder.setTitle(R.string.text_size)
                        .setSingleChoiceItems(R.array.textSizeArray, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedIndex) {
                                // The label array and the value array must share order and length,
                                // since the tapped label's index picks the value that is parsed
                                // and saved.
                                settings.setTextSize(Integer.parseInt(textSizeArray[selectedIndex]));
                                dialog.dismiss();
                            }
                        });
                builder.create();
                builder.show();
                result = true;
                break;
            case R.id.action_edit_downloadimage:
                AlertDialog.Builder builderImage = new AlertDialog.Builder(activity);
                final String[] chooseImageArray = getResources().getStringArray(R.array.chooseImageArrayValue);
                final int chooseImage = settings.getChooseImage();
                int chooseImageIndex = 0;
                // Same lookup as for text size, over the image-loading choice values; no match
                // preselects the first choice.
                for (int i=0;i<chooseImageArray.length;i++) {
                    if(chooseImageArray[i].equals(String.valueOf(chooseImage))) {
                        chooseImageIndex = i;
                        break;
                    }
                }

                builderImage.setTitle(R.string.load_image)
                        .setSingleChoiceItems(R.array.chooseImageArray, chooseImageIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedIndexImage) {
                                settings.setChooseImage(Integer.parseInt(chooseImageArray[selectedIndexImage]));
                                dialog.dismiss();
                            }
                        });
                builderImage.create();
                builderImage.show();
                result = true;
                break;
            case R.id.action_edit_collapse_expand:
                AlertDialog.Builder builderCollapse_expand = new AlertDialog.Builder(activity);
                final String[] collapse_expand_Array = getResources().getStringArray(R.array.CollapseExpandArrayValue);
                final int collapse_expand = settings.getCollapseExpand();
                int collapse_expand_Index = 0;
                // Same lookup again for the collapse/expand setting; no match preselects the first
                // choice.
                for (int i=0;i<collapse_expand_Array.length;i++) {
                    if(collapse_expand_Array[i].equals(String.valueOf(collapse_expand))) {
                        collapse_expand_Index = i;
                        break;
                    }
                }

                builderCollapse_expand.setTitle(R.string.collapse_expand)
                        .setSingleChoiceItems(R.array.CollapseExpandArray, collapse_expand_Index, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedIndexCollapse_expand) {
                                settings.setCollapseExpand(Integer.parseInt(collapse_expand_Array[selectedIndexCollapse_expand]));
                                dialog.dismiss();
                            }
                        });
                builderCollapse_expand.create();
                builderCollapse_expand.show();


                result = true;
                break;
            default:
                // Other items, including the Up button, fall through to the default handling.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Toggles the left drawer: opens it when closed and closes it when open.
     */
    public void onIcMenuClick(View v){
        if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else{
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

}
