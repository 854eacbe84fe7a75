/*
 * Binds passenger rows from a database cursor. newView inflates a row and caches its three
 * TextViews in a ViewHolder tag, and bindView then fills them from the cursor's current row. The
 * status label comes from comparing the row's total_times with a value from the ticket manager,
 * which is obtained once at construction through MyClassLoader.
 */
package com.tellania.yidaticket.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;

/**
 * 乘车人cursor adapter
 */
public class PassengerCusorAdapter extends CursorAdapter {

	private LayoutInflater layoutInflater;
	
	private ITicketManager mTicketManager = null;
	
	private Resources res = null;

	/**
	 * 乘车人holder
	 */
	public class ViewHolder {
		
		TextView Name;
		TextView Number;
		TextView Status;

		/**
		 * Set from the index_id column on each bind, so code holding the row view can read it back
		 * through getTag.
		 */
		public int IndexId;
	}

	@SuppressWarnings("deprecation")
	public PassengerCusorAdapter(Context context, Cursor c) {
		// This two-argument form is the deprecated constructor that turns on auto-requery, hence
		// the suppressed warning.
		super(context, c);
		res = context.getResources();
		layoutInflater = LayoutInflater.from(context);
		
		mTicketManager = MyClassLoader
				.getClassInstance(Constants.CLASS_TICKETMANAGER);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.Name.setText(cursor.getString(cursor.getColumnIndex("passenger_name")));
		viewHolder.Number.setText(cursor.getString(cursor.getColumnIndex("passenger_id_no")));
		viewHolder.IndexId = cursor.getInt(cursor.getColumnIndex("index_id"));
		int times = cursor.getInt(cursor.getColumnIndex("total_times"));
		// Only a count exactly equal to the manager's value gives the orange unpass label; any
		// other count, larger or smaller, is shown as passed.
		if (times == mTicketManager.getUnpassTotalTimes()) {
			viewHolder.Status.setText(R.string.unpass);
			viewHolder.Status.setTextColor(res.getColor(R.color.color_orange_normal));
		} else {
			viewHolder.Status.setText(R.string.passed);
			viewHolder.Status.setTextColor(res.getColor(R.color.color_title_background));
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context context, Cursor cursor,
			ViewGroup parent) {
		ViewHolder passengerViewHolder = new ViewHolder();
		// With a null parent the root's layout params from the XML are dropped, hence the
		// suppressed lint warning.
		View convertView = layoutInflater.inflate(R.layout.item_passenger, null);
		passengerViewHolder.Name = (TextView) convertView
				.findViewById(R.id.tv_name);
		passengerViewHolder.Number = (TextView) convertView
				.findViewById(R.id.tv_number);
		passengerViewHolder.Status = (TextView) convertView
				.findViewById(R.id.tv_status);
		convertView.setTag(passengerViewHolder);

		return convertView;
	}
}
