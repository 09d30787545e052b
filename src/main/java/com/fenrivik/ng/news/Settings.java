/*
 * Typed getters and setters over the app's default SharedPreferences, covering language, text
 * size, download, notification, update-check and ad settings. Every setter opens an Editor, puts
 * one value and calls commit(), which writes synchronously before returning. Several numeric
 * settings (language, text size, image choice, collapse state, download interval) are stored as
 * strings and parsed with Integer.parseInt on each read. Defaults come from the device locale,
 * resource arrays and strings, or fixed literals. The preferences handle is a static field that
 * each constructor call reassigns, so all instances read and write through it.
 */
package com.fenrivik.ng.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Settings {

	private static final String DATABASE_VERSION_IGNORE_KEY = "DATABASE_VERSION_IGNORE_KEY";
	private static final String DATABASE_VERSION_KEY = "DATABASE_VERSION";

	private static final String USING_EXTRA_WEBBROWSER_KEY = "USING_EXTRA_WEBBROWSER_KEY";
	private static final String COUNTRY_CODE_SELECTED_KEY = "COUNTRY_CODE_SELECTED_KEY";
	private static final String HOT_TREND_URL_KEY = "HOT_TREND_URL_KEY";
	private static final String NOTIFICATION_KEY = "NOTIFICATION_KEY";
	private static final String SOUND_NOTIFICATION_KEY = "SOUND_NOTIFICATION_KEY";
	private static final String CHECK_UPDATE_KEY = "CHECK_UPDATE";

	private static final String ADMOB_KEY = "ADMOB";
	private static final String ADMOB_CHECK_DATE_KEY = "ADMOB_CHECK_DATE";
	private static final String UPDATE_CHECK_DATE_KEY = "UPDATE_CHECK_DATE";
	private static final String LAUNCH_APP_COUNT_KEY = "LAUNCH_APP_COUNT_KEY";
	private static final String RATING_APP_DONT_SHOW_KEY = "RATING_APP_DONT_SHOW_KEY";

	/**
	 * Static and reassigned by every constructor, so the most recently constructed Settings
	 * decides which context's default preferences every instance uses.
	 */
	private static SharedPreferences settings;

	/**
	 * When true, getIsAdsBlocked returns true regardless of the stored "ads_blocker" value.
	 */
	private static boolean NEWSPAPERS_PRO_VERSION = false;

	/**
	 * Kept for resource lookups: the text-size and interval defaults, the country code and the ad
	 * id defaults are all read through it on demand.
	 */
	Context myContext;

	public Settings(Context context) {
		myContext = context;
		// get public settings
		settings = PreferenceManager.getDefaultSharedPreferences(myContext);
	}

	public int getLaunchAppCount() {
		return settings.getInt(LAUNCH_APP_COUNT_KEY, 0);
	}

	/**
	 * commit() returns whether the write succeeded; that result is ignored here and in every other
	 * setter.
	 */
	public void setLaunchAppCount(int count) {
		Editor editor = settings.edit();
		editor.putInt(LAUNCH_APP_COUNT_KEY, count);
		editor.commit();
	}

	public boolean getRatingDontShow() {
		return settings.getBoolean(RATING_APP_DONT_SHOW_KEY, false);
	}

	public void setRatingDontShow(boolean value) {
		Editor editor = settings.edit();
		editor.putBoolean(RATING_APP_DONT_SHOW_KEY, value);
		editor.commit();
	}

	/**
	 * Takes the first entry of textSizeArrayValue as the default. Any exception, such as a missing
	 * resource or an empty array indexed at 0, falls back to "14". It returns a string because
	 * getTextSize parses the stored string form.
	 */
	private String getTextSizeDefault() {
		String result;
		try {
			result = myContext.getResources().getStringArray(R.array.textSizeArrayValue)[0];
		} catch (Exception ex) {
			result = "14";
		}
		return result;
	}

	/**
	 * Same pattern as the text-size default: first entry of downloadIntervalArrayValue, or "30" if
	 * that lookup throws.
	 */
	private String getIntervalTimerDefault() {
		String result;
		try {
			result = myContext.getResources().getStringArray(R.array.downloadIntervalArrayValue)[0];
		} catch (Exception ex) {
			result = "30";
		}
		return result;
	}

	/**
	 * Maps the device's primary language to a language code string: "es" gives "2", "fr" gives
	 * "3", and "en" or any other language gives "1". For example, a French-locale device with no
	 * stored choice makes getChooseLanguage return 3.
	 */
	private String getDefaultLanguage() {

		String result;
		Locale primaryLocale;
		try {
			primaryLocale = Locale.getDefault();
			String languageCode = primaryLocale.getLanguage();
			switch (languageCode.toLowerCase()) {
			case "es":
				result = "2";
				break;
			case "fr":
				result = "3";
				break;
			case "en":
				result = "1";
				break;
			default:
				result = "1";
			}

		} catch (Exception ex) {
			result = "1";
		}
		return result;
	}

	public int getChooseLanguage() {
		// The default is computed on every call, even when a stored value exists, because Java
		// evaluates the argument first.
		String value = settings.getString("ChooseLanguage", getDefaultLanguage());
		// parseInt throws NumberFormatException if the stored string is not an integer.
		// setChooseLanguage always writes String.valueOf of an int, so values saved through it
		// parse back.
		return Integer.parseInt(value);
	}

	public void setChooseLanguage(int ChooseLanguage) {
		Editor editor = settings.edit();
		editor.putString("ChooseLanguage", String.valueOf(ChooseLanguage));
		editor.commit();
	}

	public int getTextSize() {
		// Stored as a string and parsed like the language. With no stored value, the first
		// textSizeArrayValue entry is used, or 14 if that lookup fails.
		String value = settings.getString("text_size", getTextSizeDefault());
		return Integer.parseInt(value);
	}

	public void setTextSize(int textSize) {
		Editor editor = settings.edit();
		editor.putString("text_size", String.valueOf(textSize));
		editor.commit();
	}

	public int getChooseImage() {
		// Default "1"; CollapseExpand below defaults to "0". Both are parsed from strings on each
		// read.
		String value = settings.getString("ChooseImage", "1");
		return Integer.parseInt(value);
	}

	public void setChooseImage(int isChooseImage) {
		Editor editor = settings.edit();
		editor.putString("ChooseImage", String.valueOf(isChooseImage));
		editor.commit();
	}

	public int getCollapseExpand() {
		String value = settings.getString("CollapseExpand", "0");
		return Integer.parseInt(value);
	}

	public void setCollapseExpand(int isCollapseExpand) {
		Editor editor = settings.edit();
		editor.putString("CollapseExpand", String.valueOf(isCollapseExpand));
		editor.commit();
	}

	public boolean getAutoDownload() {
		return settings.getBoolean("auto_download", false);
	}

	public void setAutoDownload(boolean isAutoDownload) {
		Editor editor = settings.edit();
		editor.putBoolean("auto_download", isAutoDownload);
		editor.commit();
	}

	public boolean getIsExtralWebBrowser() {
		return settings.getBoolean(USING_EXTRA_WEBBROWSER_KEY, false);
	}

	public void setIsExtralWebBrowser(boolean isExtralWebBrowser) {

		Editor editor = settings.edit();
		editor.putBoolean(USING_EXTRA_WEBBROWSER_KEY, isExtralWebBrowser);
		editor.commit();

	}

	public boolean getNotification() {
		// Notifications and their sound default to on until explicitly set false.
		return settings.getBoolean(NOTIFICATION_KEY, true);
	}

	public void setNotification(boolean isNotification) {

		Editor editor = settings.edit();
		editor.putBoolean(NOTIFICATION_KEY, isNotification);
		editor.commit();
	}

	public String getHotTrendURL() {
		// An empty string is returned when no URL has been stored.
		return settings.getString(HOT_TREND_URL_KEY, "");
	}

	public void setHotTrendURL(String hotTrendURL) {

		Editor editor = settings.edit();
		editor.putString(HOT_TREND_URL_KEY, hotTrendURL);
		editor.commit();
	}

	public boolean getSoundNotification() {
		return settings.getBoolean(SOUND_NOTIFICATION_KEY, true);
	}

	public void setSoundNotification(boolean isSoundNotification) {

		Editor editor = settings.edit();
		editor.putBoolean(SOUND_NOTIFICATION_KEY, isSoundNotification);
		editor.commit();
	}

	public boolean getIsAdsBlocked() {
		// The pro flag short-circuits, so no preference read happens in that case.
		if (NEWSPAPERS_PRO_VERSION) {
			return true;
		} else {
			return settings.getBoolean("ads_blocker", false);
		}
	}

	public void setIsAdsBlocked(boolean ads_blocker) {

		Editor editor = settings.edit();
		editor.putBoolean("ads_blocker", ads_blocker);
		editor.commit();
	}

	public boolean getCheckUpdate() {
		return settings.getBoolean(CHECK_UPDATE_KEY, false);
	}

	public void setCheckUpdate(boolean isCheckUpdate) {

		Editor editor = settings.edit();
		editor.putBoolean(CHECK_UPDATE_KEY, isCheckUpdate);
		editor.commit();
	}

	public String getCountryCodeSelected() {
		// Falls back to the country_code string resource; that resource is looked up on every
		// call.
		return settings.getString(COUNTRY_CODE_SELECTED_KEY, myContext.getResources().getString(R.string.country_code));
	}

	public void setCountryCodeSelected(String countryCodeSelected) {

		Editor editor = settings.edit();
		editor.putString(COUNTRY_CODE_SELECTED_KEY, countryCodeSelected);
		editor.commit();
	}

	public int getDatabaseVersion() {
		// Defaults to 1, while the ignore key below defaults to 0, so the two differ on a fresh
		// install.
		return settings.getInt(DATABASE_VERSION_KEY, 1);
	}

	public void setDatabaseVersion(int databaseVersion) {

		Editor editor = settings.edit();
		editor.putInt(DATABASE_VERSION_KEY, databaseVersion);
		editor.commit();
	}

	private static final String ADMOB_INTERESTIAL_APP_ID_KEY = "ADMOB_INTERESTIAL_APP_ID_KEY";
	private static final String ADMOB_INTERESTIAL__KEY = "ADMOB_INTERESTIAL__KEY";
	private static final String IS_ADMOB_NATIVE_KEY = "IS_ADMOB_NATIVE_KEY";


	/**
	 * A stored id overrides the native_admob_unit_id resource. Until a setter runs, the resource
	 * value is returned. The same pattern holds for the other ad ids below.
	 */
	public String getAdmobNativeKey() {
		return settings.getString(ADMOB_NATIVE_KEY, myContext.getResources().getString(R.string.native_admob_unit_id));
	}

	public void setAdmobNativeKey(String AdMobNativeKey) {

		Editor editor = settings.edit();
		editor.putString(ADMOB_NATIVE_KEY, AdMobNativeKey);
		editor.commit();
	}

	/**
	 * Declared after the methods that use it. Order does not matter for a static final constant
	 * referenced from method bodies.
	 */
	private static final String ADMOB_NATIVE_KEY = "ADMOB_NATIVE_KEY";

	public String getAdmobNativeAppIDKey() {
		return settings.getString(ADMOB_NATIVE_APP_ID_KEY, myContext.getResources().getString(R.string.native_admob_app_id));
	}

	public void setAdmobNativeAppIDKey(String AdmobNativeAppIDKey) {

		Editor editor = settings.edit();
		editor.putString(ADMOB_NATIVE_APP_ID_KEY, AdmobNativeAppIDKey);
		editor.commit();
	}

	private static final String ADMOB_NATIVE_APP_ID_KEY = "ADMOB_NATIVE_APP_ID_KEY";

	public String getAdmobInterestialAppIDKey() {
		return settings.getString(ADMOB_INTERESTIAL_APP_ID_KEY, myContext.getResources().getString(R.string.interestial_admob_app_id));
	}

	public void setAdmobInterestialAppIDKey(String admobInterestialAppIDKey) {

		Editor editor = settings.edit();
		editor.putString(ADMOB_INTERESTIAL_APP_ID_KEY, admobInterestialAppIDKey);
		editor.commit();
	}

	public String getAdmobInterestialKey() {
		return settings.getString(ADMOB_INTERESTIAL__KEY, myContext.getResources().getString(R.string.interestial_admob_unit_id));
	}

	public void setAdmobInterestialKey(String admobInterestialKey) {

		Editor editor = settings.edit();
		editor.putString(ADMOB_INTERESTIAL__KEY, admobInterestialKey);
		editor.commit();
	}

	public boolean getIsAdmobNative() {
		// Defaults to true.
		return settings.getBoolean(IS_ADMOB_NATIVE_KEY, true);
	}

	public void setIsAdmobNative(boolean IsAdmobNative) {

		Editor editor = settings.edit();
		editor.putBoolean(IS_ADMOB_NATIVE_KEY, IsAdmobNative);
		editor.commit();
	}

	public String getAdMobKey() {
		return settings.getString(ADMOB_KEY, myContext.getResources().getString(R.string.banner_ad_unit_id));
	}

	public void setAdMobKey(String AdMobKey) {

		Editor editor = settings.edit();
		editor.putString(ADMOB_KEY, AdMobKey);
		editor.commit();
	}


	/**
	 * getLong returns a primitive that is boxed into Long here. The default 0 marks a check date
	 * that was never recorded.
	 */
	public Long getAdMobCheckDate() {
		return settings.getLong(ADMOB_CHECK_DATE_KEY, 0L);
	}

	/**
	 * Overwrites any earlier date. No comparison with the stored value happens here.
	 */
	public void setAdMobCheckDate(long update_Date) {

		Editor editor = settings.edit();
		editor.putLong(ADMOB_CHECK_DATE_KEY, update_Date);
		editor.commit();
	}

	public Long getUpdateCheckDate() {
		return settings.getLong(UPDATE_CHECK_DATE_KEY, 0L);
	}

	public void setUpdateCheckDate(long update_Date) {

		Editor editor = settings.edit();
		editor.putLong(UPDATE_CHECK_DATE_KEY, update_Date);
		editor.commit();
	}

	public void setDatabaseVersionIgnoreKey(int databaseVersionIgnoreKey) {

		Editor editor = settings.edit();
		editor.putInt(DATABASE_VERSION_IGNORE_KEY, databaseVersionIgnoreKey);
		editor.commit();

	}

	public int getDatabaseVersionIgnoreKey() {
		// Returns 0 when nothing has been stored.
		return settings.getInt(DATABASE_VERSION_IGNORE_KEY, 0);

	}

	/**
	 * These three have no setter in this class and default to true when the key is absent.
	 */
	public boolean getRingtone() {
		return settings.getBoolean("PlaySound", true);
	}

	public boolean getVibrate() {
		return settings.getBoolean("Vibration", true);
	}

	public boolean getWifiOnly() {
		return settings.getBoolean("WifiOnly", true);
	}

	public int getIntervalTimer() {
		// The stored string is parsed into an int. With no stored value, the first
		// downloadIntervalArrayValue entry is used, or 30 if that lookup throws.
		String value = settings.getString("DownloadInterval", getIntervalTimerDefault());
		return Integer.parseInt(value);
	}

	public void setIntervalTimer(int IntervalTimer) {
		Editor editor = settings.edit();
		editor.putString("DownloadInterval", String.valueOf(IntervalTimer));
		editor.commit();
	}

	private static final String ADMOB_TYPE_KEY = "ADMOB_TYPE_KEY";

	public int getAdmobType() {
		// Stored as a real int, unlike the string-backed numeric settings above, and defaults to
		// 2.
		return settings.getInt(ADMOB_TYPE_KEY, 2);
	}

	public void setAdmobType(int type) {

		Editor editor = settings.edit();
		editor.putInt(ADMOB_TYPE_KEY, type);
		editor.commit();
	}
}
