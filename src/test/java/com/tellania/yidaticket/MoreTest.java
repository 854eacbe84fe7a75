/*
 * Tests the More tab of the main screen. It checks the ring, vibrate and auto-check switches and
 * their stored state, the share and about pages, feedback with its length rule and QQ group link,
 * and the manual update check against the test server. `more()` puts the network on mobile data
 * and opens the tab, so no automatic update dialog interferes. `setNetwork` can switch the network
 * again mid-test to reach the no-network branch.
 */
package com.tellania.yidaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.ui.AboutActivity;
import com.tellania.yidaticket.ui.FeedbackActivity;
import com.tellania.yidaticket.ui.MainActivity;
import com.tellania.yidaticket.ui.ShareActivity;
import com.umeng.update.UpdateDialogActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the More tab. */
public class MoreTest extends AppTestCase {

	/**
	 * Waits for the next started screen, then removes it from the queue so later calls see only
	 * newer starts.
	 */
	private Intent nextFrom(final Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Availability and the coarse state follow the detailed state: CONNECTED gives
	 * available/CONNECTED, anything else gives unavailable/DISCONNECTED.
	 */
	private void setNetwork(NetworkInfo.DetailedState state, int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, 0,
				state == NetworkInfo.DetailedState.CONNECTED, state == NetworkInfo.DetailedState.CONNECTED
						? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** MainActivity opened on its More tab by clicking the tab. */
	private MainActivity more() {
		// no automatic update check at start-up (Wi-Fi only)
		setNetwork(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE);
		// Each call builds a new activity, so preferences stored by an earlier one are what its
		// switches start from.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rl_tab_more).performClick();
		return main;
	}

	@Test
	public void switchesPersistShareAndAbout() throws Exception {
		MainActivity main = more();
		main.findViewById(R.id.IVring).performClick();
		main.findViewById(R.id.IVvabrate).performClick();
		// One click each turns the three switches off, as the three assertions show.
		main.findViewById(R.id.IVautocheck).performClick();
		MySharedPreferences prefs = MySharedPreferences.getInstance(main);
		assertFalse(prefs.isNeedNoticRing());
		assertFalse(prefs.isNeedNoticVibrate());
		assertFalse(prefs.isNeedAutocheck());
		// a new More page starts from the stored state
		more().findViewById(R.id.IVring).performClick();
		assertTrue(prefs.isNeedNoticRing());

		// The first main activity is still usable after the second one was built.
		main.findViewById(R.id.LayoutShare).performClick();
		Intent share = nextFrom(main);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		shareActivity.findViewById(R.id.IVShareMore).performClick();
		Intent chooser = nextFrom(shareActivity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share-more button opens a chooser that wraps the actual SEND intent in
		// `EXTRA_INTENT`.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));

		main.findViewById(R.id.Layoutabout).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextFrom(main)).setup().get();
		// The about page shows the version as "V1.0".
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.TVversion)).getText().toString());
	}

	@Test
	public void feedbackSendsFiveOrMoreCharactersAndOpensQQGroup() throws Exception {
		MainActivity main = more();
		main.findViewById(R.id.Layoutfeedback).performClick();
		Intent intent = nextFrom(main);
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
		final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		EditText content = (EditText) feedback.findViewById(R.id.umeng_fb_reply_content);

		// The text is seven characters with its spaces but three without. The expected rejection
		// means only the trimmed text counts toward the five-character minimum.
		content.setText("  太慢了  ");
		feedback.findViewById(R.id.send).performClick();
		assertEquals("请输入5个字以上的意见！", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		// Asserting only the URL prefix leaves the encoded group key out of the test.
		feedback.findViewById(R.id.addqq).performClick();
		assertTrue(nextFrom(feedback).getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));

		// Eight characters pass the check. The activity finishes at once, while the upload reaches
		// the server later, hence the wait.
		content.setText("抢票很快，赞一个");
		feedback.findViewById(R.id.send).performClick();
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
		waitFor(() -> !server.getFeedback().isEmpty());
		assertEquals(Collections.singletonList("抢票很快，赞一个"), server.getFeedback());
	}

	@Test
	public void checkUpdateReportsLatestNewVersionOrNoNetwork() throws Exception {
		MainActivity main = more();
		// Latest version code 1 makes the check report that the app is up to date; code 3 below
		// opens the update dialog instead.
		server.setLatestVersion(1, "1.0");
		main.findViewById(R.id.Layoutcheckupdates).performClick();
		// This toast is shown at the click, before the server answers; the result toast replaces
		// it later.
		assertEquals("正在检查新版本", ShadowToast.getTextOfLatestToast());
		waitFor(() -> "您当前使用的是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		server.setLatestVersion(3, "1.2");
		main.findViewById(R.id.Layoutcheckupdates).performClick();
		Intent intent = nextFrom(main);
		assertEquals(UpdateDialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1.2", intent.getStringExtra("versionName"));

		// When disconnected, the check stops with a toast before any request, so no wait is
		// needed.
		setNetwork(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE);
		main.findViewById(R.id.Layoutcheckupdates).performClick();
		assertEquals("无网络，请稍后再试！", ShadowToast.getTextOfLatestToast());
	}
}
