/*
 * Robolectric tests of the query tab on MainActivity and of TicketQueryActivity, which it opens.
 * The helpers are static and take the AppTestCase only to reach waitFor. page finds a ViewPager
 * page by the fragment tag, query and step open the result screen and wait for a newly set
 * adapter, and row and seat look up a laid-out train row and its expanded seat lines. The tests
 * cover station swapping, the stored history string and its limit of ten, date limits, seats and
 * prices, and that empty or failing queries end quietly once the screen is gone.
 */
package com.tellania.yidaticket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.model.Ticket;
import com.tellania.yidaticket.model.TicketQueryParam;
import com.tellania.yidaticket.ui.*;
import com.tellania.yidaticket.view.WheelView;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5 (query form and history) and job 6 (ticket query). */
public class QueryTest extends AppTestCase {

	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000); dates are derived as now plus a multiple of
	 * it.
	 */
	static final long DAY = 86400000L;

	static View page(MainActivity main, int tab) {
		// FragmentPagerAdapter tags each page fragment "android:switcher:" + pager id + ":" + item
		// id, so tab 0 is the query form.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":" + tab).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String day(long millis, String format) {
		// Uses the default locale and time zone, so expected day strings follow the same local day
		// boundaries as the clock.
		return new SimpleDateFormat(format).format(millis);
	}

	static String stations(View page) {
		// Each station is rendered as shown text plus view tag, the tag holding the telecode, e.g.
		// "北京|BJP,上海|SHH".
		return text(page, R.id.tv_from_station) + "|" + page.findViewById(R.id.tv_from_station).getTag() + ","
				+ text(page, R.id.tv_to_station) + "|" + page.findViewById(R.id.tv_to_station).getTag();
	}

	/** Picks the date picker's last day (today + pre-sale + 5) by dragging both wheels up. */
	static void pickLastDate(View page) {
		page.findViewById(R.id.ll_query_date).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int id : new int[] { R.id.wvMonth, R.id.wvDay }) {
			WheelView wheel = (WheelView) dialog.findViewById(id);
			// Presses at y 3000, moves to y 0 over five seconds and releases, a long upward drag
			// that carries each wheel to its last entry.
			wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 3000, 0));
			wheel.onTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_MOVE, 10, 0, 0));
			wheel.onTouchEvent(MotionEvent.obtain(0, 9000, MotionEvent.ACTION_UP, 10, 0, 0));
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the positive button before the caller reads the form.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The query tab's button opens the ticket query screen; waits for its trains. */
	static TicketQueryActivity query(AppTestCase test, MainActivity main) throws Exception {
		page(main, 0).findViewById(R.id.btn_query).performClick();
		TicketQueryActivity query = Robolectric.buildActivity(TicketQueryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Button 0 clicks nothing and only waits for the first train list.
		step(test, query, 0);
		return query;
	}

	/** Taps previous or next day (or nothing, 0) and waits for the new list. */
	static void step(AppTestCase test, TicketQueryActivity query, int button) throws Exception {
		ListView list = (ListView) query.findViewById(R.id.lv_left_ticket);
		// The old adapter is kept so the wait below cannot be met by the list that was already
		// showing.
		Object old = button == 0 ? null : list.getAdapter();
		if (button != 0) query.findViewById(button).performClick();
		// ListView.getCount returns the count cached at the last adapter notification, so equality
		// shows the click emptied the list through a notified change.
		if (old != null) assertEquals(list.getAdapter().getCount(), list.getCount()); // the emptied list is told
		test.waitFor(() -> list.getAdapter() != null && list.getAdapter() != old && list.getChildCount() > 0);
	}

	static View row(TicketQueryActivity query, String train) {
		ListView list = (ListView) query.findViewById(R.id.lv_left_ticket);
		// Searches only laid-out children, so the train must be on screen; otherwise the
		// AssertionError names it.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.tv_train_number).equals(train)) return list.getChildAt(i);
		}
		throw new AssertionError(train);
	}

	static View seat(View row, int index) {
		return ((ViewGroup) row.findViewById(R.id.ll_expand_content)).getChildAt(index);
	}

	@Test
	public void queryFormSavesHistoryAndRestoresStations() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View page = page(main, 0);
		// Default pair before any change: departure 北京 (BJP), arrival 上海 (SHH).
		assertEquals("北京|BJP,上海|SHH", stations(page));
		page.findViewById(R.id.iv_shift).performClick();
		assertEquals("上海|SHH,北京|BJP", stations(page));
		pickLastDate(page);
		// Today plus 25 days: 20 pre-sale days plus the 5 extra days the picker allows.
		long last = System.currentTimeMillis() + 25 * DAY;

		page.findViewById(R.id.btn_query).performClick();
		TicketQueryParam param = shadowOf(main).getNextStartedActivity().getParcelableExtra("ticketQueryParam");
		assertEquals("上海|SHH,北京|BJP", param.getFrom_station_name() + "|" + param.getFrom_station() + ","
				+ param.getTo_station_name() + "|" + param.getTo_station());
		// train_date is carried as milliseconds in a string; only the calendar day is compared.
		assertEquals(day(last, "yyyyMMdd"), day(Long.parseLong(param.getTrain_date()), "yyyyMMdd"));

		page.findViewById(R.id.iv_shift).performClick();
		page.findViewById(R.id.btn_query).performClick();
		controller.pause().resume(); // back from the query screen
		MySharedPreferences prefs = MySharedPreferences.getInstance(main);
		// Each history entry is prefixed with "&", newest first. Two distinct queries give two
		// entries.
		assertEquals("&北京|BJP,上海|SHH&上海|SHH,北京|BJP", prefs.getQueryHistoryStations());

		// tapping the older entry restores both stations; querying it again moves it first, once
		ListView history = (ListView) page.findViewById(R.id.lv_query_history);
		assertEquals(2, history.getAdapter().getCount());
		// Position 1 is the older entry. Tapping it must restore both stations, including their
		// telecode tags.
		history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);
		assertEquals("上海|SHH,北京|BJP", stations(page));
		page.findViewById(R.id.btn_query).performClick();
		// Re-querying an existing entry moves it to the front without duplicating it; the count
		// stays two.
		assertEquals("&上海|SHH,北京|BJP&北京|BJP,上海|SHH", prefs.getQueryHistoryStations());

		page.findViewById(R.id.iv_shift).performClick();
		// On resume the form shows the last queried pair, so the unqueried swap is discarded.
		controller.pause().resume(); // the last query comes back
		assertEquals("上海|SHH,北京|BJP", stations(page));
	}

	@Test
	public void historyKeepsTheTenNewestOnce() throws Exception {
		MySharedPreferences prefs = MySharedPreferences.getInstance(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Worked case: saving A1..A11 keeps only the ten newest, dropping A1. Saving A5 again
		// removes its old place and puts it first, giving A5, A11..A6, then A4..A2.
		for (int i = 1; i <= 11; i++) prefs.saveQueryHistoryStations("A" + i + "|X,B|Y");
		prefs.saveQueryHistoryStations("A5|X,B|Y");
		assertEquals("&A5|X,B|Y&A11|X,B|Y&A10|X,B|Y&A9|X,B|Y&A8|X,B|Y&A7|X,B|Y&A6|X,B|Y&A4|X,B|Y&A3|X,B|Y&A2|X,B|Y",
				prefs.getQueryHistoryStations());
	}

	@Test
	public void queryListsTrainsWithSeatsAndPrices() throws Exception {
		TicketQueryActivity query = query(this, Robolectric.buildActivity(MainActivity.class).setup().get());
		// The first query is for today, so the previous-day button starts disabled.
		assertFalse(query.findViewById(R.id.ib_before_day).isEnabled());
		step(this, query, R.id.ib_next_day);

		// per train: date, business, second class and soft sleeper seats ("" where the train has none)
		ListView list = (ListView) query.findViewById(R.id.lv_left_ticket);
		Set<String> trains = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Ticket t = (Ticket) list.getAdapter().getItem(i);
			trains.add(t.getTrainCode() + " " + t.getTrainDate() + " " + t.getSwzNum() + "|" + t.getZeNum() + "|" + t.getRwNum());
		}
		String tomorrow = day(System.currentTimeMillis() + DAY, "yyyyMMdd");
		// A set with containsAll ignores train order and extra trains; on failure the message
		// prints every collected key.
		assertTrue(trains.toString(), trains.containsAll(List.of("G1 " + tomorrow + " 10|500|", "G13 " + tomorrow + " 无|400|",
				"K101 " + tomorrow + " ||16", "T109 " + tomorrow + " ||24", "D313 " + tomorrow + " |120|30")));
		View row = row(query, "G1");
		String c = query.getString(R.string.colon);
		// The colon comes from the string resource, so the expected text follows whatever the
		// resource holds.
		assertTrue(text(row, R.id.tv_train_info).contains("商务座" + c + "10 一等座" + c + "50 二等座" + c + "500"));

		row.findViewById(R.id.rl_btn_expand).performClick();
		// Expanding a row loads prices asynchronously; the first seat line is the business-class
		// seat.
		waitFor(() -> text(seat(row, 0), R.id.tv_ticket_price).equals("1748.0"));
		assertEquals("商务座" + c, text(seat(row, 0), R.id.tv_seat_type));
	}

	/** No trains: the retries end with the empty list; a failing query stops once the screen is left. */
	@Test
	public void emptyAndFailingQueriesEnd() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		page(main, 0).findViewById(R.id.tv_to_station).performClick();
		// Simulates the station picker's answer, result code 200 with name and telecode extras, to
		// set an arrival station with no trains.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 200,
				new Intent().putExtra("CityName", "阿尔山").putExtra("CityCode", "ART"));
		page(main, 0).findViewById(R.id.btn_query).performClick();
		ActivityController<TicketQueryActivity> controller = Robolectric.buildActivity(TicketQueryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		Dialog waiting = ShadowDialog.getLatestDialog();
		// The waiting dialog closes when the query and its retries have ended; the list must then
		// be empty, not missing.
		waitFor(() -> !waiting.isShowing());
		ListView list = (ListView) controller.get().findViewById(R.id.lv_left_ticket);
		assertEquals(0, list.getAdapter().getCount());

		// Requests after this point go to a port with nothing listening, so the next-day query
		// fails.
		System.setProperty("yida.service.url", "http://localhost:1"); // nothing listens
		controller.get().findViewById(R.id.ib_next_day).performClick();
		// Gives the failing request time to start before the screen is finished and destroyed.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		controller.get().finish();
		controller.pause().stop().destroy();
		// Clears earlier toasts, then pumps the main looper for seven seconds. Any error toast
		// from the failing query after the screen is gone would fail the test.
		ShadowToast.reset();
		long end = System.currentTimeMillis() + 7000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void datesStopAtPresalePlusFiveAndShowAppointments() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pickLastDate(page(main, 0));
		TicketQueryActivity query = query(this, main);
		View next = query.findViewById(R.id.ib_next_day);
		// On the last allowed day the next-day button is disabled.
		assertFalse(next.isEnabled());
		step(this, query, R.id.ib_next_day);
		View screen = query.getWindow().getDecorView();
		assertTrue(text(screen, R.id.tv_train_date).contains(day(System.currentTimeMillis() + 25 * DAY, "MM月dd日")));
		assertEquals(query.getString(R.string.appointment), text(seat(row(query, "G1"), 0), R.id.btn_do_ticket));
		// The sale opens 20 pre-sale days before the travel date: today + 25 − 20 = today + 5,
		// shown with "开售".
		assertEquals(day(System.currentTimeMillis() + 5 * DAY, "MM月dd日") + "开售", text(row(query, "G1"), R.id.tv_train_info));

		// a stale query token is renewed by the retry, without a failure shown
		TicketQueryParam.dynamic_js = "stale";
		ShadowToast.reset();
		step(this, query, R.id.ib_before_day);
		// Stepping back one day moves the date inside the limit again, so next-day is re-enabled.
		assertTrue(next.isEnabled());
		assertNotEquals("stale", TicketQueryParam.dynamic_js);
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
