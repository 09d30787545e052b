/*
 * Holds the array of FeedDataJson items, which getFeeds returns as is.
 */
package com.fenrivik.ng.news.Model;

public class Feeds {

    public FeedDataJson[] feeds;

    /**
     * @return The feeds
     */
    public FeedDataJson[] getFeeds() {
        return feeds;
    }
}
