/*
 * Reads the default display's size in pixels into a fresh DisplayMetrics and returns it as a
 * two-element array, width first.
 */
package com.tellania.yidaticket.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸
 */
public class DensityUtils {

	/**
	 * 获取屏幕宽高(像素)
	 * @return {宽, 高}
	 */
	public static int[] getScreen(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
