/*
 * Exercises grab tasks end to end against the test server: creating them in the setting screen,
 * running them from the grab page, editing, deleting, and the ticket order that follows a hit.
 * Helpers drive the screens the way a user taps them, reading started intents from the application
 * shadow and task rows from the database through TaskDao. attempt runs one grab of the core on a
 * worker thread and waits on the main looper for its first message, while GrabTicketManager's
 * static runnable list shows which tasks are still running.
 */
package com.tellania.yidaticket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.*;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.data.TaskDao;
import com.tellania.yidaticket.jar.TicketManager;
import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.model.Ticket;
import com.tellania.yidaticket.service.GrabTicketManager;
import com.tellania.yidaticket.service.YiDaService;
import com.tellania.yidaticket.ui.*;
import com.tellania.yidaticket.view.WheelView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: grab tasks, and the grab rules they rest on. */
public class GrabTaskTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Formatted like the travel date the date dialog stores, so the saved task can be compared
	 * with it.
	 */
	private final String today = new SimpleDateFormat("yyyy年MM月dd日  EEE").format(new Date());
	/**
	 * Copy of the first message from attempt's handler, written on the main looper.
	 */
	private Message last;

	private Intent started(Class<?> cls) {
		// Takes the next started activity off the queue and checks its class, so each call
		// consumes one start.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private <T extends Activity> ActivityController<T> open(Class<T> cls) {
		return Robolectric.buildActivity(cls, started(cls)).setup();
	}

	/**
	 * Navigate 1 opens the main screen on the grab task list.
	 */
	private static ActivityController<MainActivity> grabPage() {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Navigate", 1)).setup();
	}

	private TaskDao dao() {
		TaskDao dao = new TaskDao(app);
		dao.open();
		return dao;
	}

	private static View row(Activity main, int i) {
		return ((ViewGroup) main.findViewById(R.id.llTask)).getChildAt(i);
	}

	private static String status(Activity main) {
		return ((TextView) row(main, 0).findViewById(R.id.tvTaskStatus)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String fields(TaskObject t) {
		return t.getTravelTime() + "|" + t.getTrainType() + "|" + t.getSeatType() + "|"
				+ t.getListPassenger().get(0).getPassengerName() + "|" + t.getTaskStatus() + "|" + t.getTaskType();
	}

	/**
	 * The wheel index is the hour, as 8 and 10 give 08:00~10:00 in the saved task; setSeletion
	 * does not fire the wheel listener, so only the OK click reads them.
	 */
	private static void window(Activity setting, int from, int to) {
		setting.findViewById(R.id.rlTravelTime).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.wheelView1)).setSeletion(from);
		((WheelView) dialog.findViewById(R.id.wheelView2)).setSeletion(to);
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	/** Untick "全部选择", tick one type, confirm. */
	private static void pickType(Activity setting, int row, int position) {
		setting.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) ((ViewGroup) dialog.findViewById(R.id.ll_view)).getChildAt(0);
		for (int p : new int[] { 0, position }) {
			// Row 0 is the select-all entry, so clicking it first clears the ticks and the second
			// click ticks the wanted row.
			lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
		}
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	/** Picks 王芳 in the picker and hands its result back. */
	private void addPassenger(Activity setting) {
		setting.findViewById(R.id.rlAddPassenger).performClick();
		Intent pick = started(SelectPassengerActivity.class);
		Activity picker = Robolectric.buildActivity(SelectPassengerActivity.class, pick).setup().get();
		ListView lv = (ListView) picker.findViewById(R.id.lvPassenger);
		for (int i = 0; i < lv.getCount(); i++) {
			View item = lv.getAdapter().getView(i, null, lv);
			if (((TextView) item.findViewById(R.id.tvPassengerName)).getText().toString().contains("王芳")) {
				lv.performItemClick(item, i, i);
			}
		}
		picker.findViewById(R.id.btnFinish).performClick();
		// Robolectric does not pass results between separately built activities, so the picker's
		// result is given to the setting screen by hand.
		shadowOf(setting).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** A BJP -> SHH task for 张三. */
	static TaskObject task(String date, String time, String trainType, String seatType, int status) {
		// Status is set by the caller and task type fixed to 1 here; the tests assert 5 after
		// starting and 4 after stopping.
		TaskObject t = new TaskObject();
		t.setFromStName("北京");
		t.setFromStCode("BJP");
		t.setToStName("上海");
		t.setToStCode("SHH");
		t.setTravelDate(date);
		t.setTravelTime(time);
		t.setTrainType(trainType);
		t.setSeatType(seatType);
		t.setTaskStatus(status);
		t.setTaskType(1);
		PassengerObject p = new PassengerObject();
		p.setPassengerName("张三");
		p.setPassengerIdNo("110101199001011234");
		p.setPassengerIdTypeCode("1");
		p.setPassengerIdTypeName("二代身份证");
		p.setPassengerType("1");
		p.setTicketType("1");
		t.getListPassenger().add(p);
		return t;
	}

	/** One grab attempt of the core, in a worker thread. */
	private Message attempt(TaskObject task) throws Exception {
		last = null;
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because Android recycles the original once handleMessage
				// returns.
				last = Message.obtain(msg);
			}
		};
		// Runs on its own thread so waitFor can keep draining the main looper that delivers the
		// reply.
		new Thread(() -> new TicketManager().exectGrabTicket(task, handler, 1)).start();
		waitFor(() -> last != null);
		return last;
	}

	private Dialog prompt() {
		String want = app.getString(R.string.msg_handle_untreated_order);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View msg = d.findViewById(R.id.tv_msg);
			// Matches only a dialog that is showing and carries the untreated-order message.
			if (d.isShowing() && msg instanceof TextView && want.equals(((TextView) msg).getText().toString())) {
				return d;
			}
		}
		return null;
	}

	private void assertAllStopped() {
		// No runnable may remain and every stored task must have status 4, the value a stopped
		// task shows.
		assertEquals(0, GrabTicketManager.taskRunable.size());
		for (TaskObject t : dao().getAllTask()) {
			assertEquals(4, t.getTaskStatus());
		}
	}

	@Test
	public void taskSetListedGrabbedAndOrdered() throws Exception {
		login("test", "test123");
		// With ring notice off a hit only vibrates, which the check for a missing train.mp3 relies
		// on.
		MySharedPreferences.getInstance(app).setNeedNoticRing(false);
		ActivityController<MainActivity> mainC = grabPage();
		MainActivity main = mainC.get();

		// to AOH, today, 08:00~10:00 (only G13, no A9 seats), high-speed, 商务座, 王芳
		main.findViewById(R.id.ll_btn_add).performClick();
		ActivityController<GrabTicketSettingActivity> settingC = open(GrabTicketSettingActivity.class);
		Activity setting = settingC.get();
		setting.findViewById(R.id.tvToStation).performClick();
		// The city picker's result is handed back by hand with result code 200 and the station
		// extras.
		shadowOf(setting).receiveResult(started(SelectCityActivity.class), 200,
				new Intent().putExtra("CityName", "上海虹桥").putExtra("CityCode", "AOH"));
		setting.findViewById(R.id.rlTravelDate).performClick();
		// Confirming the date dialog unchanged stores today's date, as the assertion on the saved
		// task shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		window(setting, 8, 10);
		pickType(setting, R.id.rlTrainType, 1);
		pickType(setting, R.id.rlSeatType, 1);
		addPassenger(setting);
		// Starting saves the task with status 5 and type 1 and closes the setting screen.
		setting.findViewById(R.id.btnStartGrabTicket).performClick();
		assertTrue(setting.isFinishing());
		settingC.pause().stop().destroy();
		TaskObject task = dao().getAllTask().get(0);
		assertEquals("上海虹桥|AOH|" + today, task.getToStName() + "|" + task.getToStCode() + "|" + task.getTravelDate());
		assertEquals("08:00~10:00|GC-高铁/城际|商务座|王芳|5|1", fields(task));

		// runs from the list, progress in its row; the progress bar stops it
		mainC.pause().resume();
		// Resuming the grab page starts the waiting task; its row text reports each query attempt.
		waitFor(() -> status(main).startsWith("第1次查询"));
		assertEquals("第1次查询，暂无符合条件的余票", status(main));
		row(main, 0).findViewById(R.id.pb).performClick();
		assertEquals(app.getString(R.string.qiangpiao_tingzhi), status(main));
		// Stopping from the row writes status 4 to the database at once.
		assertEquals(4, dao().getTaskById(task.getTaskId()).getTaskStatus());

		// detail -> edit: 07:00~08:00 (G1 has A9 seats)
		row(main, 0).performClick();
		ActivityController<GrabTicketTaskDetailActivity> detailC = open(GrabTicketTaskDetailActivity.class);
		assertEquals(app.getString(R.string.qiangpiao_tingzhi), text(detailC.get(), R.id.tvTaskStatus));
		detailC.get().findViewById(R.id.llEditTask).performClick();
		settingC = open(GrabTicketSettingActivity.class);
		window(settingC.get(), 7, 8);
		settingC.get().findViewById(R.id.btnStartGrabTicket).performClick();
		// Saving the edit closes the detail screen as well as the setting screen.
		assertTrue(detailC.get().isFinishing());
		detailC.pause().stop().destroy();
		settingC.pause().stop().destroy();
		assertEquals("07:00~08:00|GC-高铁/城际|商务座|王芳|5|1", fields(dao().getTaskById(task.getTaskId())));

		// found: tasks stop, vibrate only (ring off), order screen with the task's passenger and seat
		mainC.pause().resume();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Activity order = open(TicketOrderActivity.class).get();
		assertArrayEquals(new long[] { 500, 500, 500, 500 },
				shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertFalse(new File(app.getFilesDir(), "train.mp3").exists());
		// A hit stops the task, and the order screen fills in the task's passenger and seat type.
		assertEquals(4, dao().getTaskById(task.getTaskId()).getTaskStatus());
		assertEquals("G1", text(order, R.id.tv_train_code));
		View passenger = ((ViewGroup) order.findViewById(R.id.ll_passengers)).getChildAt(0);
		assertEquals("王芳", ((TextView) passenger.findViewById(R.id.tv_passenger_name)).getText().toString());
		assertEquals("商务座", ((TextView) passenger.findViewById(R.id.tv_seat_type)).getText().toString());

		// ordered: YiDaService (msgType 1) marks the task "order generated"
		waitFor(() -> order.findViewById(R.id.iv_verify_code).getVisibility() == View.VISIBLE);
		((EditText) order.findViewById(R.id.et_verify_code)).setText(server.captchaOf(sessionId(), "order"));
		order.findViewById(R.id.btn_commit_order).performClick();
		waitFor(() -> order.isFinishing());
		// The order reached the server, which now reports nine seats of that code left on today's
		// G1.
		assertEquals(9, server.seatsLeft("G1", new SimpleDateFormat("yyyyMMdd").format(new Date()), "A9"));
		Intent service;
		// Skips other service starts until the one with msgType 1, which the test then runs by
		// hand with Robolectric.
		do {
			service = shadowOf(app).getNextStartedService();
		} while (service.getIntExtra("msgType", -1) != 1);
		Robolectric.buildService(YiDaService.class, service).create().startCommand(0, 1);
		mainC.pause().resume();
		// The row shows the jinkuai_zhifu text once the service has updated the task.
		assertEquals(app.getString(R.string.jinkuai_zhifu), status(main));
	}

	@Test
	public void grabButtonInTicketListMakesTrainTaskAndDetailDeletesIt() throws Exception {
		login("test", "test123");
		Activity query = Robolectric.buildActivity(MainActivity.class).setup().get();
		query.findViewById(R.id.btn_query).performClick();
		Activity list = open(TicketQueryActivity.class).get();
		ListView lv = (ListView) list.findViewById(R.id.lv_left_ticket);
		waitFor(() -> lv.getAdapter() != null && lv.getCount() > 0);
		// Scans the adapter for the first G13 entry.
		int g13 = 0;
		while (!"G13".equals(((Ticket) lv.getAdapter().getItem(g13)).getTrainCode())) {
			g13++;
		}
		View item = lv.getAdapter().getView(g13, null, lv);
		item.findViewById(R.id.rl_btn_expand).performClick();
		ViewGroup seats = (ViewGroup) item.findViewById(R.id.ll_expand_content);
		// Expanding loads prices in the background; the tag's ticket reports when they are in.
		waitFor(() -> ((Ticket) seats.getTag()).isHavePrice());
		// G13 has no A9 seats: that row's button is "grab"
		for (int i = 0; i < seats.getChildCount(); i++) {
			TextView button = (TextView) seats.getChildAt(i).findViewById(R.id.btn_do_ticket);
			if (button.getText().toString().equals(app.getString(R.string.grab_ticket))) {
				button.performClick();
			}
		}
		ActivityController<GrabTicketSettingActivity> settingC = open(GrabTicketSettingActivity.class);
		addPassenger(settingC.get());
		settingC.get().findViewById(R.id.btnStartGrabTicket).performClick();
		assertTrue(list.isFinishing());
		settingC.pause().stop().destroy();
		// A task made from the ticket list stores the train code and departure time instead of a
		// window, and type 2.
		assertEquals("09:00|G13|商务座|王芳|5|2", fields(dao().getAllTask().get(0)));

		// listed and run: only G13 counts, not G1 with its A9 seats
		ActivityController<MainActivity> mainC = open(MainActivity.class);
		Activity main = mainC.get();
		waitFor(() -> status(main).startsWith("第1次查询"));
		assertEquals("第1次查询，暂无符合条件的余票", status(main));

		// the detail screen, made anew in a new process (no start() before it), deletes the running task
		row(main, 0).performClick();
		Intent detail = started(GrabTicketTaskDetailActivity.class);
		// Clearing the detail screen's static task makes it load as in a fresh process, from the
		// intent alone.
		setStatic(GrabTicketTaskDetailActivity.class, "taskObject", null);
		ActivityController<GrabTicketTaskDetailActivity> detailC = Robolectric.buildActivity(GrabTicketTaskDetailActivity.class, detail).setup();
		assertEquals("G13", text(detailC.get(), R.id.tvTrainType));
		detailC.get().findViewById(R.id.llDeleteTask).performClick();
		// Confirms the delete dialog; the task leaves the database and the running list, and the
		// grab page shows its empty view.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(detailC.get().isFinishing());
		detailC.pause().stop().destroy();
		assertTrue(dao().getAllTask().isEmpty());
		assertEquals(0, GrabTicketManager.taskRunable.size());
		mainC.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rlNoTaskShow).getVisibility());
	}

	/** Stopping a task listed before the running one leaves the rest grabbing; a task saved half is not saved. */
	@Test
	public void grabTurnsAndTaskRows() throws Exception {
		// Counts attempts per task id; ids 1 and 2 index the array directly.
		int[] attempts = new int[3];
		GrabTicketManager manager = GrabTicketManager.getInstance();
		// The manager's handler receives one message per attempt, carrying the task in a Bundle.
		manager.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				attempts[((TaskObject) ((Bundle) msg.obj).getSerializable("task")).getTaskId()]++;
			}
		});
		for (int id = 1; id <= 2; id++) {
			TaskObject t = task(today, "03:00~04:00", "GC-高铁/城际", "商务座", 5);
			t.setTaskId(id);
			manager.startGrabTicket(t);
		}
		waitFor(() -> attempts[2] == 1); // the thread now pauses after task 2's attempt
		// Stopping task 1, listed before the running task 2, must not stop task 2's next turn.
		manager.stopByTaskId(1);
		waitFor(() -> attempts[2] == 2);

		TaskObject unnamed = task(today, "03:00~04:00", "GC-高铁/城际", "商务座", 4);
		unnamed.getListPassenger().get(0).setPassengerName(null);
		// A null passenger name makes createTask return -1 and store nothing.
		assertEquals(-1, dao().createTask(unnamed));
		assertTrue(dao().getAllTask().isEmpty());
	}

	@Test
	public void grabRulesUnpaidOrderAndLostLogin() throws Exception {
		login("test", "test123");
		// D313 (listed first) and T109 both have 软卧 in 19:00~20:00; only T109 is of a chosen type
		TaskObject t109 = task(today, "19:00~20:00", "T-特快", "软卧,硬卧", 4);
		// The hit names T109 and writes the seat type found, 软卧, to the passenger.
		Message m = attempt(t109);
		assertEquals(0x101, m.what);
		assertEquals("T109", ((Ticket) ((Bundle) m.obj).getParcelable("ticket")).getTrainCode());
		assertEquals("软卧", t109.getListPassenger().get(0).getSeatType());

		// order it, unpaid
		TicketManager core = new TicketManager();
		// A fresh order captcha is fetched first so the server holds one for this session.
		core.execVerifyCode((ok, image, msg) -> { });
		waitFor(() -> server.captchaOf(sessionId(), "order") != null);
		core.execTicketOrder("T109", server.captchaOf(sessionId(), "order"), t109.getListPassenger(), (ok, msg) -> { });
		// Leaves one unpaid order on the server for this account.
		waitFor(() -> server.unpaidOrders("test") == 1);

		// unpaid order: all tasks stop, with the prompt
		dao().createTask(task(today, "07:00~08:00", "GC-高铁/城际", "商务座", 4));
		dao().createTask(task(today, "19:00~20:00", "T-特快", "软卧", 4));
		ActivityController<MainActivity> mainC = grabPage();
		Activity main = mainC.get();
		row(main, 0).findViewById(R.id.btn).performClick();
		row(main, 1).findViewById(R.id.btn).performClick();
		// The core's unpaid-order answer stops every task and shows the untreated-order prompt.
		waitFor(() -> prompt() != null);
		assertAllStopped();
		// Clicks the prompt's left button before the next case.
		prompt().findViewById(R.id.btn_left).performClick();

		// logged out elsewhere, with the app's screens closed: all tasks stop, login opens
		core.callLogout();
		row(main, 0).findViewById(R.id.btn).performClick();
		row(main, 1).findViewById(R.id.btn).performClick();
		// With the main screen destroyed, the login screen is still started from the application.
		mainC.pause().stop().destroy();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		started(LoginActivity.class);
		assertAllStopped();
	}
}
