/*
 * Manages a single DexClassLoader over core.jar in the app's files directory, plus the steps that
 * put that jar in place. isUnZip either copies an update package from the path given to init,
 * first deleting core.dex, or seeds the jar from assets when none exists. getInstance then builds
 * the loader once from the same directory. State lives in static fields, so init or getInstance
 * must run before the rm and copy helpers that read mOutputDirectory.
 */
package com.tellania.yidaticket.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tellania.yidaticket.ui.MyApplication;

import dalvik.system.DexClassLoader;

import java.io.File;

public class MyDexClassLoader extends DexClassLoader{
	public static final String JAR_FILE_NAME = "core.jar";
	public static final String DEX_FILE_NAME = "core.dex";

	private static MyDexClassLoader mMyDexClassLoader;
	private static String mDexPath;
	private static String mOptimizedDirectory;
	private static String mLibraryPath;
	private static ClassLoader mParentClassLoader;

	private static String mOutputDirectory;
	private static String mJarPackagePath;

	private MyDexClassLoader(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader parent)
	{
		super(dexPath, optimizedDirectory, libraryPath, parent);
	}


	/**
	 * Lazy singleton: only the first call's context is used, and the dex path, optimized
	 * directory, native library path and parent are fixed at that point. The jar at mDexPath
	 * should therefore be in place before this first call.
	 */
	public static MyDexClassLoader getInstance(Context context){
		if(mMyDexClassLoader == null){
			mOutputDirectory = context.getFilesDir().getPath();

			mDexPath = mOutputDirectory + File.separator + JAR_FILE_NAME;
			mOptimizedDirectory = mOutputDirectory;

			mLibraryPath = getLibsDir();
			// With the application's class loader as parent, classes it already provides are
			// resolved there first, by standard parent delegation.
			mParentClassLoader = MyApplication.getApplication().getClassLoader();
			// 实例化 DexClassLoader
			mMyDexClassLoader = new MyDexClassLoader(mDexPath, mOptimizedDirectory, mLibraryPath,
					mParentClassLoader);
		}
		return mMyDexClassLoader;
	}


	public static void init(Context context , String jarPackagePath, boolean isExistsJarUpdatePackage) {
		mJarPackagePath = jarPackagePath;
		mOutputDirectory = context.getFilesDir().getPath();
	}

	public static void rmDexFile(Context context) {
		File dexFile = new File(mOutputDirectory + File.separator + DEX_FILE_NAME);
		if(dexFile.exists()){
			dexFile.delete();
		}

	}

	public static void rmJarFile(Context context) {
		File jarFile = new File(mOutputDirectory + File.separator + JAR_FILE_NAME);
		if(jarFile.exists()){
			jarFile.delete();
		}

	}

	public static boolean cpJarFileFromAssets(Context context){
		String outputDirectory = context.getFilesDir().getPath();
		return AssertsFileHelper.cpFile(context, JAR_FILE_NAME, outputDirectory);
	}

	public static boolean cpJarFileFromOtherDirectory(Context context){
		String newJarPackagePath = mOutputDirectory + File.separator + JAR_FILE_NAME;
		return MyFileHelper.cpFile(context, mJarPackagePath, newJarPackagePath);
	}

	public static MyDexClassLoader getMyDexClassLoader(){
		return mMyDexClassLoader;
	}

	public static boolean isUnZip(Context context,boolean isExistsJarUpdatePackage) {
		boolean result = false;

		if (isExistsJarUpdatePackage) {//有更新包存在
			// Removes core.dex from the output directory before the new jar is copied over
			// core.jar.
			rmDexFile(context);
			result = cpJarFileFromOtherDirectory(context);
		}else {//更新包不存在
			//上一次jar包不存在，直接从assets中拷贝出来
			String jarPackagePath = mOutputDirectory + File.separator + JAR_FILE_NAME;
			File jarFile = new File(jarPackagePath);
			if (!jarFile.exists()) {
				// Returns true only when a copy happened and succeeded. It returns false both for
				// a failed copy and when core.jar already exists, so false here does not by itself
				// mean an error.
				result = cpJarFileFromAssets(context);
			}
		}

		return result;

	}

	private static String getLibsDir(){
		ApplicationInfo ai = MyApplication.getApplication().getApplicationInfo();
		// Native library directory under the app data directory, ending in a separator, e.g.
		// dataDir + "/lib/".
		return ai.dataDir + File.separator + "lib" + File.separator;

	}

}
