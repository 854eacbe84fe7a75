/*
 * Walks the first-run path by hand. It waits for the splash screen to start its next activity,
 * builds the introduction from that Intent, taps its try button, builds MainActivity from what
 * that started, then prints each tab's label, marking selected ones, and the ViewPager's current
 * page. Nothing is asserted, so it fails only if an exception is thrown or waitFor gives up.
 */
package com.tellania.yidaticket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tellania.yidaticket.ui.IntroductionActivity;
import com.tellania.yidaticket.ui.MainActivity;
import com.tellania.yidaticket.ui.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host (README): splash, introduction, "try", then prints MainActivity's tabs.
 * Not part of the default test run.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// peekNextStartedActivity leaves the Intent in place, so getNextStartedActivity can take
		// it on the next line.
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent intro = shadowOf(welcome).getNextStartedActivity();
		IntroductionActivity introduction = Robolectric.buildActivity(IntroductionActivity.class, intro).setup().get();
		introduction.findViewById(R.id.btn_try).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(introduction).getNextStartedActivity())
				.setup().get();
		System.out.println("MainActivity shows the tabs:");
		for (int id : new int[] { R.id.tv_tab_query, R.id.tv_tab_grab_ticket, R.id.tv_tab_mine, R.id.tv_tab_more }) {
			TextView tab = (TextView) main.findViewById(id);
			System.out.println("  " + tab.getText() + (tab.isSelected() ? "  (selected)" : ""));
		}
		View pager = main.findViewById(R.id.vp_content);
		System.out.println("page shown: " + ((android.support.v4.view.ViewPager) pager).getCurrentItem());
	}
}
