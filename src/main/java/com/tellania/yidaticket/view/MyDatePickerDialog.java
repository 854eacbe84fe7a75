/*
 * Shows a month wheel and a day wheel limited to the days from the current date to five days past
 * the bookable date from DateTimeUtils, and reports the chosen day on OK. The constructor builds
 * the month list and clamps the initial date; refreshDays rebuilds the day wheel whenever the
 * month changes, and refreshText updates the year and weekday labels. The day wheel's index is an
 * offset from firstDay, so firstDay must match the selected month before getSelectedDate reads it.
 */
package com.tellania.yidaticket.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.utils.DateTimeUtils;
import com.tellania.yidaticket.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日期选择对话框：月、日两个滚轮，可选今天至预售期后5天(与车票查询的日期范围相同)
 */
public class MyDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * 点击确定后回调所选日期(当天零点的毫秒数)
	 */
	public interface OnDateTimeSetListener {
		void OnDateTimeSet(AlertDialog dialog, long date);
	}

	private TextView tvYear, tvWeek;
	private WheelView wvMonth, wvDay;
	private Calendar startDate, endDate;						// 可选范围
	private List<Calendar> months = new ArrayList<Calendar>();	// 可选的月份(每月1日)
	private int firstDay;										// 当前月第一个可选日
	private OnDateTimeSetListener mOnDateTimeSetListener;

	@SuppressLint("InflateParams")
	public MyDatePickerDialog(Context context, long date) {
		super(context, THEME_HOLO_LIGHT);	// 浅色面板，与应用其他对话框一致
		View view = LayoutInflater.from(context).inflate(R.layout.datepicker, null);
		tvYear = (TextView) view.findViewById(R.id.tvYear);
		tvWeek = (TextView) view.findViewById(R.id.tvWeek);
		wvMonth = (WheelView) view.findViewById(R.id.wvMonth);
		wvDay = (WheelView) view.findViewById(R.id.wvDay);
		setView(view);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);

		startDate = Calendar.getInstance();
		startDate.setTime(DateTimeUtils.getCurrentDate());
		endDate = Calendar.getInstance();
		endDate.setTime(DateTimeUtils.getInstance().getCanBookDate());
		endDate.add(Calendar.DATE, 5);
		// 范围外的日期按最近的可选日期显示
		Calendar selected = Calendar.getInstance();
		// Clamps the requested date: a date before today shows today, and one after endDate shows
		// endDate.
		selected.setTimeInMillis(Math.max(startDate.getTimeInMillis(), Math.min(date, endDate.getTimeInMillis())));

		List<String> monthItems = new ArrayList<String>();
		Calendar month = (Calendar) startDate.clone();
		// Starting from the 1st keeps the loop's after() test from dropping endDate's month; a
		// range from the 28th of one month to the 3rd of the month after next gives three entries.
		month.set(Calendar.DAY_OF_MONTH, 1);
		int monthIndex = 0;
		while (!month.after(endDate)) {
			if (isSameMonth(month, selected)) {
				monthIndex = months.size();
			}
			months.add((Calendar) month.clone());
			monthItems.add(Utils.formatNumber(month.get(Calendar.MONTH) + 1) + "月");
			month.add(Calendar.MONTH, 1);
		}
		wvMonth.setItems(monthItems);
		// The month must be selected first, because refreshDays reads the month wheel's index.
		wvMonth.setSeletion(monthIndex);
		refreshDays(selected.get(Calendar.DAY_OF_MONTH));

		wvMonth.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				// firstDay still belongs to the previous month here, so this recovers the day
				// number that was shown; refreshDays then clamps it into the new month.
				refreshDays(firstDay + wvDay.getSeletedIndex());
			}
		});
		wvDay.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				refreshText();
			}
		});
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		mOnDateTimeSetListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mOnDateTimeSetListener != null) {
			mOnDateTimeSetListener.OnDateTimeSet(this, getSelectedDate().getTimeInMillis());
		}
	}

	/**
	 * 按所选月份重建日列表，尽量保留原来的日
	 */
	private void refreshDays(int day) {
		Calendar month = months.get(wvMonth.getSeletedIndex());
		// Only the first and last months are cut short; other months run from 1 to their real
		// length.
		firstDay = isSameMonth(month, startDate) ? startDate.get(Calendar.DAY_OF_MONTH) : 1;
		int lastDay = isSameMonth(month, endDate) ? endDate.get(Calendar.DAY_OF_MONTH) : month.getActualMaximum(Calendar.DAY_OF_MONTH);
		List<String> dayItems = new ArrayList<String>();
		for (int d = firstDay; d <= lastDay; d++) {
			dayItems.add(Utils.formatNumber(d) + "日");
		}
		wvDay.setItems(dayItems);
		// Clamps the kept day into range and turns it into an index: with days 5 to 30, day 31
		// selects index 25 and day 2 selects index 0.
		wvDay.setSeletion(Math.max(firstDay, Math.min(day, lastDay)) - firstDay);
		refreshText();
	}

	private void refreshText() {
		Calendar date = getSelectedDate();
		tvYear.setText(date.get(Calendar.YEAR) + "年");
		tvWeek.setText(Utils.getDayOfWeek(date.get(Calendar.DAY_OF_WEEK)));
	}

	private Calendar getSelectedDate() {
		Calendar date = (Calendar) months.get(wvMonth.getSeletedIndex()).clone();
		date.set(Calendar.DAY_OF_MONTH, firstDay + wvDay.getSeletedIndex());
		return date;
	}

	private static boolean isSameMonth(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}
}
