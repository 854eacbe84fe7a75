/*
 * Collects every response header of an HttpURLConnection into an insertion-ordered map and logs
 * each one as key and value joined by a colon.
 */
package com.tellania.yidaticket.utils;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Http连接辅助类
 */
public class HttpConnectHelper {
	private static final String TAG = "HttpConnectHelper";

	/**
	 * 获取响应头，并输出到日志
	 * @return 响应头，键为空的一项是状态行
	 */
	public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
		Map<String, String> header = new LinkedHashMap<String, String>();
		// Fields are read by index until getHeaderField returns null. Repeated names such as
		// Set-Cookie keep only the last value, because put replaces the earlier one.
		for (int i = 0;; i++) {
			String value = http.getHeaderField(i);
			if (value == null) {
				break;
			}
			header.put(http.getHeaderFieldKey(i), value);
		}
		for (Map.Entry<String, String> entry : header.entrySet()) {
			// The null-keyed entry is logged as its bare value.
			String key = entry.getKey() != null ? entry.getKey() + ":" : "";
			Debug.log(TAG, key + entry.getValue());
		}
		return header;
	}
}
