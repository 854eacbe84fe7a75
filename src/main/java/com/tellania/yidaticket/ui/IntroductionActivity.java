/*
 * Pages through product introduction screens with a row of dots. The disabled dot marks the
 * current page. Page changes come from the ScrollLayoutView through OnViewChange, which moves the
 * disabled dot and hides the dots on the last page. The try button stores the current version code
 * in MySharedPreferences, opens MainActivity and closes this screen. Every key press is consumed,
 * so only the try button leaves this screen.
 */
package com.tellania.yidaticket.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.utils.AppUtils;
import com.tellania.yidaticket.view.IViewChangeListener;
import com.tellania.yidaticket.view.ScrollLayoutView;

public class IntroductionActivity extends BaseActivity implements IViewChangeListener,View.OnClickListener{
	private ScrollLayoutView mScrollLayout;
	private Button btnTry;
	
	private LinearLayout llPoint;
	
	private ImageView[] imgs;
	private int count;
	private int currentItem;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_introduction;
	}

	@Override
	protected void findView() {
		mScrollLayout = mFindViewById(R.id.sl_product);
		llPoint = mFindViewById(R.id.ll_point);
		btnTry = mFindViewById(R.id.btn_try);
	}

	@Override
	protected void setListener() {
		btnTry.setOnClickListener(this);
		mScrollLayout.setOnViewChangeListener(this);
	}

	@Override
	protected void init() {
		// llPoint needs at least as many ImageView children as there are pages, one dot for each
		// page.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for(int i = 0;i < count;i++){
			imgs[i] = (ImageView) llPoint.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		currentItem = 0;
		imgs[currentItem].setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_try:
			// Hidden before the switch to MainActivity.
			mScrollLayout.setVisibility(View.GONE);
			llPoint.setVisibility(View.GONE);
			
			MySharedPreferences preference = MySharedPreferences.getInstance(this);
			preference.setVersionCode(AppUtils.getVersionCode(this));
			Intent intent = new Intent(this,MainActivity.class);
			this.startActivity(intent);
			this.finish();
			overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
			break;
		}
		
	}
	@Override
	public void OnViewChange(int position) {
		if(position == (count-1)){
			llPoint.setVisibility(View.GONE);
		}else{
			llPoint.setVisibility(View.VISIBLE);
		}
		setCurrentPoint(position);
	}
	
	private void setCurrentPoint(int position) {
		// Out-of-range positions and the page already marked are ignored, so the dot state does
		// not change.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		
		currentItem = position;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key press, including back.
		return true;
	}
}
