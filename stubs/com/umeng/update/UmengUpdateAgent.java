// Stand-in for the umeng update SDK (com.umeng.update): only the members the app calls.
// The newest version is asked from the railway-service stand-in (GET {base}/update, base from the
// system property "yida.service.url") and compared with the app's versionCode.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmengUpdateAgent {

	private static final int STATUS_YES = 0;
	private static final int STATUS_NO = 1;
	private static final int STATUS_TIMEOUT = 3;

	private static boolean updateAutoPopup = true;
	private static boolean updateOnlyWifi = true;
	private static UmengUpdateListener updateListener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/**
	 * Answers the listener; with auto popup on, a newer version is also shown in the dialog.
	 */
	public static void update(Context context) {
		check(context, false);
	}

	/**
	 * Shows the dialog only when a newer version exists; the listener is not called.
	 */
	public static void silentUpdate(Context context) {
		check(context, true);
	}

	/**
	 * Opens UpdateDialogActivity, which shows the dialog from the application context.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
		Intent intent = new Intent(context, UpdateDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("versionName", updateInfo.versionName);
		intent.putExtra("notes", updateInfo.notes);
		context.startActivity(intent);
	}

	static AlertDialog newDialog(Context context, String versionName, String notes) {
		return new AlertDialog.Builder(context).setTitle("发现新版本").setMessage("最新版本：" + versionName + "\n" + notes)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	private static void check(final Context context, final boolean silent) {
		// When Wi-Fi is required and missing, this stub returns without any callback, whereas the
		// Umeng SDK reports status 2 (NoneWifi) to the listener.
		if (updateOnlyWifi && !isWifi(context)) {
			return;
		}
		final boolean autoPopup = updateAutoPopup;
		final UmengUpdateListener listener = updateListener;
		new Thread(new Runnable() {

			@Override
			public void run() {
				int status;
				UpdateResponse response = null;
				try {
					JSONObject json = new JSONObject(get("/update"));
					int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					if (json.getInt("versionCode") > current) {
						response = new UpdateResponse();
						response.versionCode = json.getInt("versionCode");
						response.versionName = json.optString("versionName");
						response.notes = json.optString("notes");
						status = STATUS_YES;
					} else {
						status = STATUS_NO;
					}
				} catch (Exception e) {
					status = STATUS_TIMEOUT;
				}
				final int updateStatus = status;
				final UpdateResponse updateInfo = response;
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (!silent && listener != null) {
							listener.onUpdateReturned(updateStatus, updateInfo);
						}
						if (updateStatus == STATUS_YES && (silent || autoPopup)) {
							showUpdateDialog(context, updateInfo);
						}
					}
				});
			}
		}).start();
	}

	private static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Reads the version data from the service named by the system property yida.service.url, or
	 * from a local default, where the Umeng SDK asks its own update servers.
	 */
	private static String get(String path) throws Exception {
		String base = System.getProperty("yida.service.url", "http://localhost:8812");
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
