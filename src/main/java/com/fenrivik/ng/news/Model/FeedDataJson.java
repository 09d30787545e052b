package com.fenrivik.ng.news.Model;

/**
 * One item of the server API's {"feeds":[...]}, read by Gson. Field names are the JSON keys.
 */
public class FeedDataJson {

    String title;
    String link;
    String description;
    String imgLink;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getImgLink() {
        return imgLink;
    }
}
