/*
 * Shows passengers with one checkbox each and keeps the check state per list position in
 * checkedMap, because reused row views cannot hold it. getView rebinds name, id number, status
 * colour and checkbox on every call. isEnabled turns off rows whose passenger is unpassed.
 * checkedMap is public, so its position-to-checked entries can be read outside the adapter.
 */
package com.tellania.yidaticket.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.model.PassengerObject;

import java.util.HashMap;
import java.util.List;

/**
 * 乘车人选择列表adapter
 */
public class PassengerSelectAdapter extends ArrayAdapter<PassengerObject>{
	
	private int resId;
	
	public PassengerSelectAdapter(Context context, int resource, List<PassengerObject> objects) {
		super(context,resource,objects);
		resId = resource;
	}
	
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer,Boolean> checkedMap = new HashMap<Integer,Boolean>();
	
	private static final int STATUS_PASSENGER_PASSED = 0;
	
	private static final int STATUS_PASSENGER_UNPASSED = 1;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PassengerObject passengerObject = getItem(position);
		final View view;
		ViewHolder viewHolder;
		final int index = position;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(resId, null);
			viewHolder = new ViewHolder();
			viewHolder.passengerName = (TextView)view.findViewById(R.id.tvPassengerName);
			viewHolder.passengerIdNo = (TextView)view.findViewById(R.id.tvPassengerIdNo);
			viewHolder.passengerStatus = (TextView)view.findViewById(R.id.tvPassengerStatus);
			viewHolder.checkBox = (CheckBox)view.findViewById(R.id.checkBox);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		final Integer intIndex = Integer.valueOf(index);
		// The listener is replaced before setChecked below, so the callback that setChecked fires
		// writes to this row's position. For example, a view reused from position 2 to 7 records
		// its new state under 7, whereas the old listener would overwrite position 2's entry.
		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedMap.put(intIndex, isChecked);
			}
		});
		
		// containsKey comes first because get returns null for a missing key, and comparing that
		// with true would unbox it and throw.
		if(checkedMap.containsKey(position) && checkedMap.get(position) == true){
			viewHolder.checkBox.setChecked(true);
		} else {
			viewHolder.checkBox.setChecked(false);
		}
		
		viewHolder.passengerName.setText(passengerObject.getPassengerName());
		viewHolder.passengerIdNo.setText(passengerObject.getPassengerIdNo());
		// Only status 0 and 1 are handled; any other value sets neither text nor colour.
		switch(passengerObject.getPassengerStatus()){
			case STATUS_PASSENGER_PASSED:
				viewHolder.passengerStatus.setText(getContext().getString(R.string.passed));
				viewHolder.passengerStatus.setTextColor(getContext().getResources().getColor(R.color.blue_button_normal));
				break;
			case STATUS_PASSENGER_UNPASSED:
				viewHolder.passengerStatus.setText(getContext().getString(R.string.unpass));
				viewHolder.passengerStatus.setTextColor(getContext().getResources().getColor(R.color.color_orange_normal));
				break;
		}
		
		return view;
	}
	
	class ViewHolder{
		TextView passengerName;
		TextView passengerIdNo;
		TextView passengerStatus;
		CheckBox checkBox;
	}
	
	@Override
    public boolean isEnabled(int position) {
		// Unpassed passengers, status 1, are disabled, so the list does not treat their rows as
		// clickable.
		boolean rst = true;
		PassengerObject passengerObject = getItem(position);
		if(passengerObject.getPassengerStatus() == STATUS_PASSENGER_UNPASSED)
			rst = false;
        return rst;
    }
}
