/*
 * Shows the settings page: three image toggles for ring, vibrate and automatic update check, plus
 * rows that open share, feedback and about screens or start an update check. onCreateView looks up
 * the views, registers this fragment as the click listener, then loads each toggle's saved state
 * from MySharedPreferences and draws it. A toggle click flips the in-memory flag, redraws the icon
 * and writes the new value back, so flag, icon and stored preference stay in step.
 */
package com.tellania.yidaticket.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.data.MySharedPreferences;
import com.umeng.analytics.MobclickAgent;

public class MoreFragment extends Fragment implements OnClickListener {
	private ImageView ivRing, ivVibrate, ivAutocheck;
	private LinearLayout llShare, llFeedback, llUpdate, llAbout;
	/**
	 * These are boxed and unboxed in showSwitchState and the toggles. init() must set them before any
	 * click, or a null throws NullPointerException.
	 */
	private Boolean isRingOn, isVibrateOn, isAutoOn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vMore = inflater.inflate(R.layout.fragment_more, container, false);
		findView(vMore);
		setListener();
		// This must follow findView, because showSwitchState draws into the image views.
		init();
		return vMore;
	}

	/**
	 * 获取控件对象
	 */
	private void findView(View view) {
		llShare = (LinearLayout) view.findViewById(R.id.LayoutShare);
		llFeedback = (LinearLayout) view.findViewById(R.id.Layoutfeedback);
		llUpdate = (LinearLayout) view.findViewById(R.id.Layoutcheckupdates);
		llAbout = (LinearLayout) view.findViewById(R.id.Layoutabout);

		ivRing = (ImageView) view.findViewById(R.id.IVring);
		ivVibrate = (ImageView) view.findViewById(R.id.IVvabrate);
		ivAutocheck = (ImageView) view.findViewById(R.id.IVautocheck);
	}

	/**
	 * 添加监听器
	 */
	private void setListener() {
		llShare.setOnClickListener(this);
		llFeedback.setOnClickListener(this);
		llUpdate.setOnClickListener(this);
		llAbout.setOnClickListener(this);

		ivRing.setOnClickListener(this);
		ivVibrate.setOnClickListener(this);
		ivAutocheck.setOnClickListener(this);
	}

	/**
	 * 初始化状态（缓存中包含的对象状态）
	 */
	private void init() {
		// Rereading the preferences on every onCreateView means a recreated view shows the stored
		// values rather than stale in-memory ones.
		isRingOn = MySharedPreferences.getInstance(getActivity())
				.isNeedNoticRing();
		isVibrateOn = MySharedPreferences.getInstance(getActivity())
				.isNeedNoticVibrate();
		isAutoOn = MySharedPreferences.getInstance(getActivity())
				.isNeedAutocheck();

		showSwitchState(ivRing, isRingOn);
		showSwitchState(ivVibrate, isVibrateOn);
		showSwitchState(ivAutocheck, isAutoOn);
	}

	/**
	 * 根据开关状态显示设置选项图标
	 */
	private void showSwitchState(ImageView iv, Boolean isOn) {
		if (isOn) {
			iv.setImageResource(R.drawable.on);
		} else {
			iv.setImageResource(R.drawable.off);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.IVring:
			isRingOn = !isRingOn;
			showSwitchState(ivRing, isRingOn);
			MySharedPreferences.getInstance(getActivity()).setNeedNoticRing(
					isRingOn);
			break;
		case R.id.IVvabrate:
			isVibrateOn = !isVibrateOn;
			showSwitchState(ivVibrate, isVibrateOn);
			MySharedPreferences.getInstance(getActivity()).setNeedNoticVibrate(
					isVibrateOn);
			break;
		// Share, feedback and update-check clicks each log a named MobclickAgent analytics event;
		// the about row logs none.
		case R.id.LayoutShare:
			startActivity(new Intent(getActivity(), ShareActivity.class));
			MobclickAgent.onEvent(getActivity(), "share");
			break;
		case R.id.Layoutfeedback:
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
			MobclickAgent.onEvent(getActivity(), "feedback");
			break;
		// Only the preference is stored here; MyApplication.autoUpdate reads it to decide whether
		// to run a silent check.
		case R.id.IVautocheck:
			isAutoOn = !isAutoOn;
			showSwitchState(ivAutocheck, isAutoOn);
			MySharedPreferences.getInstance(getActivity()).setNeedAutocheck(
					isAutoOn);
			break;
		// getApplication returns the static instance set in MyApplication.onCreate, typed as
		// Application, hence the cast; checkUpdate there ignores repeat clicks while a request is
		// pending.
		case R.id.Layoutcheckupdates:
			((MyApplication) MyApplication.getApplication()).checkUpdate();
			MobclickAgent.onEvent(getActivity(), "checkupdate");
			break;
		case R.id.Layoutabout:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		default:
			break;
		}
	}

}
