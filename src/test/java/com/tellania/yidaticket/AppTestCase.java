package com.tellania.yidaticket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.tellania.railway.RailwayServer;
import com.tellania.yidaticket.data.MySQLiteOpenHelper;
import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.jar.TicketManager;
import com.tellania.yidaticket.model.TicketQueryParam;
import com.tellania.yidaticket.service.GrabTicketManager;
import com.tellania.yidaticket.ui.LoginActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: a fresh railway-service stand-in per test, reached through the
 * yida.service.url setting, and the app's process-wide singletons reset as a new process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected RailwayServer server;

	@Before
	public void startServer() throws Exception {
		server = RailwayServer.start(0);
		System.setProperty("yida.service.url", "http://localhost:" + server.getPort());
		setStatic(MySharedPreferences.class, "mMySharedPreferences", null);
		setStatic(MySQLiteOpenHelper.class, "mySQLiteOpenHelper", null);
		LoginActivity.isLogin = false;
		TicketQueryParam.dynamic_js = null;
	}

	@After
	public void stopServer() {
		GrabTicketManager.getInstance().stopAll();
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's handlers see the answers. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Logs in through the login screen, reading its captcha as a person would. */
	protected LoginActivity login(String user, String password) throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.iv_verify_code).getVisibility() == View.VISIBLE);
		((EditText) activity.findViewById(R.id.ed_user_name)).setText(user);
		((EditText) activity.findViewById(R.id.ed_psw)).setText(password);
		((EditText) activity.findViewById(R.id.et_verify_code)).setText(server.captchaOf(sessionId(), "login"));
		activity.findViewById(R.id.bt_submit).performClick();
		waitFor(() -> activity.isFinishing());
		return activity;
	}

	/** The JSESSIONID the core holds, as a person at the screen holds the session. */
	protected String sessionId() {
		return new TicketManager().getCookie(null, true).get("JSESSIONID");
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
