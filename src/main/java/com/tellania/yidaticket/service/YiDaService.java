/*
 * Handles start commands chosen by the int extra "msgType". Type 0 expires old tasks through
 * TaskDao and schedules a broadcast for the next midnight. Type 1 marks the task passed in
 * "param_task" as order-generated and saves it. The TaskDao is opened in onCreate and closed in
 * onDestroy, so it stays open across commands.
 */
package com.tellania.yidaticket.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tellania.yidaticket.data.TaskDao;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.utils.Trace;

import java.util.Calendar;

public class YiDaService extends Service {
	private TaskDao dao;
	private PendingIntent pendingIntent;

	public static final int ACTION_TYPE_SET_DATE_CHANGED_ALARM = 0;
	public static final int ACTION_TYPE_ORDER_SUCCESS = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		dao = new TaskDao(this);
		dao.open();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted sticky service gets a null intent, so no action runs then.
		if (intent == null) {
			return super.onStartCommand(intent, START_STICKY, startId);
		}
		int msgType = intent.getIntExtra("msgType", -1);
		switch (msgType) {
		case ACTION_TYPE_SET_DATE_CHANGED_ALARM:
			dao.checkExpired();
			setDateChangedAlarm(this);
			break;
		case ACTION_TYPE_ORDER_SUCCESS:
			// A missing extra yields null and nothing is updated.
			TaskObject task = (TaskObject) intent
					.getSerializableExtra("param_task");
			if (task != null) {
				task.setTaskStatus(TaskDao.STATUS_TASK_ORDER_GENERATED);
				dao.updateTask(task);
			}
			break;
		default:
			break;
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		dao.close();
	}

	/**
	 * 在次日零点发送日期变更广播
	 * 
	 * @param context
	 */
	private void setDateChangedAlarm(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// 如果已经设置过了，先取消
		if (pendingIntent != null) {
			// Clears the alarm this instance set before; AlarmManager.set also replaces an alarm
			// that uses an equal PendingIntent.
			am.cancel(pendingIntent);
			pendingIntent = null;
		}
		// Truncates to today's midnight, then adds 24 hours: at 15:30 this yields 00:00 of the
		// next day.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// 增加一天的时间
		c.setTimeInMillis(c.getTimeInMillis() + AlarmManager.INTERVAL_DAY);

		Trace.d("setDateChangedAlarm = " + c.getTime());

		Intent intent = new Intent("yida.action.date.changed");
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP fires at that wall-clock time even when the device is asleep.
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
	}
}
