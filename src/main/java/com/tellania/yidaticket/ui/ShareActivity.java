/*
 * Opens the system share chooser with a plain-text message from resources when the share image is
 * tapped, and closes on the back area. There is nothing to load, so init is empty.
 */
package com.tellania.yidaticket.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellania.yidaticket.R;

/**
 * 分享：通过系统分享菜单发送分享内容
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack;
	private ImageView ivShareMore;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_share;
	}

	@Override
	protected void findView() {
		llBack = mFindViewById(R.id.LLshareback);
		ivShareMore = mFindViewById(R.id.IVShareMore);
	}

	@Override
	protected void setListener() {
		llBack.setOnClickListener(this);
		ivShareMore.setOnClickListener(this);
	}

	@Override
	protected void init() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LLshareback:
			finish();
			break;
		case R.id.IVShareMore:
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The text/plain type with EXTRA_TEXT offers every app that accepts plain text.
			// createChooser shows the picker each time instead of a remembered default.
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
			startActivity(Intent.createChooser(intent, getString(R.string.share)));
			break;
		default:
			break;
		}
	}
}
