/*
 * Reads the installed app's versionCode through the package manager for its own package name, so
 * callers can compare builds.
 */
package com.tellania.yidaticket.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 应用信息
 */
public class AppUtils {

	/**
	 * 获取清单中的版本号versionCode，失败时返回0
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
