/*
 * Holds one entry under a site: its parent site id, a name and URL with backup copies of each,
 * position, several int flags, a loaded time, an encoding, a feed status and a checked flag. Most
 * accessors read or write a field directly. The two URL fields work differently. Their setters
 * store the output of Utitlites.EncryptionString. Their getters return the stored text unchanged
 * when it contains "http", and otherwise return Utitlites.DecryptionString of it. The full
 * constructor stores URLs without that step, so the getters must accept both forms.
 */
package com.fenrivik.ng.news.Model;

public class SiteItem {

	boolean ischeckedflag = true;
	int _id;
	String encoding;
	private String feedStatus;
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	int siteID;
	int position;
	int isDefault;
	int isFavorite;	
	int isSync;

	String siteItemName;
	String siteItemNameBackup;
	String siteItemURL;
	String siteItemURLBackup;
	long loadedTime;
	int isHide;
	

	public SiteItem() {}

	/**
	 * The backup URL comes fourth and the main URL fifth, the reverse of the field order, so
	 * swapped arguments still compile. Both are stored as given, and _id, encoding, feedStatus and
	 * isHide keep their defaults.
	 */
	public SiteItem(int SiteID, String SiteItemName, String SiteItemNameBackup, String SiteItemURLBackup, String SiteItemURL,
			int Position, int IsDefault, int IsFavorite, long LoadedTime,
			int IsSync) {
		this.siteID = SiteID;
		this.siteItemName = SiteItemName;
		this.siteItemURL = SiteItemURL;		
		this.siteItemNameBackup = SiteItemNameBackup;
		this.siteItemURLBackup =  SiteItemURLBackup;
		this.position = Position;
		this.isDefault = IsDefault;
		this.isFavorite = IsFavorite;
		this.loadedTime = LoadedTime;
		this.isSync = IsSync;
	}

	// getting ID
	public int getID() {
		return this._id;
	}

	// setting id
	public void setId(int id) {
		this._id = id;
	}

	// getting SiteItem name
	public String getSiteItemName() {
		return this.siteItemName;
	}

	// setting SiteItem name
	public void setSiteItemName(String SiteItemName) {
		this.siteItemName = SiteItemName;
	}

	// getting SiteItem URL
	public String getSiteItemURL() {
		// A stored value containing "http" anywhere, such as a raw URL passed through the
		// constructor, is returned as is. A null field makes contains throw NullPointerException,
		// as with an item built by the no-arg constructor and never given a URL.
		if(this.siteItemURL.contains("http"))
			return this.siteItemURL;
		else
			return Utitlites.DecryptionString(this.siteItemURL);
	}

	// setting SiteItem URL
	public void setSiteItemURL(String SiteItemURL) {		
		this.siteItemURL = Utitlites.EncryptionString(SiteItemURL);
	}

	public int getSiteID() {
		return this.siteID;
	}

	public void setSiteID(int SiteID) {
		this.siteID = SiteID;
	}

	// getting SiteItem position
	public int getPosition() {
		return this.position;
	}

	// setting SiteItem position
	public void setPosition(int Position) {
		this.position = Position;
	}

	// getting SiteItem IsDefault
	public int getIsDefault() {
		return this.isDefault;
	}

	// setting SiteItem IsDefault
	public void setIsDefault(int IsDefault) {
		this.isDefault = IsDefault;
	}

	// getting SiteItem IsFavorite
	public int getIsFavorite() {
		return this.isFavorite;
	}

	// setting SiteItem IsFavorite
	public void setIsFavorite(int IsFavorite) {
		this.isFavorite = IsFavorite;
	}

	// getting SiteItem loaded time
	public long getLoadedTime() {
		return this.loadedTime;
	}

	// setting SiteItem loaded time
	public void setLoadedTime(long LoadedTime) {
		this.loadedTime = LoadedTime;
	}

	// getting SiteItem IsSync
	public int getIsSync() {
		return this.isSync;
	}

	// setting SiteItem IsSync
	public void setIsSync(int IsSync) {
		this.isSync = IsSync;
	}

	public String getFeedStatus() {
		return feedStatus;
	}

	public void setFeedStatus(String feedStatus) {
		this.feedStatus = feedStatus;
	}

	public String getSiteItemNameBackup() {
		return siteItemNameBackup;
	}

	public void setSiteItemNameBackup(String siteItemNameBackup) {
		this.siteItemNameBackup = siteItemNameBackup;
	}

	public String getSiteItemURLBackup() {
		// Same rule as getSiteItemURL: text containing "http" is returned as is, anything else
		// goes through Utitlites.DecryptionString, and a null field throws NullPointerException.
		if(this.siteItemURLBackup.contains("http"))
			return this.siteItemURLBackup;
		else
			return Utitlites.DecryptionString(this.siteItemURLBackup);
	}

	public void setSiteItemURLBackup(String siteItemURLBackup) {
		this.siteItemURLBackup = Utitlites.EncryptionString(siteItemURLBackup);
	}

	

	/**
	 * @return the isHide
	 */
	public int getIsHide() {
		return isHide;
	}

	/**
	 * @param isHide the isHide to set
	 */
	public void setIsHide(int isHide) {
		this.isHide = isHide;
	}
	
	public boolean ischeckedflag() {
		return ischeckedflag;
	}

	public void setIscheckedflag(boolean ischeckedflag) {
		this.ischeckedflag = ischeckedflag;
	}
}
