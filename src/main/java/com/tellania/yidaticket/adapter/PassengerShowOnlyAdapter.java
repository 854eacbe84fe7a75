/*
 * Shows a list of PassengerObject items as read-only rows that display only the passenger name,
 * with no delete control. getView inflates the given layout only when it is not handed a recycled
 * row. It keeps the name TextView in a ViewHolder stored as the view's tag, so a reused row skips
 * the lookup.
 */
package com.tellania.yidaticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.model.PassengerObject;

import java.util.List;

/**
 * 乘车人只读显示列表adapter(无删除)
 */
public class PassengerShowOnlyAdapter extends ArrayAdapter<PassengerObject>{
	
	/**
	 * Layout inflated for each new row; it must contain R.id.tvPassengerName, or the holder's
	 * TextView is null and setText throws.
	 */
	private int resId;
	
	public PassengerShowOnlyAdapter(Context context, int resource, List<PassengerObject> objects) {
		super(context,resource,objects);
		resId = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PassengerObject passengerObject = getItem(position);
		final View view;
		ViewHolder viewHolder;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(resId, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.passengerName = (TextView)view.findViewById(R.id.tvPassengerName);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		viewHolder.passengerName.setText(passengerObject.getPassengerName());
		return view;
	}
	
	class ViewHolder{
		TextView passengerName;
	}
}
