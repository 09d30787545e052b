/*
 * Mutable holder for one feed item: identifiers, text fields, links, cached image bytes and three
 * int flags used as 0/1 switches. The full constructor sets everything except _id and isExpand,
 * which stay 0 until setId or setIsExpand is called.
 */
package com.fenrivik.ng.news.Model;

public class FeedData {

    /**
     * Set only through setId; both constructors leave it at 0.
     */
    int _id;
    int siteID;
    int siteItemID;
    /**
     * isRead, isFavorite and isExpand are ints; the adapter treats 1 as on and 0 as off.
     */
    int isRead;
    int isFavorite;
    /**
     * FeedAdapter changes it on click, and forces it to 1 when the collapse/expand setting is 1.
     */
    int isExpand;
    String title;
    String description;
    long loadTime;
    String pubDateString;
    String link;
    String linkImage;
    /**
     * Stores and returns the array reference it is given, with no copy, so changes to the array
     * are visible through this object.
     */
    byte[] imageArray;


    public FeedData(){
    }
    /**
     * Parameters map one to one onto fields in declaration order; there is no parameter for _id or
     * isExpand.
     */
    public FeedData(int SiteID,int SiteItemID,int IsRead,int IsFavorite,String Title,String Description,
                    long LoadTime,String PubDateString,String Link,
                    String LinkImage,byte[] ImageArray){
        this.siteID=SiteID;
        this.siteItemID=SiteItemID;
        this.isRead=IsRead;
        this.isFavorite=IsFavorite;
        this.title=Title;
        this.description=Description;
        this.loadTime=LoadTime;
        this.pubDateString=PubDateString;
        this.link=Link;
        this.linkImage=LinkImage;
        this.imageArray=ImageArray;
    }

    // getting ID
    public int getID(){
        return this._id;
    }

    // setting id
    public void setId(int id){
        this._id = id;
    }

    // getting siteID
    public int getSiteID(){
        return this.siteID;
    }
    public void setSiteID(int SiteID){
        this.siteID=SiteID;
    }

    // getting siteitemID
    public int getSiteItemID(){
        return this.siteItemID;
    }
    public void setSiteItemID(int SiteItemID){
        this.siteItemID=SiteItemID;
    }
    // getting isFavorite
    public int getIsFavorite(){
        return this.isFavorite;
    }


    // setting isFavorite
    public void setIsFavorite(int IsFavorite){
        this.isFavorite = IsFavorite;
    }
    // getting isRead
    public int getIsRead(){
        return this.isRead;
    }


    // setting isRead
    public void setIsRead(int IsRead){
        this.isRead = IsRead;
    }

    // getting title
    public String getTitle(){
        return this.title;
    }

    // setting title
    public void setTitle(String Title){
        this.title = Title;
    }

    // getting description
    public String getDescription(){
        return this.description;
    }

    // setting description
    public void setDescription(String Description){
        this.description = Description;
    }

    // getting LoadTime
    public long getLoadTime(){
        return this.loadTime;
    }

    // setting LoadTime
    public void setLoadTime(long LoadTime){
        this.loadTime = LoadTime;
    }
    // getting PubDateString
    public String getPubDateString(){
        return this.pubDateString;
    }

    // setting PubDateString
    public void setPubDateString(String PubDateString){
        this.pubDateString = PubDateString;
    }


    // getting link
    public String getLink(){
        return this.link;
    }

    // setting link
    public void setLink(String Link){
        this.link = Link;
    }

    // getting linkimage
    public String getLinkImage(){
        return this.linkImage;
    }

    // setting linkimage
    public void setLinkImage(String LinkImage){
        this.linkImage = LinkImage;
    }

    // getting ImageArray
    public byte[] getImageArray(){
        return this.imageArray;
    }

    // setting ImageArray
    public void setImageArray(byte[] ImageArray){
        this.imageArray = ImageArray;
    }

    public int getIsExpand() {
        return isExpand;
    }

    public void setIsExpand(int isExpand) {
        this.isExpand = isExpand;
    }
}
