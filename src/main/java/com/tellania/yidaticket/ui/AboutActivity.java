/*
 * Shows the installed version name on an about screen and closes when the back area is tapped. It
 * relies on BaseActivity to call findView, setListener and init in that order.
 */
package com.tellania.yidaticket.ui;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellania.yidaticket.R;

/**
 * 关于：显示版本号
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack;
	private TextView tvVersion;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_about_yida;
	}

	@Override
	protected void findView() {
		llBack = mFindViewById(R.id.LLback);
		tvVersion = mFindViewById(R.id.TVversion);
	}

	@Override
	protected void setListener() {
		llBack.setOnClickListener(this);
	}

	@Override
	protected void init() {
		try {
			// Reads the app's own package info with no flags. If the lookup throws, the version
			// text keeps whatever the layout set.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvVersion.setText(getString(R.string.param_my_version_value, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LLback:
			finish();
			break;
		default:
			break;
		}
	}
}
