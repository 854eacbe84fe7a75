/*
 * Sends GET and form POST requests to one base address and keeps a process-wide cookie table that
 * every request sends and every response updates. get, getText and getJson add raw bytes, UTF-8
 * text and JSON decoding on top of request. postJson builds a URL-encoded form from alternating
 * name and value arguments. The cookie table is a static LinkedHashMap locked on itself, so the
 * Cookie header keeps insertion order and any thread can read or merge it.
 */
package com.tellania.yidaticket.jar;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 与铁路服务之间的HTTP会话。Cookie保存在静态表中，所有TicketManager实例共用同一个会话。
 */
class HttpSession {

	/**
	 * Connect and read timeout in milliseconds, 10 seconds each.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Cookie name to value; a later Set-Cookie or putCookies entry with the same name replaces the
	 * earlier value but keeps its position.
	 */
	private static final Map<String, String> sCookies = new LinkedHashMap<String, String>();

	/**
	 * 服务地址，可由系统属性 yida.service.url 指定
	 */
	static String getBaseUrl() {
		return System.getProperty("yida.service.url", "http://localhost:8812");
	}

	static Map<String, String> getCookies() {
		synchronized (sCookies) {
			// Returns a snapshot so callers can iterate without holding the lock; changes to the
			// copy do not reach the session.
			return new HashMap<String, String>(sCookies);
		}
	}

	static void putCookies(Map<String, String> cookies) {
		// A null map is ignored; same-named entries are overwritten.
		if (cookies != null) {
			synchronized (sCookies) {
				sCookies.putAll(cookies);
			}
		}
	}

	/**
	 * GET请求，返回响应内容
	 */
	static byte[] get(String path) throws IOException {
		return request(path, null);
	}

	static String getText(String path) throws IOException {
		return new String(get(path), "UTF-8");
	}

	static JSONObject getJson(String path) throws IOException, JSONException {
		return new JSONObject(getText(path));
	}

	/**
	 * 以表单提交，keyValues 依次为 名,值,名,值...
	 */
	static JSONObject postJson(String path, String... keyValues) throws IOException, JSONException {
		StringBuilder form = new StringBuilder();
		// Walks the arguments in pairs; with an odd count the last name has no value and is
		// dropped, so ("a","1","b") yields a=1. With no arguments the form is empty but not null,
		// so request still sends a POST.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(encode(keyValues[i])).append('=').append(encode(keyValues[i + 1]));
		}
		return new JSONObject(new String(request(path, form.toString()), "UTF-8"));
	}

	static String encode(String value) {
		try {
			// A null value becomes an empty string, so a missing value still produces name= in the
			// form.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * form为null时发GET，否则POST表单；发送并保存会话Cookie
	 */
	private static byte[] request(String path, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			StringBuilder cookie = new StringBuilder();
			// The header is built under the lock so a concurrent response cannot change the table
			// mid-iteration.
			synchronized (sCookies) {
				for (Map.Entry<String, String> entry : sCookies.entrySet()) {
					if (cookie.length() > 0) {
						cookie.append("; ");
					}
					cookie.append(entry.getKey()).append('=').append(entry.getValue());
				}
			}
			if (cookie.length() > 0) {
				conn.setRequestProperty("Cookie", cookie.toString());
			}
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request and reads the status line and headers, which the
			// loop below then scans.
			int code = conn.getResponseCode();
			// Cookies are saved before the status check, so even an error response updates the
			// session.
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String value : header.getValue()) {
						// 只取 名=值 部分，忽略 Path 等属性
						String pair = value.split(";", 2)[0];
						int index = pair.indexOf('=');
						// index > 0 skips values with no '=' or with an empty name.
						if (index > 0) {
							synchronized (sCookies) {
								sCookies.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
							}
						}
					}
				}
			}
			// Any status of 400 or above becomes an IOException before the body is read, which
			// callers report as a network error.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + path);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			return bytes.toByteArray();
		} finally {
			// Runs on both the success and the exception path.
			conn.disconnect();
		}
	}
}
