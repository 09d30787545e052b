/*
 * Holds one site's record: name, URL, favorite and default flags as ints, position, icon path and
 * icon bytes, country code, an id, a modify value and a checked flag, plus a list of SiteItem
 * entries under it. Every accessor reads or writes its field directly, with no checks or
 * conversion. The full constructor fills the descriptive fields, while _id, modify and the item
 * list keep their defaults until their setters run.
 */
package com.fenrivik.ng.news.Model;

import java.util.ArrayList;

public class Site {

	int modify;
	/**
	 * Starts as an empty list, so a fresh object never returns null here. setSiteItemList swaps in
	 * the caller's list by reference, so later changes made through that list show up here, and
	 * passing null makes the getter return null.
	 */
	ArrayList<SiteItem> siteItemList = new ArrayList<SiteItem>();

	public ArrayList<SiteItem> getSiteItemList() {
		return siteItemList;
	}

	public void setSiteItemList(ArrayList<SiteItem> siteItemList) {
		this.siteItemList = siteItemList;
	}
	int _id;
	String countryCode;
	public Site() {
	}
	

	/**
	 * Defaults to true, so a newly built site counts as checked until setIscheckedflag(false) is
	 * called.
	 */
	boolean ischeckedflag = true;
	String siteName;
	String siteURL;
	int isFavorite;	
	int position;
	int isDefault;
	String siteIconPath;
	byte[] iconArray;

	public boolean ischeckedflag() {
		return ischeckedflag;
	}
	public void setIscheckedflag(boolean ischeckedflag) {
		this.ischeckedflag = ischeckedflag;
	}
	
	
	public int getID() {
		return this._id;
	}

	public void setId(int id) {
		this._id = id;
	}

	/**
	 * Fields are filled in argument order with countryCode last. The icon array is kept by
	 * reference, not copied.
	 */
	public Site(String SiteName, String SiteURL, int IsFavorite,
			int Position, int IsDefault, String SiteIconPath, byte[] IconArray,String countryCode) {
		this.siteName = SiteName;
		this.siteURL = SiteURL;
		this.isFavorite = IsFavorite;
		this.position = Position;
		this.isDefault = IsDefault;
		this.siteIconPath = SiteIconPath;
		this.iconArray = IconArray;
		this.countryCode = countryCode;
	}



	// getting SiteName
	public String GetSiteName() {
		return this.siteName;
	}

	// setting SiteName
	public void SetSiteName(String SiteName) {
		this.siteName = SiteName;
	}

	// getting Site URL
	public String GetSiteURL() {
		return this.siteURL;
	}

	// setting Site URL
	public void SetSiteURL(String URL) {
		this.siteURL = URL;
	}

	// getting IsFavorite
	public int GetIsFavorite() {
		return this.isFavorite;
	}

	// setting IsFavorite
	public void SetIsFavorite(int IsFavorite) {
		this.isFavorite = IsFavorite;
	}

	// getting Position
	public int GetPosition() {
		return this.position;
	}

	// setting Position
	public void SetPosition(int Position) {
		this.position = Position;
	}

	// getting IsDefault
	public int GetIsDefault() {
		return this.isDefault;
	}

	// setting IsDefault
	public void SetIsDefault(int IsDefault) {
		this.isDefault = IsDefault;
	}

	// getting SiteIconPath
	public String GetSiteIconPath() {
		return this.siteIconPath;
	}

	// setting SiteIconPath
	public void SetSiteIconPath(String SiteIconPath) {
		this.siteIconPath = SiteIconPath;
	}

	// getting IconArray
	public byte[] GetIconArray() {
		return this.iconArray;
	}

	// setting IconArray
	public void SetIconArray(byte[] IconArray) {
		this.iconArray = IconArray;
	}

	/**
	 * @return the countryCode
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * @param countryCode the countryCode to set
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * @return the modify
	 */
	public int getModify() {
		return modify;
	}

	/**
	 * @param modify the modify to set
	 */
	public void setModify(int modify) {
		this.modify = modify;
	}
}
