/*
 * Keeps a process-wide handle to the application object, a synchronized registry of open
 * activities that can be searched by class simple name or finished together, and the update-check
 * entry points. checkUpdate runs a check the user asked for, reports the answer by toast or dialog
 * and blocks repeat requests until the answer arrives; autoUpdate runs a silent Wi-Fi-only check
 * when the user's preference allows it. A crash handler is installed at startup only in debug
 * builds.
 */
package com.tellania.yidaticket.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.utils.CrashHandler;
import com.tellania.yidaticket.utils.Debug;
import com.tellania.yidaticket.utils.NetworksHelper;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	private List<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Set in onCreate; getApplication returns null before that.
	 */
	private static Application mMyApplication;// 单例
	/**
	 * True from the moment checkUpdate sends a request until the listener answers.
	 */
	private Boolean isWaitupdate = false;

	public static Application getApplication() {
		return mMyApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mMyApplication = this;// 提供单例
		if (Debug.isDebugEnabled()) {
			// 程序崩溃调试
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.init(getApplicationContext());
		}
	}

	/**
	 * 添加Activity对象
	 */
	public void addActivity(Activity activity) {
		try {
			synchronized (this) {
				// Duplicates are skipped, so an activity registered twice needs only one
				// removeActivity.
				if (!activityList.contains(activity)) {
					activityList.add(activity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据Activity名字获取当前Activity对象
	 */
	public Activity getActivity(String simpleName) {
		Activity activity = null;
		synchronized (this) {
			if (activityList != null && activityList.size() > 0) {
				for (Activity a : activityList) {
					// The first registered activity whose class simple name matches wins, and null
					// comes back if none does; simpleName must not be null or equals throws.
					if (simpleName.equals(a.getClass().getSimpleName())) {
						activity = a;
						break;
					}
				}
			}
			return activity;
		}
	}

	/**
	 * 清除Activity对象
	 */
	public void removeActivity(Activity activity) {
		synchronized (this) {
			if (!activityList.isEmpty() && activityList.contains(activity)) {
				activityList.remove(activity);
			}
		}
		System.gc();
	}

	public void exitAllActivity() {
		synchronized (this) {
			// Finishes activities from the newest registration back to the oldest, then clears the
			// list under the same lock.
			for (int i = activityList.size() - 1; i >= 0; i--) {
				activityList.get(i).finish();
			}
			activityList.clear();
		}
	}

	/**
	 * 程序是否在前台运行
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// The system may return null here, which is treated as not in the foreground.
		if (appProcesses == null)
			return false;
		final String packageName = getPackageName();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// Only a process whose name equals the package name and whose importance is foreground
			// counts, so other processes of the app do not match.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public void checkUpdate() {
		// 避免接连点击n次发送多次请求
		if (isWaitupdate) {
			return;
		}
		if (!NetworksHelper.isActive(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), "无网络，请稍后再试！",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "正在检查新版本",
					Toast.LENGTH_SHORT).show();
			isWaitupdate = true;
			// Auto popup is off so the listener below decides what to show, and the Wi-Fi-only
			// limit is lifted for a check the user started.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			// 设置回调函数
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(
								getApplicationContext(), updateInfo);
						break;
					case 1: // has no update
						Toast.makeText(getApplicationContext(), "您当前使用的是最新版本",
								Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(getApplicationContext(), "超时",
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
					// Cleared for every status, including those the switch ignores, so the next
					// click can start a new check.
					isWaitupdate = false;
				}
			});
			UmengUpdateAgent.update(getApplicationContext());
		}
	}

	public void autoUpdate() {
		if (MySharedPreferences.getInstance(this).isNeedAutocheck()) {
			// The automatic check runs only when the autocheck preference is on, and only over
			// Wi-Fi. No listener takes its answer, so the agent shows a newer version itself.
			UmengUpdateAgent.setUpdateOnlyWifi(true);
			UmengUpdateAgent.setUpdateAutoPopup(true);
			UmengUpdateAgent.silentUpdate(getApplicationContext());

		}
	}
}
