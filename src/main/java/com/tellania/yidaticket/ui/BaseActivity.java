/*
 * Template base for screens. onCreate registers the activity with MyApplication, sets the layout
 * from getLayoutId, then calls findView, setListener and init in that order, so subclasses may use
 * their views in setListener and init. onDestroy unregisters the activity again. Helper methods
 * cover typed view lookup, toasts and a network check.
 */
package com.tellania.yidaticket.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.utils.NetworksHelper;

/**
 * 所有页面的基类：onCreate 中依次设置布局、获取控件、添加监听、初始化数据
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).addActivity(this);
		setContentView(getLayoutId());
		findView();
		setListener();
		init();
	}

	@Override
	protected void onDestroy() {
		((MyApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 布局id
	 */
	protected abstract int getLayoutId();

	/**
	 * 获取控件对象
	 */
	protected abstract void findView();

	/**
	 * 添加监听器
	 */
	protected abstract void setListener();

	/**
	 * 初始化数据
	 */
	protected abstract void init();

	@SuppressWarnings("unchecked")
	protected <T extends View> T mFindViewById(int id) {
		return (T) findViewById(id);
	}

	protected void showToast(int resId, int duration) {
		Toast.makeText(this, resId, duration).show();
	}

	protected void showToast(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}

	/**
	 * 网络不可用时提示
	 */
	protected boolean checkNetwork() {
		boolean isNetActive = NetworksHelper.isActive(this);
		if (!isNetActive) {
			showToast(R.string.net_connection_error, Toast.LENGTH_SHORT);
		}
		return isNetActive;
	}
}
