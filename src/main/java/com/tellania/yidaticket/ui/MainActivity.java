/*
 * Hosts the four-tab home screen: a ViewPager of query, grab-ticket, mine and more fragments, kept
 * in step with a row of tab views in both directions. Tab clicks move the pager, and page swipes
 * re-mark the tab. It repeats BaseActivity's lifecycle order by hand because the pager adapter
 * needs FragmentActivity. The Navigate extra picks the starting page, and a new Intent picks a
 * page again, defaulting to the current one. init also starts YiDaService with the
 * date-change-alarm message and asks MyApplication to check for updates.
 */
package com.tellania.yidaticket.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.service.YiDaService;

/**
 * 主页面：查询、抢票、我的、更多四个标签页。
 * Intent 的 "Navigate" 指定打开的页（0..3），新 Intent 同样适用。
 * 页面是 Fragment，所以继承 FragmentActivity，按 BaseActivity 的顺序初始化。
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * The three id arrays are parallel: index i in each names the container, icon and label of tab
	 * i. The same i is the pager position built in getItem.
	 */
	private static final int[] TAB_IDS = { R.id.rl_tab_query, R.id.rl_tab_grab_ticket, R.id.rl_tab_mine, R.id.rl_tab_more };
	private static final int[] TAB_ICON_IDS = { R.id.iv_tab_query, R.id.iv_tab_grab_ticket, R.id.iv_tab_mine, R.id.iv_tab_more };
	private static final int[] TAB_TEXT_IDS = { R.id.tv_tab_query, R.id.tv_tab_grab_ticket, R.id.tv_tab_mine, R.id.tv_tab_more };

	private ViewPager vpContent;
	private View[] tabs = new View[4];
	private ImageView[] ivTabs = new ImageView[4];
	private TextView[] tvTabs = new TextView[4];
	private LinearLayout llBtnHelp, llBtnAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_main);
		findView();
		setListener();
		init();
	}

	@Override
	protected void onDestroy() {
		((MyApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	private void findView() {
		vpContent = (ViewPager) findViewById(R.id.vp_content);
		// Relies on the three id arrays having the same length as tabs, ivTabs and tvTabs, which
		// hold four each.
		for (int i = 0; i < TAB_IDS.length; i++) {
			tabs[i] = findViewById(TAB_IDS[i]);
			ivTabs[i] = (ImageView) findViewById(TAB_ICON_IDS[i]);
			tvTabs[i] = (TextView) findViewById(TAB_TEXT_IDS[i]);
		}
		llBtnHelp = (LinearLayout) findViewById(R.id.ll_btn_help);
		llBtnAdd = (LinearLayout) findViewById(R.id.ll_btn_add);
	}

	private void setListener() {
		for (View tab : tabs) {
			tab.setOnClickListener(this);
		}
		llBtnHelp.setOnClickListener(this);
		llBtnAdd.setOnClickListener(this);
		vpContent.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
	}

	private void init() {
		vpContent.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// Positions 1 to 3 map to their fragments; 0 and any other value fall to
				// QueryFragment.
				switch (position) {
				case 1:
					return new GrabTicketFragment();
				case 2:
					return new MineFragment();
				case 3:
					return new MoreFragment();
				default:
					return new QueryFragment();
				}
			}

			@Override
			public int getCount() {
				return TAB_IDS.length;
			}
		});
		// Without a Navigate extra the default 0 opens the query page.
		showPage(getIntent().getIntExtra("Navigate", 0));

		// 检查任务过期并设置零点闹钟
		Intent service = new Intent(this, YiDaService.class);
		service.putExtra("msgType", YiDaService.ACTION_TYPE_SET_DATE_CHANGED_ALARM);
		startService(service);
		((MyApplication) getApplication()).autoUpdate();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// MineFragment 从 getActivity().getIntent() 读取 "Logout"
		setIntent(intent);
		// With no Navigate extra the current page stays; for example, page 2 stays on 2 rather
		// than jumping to 0 as in init.
		showPage(intent.getIntExtra("Navigate", vpContent.getCurrentItem()));
	}

	private void showPage(int page) {
		// false skips the scroll animation. selectTab is also called directly so the tab row is
		// marked even when the page does not change, as at start-up on page 0.
		vpContent.setCurrentItem(page, false);
		selectTab(page);
	}

	/**
	 * 标记选中的标签，并显示该页的标题按钮
	 */
	private void selectTab(int page) {
		for (int i = 0; i < tabs.length; i++) {
			// Exactly one tab is marked for a page from 0 to 3; any other value leaves all tabs
			// unmarked.
			boolean selected = i == page;
			tabs[i].setSelected(selected);
			ivTabs[i].setSelected(selected);
			tvTabs[i].setSelected(selected);
			tvTabs[i].setTextColor(getResources().getColor(selected ? R.color.color_tab_txt_selected : R.color.color_tab_txt_normal));
		}
		// 帮助按钮在查询页，添加按钮在抢票页
		llBtnHelp.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
		llBtnAdd.setVisibility(page == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_btn_help:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.ll_btn_add:
			GrabTicketSettingActivity.start(this, GrabTicketSettingActivity.OPEN_FROM_NORMAL_ADD, null);
			break;
		default:
			// Any other clicked view is matched against the tab ids, and the matching index is the
			// page to show.
			for (int i = 0; i < TAB_IDS.length; i++) {
				if (v.getId() == TAB_IDS[i]) {
					showPage(i);
				}
			}
			break;
		}
	}
}
