/*
 * Tests that starting YiDaService updates stored grab tasks by date and schedules a single
 * RTC_WAKEUP alarm for the next midnight carrying the date-changed action. It then checks that
 * firing the alarm makes MainActivity's grab tab list the new statuses. Tasks are written straight
 * through TaskDao with dates relative to today's midnight. The service is built by hand from the
 * Intent MainActivity started, since Robolectric does not run it.
 */
package com.tellania.yidaticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellania.yidaticket.data.TaskDao;
import com.tellania.yidaticket.service.YiDaService;
import com.tellania.yidaticket.ui.MainActivity;
import com.tellania.yidaticket.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 13: YiDaService turns tasks by their dates and arms the midnight alarm. */
public class TaskDatesTest extends AppTestCase {

	private static Calendar midnight(int days) {
		Calendar c = Calendar.getInstance();
		// The alarm check compares against midnight(1), so this relies on getCurrentDate carrying
		// no time of day.
		c.setTime(DateTimeUtils.getCurrentDate());
		c.add(Calendar.DATE, days);
		return c;
	}

	@Test
	public void startTurnsTasksByDateAndArmsMidnightAlarm() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		TaskDao dao = new TaskDao(app);
		dao.open();
		// pre-sale 20 days: appointments at +20 turn stopped, +21 stay; stopped at -1 expire, today stay
		int[] days = { 20, 21, -1, 0 };
		int[] status = { 3, 3, 4, 4 };
		long[] ids = new long[4];
		for (int i = 0; i < 4; i++) {
			// The date is stored in the task's own format, with two spaces before the weekday,
			// which is formatted in the default locale.
			String date = new SimpleDateFormat("yyyy年MM月dd日  EEE").format(midnight(days[i]).getTime());
			ids[i] = dao.createTask(GrabTaskTest.task(date, "00:00~24:00", "全部选择", "全部选择", status[i]));
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Navigate", 1))
				.setup().get();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(YiDaService.class.getName(), start.getComponent().getClassName());
		assertEquals(0, start.getIntExtra("msgType", -1));
		ServiceController<YiDaService> service = Robolectric.buildService(YiDaService.class, start).create()
				.startCommand(0, 1);
		String after = "";
		for (long id : ids) {
			after += dao.getTaskById(id).getTaskStatus();
		}
		// Worked case, in creation order: +20 turns from 3 to 4, +21 stays 3, −1 turns from 4 to
		// 2, and today stays 4.
		assertEquals("4324", after);

		// one alarm, also after a second start: the date-changed broadcast at the next midnight
		service.startCommand(0, 2);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The second start must not add a second alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(midnight(1).getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals("yida.action.date.changed", shadowOf(alarm.operation).getSavedIntent().getAction());

		// when it fires the grab page lists the new statuses
		alarm.operation.send();
		// Sending the PendingIntent only queues the broadcast; idling the looper delivers it to
		// the open grab page.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup list = (ViewGroup) main.findViewById(R.id.llTask);
		String shown = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			shown += ((TextView) list.getChildAt(i).findViewById(R.id.tvTaskStatus)).getText() + "|";
		}
		String stopped = app.getString(R.string.qiangpiao_tingzhi) + "|";
		// The page lists tasks in a different order than they were created: two stopped, then the
		// +21 task, formatted with tomorrow's date and 1 day remaining, then the expired one.
		assertEquals(stopped + stopped + String.format(app.getString(R.string.haiyou_tian), new SimpleDateFormat(
				"yyyy年MM月dd日").format(midnight(1).getTime()), 1) + "|" + app.getString(R.string.renwu_guoqi) + "|", shown);
	}
}
