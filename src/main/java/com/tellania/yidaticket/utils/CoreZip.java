/*
 * Stages core.zip into files/update, unpacks it there, then deletes the zip. init records the
 * external package path and asks isUnZip: with an update package it wipes update/assets and any
 * old zip and copies the package in; otherwise it copies core.zip from the APK assets only when
 * update/assets is missing. Unzipping happens only when that copy succeeds.
 */
package com.tellania.yidaticket.utils;

import android.content.Context;

import java.io.File;

/**
 * 对动态加载文件进行处理
 */
public class CoreZip {

	private static CoreZip instance;
	
	public static final String ZIP_NAME = "core.zip";
	
	public static final String ASSETS_NAME = "assets";
	
	private static String mCorePath;
	
	private Context mContext;
	
	private String mOutputDirectory;
	
	public CoreZip(Context ctx) {
		mContext = ctx;
		mOutputDirectory = ctx.getFilesDir().getPath() + File.separator + "update";
	}
	
	/**
	 * Keeps the first context passed; later calls reuse it regardless of their argument.
	 */
	public static CoreZip getInstance(Context ctx) {
		if (instance == null) {
			instance = new CoreZip(ctx);
		}
		return instance;
	}
	
	public void init(String corePath, boolean isExistsCoreUpdatePackage) {
		mCorePath = corePath;
		if (isUnZip(isExistsCoreUpdatePackage)) {
			UnZipHelper.unZip(mOutputDirectory + File.separator + ZIP_NAME, mOutputDirectory + File.separator);
			rmCoreZip();
		}
	}
	
	public boolean isUnZip(boolean isExistsCoreUpdatePackage) {
		boolean isUnZip = false;
		new File(mOutputDirectory).mkdirs();
		if (isExistsCoreUpdatePackage) {
			// 删除输出目录
			rmCoreZipOutputDirectory();
			// 删除输出目录下的zip
			rmCoreZip();
			// 从其他目录复制zip
			isUnZip = cpZipFileFromOtherDirectory();
		} else {
			if (!new File(mOutputDirectory + File.separator + ASSETS_NAME).exists()) {
				// 尚未解压过,从assets复制zip
				isUnZip = cpZipFileFromAssets();
			}
		}
		return isUnZip;
	}
	
	public void rmCoreZip() {
		File theCoreZip = new File(mOutputDirectory + File.separator + ZIP_NAME);
		if (theCoreZip.exists()) {
			theCoreZip.delete();
		}
	}
	
	public void rmCoreZipOutputDirectory() {
		File theCoreZipOutputDirectory = new File(mOutputDirectory + File.separator + ASSETS_NAME);
		MyFileHelper.recursionDeleteFile(theCoreZipOutputDirectory);
	}
	
	public boolean cpZipFileFromAssets() {
		return AssertsFileHelper.cpFile(mContext, ZIP_NAME, mOutputDirectory);
	}
	
	/**
	 * mCorePath is static and set only by init, so this copy needs init to have run first.
	 */
	public boolean cpZipFileFromOtherDirectory() {
		return MyFileHelper.cpFile(mContext, mCorePath, mOutputDirectory + File.separator + ZIP_NAME);
	}
	
}
