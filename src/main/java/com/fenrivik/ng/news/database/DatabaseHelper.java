/*
 * Stores news sites, their sections (site items) and downloaded feed articles in three SQLite
 * tables, and maps rows to and from the Site, SiteItem and FeedData model objects. Section rows
 * carry the SiteID of their site, and feed rows carry both a SiteID and a SiteItemID. The insert
 * methods for sites and sections first check for a duplicate by name or URL. Every read query
 * lists its columns in a fixed order so that parseSite, parserSiteItem and parseFeedData can read
 * them by index. The delete and cleanup methods remove feed rows before the section and site rows
 * they hang off.
 */
package com.fenrivik.ng.news.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenrivik.ng.news.Model.FeedData;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.Model.Utitlites;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Several column-name constants share a string across tables: siteID is written into all three
 * tables as "SiteID", position and siteItemPosition are both "Position", and feedDataSiteItemID
 * equals siteItemID ("SiteItemID"). DeleteSite's subquery relies on that last match.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Name of the database file handed to SQLiteOpenHelper; a different value would open or create
     * a separate, empty database.
     */
    static final String databaseName="VietNamNewspapersDB";
    /**
     * Passed to the superclass; when it is higher than the version stored in the file, onUpgrade
     * runs, and its body here is empty.
     */
    public static final int databaseVersion = 1;

    //Site Table
    static final String siteTable="Site";
    /**
     * The same "SiteID" name is used as a plain Integer column in SiteItem and FeedData, so any
     * query naming siteID alone must be on a single table.
     */
    static final String siteID= "SiteID";
    static final String siteName= "SiteName";
    static final String siteURL= "SiteURL";
    /**
     * Stored as an Integer column; parseSite reads it back with getInt.
     */
    static final String isFavorite= "IsFavorite";
    /**
     * getAllSiteUserAdded selects only the rows where this column is 1.
     */
    static final String isDefault= "IsDefault";
    /**
     * Sort key for getAllSite and getAllSiteUserAdded, and the column GetMaxSitePosition takes the
     * maximum of.
     */
    static final String position= "Position";
    static final String siteIconPath= "SiteIconPath";
    /**
     * BLOB column written with ContentValues.put(byte[]) and read with getBlob.
     */
    static final String siteIconArray= "IconArray";
    static final String countryCode= "CountryCode";

    //SiteItem Table
    static final String siteItemTable="SiteItem";
    static final String siteItemID= "SiteItemID";
    static final String siteItemName= "SiteItemName";
    static final String siteItemURL= "SiteItemURL";
    static final String siteItemNameBackup= "SiteItemNameBackup";
    static final String siteItemURLBackup= "SiteItemURLBackup";
    /**
     * Same column name as the Site table's position, used by the ORDER BY in the section queries.
     */
    static final String siteItemPosition= "Position";
    static final String siteItemIsDefault= "IsDefault";
    static final String siteItemIsFavorite= "IsFavorite";
    /**
     * Read back with getLong, so it holds a 64-bit value.
     */
    static final String siteItemLoadedTime= "LoadedTime";
    /**
     * getAllSiteItemByIsSync returns only visible sections where this column is 1.
     */
    static final String siteItemIsSync= "IsSync";
    static final String siteItemEncoding="Encoding";
    /**
     * Most section queries keep only rows where this is 0; getAllSiteItemsBySiteID is the one that
     * also returns rows with other values.
     */
    static final String siteItemIsHide="SiteItemIsHide";

    //Feed Article Table
    static final String feedDataTable= "FeedData";
    /**
     * AUTOINCREMENT key; the feed queries sort on it descending, so the most recently inserted
     * articles come first.
     */
    static final String feedID= "FeedID";
    /**
     * Holds the SiteItemID of the owning section; DeleteSite and DeleteSiteItem match feed rows
     * through this column.
     */
    static final String feedDataSiteItemID= "SiteItemID";
    static final String feedDataIsRead= "IsRead";
    static final String feedDataIsFavorite= "IsFavorite";
    static final String feedDataTitle= "Title";
    static final String feedDataDescription= "Description";
    /**
     * Compared numerically against a cutoff in DeleteImageFeedsAfterDay and
     * DeleteHotTrendsFeedsAfterDay.
     */
    static final String feedDataLoadTime= "LoadedTime";
    static final String feedDataPubDateStr= "PubDateString";
    /**
     * Used as the null-column hack in InsertFeedData and as the key for merging the two halves of
     * the keyword searches.
     */
    static final String feedDataLink= "Link";
    static final String feedDataLinkImage= "LinkImage";
    /**
     * BLOB column that the image cleanup methods set to null while keeping the row.
     */
    static final String feedDataImageArray= "ImageArray";

    /**
     * No database is opened here; the file is created or opened lazily on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public DatabaseHelper(Context context){
        super(context, databaseName, null, databaseVersion);
    }


    /**
     * Runs only when the database file does not yet exist. The CREATE column order differs from
     * the SELECT lists (Site has IsFavorite, Position, IsDefault, while the queries read
     * IsDefault, IsFavorite, Position), so the parse methods are only valid on the explicit column
     * lists and never on SELECT *.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "+siteTable+"("+siteID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+siteName+" TEXT, "+siteURL+" TEXT, "+isFavorite+ " Integer, "+ position + " Integer, "+isDefault + " Integer, "+ siteIconPath + " TEXT, "+ countryCode + " TEXT, "+ siteIconArray + " BLOB)");
        db.execSQL("CREATE TABLE "+siteItemTable+"("+siteItemID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+siteItemName+" TEXT, "+siteItemURL+" TEXT, "+siteItemPosition + " Integer, "+siteItemNameBackup + " TEXT, "+siteItemURLBackup+" TEXT, "+ siteID +" Integer, "+siteItemIsDefault+" Integer, "+siteItemIsFavorite+" Integer, "+siteItemLoadedTime+" Integer, "+siteItemIsSync+" Integer, "+siteItemEncoding+" TEXT, "+siteItemIsHide+" Integer)");
        // LinkImage is declared with no type, so under SQLite's affinity rules it keeps each value
        // in whatever storage class it was written with.
        db.execSQL("CREATE TABLE "+feedDataTable+"( "+feedID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+siteID+" Integer, "+feedDataSiteItemID+" Integer, "+feedDataIsRead+" Integer, "+feedDataIsFavorite+" Integer,"+feedDataTitle+" TEXT, "+feedDataDescription+" TEXT, "+feedDataLoadTime+" Integer, "+feedDataPubDateStr+" TEXT, "+feedDataLink+" TEXT, "+feedDataLinkImage+", "+feedDataImageArray+" BLOB)");
    }

    /**
     * Empty, so raising databaseVersion leaves the existing tables and data as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //region For Site processing
    public Site InsertSite(Site s){
        // Deduplicates by site name: inserts only when no row with the same name exists, then
        // returns the same Site object.
        SQLiteDatabase db = this.getWritableDatabase();
        String sqlCount= "Select * from "+siteTable +" where " + siteName + "=?";
        Cursor cursor = db.rawQuery(sqlCount, new String[]{String.valueOf(s.GetSiteName())});
        // When a row with this name already exists, nothing is written and s comes back with
        // whatever id it already carried.
        if(cursor.moveToFirst()==false)
        {
            ContentValues cv= new ContentValues();
            cv.put(siteName, s.GetSiteName());
            cv.put(siteURL, s.GetSiteURL());
            cv.put(siteIconPath, s.GetSiteIconPath());
            cv.put(isDefault, s.GetIsDefault());
            cv.put(isFavorite, s.GetIsFavorite());
            cv.put(position, s.GetPosition());
            cv.put(siteIconArray, s.GetIconArray());
            cv.put(countryCode, s.getCountryCode());
            // insert returns the new row id, or -1 if the insert fails; the id is cast to int and
            // stored on the model. siteName is the null-column hack for an otherwise empty row.
            int id = (int) db.insert(siteTable, siteName, cv);
            s.setId(id);
            db.close();
        }
        // The cursor is closed on both the insert path and the duplicate path.
        cursor.close();
        return s;
    }

    /**
     * True when at least one Site row has the same name; InsertSite uses the same lookup, so this
     * predicts whether InsertSite will skip the insert.
     */
    public boolean checkSiteExist(Site s){
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlCount= "Select * from "+siteTable +" where " + siteName + "=?";
        Cursor cursor = db.rawQuery(sqlCount, new String[]{String.valueOf(s.GetSiteName())});
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    //endregion

    //region For SiteItem processing
    public SiteItem InsertSiteItem(SiteItem s){
        // Deduplicates sections by URL alone, so two sections with different names but the same
        // URL collapse to one row.
        SQLiteDatabase db = this.getWritableDatabase();
        String sqlCount= "Select * from "+siteItemTable +" where " + siteItemURL + "=?";
        Cursor cursor = db.rawQuery(sqlCount, new String[]{String.valueOf(s.getSiteItemURL())});
        // On a duplicate URL, s is returned untouched and no id is assigned.
        if(cursor.moveToFirst()==false)
        {
            ContentValues cv= new ContentValues();
            cv.put(siteItemName, s.getSiteItemName());
            cv.put(siteItemURL, s.getSiteItemURL());
            cv.put(siteItemNameBackup, s.getSiteItemNameBackup());
            cv.put(siteItemURLBackup, s.getSiteItemURLBackup());
            cv.put(siteItemPosition, s.getPosition());
            cv.put(siteID, s.getSiteID());
            cv.put(siteItemIsDefault, s.getIsDefault());
            cv.put(siteItemIsFavorite, s.getIsFavorite());
            cv.put(siteItemLoadedTime, s.getLoadedTime());
            cv.put(siteItemIsSync, s.getIsSync());
            cv.put(siteItemEncoding, s.getEncoding());
            cv.put(siteItemIsHide, s.getIsHide());
            // Returns -1 on failure, which then becomes the model's id; siteItemName is the
            // null-column hack.
            int id = (int) db.insert(siteItemTable, siteItemName, cv);
            s.setId(id);
            db.close();
        }
        cursor.close();
        return s;
    }

    /**
     * Uses the same URL match as InsertSiteItem, so a true result means InsertSiteItem would not
     * add a row.
     */
    public boolean checkSiteItemExist(SiteItem s){
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlCount= "Select * from "+siteItemTable +" where " + siteItemURL + "=?";
        Cursor cursor = db.rawQuery(sqlCount, new String[]{String.valueOf(s.getSiteItemURL())});
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }
    //endregion

    //region For FeedData processing
    public FeedData InsertFeedData(FeedData feedData){
        // Unlike the site and section inserts, this does no duplicate check: each call adds a new
        // row even if the link already exists. Any exception is logged, and the object is returned
        // with its id unchanged.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv= new ContentValues();
            cv.put(siteID, feedData.getSiteID());
            cv.put(feedDataSiteItemID, feedData.getSiteItemID());
            cv.put(feedDataIsRead, feedData.getIsRead());
            cv.put(feedDataIsFavorite, feedData.getIsFavorite());
            cv.put(feedDataTitle, feedData.getTitle());
            cv.put(feedDataDescription, feedData.getDescription());
            cv.put(feedDataLoadTime, feedData.getLoadTime());
            cv.put(feedDataPubDateStr, feedData.getPubDateString());
            cv.put(feedDataLink, feedData.getLink());
            cv.put(feedDataLinkImage, feedData.getLinkImage());
            cv.put(feedDataImageArray, feedData.getImageArray());
            // The returned row id becomes the FeedID that UpdateFeedData and DeleteFeedData later
            // match on.
            int id = (int) db.insert(feedDataTable, feedDataLink, cv);
            feedData.setId(id);
            db.close();
        }
        catch (Exception ex){
            // String.valueOf turns a null exception message into the text "null", so Log.e never
            // receives a null message here.
            Log.e("", String.valueOf(ex.getMessage()));
        }
        return feedData;
    }

//endregion

    //region Update
    public int UpdateSite(Site s) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv= new ContentValues();
        cv.put(siteName, s.GetSiteName());
        cv.put(siteURL, s.GetSiteURL());
        cv.put(siteIconPath, s.GetSiteIconPath());
        cv.put(isDefault, s.GetIsDefault());
        cv.put(isFavorite, s.GetIsFavorite());
        cv.put(position, s.GetPosition());
        cv.put(siteIconArray, s.GetIconArray());
        cv.put(countryCode, s.getCountryCode());
        // The id goes in as a bound argument rather than being concatenated, unlike the delete
        // statements below.
        return db.update(siteTable, cv, siteID + "=?", new String[]{String.valueOf(s.getID())});
    }

    /**
     * Also rewrites the SiteID column, so passing a SiteItem with a different site id moves the
     * section to that site; returns the number of rows updated.
     */
    public int UpdateSiteItem(SiteItem s){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv= new ContentValues();
        cv.put(siteItemName, s.getSiteItemName());
        cv.put(siteItemURL, s.getSiteItemURL());
        cv.put(siteItemNameBackup, s.getSiteItemNameBackup());
        cv.put(siteItemURLBackup, s.getSiteItemURLBackup());
        cv.put(siteItemPosition, s.getPosition());
        cv.put(siteID, s.getSiteID());
        cv.put(siteItemIsDefault, s.getIsDefault());
        cv.put(siteItemIsFavorite, s.getIsFavorite());
        cv.put(siteItemLoadedTime, s.getLoadedTime());
        cv.put(siteItemIsSync, s.getIsSync());
        cv.put(siteItemEncoding, s.getEncoding());
        cv.put(siteItemIsHide, s.getIsHide());
        // Matches on SiteItemID; a SiteItem that was never inserted (id -1 or the model's default)
        // updates nothing and returns 0.
        return db.update(siteItemTable, cv, siteItemID + "=?", new String[]{String.valueOf(s.getID())});
    }

    /**
     * Rewrites every column, including IsRead and IsFavorite, from the model; returns 0 if no row
     * has that FeedID.
     */
    public int UpdateFeedData(FeedData feedData){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv= new ContentValues();
        cv.put(siteID, feedData.getSiteID());
        cv.put(feedDataSiteItemID, feedData.getSiteItemID());
        cv.put(feedDataIsRead, feedData.getIsRead());
        cv.put(feedDataIsFavorite, feedData.getIsFavorite());
        cv.put(feedDataTitle, feedData.getTitle());
        cv.put(feedDataDescription, feedData.getDescription());
        cv.put(feedDataLoadTime, feedData.getLoadTime());
        cv.put(feedDataPubDateStr, feedData.getPubDateString());
        cv.put(feedDataLink, feedData.getLink());
        cv.put(feedDataLinkImage, feedData.getLinkImage());
        cv.put(feedDataImageArray, feedData.getImageArray());
        return db.update(feedDataTable, cv, feedID + "=?", new String[]{String.valueOf(feedData.getID())});

    }

    //endregion

    //region Delete
    public void DeleteSite(Site s){
        // Order matters: feed rows are found through a subquery on SiteItem, so they must be
        // deleted before the section rows. Otherwise the subquery would return nothing and the
        // articles would stay behind. Feed rows are matched by their SiteItemID, not by their own
        // SiteID column.
        SQLiteDatabase db = this.getWritableDatabase();
        // getID() is concatenated into the SQL text; for an int id such as 4, this runs "... where
        // SiteID=4".
        db.execSQL("Delete from "+ feedDataTable + " where "+ feedDataSiteItemID+" in (Select "+ siteItemID+" from "+ siteItemTable+ " where " +siteID+"="+ s.getID() +")");
        db.execSQL("Delete from "+ siteItemTable + " where "+ siteID+"="+ s.getID() );
        // The site row is deleted last, after its sections and their feeds are gone.
        db.execSQL("Delete from "+ siteTable + " where "+ siteID+"="+ s.getID() );
        db.close();
    }

    /**
     * Feed rows of the section are deleted first, then the section itself, in the same order
     * DeleteSite uses one level down.
     */
    public void DeleteSiteItem(SiteItem si){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Delete from "+ feedDataTable + " where "+ feedDataSiteItemID+"= "+ si.getID() );
        db.execSQL("Delete from "+ siteItemTable + " where "+ siteItemID+"="+ si.getID() );
        db.close();
    }

    /**
     * Removes exactly one article by FeedID; other articles with the same link are left alone.
     */
    public void DeleteFeedData(FeedData feedData){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(feedDataTable, feedID + "=?", new String[]{String.valueOf(feedData.getID())});
        db.close();
    }
    //endregion

    //region get data
    public ArrayList<Site> getAllSite() {
        // Returns every site ordered by Position, so a caller that reorders sites only has to
        // update their Position values.
        ArrayList<Site> siteList = new ArrayList<Site>();
        SQLiteDatabase db = this.getReadableDatabase();
        // SiteID is aliased to _id, and the nine columns come in the order parseSite reads them: 0
        // id, 1 name, 2 URL, 3 icon path, 4 IsDefault, 5 IsFavorite, 6 Position, 7 icon blob, 8
        // country code.
        Cursor cursor = db.rawQuery("SELECT "+ siteID +" as _id,"+siteName + ", "+ siteURL+ ", "+ siteIconPath+ ","+isDefault +","+
                isFavorite+","+position + "," + siteIconArray + ", " + countryCode + " from "+ siteTable + " order by " + position, new String[0]);
        // On an empty result, moveToFirst fails and isAfterLast is already true, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Site s=parseSite(cursor);
            siteList.add(s);
            cursor.moveToNext();
        }
        cursor.close();
        return siteList;
    }

    /**
     * Same as getAllSite but restricted to rows whose IsDefault column is 1.
     */
    public ArrayList<Site> getAllSiteUserAdded() {
        ArrayList<Site> siteList = new ArrayList<Site>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ siteID +" as _id,"+siteName + ", "+ siteURL+ ", "+ siteIconPath+ ","+isDefault +","+
                isFavorite+","+position + "," + siteIconArray + ", " + countryCode + " from "+ siteTable + " where " + isDefault + " =1 order by " + position, new String[0]);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Site s=parseSite(cursor);
            siteList.add(s);
            cursor.moveToNext();
        }
        cursor.close();
        return siteList;
    }

    /**
     * Returns a freshly constructed Site when no row has this id, so a missing site shows up as a
     * Site with the model's default field values rather than as null.
     */
    public Site getSiteByID(int SiteID) {
        Site s= new Site();
        SQLiteDatabase db = this.getReadableDatabase(); // Read Data
        Cursor cursor = db.rawQuery("SELECT "+ siteID +" as _id,"+siteName + ", "+ siteURL+ ", "+ siteIconPath+ ","+isDefault +","+
                isFavorite+","+position + "," + siteIconArray + ", " + countryCode + " FROM " + siteTable + " WHERE " + siteID + "=?",new String[]{String.valueOf(SiteID)});
        if(cursor.moveToFirst()){
            s=parseSite(cursor);
        }
        cursor.close();
        return s;
    }

    /**
     * Exact match on the stored URL; if several sites share it, only the first row the cursor
     * returns is parsed.
     */
    public Site getSiteByURL(String siteLink) {
        Site s= new Site();
        SQLiteDatabase db = this.getReadableDatabase(); // Read Data
        Cursor cursor = db.rawQuery("SELECT "+ siteID +" as _id,"+siteName + ", "+ siteURL+ ", "+ siteIconPath+ ","+isDefault +","+
                isFavorite+","+position + "," + siteIconArray + ", " + countryCode + " FROM " + siteTable + " WHERE " + siteURL + "=?",new String[]{String.valueOf(siteLink)});
        if(cursor.moveToFirst()){
            s=parseSite(cursor);
        }
        cursor.close();
        return s;
    }

    /**
     * Reads by column index, so it only works on cursors built with the same nine-column list as
     * the site queries above; adding or reordering a selected column means changing these indices
     * too.
     */
    public Site parseSite(Cursor cursor){
        Site s = new Site();
        s.setId(cursor.getInt(0));
        s.SetSiteName(cursor.getString(1));
        s.SetSiteURL(cursor.getString(2));
        s.SetSiteIconPath(cursor.getString(3));
        s.SetIsDefault(cursor.getInt(4));
        s.SetIsFavorite(cursor.getInt(5));
        s.SetPosition(cursor.getInt(6));
        s.SetIconArray(cursor.getBlob(7));
        s.setCountryCode(cursor.getString(8));
        return s;
    }

    /**
     * Returns visible sections only (IsHide = 0), in no particular order because there is no ORDER
     * BY.
     */
    public List<SiteItem> getAllSiteItem() {
        List<SiteItem> siteItemList = new ArrayList<SiteItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The thirteen selected columns match the indices in parserSiteItem, with SiteItemID
        // aliased to _id at index 0.
        Cursor cursor = db.rawQuery("SELECT "+ siteItemID +" as _id,"+siteItemName + ", "+ siteItemURL+ ", "+siteItemNameBackup + ", "+ siteItemURLBackup + ", "+
                siteItemPosition+","+siteID+","+siteItemIsDefault +","+siteItemIsFavorite+","+siteItemLoadedTime+","+siteItemIsSync + "," + siteItemEncoding+ " ,"+siteItemIsHide +" from "+ siteItemTable +
                " where " + siteItemIsHide+ "=0", new String[0]);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SiteItem s=parserSiteItem(cursor);
            siteItemList.add(s);
            cursor.moveToNext();
        }
        cursor.close();
        return siteItemList;
    }

    /**
     * Visible sections of one site, sorted by Position.
     */
    public ArrayList<SiteItem> getSiteItemsBySiteID(int siteId) {
        ArrayList<SiteItem> siteItemList = new ArrayList<SiteItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ siteItemID +" as _id,"+siteItemName + ", "+ siteItemURL+ ", "+siteItemNameBackup + ", "+ siteItemURLBackup + ", "+
                siteItemPosition+","+siteID+","+siteItemIsDefault +","+siteItemIsFavorite+","+siteItemLoadedTime+","+siteItemIsSync +","+siteItemEncoding+"," + siteItemIsHide + " from "+ siteItemTable +
                " where " + siteID+ " =? and " + siteItemIsHide+ "=0" +" order by " + siteItemPosition, new String[]{String.valueOf(siteId)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SiteItem s=parserSiteItem(cursor);
            siteItemList.add(s);
            cursor.moveToNext();
        }
        cursor.close();
        return siteItemList;
    }

    /**
     * Both name and URL must match exactly, and hidden sections are excluded; the result is
     * ordered by Position.
     */
    public ArrayList<SiteItem> getSiteItemsByNameAndURL(String _siteItemName, String _siteItemURL) {
        ArrayList<SiteItem> siteItemList = new ArrayList<SiteItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ siteItemID +" as _id,"+siteItemName + ", "+ siteItemURL+ ", "+siteItemNameBackup + ", "+ siteItemURLBackup + ", "+
                siteItemPosition+","+siteID+","+siteItemIsDefault +","+siteItemIsFavorite+","+siteItemLoadedTime+","+siteItemIsSync +","+siteItemEncoding+"," + siteItemIsHide +  " from "+ siteItemTable +
                " where " + siteItemName+ " =? and " + siteItemURL+ " =? and " + siteItemIsHide+ "=0" +" order by " + siteItemPosition, new String[]{String.valueOf(_siteItemName), String.valueOf(_siteItemURL)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SiteItem s=parserSiteItem(cursor);
            siteItemList.add(s);
            cursor.moveToNext();
        }
        cursor.close();
        return siteItemList;
    }
    /**
     * Unlike getSiteItemsBySiteID, this keeps hidden sections and applies no ordering.
     */
    public List<SiteItem> getAllSiteItemsBySiteID(int siteId) {
        List<SiteItem> siteItemList = new ArrayList<SiteItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ siteItemID +" as _id,"+siteItemName + ", "+ siteItemURL+ ", "+siteItemNameBackup + ", "+ siteItemURLBackup + ", "+
                siteItemPosition+","+siteID+","+siteItemIsDefault +","+siteItemIsFavorite+","+siteItemLoadedTime+","+siteItemIsSync +","+siteItemEncoding+"," + siteItemIsHide + " from "+ siteItemTable +
                " where " + siteID+ " =? ", new String[]{String.valueOf(siteId)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SiteItem s=parserSiteItem(cursor);
            siteItemList.add(s);
            cursor.moveToNext();
        }
        cursor.close();
        return siteItemList;
    }
    /**
     * Expects a visible section with this id. parserSiteItem is called whether or not moveToFirst
     * found a row, and reading from an empty cursor throws.
     */
    public SiteItem getSiteItemsByID(int siteItemId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ siteItemID +" as _id,"+siteItemName + ", "+ siteItemURL+ ", "+siteItemNameBackup + ", "+ siteItemURLBackup + ", "+
                siteItemPosition+","+siteID+","+siteItemIsDefault +","+siteItemIsFavorite+","+siteItemLoadedTime+","+siteItemIsSync +","+siteItemEncoding+","+ siteItemIsHide+" from "+ siteItemTable +
                " where " + siteItemID+ " =? and " + siteItemIsHide+ "=0" +" order by " + siteItemPosition, new String[]{String.valueOf(siteItemId)});
        cursor.moveToFirst();
        SiteItem s=parserSiteItem(cursor);
        cursor.close();
        return s;
    }

    /**
     * Sections that are visible and have IsSync equal to 1, in no set order.
     */
    public List<SiteItem> getAllSiteItemByIsSync() {
        List<SiteItem> siteItemList = new ArrayList<SiteItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ siteItemID +" as _id,"+siteItemName + ", "+ siteItemURL+ ", "+siteItemNameBackup + ", "+ siteItemURLBackup + ", "+
                siteItemPosition+","+siteID+","+siteItemIsDefault +","+siteItemIsFavorite+","+siteItemLoadedTime+","+siteItemIsSync+ "," + siteItemEncoding+ " ,"+siteItemIsHide +" from "+ siteItemTable +
                " where " + siteItemIsHide+ "=0 and "+ siteItemIsSync+ "=1 ", new String[0]);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SiteItem s=parserSiteItem(cursor);
            siteItemList.add(s);
            cursor.moveToNext();
        }
        cursor.close();
        return siteItemList;
    }
    /**
     * Index order: 0 id, 1 name, 2 URL, 3 name backup, 4 URL backup, 5 Position, 6 SiteID, 7
     * IsDefault, 8 IsFavorite, 9 LoadedTime as long, 10 IsSync, 11 Encoding, 12 IsHide.
     */
    public SiteItem parserSiteItem(Cursor cursor){
        SiteItem s = new SiteItem();
        s.setId(cursor.getInt(0));
        s.setSiteItemName(cursor.getString(1));
        s.setSiteItemURL(cursor.getString(2));
        s.setSiteItemNameBackup(cursor.getString(3));
        s.setSiteItemURLBackup(cursor.getString(4));
        s.setPosition(cursor.getInt(5));
        s.setSiteID(cursor.getInt(6));
        s.setIsDefault(cursor.getInt(7));
        s.setIsFavorite(cursor.getInt(8));
        s.setLoadedTime(cursor.getLong(9));
        s.setIsSync(cursor.getInt(10));
        s.setEncoding(cursor.getString(11));
        s.setIsHide(cursor.getInt(12));
        return s;
    }

    /**
     * Every article in the table, unordered; the twelve selected columns match the indices in
     * parseFeedData.
     */
    public List<FeedData> getAllFeedData() {
        List<FeedData> feedDataList = new ArrayList<FeedData>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ feedID +" as _id,"+siteID + ", "+ feedDataSiteItemID+ ", "+feedDataIsRead + ", "+ feedDataIsFavorite + ", "+
                feedDataTitle+","+feedDataDescription+","+feedDataLoadTime+","+feedDataPubDateStr+","+feedDataLink +","+feedDataLinkImage+","+feedDataImageArray +" from "+ feedDataTable, new String[0]);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FeedData f=parseFeedData(cursor);
            feedDataList.add(f);
            cursor.moveToNext();
        }
        cursor.close();
        return feedDataList;
    }

    /**
     * All articles of one section, newest FeedID first. An exception is logged and the list built
     * so far is returned.
     */
    public ArrayList<FeedData> getFeedDatabySiteItemID(int siteItemId){
        ArrayList<FeedData> feedDataList = new ArrayList<FeedData>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + feedID + " as _id," + siteID + ", " + feedDataSiteItemID + ", " + feedDataIsRead + ", " + feedDataIsFavorite + ", " +
                    feedDataTitle + "," + feedDataDescription + "," + feedDataLoadTime + "," + feedDataPubDateStr + "," + feedDataLink + "," + feedDataLinkImage + "," + feedDataImageArray + " FROM " + feedDataTable + " WHERE " + feedDataSiteItemID + "=? " + "ORDER BY " + feedID + " DESC ", new String[]{String.valueOf(siteItemId)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FeedData f = parseFeedData(cursor);
                feedDataList.add(f);
                cursor.moveToNext();
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Log.e("",e.getMessage());
        }
        return feedDataList;
    }

    /**
     * Runs two LIKE queries with the keyword wrapped in %, one on Title and one on Description.
     * SQLite's LIKE ignores ASCII case by default, and a % or _ typed by the user acts as a
     * wildcard. The result lists title hits first, then description hits.
     */
    public ArrayList<FeedData> getFeedDatabySearchKeyword(String input){
        ArrayList<FeedData> feedDataList = new ArrayList<FeedData>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + feedID + " as _id," + siteID + ", " + feedDataSiteItemID + ", " + feedDataIsRead + ", " + feedDataIsFavorite + ", " +
                    feedDataTitle + "," + feedDataDescription + "," + feedDataLoadTime + "," + feedDataPubDateStr + "," + feedDataLink + "," + feedDataLinkImage + "," + feedDataImageArray + " FROM " + feedDataTable + " WHERE "
                    + feedDataTitle + " like ? ORDER BY " + feedID + " DESC ", new String[]{"%" + input + "%"});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FeedData f = parseFeedData(cursor);
                feedDataList.add(f);
                cursor.moveToNext();
            }
            cursor.close();
            // The second pass looks in the description; an article matching in both places comes
            // back from both queries.
            Cursor cursor1 = db.rawQuery("SELECT " + feedID + " as _id," + siteID + ", " + feedDataSiteItemID + ", " + feedDataIsRead + ", " + feedDataIsFavorite + ", " +
                    feedDataTitle + "," + feedDataDescription + "," + feedDataLoadTime + "," + feedDataPubDateStr + "," + feedDataLink + "," + feedDataLinkImage + "," + feedDataImageArray + " FROM " + feedDataTable + " WHERE "
                    + feedDataDescription + " like ? ORDER BY " + feedID + " DESC ", new String[]{"%" + input + "%"});
            cursor1.moveToFirst();
            ArrayList<FeedData> feedDataListTemp = new ArrayList<FeedData>();
            while (!cursor1.isAfterLast()) {
                FeedData f = parseFeedData(cursor1);
                feedDataListTemp.add(f);
                cursor1.moveToNext();
            }
            cursor1.close();
            // drop description matches whose link is already among the title matches
            ArrayList<FeedData> feedDataListTemp2 = new ArrayList<FeedData>();
            // Nested scan comparing links. Example: title hits with links A and B, description
            // hits with links B and C; the description copy of B is collected here, so the final
            // list is A, B, C. A null link throws inside the try, and only the title hits are
            // returned.
            for(FeedData f : feedDataList){
                for(FeedData f1 : feedDataListTemp){
                    if(f.getLink().equals(f1.getLink()))
                        feedDataListTemp2.add(f1);
                }
            }
            // feedDataListTemp2 holds the same object instances taken from feedDataListTemp, so
            // removeAll drops them even if FeedData compares only by identity.
            feedDataListTemp.removeAll(feedDataListTemp2);
            // Description-only matches are appended after the title matches, each group keeping
            // its newest-first order.
            feedDataList.addAll(feedDataListTemp);
        }
        catch (Exception e)
        {
            Log.e("",e.getMessage());
        }
        return feedDataList;
    }

    /**
     * Same two-pass title-then-description search as getFeedDatabySearchKeyword, with both queries
     * restricted to rows whose IsFavorite is 1.
     */
    public ArrayList<FeedData> getFeedDataFavoriteBySearchKeyword(String input){
        ArrayList<FeedData> feedDataList = new ArrayList<FeedData>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + feedID + " as _id," + siteID + ", " + feedDataSiteItemID + ", " + feedDataIsRead + ", " + feedDataIsFavorite + ", " +
                    feedDataTitle + "," + feedDataDescription + "," + feedDataLoadTime + "," + feedDataPubDateStr + "," + feedDataLink + "," + feedDataLinkImage + "," + feedDataImageArray + " FROM " + feedDataTable + " WHERE "
                    + feedDataIsFavorite + "=1 and " + feedDataTitle + " like ? ORDER BY " + feedID + " DESC ", new String[]{"%" + input + "%"});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FeedData f = parseFeedData(cursor);
                feedDataList.add(f);
                cursor.moveToNext();
            }
            cursor.close();
            Cursor cursor1 = db.rawQuery("SELECT " + feedID + " as _id," + siteID + ", " + feedDataSiteItemID + ", " + feedDataIsRead + ", " + feedDataIsFavorite + ", " +
                    feedDataTitle + "," + feedDataDescription + "," + feedDataLoadTime + "," + feedDataPubDateStr + "," + feedDataLink + "," + feedDataLinkImage + "," + feedDataImageArray + " FROM " + feedDataTable + " WHERE "
                    + feedDataIsFavorite + "=1 and " + feedDataDescription + " like ? ORDER BY " + feedID + " DESC ", new String[]{"%" + input + "%"});
            cursor1.moveToFirst();
            ArrayList<FeedData> feedDataListTemp = new ArrayList<FeedData>();
            while (!cursor1.isAfterLast()) {
                FeedData f = parseFeedData(cursor1);
                feedDataListTemp.add(f);
                cursor1.moveToNext();
            }
            cursor1.close();
            // drop description matches whose link is already among the title matches
            ArrayList<FeedData> feedDataListTemp2 = new ArrayList<FeedData>();
            for(FeedData f : feedDataList){
                for(FeedData f1 : feedDataListTemp){
                    if(f.getLink().equals(f1.getLink()))
                        feedDataListTemp2.add(f1);
                }
            }
            // Removes the description hits already present by link among the favourite title hits,
            // leaving only new ones to append.
            feedDataListTemp.removeAll(feedDataListTemp2);
            feedDataList.addAll(feedDataListTemp);
        }
        catch (Exception e)
        {
            Log.e("",e.getMessage());
        }
        return feedDataList;
    }

    /**
     * Paged read of one section's articles, newest first. SQLite's "limit ?,?" takes offset then
     * count, so offSet 20 and maxResult 10 return the 21st to 30th rows in that order.
     */
    public List<FeedData> getFeedDatabySiteItemID(int siteItemId, int offSet, int maxResult){
        List<FeedData> feedDataList = new ArrayList<FeedData>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + feedID + " as _id," + siteID + ", " + feedDataSiteItemID + ", " + feedDataIsRead + ", " + feedDataIsFavorite + ", " +
                    feedDataTitle + "," + feedDataDescription + "," + feedDataLoadTime + "," + feedDataPubDateStr + "," + feedDataLink + "," + feedDataLinkImage + "," + feedDataImageArray + " FROM " + feedDataTable + " WHERE " + feedDataSiteItemID + "=? " + "ORDER BY " + feedID + " DESC limit ?,?", new String[]{String.valueOf(siteItemId), String.valueOf(offSet), String.valueOf(maxResult)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FeedData f = parseFeedData(cursor);
                feedDataList.add(f);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("", e.getMessage());
        }
        return feedDataList;
    }
    /**
     * Returns "unread/total" for a section. The unread count is total rows minus rows with IsRead
     * = 1, so any other IsRead value counts as unread. Example: 12 rows, 5 of them read, gives
     * "7/12".
     */
    public String getFeedStatusBySiteItem(int siteItemID)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery =  "SELECT  * FROM "+ feedDataTable +" WHERE "+ feedDataSiteItemID+ "=?";
        Cursor c = db.rawQuery(countQuery, new String[]{String.valueOf(siteItemID)});
        // Rows are counted with getCount on a SELECT *, which loads the matching rows through the
        // cursor instead of using COUNT.
        int feedTotal = c.getCount();
        c.close();
        countQuery = "SELECT  * FROM "+ feedDataTable +" WHERE "+ feedDataIsRead+ "=? "+ " and "+ feedDataSiteItemID+ "=?";
        c = db.rawQuery(countQuery, new String[]{String.valueOf(1), String.valueOf(siteItemID)});
        int feedRead = c.getCount();
        c.close();
        int unFeedRead = feedTotal - feedRead;
        return String.format("%d/%d", unFeedRead, feedTotal);
    }

    /**
     * Articles with the given IsFavorite value, newest first; a row is skipped when the list
     * already holds an equal FeedData, as judged by FeedData's equals method.
     */
    public ArrayList<FeedData> getFeedDatabyIsFavorite(int isFavorite){
        ArrayList<FeedData> feedDataList = new ArrayList<FeedData>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ feedID +" as _id,"+siteID + ", "+ feedDataSiteItemID+ ", "+feedDataIsRead + ", "+ feedDataIsFavorite + ", "+
                feedDataTitle+","+feedDataDescription+","+feedDataLoadTime+","+feedDataPubDateStr+","+feedDataLink +","+feedDataLinkImage+","+feedDataImageArray +" FROM "+ feedDataTable +" WHERE "+feedDataIsFavorite +"=?" +" Order by " + feedID +" Desc", new String[]{String.valueOf(isFavorite)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FeedData f=parseFeedData(cursor);
            if(!feedDataList.contains(f))
                feedDataList.add(f);
            cursor.moveToNext();
        }
        cursor.close();
        return feedDataList;
    }

    /**
     * Lookup by exact link within one section; an empty list means that link has not been stored
     * for the section yet.
     */
    public List<FeedData> getFeedDatabyLinkAndSiteItemID(String link, int siteItemID){
        List<FeedData> feedDataList = new ArrayList<FeedData>();
        // Read Data
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ feedID +" as _id,"+siteID + ", "+ feedDataSiteItemID+ ", "+feedDataIsRead + ", "+ feedDataIsFavorite + ", "+
                feedDataTitle+","+feedDataDescription+","+feedDataLoadTime+","+feedDataPubDateStr+","+feedDataLink +","+feedDataLinkImage+","+feedDataImageArray +" FROM "+ feedDataTable +" WHERE "+feedDataLink +"=? and " + feedDataSiteItemID + "=? ", new String[]{String.valueOf(link), String.valueOf(siteItemID)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FeedData f=parseFeedData(cursor);
            feedDataList.add(f);
            cursor.moveToNext();
        }
        cursor.close();

        return feedDataList;
    }
    /**
     * At most 50 unread articles (IsRead = 0) across all sections, newest FeedID first.
     */
    public List<FeedData> getFeedForSplashScreen(){
        List<FeedData> feedDataList = new ArrayList<FeedData>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT "+ feedID +" as _id,"+siteID + ", "+ feedDataSiteItemID+ ", "+feedDataIsRead + ", "+ feedDataIsFavorite + ", "+
                feedDataTitle+","+feedDataDescription+","+feedDataLoadTime+","+feedDataPubDateStr+","+feedDataLink +","+feedDataLinkImage+","+feedDataImageArray +" from "+ feedDataTable + " where " + feedDataIsRead + "=0 " + " ORDER BY " + feedID + " DESC  limit 50 ", new String[0]);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FeedData f=parseFeedData(cursor);
            feedDataList.add(f);
            cursor.moveToNext();
        }
        cursor.close();
        return feedDataList;
    }


    /**
     * Delegates to the three-argument getFeedDatabySiteItemID, so paging follows its offset/count
     * and newest-first rules.
     */
    public List<FeedData> getNextFeedDataPage(int siteItemID, int offSet, int maxResult){
        return getFeedDatabySiteItemID(siteItemID, offSet, maxResult);
    }
    /**
     * COUNT(*) always yields one row, so the count check only guards against an unexpected cursor.
     * Any exception is swallowed and 0 is returned.
     */
    public int GetCountFeed(){
        int count=0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT (*) FROM " + feedDataTable, new String[0]);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count= cursor.getInt(0);
            }
            cursor.close();
        }
        catch (Exception e){

        }
        return count;
    }

    /**
     * Index order: 0 FeedID, 1 SiteID, 2 SiteItemID, 3 IsRead, 4 IsFavorite, 5 Title, 6
     * Description, 7 LoadedTime as long, 8 publication date text, 9 Link, 10 LinkImage, 11 image
     * blob.
     */
    public FeedData parseFeedData (Cursor cursor){
        FeedData f = new FeedData();
        f.setId(cursor.getInt(0));
        f.setSiteID(cursor.getInt(1));
        f.setSiteItemID(cursor.getInt(2));
        f.setIsRead(cursor.getInt(3));
        f.setIsFavorite(cursor.getInt(4));
        f.setTitle(cursor.getString(5));
        f.setDescription(cursor.getString(6));
        f.setLoadTime(cursor.getLong(7));
        f.setPubDateString(cursor.getString(8));
        f.setLink(cursor.getString(9));
        f.setLinkImage(cursor.getString(10));
        f.setImageArray(cursor.getBlob(11));
        return f;
    }

    /**
     * Empties the feed table, favourites included; sites and sections are kept.
     */
    public void DeleteAllFeeds(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Delete from "+ feedDataTable);
    }

    /**
     * The cutoff is the converted current time minus 1000000 times day, and it is compared
     * directly with LoadedTime, so LoadedTime must be stored in the same scale
     * Utitlites.ConvertDateToLong produces. For day 3, the cutoff is 3000000 below the converted
     * current value.
     */
    public void DeleteImageFeedsAfterDay(int day){
        long currentDate = Utitlites.ConvertDateToLong(new Date());
        // 1000000 * day is computed in int before it is subtracted from the long, so day must stay
        // at or below 2147 to avoid overflow.
        currentDate = currentDate - (1000000 * day);
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the image blob is cleared; the article rows, including their LinkImage text,
        // remain.
        db.execSQL("Update "+ feedDataTable +" set "+ feedDataImageArray +  " =null " + "Where "+ feedDataLoadTime+"<"+currentDate);
    }

    /**
     * Deletes whole rows, but only those whose SiteItemID equals the constant 9999999 and whose
     * LoadedTime is older than the cutoff, using the same arithmetic as DeleteImageFeedsAfterDay.
     */
    public void DeleteHotTrendsFeedsAfterDay(int day){
        long currentDate = Utitlites.ConvertDateToLong(new Date());
        currentDate = currentDate - (1000000 * day);
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Delete from "+ feedDataTable + "  Where "+ feedDataSiteItemID+" = 9999999 and "+ feedDataLoadTime+"<"+currentDate);
    }

    /**
     * Clears the image blob of every article regardless of age or favourite state.
     */
    public void DeleteAllImageFeeds(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Update "+ feedDataTable +" set "+ feedDataImageArray +  " =null ");
    }

    /**
     * Only rows with IsFavorite exactly 0 are deleted; rows holding 1 or any other value,
     * including NULL, survive.
     */
    public void DeleteAllExcludeFavoriteFeeds(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Delete from "+ feedDataTable + " where "+feedDataIsFavorite+"=0");
    }

    /**
     * Removes all rows but keeps the schema. Feeds go first, then sections, then sites. Plain
     * DELETE does not reset SQLite's AUTOINCREMENT counters, so new ids continue past the old
     * ones.
     */
    public void DeleteDatabase(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Delete from "+ feedDataTable);
        db.execSQL("Delete from "+ siteItemTable);
        db.execSQL("Delete from "+ siteTable);
    }

    /**
     * MAX over an empty table still returns one row holding NULL, so the count check passes even
     * when there are no sites. Any exception is swallowed and 0 is returned.
     */
    public int GetMaxSitePosition(){
        int maxPosition=0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT Max(" + position + ")" + "from " + siteTable, new String[0]);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                maxPosition = cursor.getInt(0);
            }
            cursor.close();
        }
        catch (Exception e){

        }
        return maxPosition;
    }

    //endregion



}
