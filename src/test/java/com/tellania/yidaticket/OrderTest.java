/*
 * Tests ordering from the query tab and the order pages of the mine tab against the test server. A
 * typical run takes a seat button from today's G1 row, taps it, logs in, and waits on the order
 * screen until its captcha is drawn. It then picks passengers through the picker, relays the
 * picker's result back by hand and submits with the code the server drew for the session. The
 * `http` helper talks to the same server directly, ending a session or acting as a second buyer,
 * so one session can meet the other's effects. The inherited `login` and `sessionId` tie the app's
 * session to the server's captchas.
 */
package com.tellania.yidaticket;

import static com.tellania.yidaticket.QueryTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.tellania.yidaticket.jar.TicketManager;
import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.ui.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7 (order from the query screen) and job 9's order pages. */
public class OrderTest extends AppTestCase {

	/**
	 * Today's date as yyyyMMdd, the form the server's seat counts and order requests are keyed by.
	 */
	final String today = QueryTest.day(System.currentTimeMillis(), "yyyyMMdd");

	/** Today's G1 from the query tab, expanded with its prices: the order button of a seat class. */
	View seatButton(String seat) throws Exception {
		// Opens the query screen from a fresh main activity; the G1 row comes from today's
		// results.
		TicketQueryActivity query = QueryTest.query(this, Robolectric.buildActivity(MainActivity.class).setup().get());
		View row = QueryTest.row(query, "G1");
		row.findViewById(R.id.rl_btn_expand).performClick();
		// Seat prices load after expanding; the first seat's price stops showing the unknown text
		// once they have arrived.
		waitFor(() -> !text(QueryTest.seat(row, 0), R.id.tv_ticket_price).equals(query.getString(R.string.unknown)));
		for (int i = 0;; i++) {
			// Matches by prefix because the seat type text may carry more after the class name.
			// Returns the order button of the first matching seat.
			if (text(QueryTest.seat(row, i), R.id.tv_seat_type).startsWith(seat)) return QueryTest.seat(row, i).findViewById(R.id.btn_do_ticket);
		}
	}

	/** Taps a button and returns the screen it opens once the answer is in. */
	Intent tap(View button) throws Exception {
		// The button's context must be the activity that hosts it, since its shadow holds the
		// started intents.
		Activity activity = (Activity) button.getContext();
		button.performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	TicketOrderActivity orderScreen(View button) throws Exception {
		TicketOrderActivity order = Robolectric.buildActivity(TicketOrderActivity.class, tap(button)).setup().get();
		// The captcha image becomes visible only once the order screen has fetched its code, so
		// submitting earlier would have no code to match.
		waitFor(() -> order.findViewById(R.id.iv_verify_code).getVisibility() == View.VISIBLE);
		return order;
	}

	/** Adds passengers through the picker the order screen opens. */
	void choosePassengers(TicketOrderActivity order, String... names) throws Exception {
		Intent request = tap(order.findViewById(R.id.ll_add_passenger));
		SelectPassengerActivity picker = Robolectric.buildActivity(SelectPassengerActivity.class, request).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.lvPassenger);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (Arrays.asList(names).contains(((PassengerObject) list.getAdapter().getItem(i)).getPassengerName())) {
				// `getView` with a null convert view builds a fresh row to click; only names in
				// the list are toggled.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		picker.findViewById(R.id.btnFinish).performClick();
		// The two activities are not linked, so the picker's result code and intent are handed to
		// the order screen by hand, as the system would on return.
		shadowOf(order).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Submits the order with the code; the toast shown, or null when the order screen moved on. */
	String submit(TicketOrderActivity order, String code) throws Exception {
		// Clears earlier toasts so a toast read below comes from this submit.
		ShadowToast.reset();
		((EditText) order.findViewById(R.id.et_verify_code)).setText(code);
		order.findViewById(R.id.btn_commit_order).performClick();
		// A submit ends either with a toast or with a started screen. The return value is null in
		// the second case, provided no toast was shown.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(order).peekNextStartedActivity() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void orderMakesAnUnpaidOrderAndOpensMine() throws Exception {
		View secondClass = seatButton("二等座");
		// Without a login, the seat button leads to the login screen. After `login`, the same
		// button reaches the order screen.
		assertEquals(LoginActivity.class.getName(), tap(secondClass).getComponent().getClassName());
		login("test", "test123");

		TicketOrderActivity order = orderScreen(secondClass);
		assertEquals("G1", text(order.getWindow().getDecorView(), R.id.tv_train_code));
		choosePassengers(order, "张三", "王芳");
		ViewGroup rows = (ViewGroup) order.findViewById(R.id.ll_passengers);
		// Type and price are joined so one assertion reports both: the default class and its price
		// for the first passenger.
		assertEquals("二等座553.0", text(rows.getChildAt(0), R.id.tv_seat_type) + text(rows.getChildAt(0), R.id.tv_ticket_price));
		rows.getChildAt(1).findViewById(R.id.rl_choose_seat_type).performClick();
		ViewGroup seats = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_seats);
		for (int i = 0; i < seats.getChildCount(); i++) {
			// Clicking the first-class row in the seat dialog changes only the second passenger's
			// class and price.
			if (text(seats.getChildAt(i), R.id.tv_seat_type).equals("一等座")) seats.getChildAt(i).performClick();
		}
		assertEquals("一等座933.0", text(rows.getChildAt(1), R.id.tv_seat_type) + text(rows.getChildAt(1), R.id.tv_ticket_price));

		assertNull(submit(order, server.captchaOf(sessionId(), "order")));
		Intent mine = shadowOf(order).getNextStartedActivity();
		// Class name and "Navigate" extra are joined into one comparison: main activity on tab 2,
		// the mine tab.
		assertEquals(MainActivity.class.getName() + 2, mine.getComponent().getClassName() + mine.getIntExtra("Navigate", 0));
		assertEquals(1, server.unpaidOrders("test"));
		// Two passengers each took one seat, one on each class code checked here.
		assertEquals(499, server.seatsLeft("G1", today, "O"));
		assertEquals(49, server.seatsLeft("G1", today, "M"));

		// with that order unpaid, another order meets the prompt, which leads to the mine tab
		secondClass.performClick();
		// An earlier dialog may still be the latest, so the wait requires a showing dialog that
		// has the prompt's right button.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btn_right) != null);
		View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(order.getString(R.string.msg_handle_untreated_order), text(prompt, R.id.tv_msg));
		prompt.findViewById(R.id.btn_right).performClick();
		assertEquals(2, shadowOf((Activity) secondClass.getContext()).getNextStartedActivity().getIntExtra("Navigate", 0));
	}

	@Test
	public void wrongCodeNoSeatsAndLostLoginAreHandled() throws Exception {
		login("test", "test123");
		TicketOrderActivity order = orderScreen(seatButton("商务座"));
		choosePassengers(order, "张三");
		View captcha = order.findViewById(R.id.iv_verify_code);

		String drawn = server.captchaOf(sessionId(), "order");
		// Picks "2222" unless the drawn code is 2222 (any case), then "3333", so the code sent
		// always mismatches.
		assertEquals(order.getString(R.string.wrong_rand_code), submit(order, drawn.equalsIgnoreCase("2222") ? "3333" : "2222"));
		waitFor(() -> captcha.getVisibility() == View.VISIBLE);
		// A failed submit makes the server draw a new code for the session.
		assertNotEquals(drawn, server.captchaOf(sessionId(), "order"));

		lisiTakesBusinessSeats();
		String refusal = submit(order, server.captchaOf(sessionId(), "order"));
		// The toast may carry more text around the no-enough-tickets message, so only containment
		// is checked; it is also the failure message.
		assertTrue(refusal, refusal.contains(order.getString(R.string.no_enough_ticket)));
		waitFor(() -> captcha.getVisibility() == View.VISIBLE);
		// The refused order leaves no unpaid order behind.
		assertEquals(0, server.unpaidOrders("test"));

		// Logging out through `http` with the app's session id ends that session on the server
		// while the app still holds it.
		http(sessionId(), "/logout", ""); // the session ends elsewhere
		assertEquals(order.getString(R.string.toast_login_in_again), submit(order, server.captchaOf(sessionId(), "order")));
		Intent main = shadowOf(order).getNextStartedActivity();
		assertEquals(2, main.getIntExtra("Navigate", 0));
		// The order screen returns to the mine tab with "Logout" set.
		assertTrue(main.getBooleanExtra("Logout", false));
	}

	@Test
	public void mineOpensTheOrderPagesWithTheSession() throws Exception {
		login("test", "test123");
		// Targets the activity by package and class name, opening on tab 2.
		Intent intent = new Intent().setClassName("com.tellania.yidaticket", MainActivity.class.getName()).putExtra("Navigate", 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TicketManager core = new TicketManager();
		// Covers the unpaid entry (false) and then the completed entry (true). Each must load its
		// own order URL in the web view.
		for (boolean completed : new boolean[] { false, true }) {
			Intent open = tap(QueryTest.page(main, 2).findViewById(completed ? R.id.rl_pay : R.id.rl_unpay));
			TicketOrderWebViewActivity web = Robolectric.buildActivity(TicketOrderWebViewActivity.class, open).setup().get();
			String url = completed ? core.getQueryCompleteOrderUrl() : core.getQueryNoCompleteOrderUrl();
			assertEquals(url, shadowOf((WebView) web.findViewById(R.id.wv_ticket_payment)).getLastLoadedUrl());
			String cookies = CookieManager.getInstance().getCookie(url);
			// The web view's cookie for that URL must carry the app's session, so the order pages
			// open logged in; the cookie string is also the failure message.
			assertTrue(cookies, cookies.contains("JSESSIONID=" + sessionId()));
		}
	}

	/** Another buyer, lisi, takes all of today's G1 business seats, in a session of his own. */
	void lisiTakesBusinessSeats() throws Exception {
		// A null session makes `http` start a new one; the body carries the login token as JSON.
		String[] init = http(null, "/login/init", null);
		// Ten identical passenger entries are joined by commas and later wrapped in brackets into
		// one JSON array.
		String sid = init[0], ten = String.join(",", Collections.nCopies(10, "{\"name\":\"李四\",\"seat\":\"A9\"}"));
		http(sid, "/captcha?type=login", null);
		http(sid, "/login", "user=lisi&password=lisi123&token=" + new JSONObject(init[1]).getString("token") + "&randCode=" + server.captchaOf(sid, "login"));
		http(sid, "/order/prepare", "train=G1&from=VNP&to=AOH&date=" + today);
		http(sid, "/captcha?type=order", null);
		// The passenger array is URL-encoded because it goes into a form body.
		http(sid, "/order/submit", "randCode=" + server.captchaOf(sid, "order") + "&passengers=" + URLEncoder.encode("[" + ten + "]", "UTF-8"));
		// Afterwards no seats remain under the code the ten passengers used.
		assertEquals(0, server.seatsLeft("G1", today, "A9"));
	}

	/** A request in the given session (a new one for null): the session id and the answer. */
	String[] http(String sid, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + path).openConnection();
		// Sends the session as its cookie; without a session the server assigns one.
		if (sid != null) c.setRequestProperty("Cookie", "JSESSIONID=" + sid);
		if (form != null) {
			// Setting a form turns the request into a POST whose body is the form bytes.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// Reading the header sends the request, after any body was written above.
		String cookie = c.getHeaderField("Set-Cookie"), body = new String(c.getInputStream().readAllBytes(), "UTF-8");
		// Keeps only the value between "JSESSIONID=" and the first ';'. For example,
		// "JSESSIONID=abc; Path=/" gives "abc". Without Set-Cookie the caller's session id is
		// returned.
		return new String[] { cookie == null ? sid : cookie.replaceAll("JSESSIONID=([^;]*).*", "$1"), body };
	}
}
