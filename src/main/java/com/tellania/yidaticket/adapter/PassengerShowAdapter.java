/*
 * Lists passengers by name, with a delete icon on each row. Tapping the icon creates a
 * DeletePassenger bound to that row's position, which shows a two-button confirmation dialog. The
 * right button dismisses the dialog and calls GrabTicketSettingActivity.removeItem with that
 * position; the left button only dismisses it.
 */
package com.tellania.yidaticket.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.ui.GrabTicketSettingActivity;
import com.tellania.yidaticket.utils.AlertUtils;

import java.util.List;

/**
 * 乘车人显示列表adapter
 */
public class PassengerShowAdapter extends ArrayAdapter<PassengerObject>{
	
	private int resId;
	
	public PassengerShowAdapter(Context context, int resource, List<PassengerObject> objects) {
		super(context,resource,objects);
		resId = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PassengerObject passengerObject = getItem(position);
		final View view;
		ViewHolder viewHolder;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(resId, null);
			viewHolder = new ViewHolder();
			viewHolder.passengerName = (TextView)view.findViewById(R.id.tvPassengerName);
			viewHolder.iv = (ImageView) view.findViewById(R.id.delete);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		viewHolder.passengerName.setText(passengerObject.getPassengerName());
		// The position is copied at bind time; each rebind installs a new click listener carrying
		// the current position.
		final int index = position;
		viewHolder.iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new DeletePassenger(index).showDeleteDialog();
			}
		});
		
		return view;
	}
	
	class ViewHolder{
		TextView passengerName;
		ImageView iv;
	}
	
	/**
	 * A new instance is made on each tap and owns its dialog and the index to delete, and the
	 * dialog's buttons call back into it.
	 */
	class DeletePassenger{
		private Dialog mDialog;
		private int index;
		public DeletePassenger(int index){
			this.index = index;
		}
		
		
		public void showDeleteDialog(){
			mDialog = AlertUtils.get2BtnsDialog(getContext(),
					R.string.prompt, R.string.msg_passenger_delete,
					R.string.cancel, R.string.ok, onDeletePassengerListener,
					onDeletePassengerListener);
			mDialog.show();
		}
		
		/**
		 * Field initializers run before the constructor body, so this listener already exists when
		 * showDeleteDialog passes it. One listener serves both buttons and tells them apart by
		 * view id.
		 */
		View.OnClickListener onDeletePassengerListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_left:
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					break;
				case R.id.btn_right:
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					GrabTicketSettingActivity.removeItem(index);
					break;
				default:
					break;
				}
			}
		};
	}
}
