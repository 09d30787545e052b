/*
 * Holds shared constants: preference file and key names, a fixed mobile Chrome WebView user agent,
 * the in-app purchase product id and public key string, broadcast action names, notification ids,
 * and Firebase preference and topic names.
 */
package com.fenrivik.ng.news.Model;

public class Constanst {

    public static final String FEED_URL_KEY = "FEED_URL";
    public static final String FEED_TITLE_KEY = "FEED_TITLE_KEY";
    public static final String COUNTRY_CODE_KEY = "COUNTRY_CODE";
    public static final String SITE_ID_KEY = "SITE_ID";
    public static final String FAVORITE_KEY = "FAVORITE";
    public static final String PREFERENCE_FILE_KEY = "com.fenrivik.ng.news.PREFERENCE_FILE_KEY";
    public static final String LAUNCH_COUNT_KEY = "LAUNCH_COUNT";
    public final static String USER_AGENT_WEBVIEW = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
    public static final String SKU_PREMIUM = "adblocker";
    public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";


    // Broadcast reciever calls in Receipt
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;


    //Public variables
    public static final String TOPIC_GLOBAL = "global";
    public static final String SHARED_PREF = "ah_firebase";
    /**
     * Despite its name, this is the Firebase Cloud Messaging topic that UserSettingFragment
     * subscribes to or unsubscribes from when notifications are toggled.
     */
    public static final String SUBSCRIBE_TOPIC_KEY = "news";
}
