/*
 * Drives the app's launch screens under Robolectric: the welcome screen, the introduction pager,
 * the main tabs and the help list. A first launch goes welcome → introduction → main, and a later
 * launch goes straight to main because the introduction stores a version code. Each test builds
 * activities with `Robolectric.buildActivity`. Nothing moves between activities on its own, so
 * each test takes the intent a screen started and builds the next screen from it. Asynchronous
 * work is awaited with the inherited `waitFor` and answered by the inherited `server`.
 */
package com.tellania.yidaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.service.YiDaService;
import com.tellania.yidaticket.ui.GrabTicketSettingActivity;
import com.tellania.yidaticket.ui.HelpActivity;
import com.tellania.yidaticket.ui.IntroductionActivity;
import com.tellania.yidaticket.ui.MainActivity;
import com.tellania.yidaticket.ui.WelcomeActivity;
import com.tellania.yidaticket.view.ScrollLayoutView;
import com.umeng.update.UpdateDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 1-3: launch and introduction, the main screen, help. */
public class LaunchTest extends AppTestCase {

	/**
	 * Waits until the activity has started another screen, then pops that intent so the next call
	 * sees only later starts; peeking first keeps the wait from consuming the intent.
	 */
	private Intent nextFrom(final android.app.Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsIntroductionThenLaterLaunchGoesToMain() throws Exception {
		// `setup()` runs create, start and resume, so the welcome screen's redirect has been
		// queued by the time `nextFrom` polls.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent intro = nextFrom(welcome);
		assertEquals(IntroductionActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		IntroductionActivity introduction = Robolectric.buildActivity(IntroductionActivity.class, intro).setup().get();
		LinearLayout dots = (LinearLayout) introduction.findViewById(R.id.ll_point);
		ScrollLayoutView pages = (ScrollLayoutView) introduction.findViewById(R.id.sl_product);
		// There is one dot per introduction page.
		assertEquals(pages.getChildCount(), dots.getChildCount());
		// The dot of the current page is the disabled one. On page 0, dot 0 is disabled and dot 1
		// is enabled; after `snapToScreen(1)` the two swap.
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(1).isEnabled());
		pages.snapToScreen(1);
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		assertEquals(View.VISIBLE, dots.getVisibility());
		// On page 2 the whole dot row is hidden, not just one dot.
		pages.snapToScreen(2);
		assertEquals(View.GONE, dots.getVisibility());

		introduction.findViewById(R.id.btn_try).performClick();
		assertEquals(MainActivity.class.getName(), nextFrom(introduction).getComponent().getClassName());
		// The try button stores version code 1. A fresh welcome screen reads that value and skips
		// the introduction.
		assertEquals(1, MySharedPreferences.getInstance(introduction).getVersionCode());

		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), nextFrom(again).getComponent().getClassName());
	}

	@Test
	public void mainTabsNavigateHelpAddAndStartUp() throws Exception {
		// the automatic update check runs on Wi-Fi only
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Arguments are detailed state, network type, subtype, available and state; a connected
		// Wi-Fi network enables the start-up update check.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Latest version code 4, name "2.0", so the start-up check finds an update and opens the
		// update dialog.
		server.setLatestVersion(4, "2.0");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("Navigate", 2)).setup();
		MainActivity main = controller.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_content);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.tv_tab_mine).isSelected());

		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(YiDaService.class.getName(), service.getComponent().getClassName());
		// The -1 default makes a missing "msgType" extra fail the comparison instead of passing
		// silently.
		assertEquals(YiDaService.ACTION_TYPE_SET_DATE_CHANGED_ALARM, service.getIntExtra("msgType", -1));
		Intent update = nextFrom(main);
		assertEquals(UpdateDialogActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("2.0", update.getStringExtra("versionName"));

		int[] tabs = { R.id.rl_tab_query, R.id.rl_tab_grab_ticket, R.id.rl_tab_mine, R.id.rl_tab_more };
		int[] texts = { R.id.tv_tab_query, R.id.tv_tab_grab_ticket, R.id.tv_tab_mine, R.id.tv_tab_more };
		// Clicks the tabs from last to first. The pager starts on 2, so the first click (index 3)
		// already moves it. Each click must select exactly its own tab text, which the inner loop
		// checks against all four.
		for (int i = 3; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			for (int j = 0; j < 4; j++) {
				assertEquals(i == j, main.findViewById(texts[j]).isSelected());
			}
		}
		main.findViewById(R.id.ll_btn_help).performClick();
		assertEquals(HelpActivity.class.getName(), nextFrom(main).getComponent().getClassName());

		// `newIntent` delivers the intent to the same running activity, so the same pager is
		// rechecked without rebuilding the screen.
		controller.newIntent(new Intent(main, MainActivity.class).putExtra("Navigate", 1));
		assertEquals(1, pager.getCurrentItem());
		// On tab 1 the help button is hidden and the add button is offered instead.
		assertEquals(View.GONE, main.findViewById(R.id.ll_btn_help).getVisibility());
		main.findViewById(R.id.ll_btn_add).performClick();
		Intent add = nextFrom(main);
		assertEquals(GrabTicketSettingActivity.class.getName(), add.getComponent().getClassName());
		GrabTicketSettingActivity setting = Robolectric.buildActivity(GrabTicketSettingActivity.class, add).setup().get();
		// The grab-ticket setting screen opened from add starts with Beijing as the from station.
		assertEquals(setting.getString(R.string.city_beijing),
				((TextView) setting.findViewById(R.id.tvFromStation)).getText().toString());
	}

	@Test
	public void helpListsQuestionsAndTogglesAnswers() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ll_btn_help).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextFrom(main)).setup().get();
		String[] questions = help.getResources().getStringArray(R.array.help_questions);
		String[] answers = help.getResources().getStringArray(R.array.help_answers);
		final ListView list = (ListView) help.findViewById(R.id.lv_help);
		assertEquals(questions.length, list.getAdapter().getCount());
		// List rows are laid out after setup, so the test waits until at least two children exist
		// before reading row 1.
		waitFor(() -> list.getChildCount() > 1);
		View row = list.getChildAt(1);
		assertEquals(questions[1], ((TextView) row.findViewById(R.id.tv_question)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.ll_expand_content).getVisibility());

		// Arguments are row view, position and id. Expanding row 1 shows its answer and leaves row
		// 0 collapsed; a second click on the same row collapses it.
		list.performItemClick(row, 1, 1);
		waitFor(() -> list.getChildAt(1).findViewById(R.id.ll_expand_content).getVisibility() == View.VISIBLE);
		assertEquals(answers[1], ((TextView) list.getChildAt(1).findViewById(R.id.tv_answer)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ll_expand_content).getVisibility());
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor(() -> list.getChildAt(1).findViewById(R.id.ll_expand_content).getVisibility() == View.GONE);
	}
}
