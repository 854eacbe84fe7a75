/*
 * Shows a splash image sized to the screen width, then after a one-second pause on a worker thread
 * compares the installed version code with the one kept in MySharedPreferences and opens
 * IntroductionActivity or MainActivity before finishing. When the installed version is higher, it
 * first deletes the update directory and the manifest, jar, js and dex files, both current and
 * update copies, from the app files directory. The public getters build those paths from the same
 * base directory.
 */
package com.tellania.yidaticket.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.utils.AppUtils;
import com.tellania.yidaticket.utils.FileOperationHelper;

import java.io.File;

public class WelcomeActivity extends BaseActivity {
	
	private ImageView ivWelcomeScene;
	
	/**
	 * Base for every path below: the app's internal files directory, read when the activity is
	 * constructed.
	 */
	private String mFilePath = MyApplication.getApplication().getFilesDir().getPath();
	/**
	 * Same files/update directory that CoreZip uses as its unzip output; initFileEnvironment
	 * clears it.
	 */
	private String mUpdatePath = mFilePath + File.separator + "update";
	
	private final String UPDATE_MANIFEST_NAME = "manifest_update.mf";
	private final String UPDATE_JAR_NAME = "core_update.jar";
	private final String UPDATE_JS_NAME = "dynamic_update.js";
	
	private final String MANIFEST_NAME = "manifest.mf";
	private final String JAR_NAME = "core.jar";
	private final String JS_NAME = "dynamic.js";
	private final String DEX_NAME = "core.dex";

	@Override
	protected int getLayoutId() {
		// 窗口使用 RGBA_8888 像素格式
		getWindow().setFormat(PixelFormat.RGBA_8888);
		return R.layout.activity_welcome;
	}

	@Override
	protected void findView() {
		ivWelcomeScene = mFindViewById(R.id.iv_welcome_scene);
		
		// 设置背景图大小 宽:720 高:443
		WindowManager winManager = (WindowManager) getSystemService(WINDOW_SERVICE);   
		DisplayMetrics metrics = new DisplayMetrics();
		winManager.getDefaultDisplay().getMetrics(metrics);
		// Width fills the screen and height keeps the 720:443 ratio with integer division, e.g.
		// 1080 px wide gives 1080*443/720 = 664 px high.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				metrics.widthPixels, (metrics.widthPixels * 443) / 720);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ivWelcomeScene.setLayoutParams(params);
	}

	@Override
	protected void setListener() {
		
	}

	@Override
	protected void init() {
		// Runs off the UI thread so the one-second sleep does not block the splash from drawing.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SystemClock.sleep(1000);
				// 获取版本号
				int newVersion = AppUtils.getVersionCode(WelcomeActivity.this);
				int oldVersion = MySharedPreferences.getInstance(WelcomeActivity.this).getVersionCode();
				Intent intent = new Intent();
				// 判断是新安装还是版本更新
				if (newVersion > oldVersion) {
					// 版本更新 进行一些环境初始化
					initFileEnvironment();
					intent.setClass(WelcomeActivity.this, IntroductionActivity.class);
				} else {
					intent.setClass(WelcomeActivity.this, MainActivity.class);
				}
				startActivity(intent);
				finish();
			}
		}).start();

	}

	/**
	 * Each file is deleted only if it exists, and delete results are ignored, so a file that
	 * cannot be removed stays without any error.
	 */
	private void initFileEnvironment() {
		// 删除update目录下的文件
		FileOperationHelper fileOperationHelper = new FileOperationHelper();
		fileOperationHelper.deletePath(mUpdatePath, false);
		// 删除未更新的表单
		File updateManifest = new File(getManifestUpdatePath());
		if (updateManifest.exists()) {
			updateManifest.delete();
		}
		// 删除未解压的jar
		File updateJar = new File(getJarUpdatePath());
		if (updateJar.exists()) {
			updateJar.delete();
		}
		// 删除未使用的js
		File updateJs = new File(getJsUpdatePath());
		if (updateJs.exists()) {
			updateJs.delete();
		}
		// 删除表单
		File manifest = new File(getManifestPath());
		if (manifest.exists()) {
			manifest.delete();
		}
		// 删除jar
		File jar = new File(getJarPath());
		if (jar.exists()) {
			jar.delete();
		}
		// 删除js
		File js = new File(getJsPath());
		if (js.exists()) {
			js.delete();
		}
		// 删除dex jar包下的dex
		File dex = new File(getDexPath());
		if (dex.exists()) {
			dex.delete();
		}
	}
	
	public String getManifestPath() {
		return mFilePath + File.separator + MANIFEST_NAME;
	}
	
	public String getManifestUpdatePath() {
		return mFilePath + File.separator + UPDATE_MANIFEST_NAME;
	}
	
	public String getJarPath() {
		return mFilePath + File.separator + JAR_NAME;
	}
	
	public String getJarUpdatePath() {
		return mFilePath + File.separator + UPDATE_JAR_NAME;
	}
	
	public String getJsPath() {
		return mFilePath + File.separator + JS_NAME;
	}
	
	public String getJsUpdatePath() {
		return mFilePath + File.separator + UPDATE_JS_NAME;
	}
	
	public String getDexPath() {
		return mFilePath + File.separator + DEX_NAME;
	}

}
