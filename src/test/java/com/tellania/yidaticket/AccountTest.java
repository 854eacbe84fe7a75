/*
 * Drives the login and Mine screens against the test server and checks what they show and store.
 * Each test builds activities with Robolectric, types into the login form through submit, and uses
 * waitFor to pump the main looper until background answers arrive; captchas are read from the
 * server for the core's current session. loggedIn asks the service through TicketManager whether
 * that session is still logged in.
 */
package com.tellania.yidaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellania.railway.RailwayServer;
import com.tellania.yidaticket.data.ContactPersonDao;
import com.tellania.yidaticket.jar.TicketManager;
import com.tellania.yidaticket.ui.LoginActivity;
import com.tellania.yidaticket.ui.MainActivity;
import com.tellania.yidaticket.view.CustomImageView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

	/** Job 8: Mine's login button, captcha, refresh, a right login storing the passengers. */
	@Test
	public void login() throws Exception {
		// Opening the login screen from the Mine tab only records an intent, so the test builds
		// LoginActivity from it by hand.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rl_tab_mine).performClick();
		main.findViewById(R.id.btn_login_or_reg).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		waitFor(() -> login.findViewById(R.id.iv_verify_code).getVisibility() == View.VISIBLE);
		// The first captcha is kept so the refresh below can be seen to replace it on the server.
		String first = server.captchaOf(sessionId(), "login");
		login.findViewById(R.id.iv_verify_code).performClick();
		waitFor(() -> !first.equals(server.captchaOf(sessionId(), "login"))
				&& login.findViewById(R.id.iv_verify_code).getVisibility() == View.VISIBLE);
		submit(login, "test", "test123", server.captchaOf(sessionId(), "login"));
		waitFor(() -> login.isFinishing());
		assertEquals(100, shadowOf(login).getResultCode());
		assertEquals("Y", shadowOf(login).getResultIntent().getStringExtra("loginCheck"));
		// The login stored the account's passengers in the local database; this account has three.
		ContactPersonDao dao = new ContactPersonDao(main);
		dao.open();
		assertEquals(3, dao.getPassengerCount());
		assertEquals("张三", dao.getAccountInfo().passenger_name);
	}

	/** Refusals; the core's answers 2 (wrong code), 4 (service's reason), 5 (stale session). */
	@Test
	public void loginRefusals() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View image = login.findViewById(R.id.iv_verify_code);
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		// These three refusals are asserted without waitFor, so they come from checks made before
		// any request; a three-character code is refused like a missing one.
		submit(login, "", "test123", "abcd");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		submit(login, "test", "", "abcd");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		submit(login, "test", "test123", "abc");
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		submit(login, "test", "test123", "1111"); // '1' is never drawn
		// Each refused try must also leave a new captcha on the server and the image shown again,
		// so the next try can read it.
		waitFor(() -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast())
				&& server.captchaOf(sessionId(), "login") != null && image.getVisibility() == View.VISIBLE);
		submit(login, "test", "wrong", server.captchaOf(sessionId(), "login"));
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("密码输入错误")
				&& server.captchaOf(sessionId(), "login") != null && image.getVisibility() == View.VISIBLE);

		// the service restarts and forgets the session: the screen starts over with a new captcha
		RailwayServer old = server;
		// The new server is started and the URL property switched before the old one stops, so the
		// next request reaches a server without this session.
		server = RailwayServer.start(0);
		System.setProperty("yida.service.url", "http://localhost:" + server.getPort());
		old.stop();
		submit(login, "test", "test123", "abcd");
		// The progress dialog shown by this submit is held so the wait can see it close.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing() && server.captchaOf(sessionId(), "login") != null);
		submit(login, "test", "test123", server.captchaOf(sessionId(), "login"));
		waitFor(() -> login.isFinishing());
		assertTrue(LoginActivity.isLogin);
	}

	/** Job 9: Mine asks the service, shows the account holder, switches account and logs out. */
	@Test
	public void mine() throws Exception {
		login("lisi", "lisi123");
		LoginActivity.isLogin = false; // a new start of the app; the service still holds the login
		// Navigate 2 opens the main screen on the Mine page, as the name and passenger count read
		// here show.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("Navigate", 2)).setup().get();
		TextView name = (TextView) main.findViewById(R.id.tv_userNm);
		waitFor(() -> "李四".equals(name.getText().toString()));
		assertEquals("3", ((TextView) main.findViewById(R.id.tv_passenger_count)).getText().toString());
		assertAvatar(main, R.drawable.ic_personal_women);

		main.findViewById(R.id.tv_change_account).performClick();
		// The change-account click starts the login screen later, so the test waits for the intent
		// before taking it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		waitFor(() -> login.findViewById(R.id.iv_verify_code).getVisibility() == View.VISIBLE);
		submit(login, "test", "test123", server.captchaOf(sessionId(), "login"));
		waitFor(() -> login.isFinishing());
		// Robolectric does not deliver results between separately built activities, so the login
		// result is handed to Mine by hand; the name changes without further waiting.
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("张三", name.getText().toString());
		assertAvatar(main, R.drawable.ic_personal_man);

		main.findViewById(R.id.tv_logout).performClick();
		// Logging out shows the login button, hides the account block, and logs the session out on
		// the service too.
		waitFor(() -> main.findViewById(R.id.btn_login_or_reg).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.ll_logininfo).getVisibility());
		assertFalse(loggedIn());
	}

	/** Logged out elsewhere (the order screen's "Logout" start): Mine logs out once and shows the new login. */
	@Test
	public void loggedOutElsewhereLogsInOnce() throws Exception {
		login("test", "test123");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("Navigate", 2).putExtra("Logout", true)).setup();
		MainActivity main = controller.get();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent request = shadowOf(main).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		waitFor(() -> login.findViewById(R.id.iv_verify_code).getVisibility() == View.VISIBLE);
		submit(login, "wangwu", "wangwu123", server.captchaOf(sessionId(), "login")); // the holder alone
		waitFor(() -> login.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// Pausing and resuming makes Mine refresh from the new login.
		controller.pause().resume();
		assertEquals("王五", ((TextView) main.findViewById(R.id.tv_userNm)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.tv_passenger_count)).getText().toString());
		// Sleeping and draining the looper gives any delayed second logout time to start another
		// login screen; none may appear.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).peekNextStartedActivity());
		assertTrue(loggedIn());
	}

	private void submit(LoginActivity login, String user, String password, String code) {
		((EditText) login.findViewById(R.id.ed_user_name)).setText(user);
		((EditText) login.findViewById(R.id.ed_psw)).setText(password);
		((EditText) login.findViewById(R.id.et_verify_code)).setText(code);
		login.findViewById(R.id.bt_submit).performClick();
	}

	/**
	 * Reads the view's private bitmap field by reflection and compares pixels with the decoded
	 * drawable.
	 */
	private static void assertAvatar(MainActivity main, int drawable) throws Exception {
		Field src = CustomImageView.class.getDeclaredField("mSrc");
		src.setAccessible(true);
		Bitmap shown = (Bitmap) src.get(main.findViewById(R.id.civ_head));
		assertTrue(shown.sameAs(BitmapFactory.decodeResource(main.getResources(), drawable)));
	}

	/** The service's login state for the core's session. */
	private boolean loggedIn() throws Exception {
		// A one-element array lets the handler callback store the answer; the callback reports
		// handled only for a non-null answer.
		Boolean[] state = new Boolean[1];
		new TicketManager().loginCheckUser(new Handler(Looper.getMainLooper(), msg -> (state[0] = (Boolean) msg.obj) != null));
		waitFor(() -> state[0] != null);
		return state[0];
	}
}
