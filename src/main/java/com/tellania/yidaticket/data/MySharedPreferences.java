/*
 * Wraps one private SharedPreferences file that holds the app's settings: a stored version code, a
 * jar version and MD5, the ring, vibrate and auto-check switches, recent station queries and
 * favorite cities. getInstance builds the single instance lazily with double-checked locking on a
 * volatile field, while the preferences object sits in a static field that the constructor sets.
 * Each setter writes one key and commits synchronously with commit.
 */
package com.tellania.yidaticket.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellania.yidaticket.ui.MyApplication;
import com.tellania.yidaticket.utils.AppUtils;

public class MySharedPreferences {
	
	public  static final String SHARED_PREFRES_NAME = "tigerTicketCfg.pre";

	public  static final String KEY_VERSION_CODE = "key_version_code";
	private static final String KEY_NEED_NOTIC_RING = "key_need_notic_ring";
	private static final String KEY_NEED_NOTIC_VIBRATE = "key_need_notic_vibrate";
	private static final String KEY_QUERY_STATIONS_HISTORY = "key_query_stations_history";
	private static final String KEY_FAVORITE_CITIES="key_favorite_cities";
	private static final String KEY_AUTO_CHECK_UPDATE="key_auto_check_update";
	public static final String KEY_JAR_VERSION="key_jar_version";
	public static final String KEY_JAR_MD5="key_jar_md5";
	
	private static SharedPreferences preference;
	
	private static volatile MySharedPreferences mMySharedPreferences;

	/**
	 * Blocks construction without a Context; getInstance uses only the Context constructor below.
	 */
	private MySharedPreferences() {
		throw new UnsupportedOperationException("Cannot be instantiated");
	}

	/**
	 * Assigns the static preference field, so every accessor depends on getInstance having been
	 * called first.
	 */
	private MySharedPreferences(Context context) {
		preference = context.getSharedPreferences(SHARED_PREFRES_NAME,
				Context.MODE_PRIVATE);
	}

	public static MySharedPreferences getInstance(Context context) {
		if (mMySharedPreferences == null) {
			synchronized (MySharedPreferences.class) {
				if (mMySharedPreferences == null) {
					mMySharedPreferences = new MySharedPreferences(context);
				}
			}
		}

		return mMySharedPreferences;
	}

	public int getVersionCode() {
		// -1 means no version code has been saved yet.
		return preference.getInt(KEY_VERSION_CODE, -1);
	}

	public void setVersionCode(int versionCode) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(KEY_VERSION_CODE, versionCode);
		editor.commit();
	}
	
	public String getJarVersion() {
		// When no jar version is stored, falls back to the app's version code as a string, for
		// example 12 becomes "12".
		String defaultVersion=String.valueOf(AppUtils.getVersionCode(MyApplication
						.getApplication().getApplicationContext()));
		return preference.getString(KEY_JAR_VERSION, defaultVersion);
	}
	
	public void setJarVersion(String version) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_JAR_VERSION, version);
		editor.commit();
	}
	
	public String getJarMd5() {
		return preference.getString(KEY_JAR_MD5, "");
	}

	public void setJarMd5(String md5) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_JAR_MD5, md5);
		editor.commit();
	}

	public Boolean isNeedNoticRing() {
		// Ring, vibrate and auto-check all default to true until set.
		return preference.getBoolean(KEY_NEED_NOTIC_RING, true);
	}

	public void setNeedNoticRing(Boolean isneed) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(KEY_NEED_NOTIC_RING, isneed);
		editor.commit();
	}

	public Boolean isNeedNoticVibrate() {
		return preference.getBoolean(KEY_NEED_NOTIC_VIBRATE, true);
	}

	public void setNeedNoticVibrate(Boolean isneed) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(KEY_NEED_NOTIC_VIBRATE, isneed);
		editor.commit();
	}
	public Boolean isNeedAutocheck() {
		return preference.getBoolean(KEY_AUTO_CHECK_UPDATE, true);
	}

	public void setNeedAutocheck(Boolean isneed) {
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(KEY_AUTO_CHECK_UPDATE, isneed);
		editor.commit();
	}

	public String getQueryHistoryStations()
	{
		return preference.getString(KEY_QUERY_STATIONS_HISTORY, "");
	}

	/**
	 * 保存用户查询过的车次，只保存最新10条，如有重复则保存在最前面
	 * @param query
	 */
	public void saveQueryHistoryStations(String query) {
		String history = "";
		history = preference.getString(KEY_QUERY_STATIONS_HISTORY, history);
		// History is kept as "&q1&q2&..."; adding a trailing & lets "&query&" match only a whole
		// entry. Example: history "&A&B" with query "B" searches "&A&B&", finds it at index 2, and
		// the split ["", "A", "B"] is rebuilt from element 1 as "&B&A".
		int index = (history + "&").indexOf("&" + query + "&");
		if (index >= 0) {//如果保存的历史信息中包含有用户搜索条件，则把用户搜索条件放在最前面
			String[] arr = history.split("&");
			history = "&" + query;
			int length = arr.length;
			for (int id = 1; id < length; id++) {
				if (!query.equals(arr[id])) {
					history += "&" + arr[id];
				}
			}
		} else {	//历史信息中不存在用户搜索信息，把用户搜索信息放在最前面
			history = "&" + query + history;
			String[] his = history.split("&");
			// The leading & makes split return an extra empty first element, so 11 parts mean 10
			// entries. Example: with 10 stored entries a new query gives 12 parts, and cutting at
			// the last & drops the oldest entry.
			if (his.length > 11) {//保存的历史信息最多只有10条，如果超过，最后1条数据需要剔除
				history = history.substring(0, history.lastIndexOf("&"));
			}
		}
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_QUERY_STATIONS_HISTORY, history);
		editor.commit();
	}
	
	public void saveFavorateCities(String favorate)
	{
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_FAVORITE_CITIES, favorate);
		editor.commit();
	}

	public String getFavorateCities()
	{
		// Returned until saveFavorateCities stores a value; entries are separated by @ and fields
		// by |.
		String defaultFavorites = "var favorite_names ='@bji|北京|BJP|0@sha|上海|SHH|1@tji|天津|TJP|2@cqi|重庆|CQW|3@csh|长沙|CSQ|4@cch|长春|CCT|5@cdu|成都|CDW|6@fzh|福州|FZS|7@gzh|广州|GZQ|8@gya|贵阳|GIW|9@hht|呼和浩特|HHC|10@heb|哈尔滨|HBB|11@hfe|合肥|HFH|12@hzh|杭州|HZH|13@hko|海口|VUQ|14@jna|济南|JNK|15@kmi|昆明|KMM|16@lsa|拉萨|LSO|17@lzh|兰州|LZJ|18@nni|南宁|NNZ|19@nji|南京|NJH|20@nch|南昌|NCG|21@sya|沈阳|SYT|22@sjz|石家庄|SJP|23@tyu|太原|TYV|24@wlq|乌鲁木齐南|WMR|25@wha|武汉|WHN|26@xnx|西宁西|XXO|27@xan|西安|XAY|28@ych|银川|YIJ|29@zzh|郑州|ZZF|30@szh|深圳|SZQ|shenzhen|sz|31@xme|厦门|XMS|xiamen|xm|32'";
		return preference.getString(KEY_FAVORITE_CITIES, defaultFavorites);
	}
}
