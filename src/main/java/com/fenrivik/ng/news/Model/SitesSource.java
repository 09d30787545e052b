package com.fenrivik.ng.news.Model;

/**
 * The server's newspaper list (database.txt after DecryptionString), read by Gson. Field names are
 * the JSON keys:
 * {"version":N,"sites":[{"name","url","is_default","modify","icon","is_leaf",
 *   "feeds":[{"name","url","is_direct","encoding"}],"is_direct","encoding"}]}
 * Flags are ints. modify: 0 new, 1 changed, 2 removed. is_leaf 0: the site's feeds are its items.
 */
public class SitesSource {

    public int version;
    SiteSource[] sites;

    public int getVersion() {
        return version;
    }

    public SiteSource[] getSites() {
        return sites;
    }

    /**
     * A site has the fields of a feed item (name, url, is_direct, encoding) and its own.
     */
    public static class SiteSource extends SiteItemSource {
        int is_default;
        int modify;
        String icon;
        int is_leaf;
        SiteItemSource[] feeds;

        public int is_default() {
            return is_default;
        }

        public int getModify() {
            return modify;
        }

        public String getIcon() {
            return icon;
        }

        public int isLeaf() {
            return is_leaf;
        }

        public SiteItemSource[] getfeeds() {
            return feeds;
        }
    }

    public static class SiteItemSource {
        String name;
        String url;
        int is_direct;
        String encoding;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public int isDirect() {
            return is_direct;
        }

        public String getEncoding() {
            return encoding;
        }
    }
}
