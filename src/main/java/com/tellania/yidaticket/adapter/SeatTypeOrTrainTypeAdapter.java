/*
 * Shows train-type or seat-type labels as one checkbox per row and keeps each row's checked state
 * in checkedMap, keyed by list position. Recycled rows therefore show the state of the position
 * they now display rather than the one they last held. Callers read checkedMap to learn the
 * selection.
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

import com.tellania.yidaticket.R;

import java.util.HashMap;
import java.util.List;

/**
 * 车次类型/座位类型多选列表adapter
 */
public class SeatTypeOrTrainTypeAdapter extends ArrayAdapter<String>{
	
	private int resId;
	
	/**
	 * 按列表位置记录勾选状态，无记录即未勾选；“全部选择”(位置0)由调用方统一设置
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer,Boolean> checkedMap = new HashMap<Integer,Boolean>();
	
	public SeatTypeOrTrainTypeAdapter(Context context, int resource, List<String> objects) {
		super(context,resource,objects);
		resId = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		CheckBox checkBox;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(resId, null);
		} else {
			view = convertView;
		}
		checkBox = (CheckBox)view.findViewById(R.id.checkBox);
		// The boxed position is captured by the listener, so each callback writes to the position
		// this row shows now.
		final Integer intIndex = Integer.valueOf(position);
		// 先换监听再设置状态，避免复用的行把状态记到上一个位置
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedMap.put(intIndex, isChecked);
			}
		});
		// A missing key counts as unchecked. If setChecked changes the state, the listener set
		// just above fires and stores that value back under this position.
		checkBox.setChecked(checkedMap.containsKey(position) && checkedMap.get(position));
		checkBox.setText(getItem(position));
		return view;
	}
}
