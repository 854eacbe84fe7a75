/*
 * Static factories that inflate a layout, fill its text views and buttons, attach the caller's
 * listeners and wrap the view in a Dialog styled FloadDialogTheme; the caller shows and dismisses
 * the returned dialog. Two variants build rows dynamically: the seat chooser from maps of seat
 * data and the normal chooser from a name array with tagged checkboxes. The ListView variant sizes
 * its container against half the screen height.
 */
package com.tellania.yidaticket.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellania.yidaticket.R;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 弹窗辅助类
 */
@SuppressLint("InflateParams")
public class AlertUtils {
	
	/**
	 * @param context	当前窗口activity
	 * @param title		标题
	 * @param message	提示信息
	 * @param btnLeftId	左按钮id
	 * @param btnRightId	右按钮id
	 * @param btnLeftOnClickListener	左按钮点击时间
	 * @param btnRightOnClickListener	右按钮点击事件
	 * @return
	 */
	public static Dialog getTwoButtonAlert(Context context, 
			String title, String message,
			int btnLeftId, int btnRightId,
			OnClickListener btnLeftOnClickListener,
			OnClickListener btnRightOnClickListener) {
		Dialog dialog;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = layoutInflater.inflate(
				R.layout.alert_two_btn, null);
		TextView tvTitle = (TextView) root.findViewById(R.id.tv_title);
		TextView tvMsg = (TextView) root
				.findViewById(R.id.tv_msg);
		Button btnCancel = (Button) root
				.findViewById(R.id.btn_cancel);
		Button btnOk = (Button) root.findViewById(R.id.btn_ok);
		tvTitle.setText(title);
		tvMsg.setText(message);
		// setText(int) looks these up as string resource ids, so a number that is not a resource
		// throws Resources.NotFoundException.
		btnCancel.setText(btnLeftId);
		btnOk.setText(btnRightId);
		// Nothing here dismisses the dialog on click; a listener that should close it has to call
		// dismiss itself.
		btnCancel.setOnClickListener(btnLeftOnClickListener);
		btnOk.setOnClickListener(btnRightOnClickListener);
		
		dialog = new Dialog(context, R.style.FloadDialogTheme);
		dialog.setContentView(root);
		return dialog;
	}
	
	
	public static Dialog getCustomProgressDialog(Context context, String msg) {
		Dialog dialog;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_custom_progress, null, false);
		TextView tvMsg = (TextView)view.findViewById(R.id.tv_msg);
		tvMsg.setText(msg);
		
		dialog = new Dialog(context, R.style.FloadDialogTheme);
		// Touching outside leaves the progress dialog open, while the back key still cancels it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		return dialog;
		
	}
	
	/**
	 * @param context	当前窗口activity
	 * @param titleId	标题id
	 * @param v	视图
	 * @param btnLeftId	左按钮id
	 * @param btnRightId	右按钮id
	 * @param btnLeftOnClickListener	左按钮点击时间
	 * @param btnRightOnClickListener	右按钮点击事件
	 * @return
	 */
	public static Dialog getViewDialog(Context context, 
			int titleId, View v,
			int btnLeftId, int btnRightId,
			OnClickListener btnLeftOnClickListener,
			OnClickListener btnRightOnClickListener) {
		Dialog dialog = null;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = layoutInflater.inflate(R.layout.alert_view, null);
		LinearLayout llView = (LinearLayout) root.findViewById(R.id.ll_view);
		// Only a ListView is resized; any other view keeps the container's layout height.
		if(v instanceof ListView) {
			// 计算ListView高度,最多占屏幕高度一半
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The height measured under UNSPECIFIED specs is treated as one row's height and
			// multiplied by the item count.
			int itemHeight = v.getMeasuredHeight();
			int vHeight = itemHeight * ((ListView) v).getCount();
			// context must be an Activity here, or the cast throws ClassCastException.
			int screenHeightHalf = DensityUtils.getScreen((Activity) context)[1] / 2;
			ViewGroup.LayoutParams lp = llView.getLayoutParams();
			if (screenHeightHalf > vHeight) {
				lp.height = vHeight;
			} else {
				// Too tall: snap down to whole rows, e.g. rows of 100 px, 12 items and a 1920 px
				// screen give half 960, and 960 - 960 % 100 = 900, showing nine rows.
				lp.height = screenHeightHalf - (screenHeightHalf % itemHeight);
			}
			llView.setLayoutParams(lp);
		}
		// Clears whatever the layout put in the container so v is its only child; v must not
		// already have a parent, or addView throws.
		llView.removeAllViews();
		llView.addView(v);
		TextView tvTitle = (TextView) root.findViewById(R.id.tv_title);
		Button btnCancel = (Button) root.findViewById(R.id.btn_cancel);
		Button btnOk = (Button) root.findViewById(R.id.btn_ok);
		tvTitle.setText(titleId);
		btnCancel.setText(btnLeftId);
		btnOk.setText(btnRightId);
		btnCancel.setOnClickListener(btnLeftOnClickListener);
		btnOk.setOnClickListener(btnRightOnClickListener);
		dialog = new Dialog(context, R.style.FloadDialogTheme);
		dialog.setContentView(root);
		return dialog;
	}
	
	/**
	 * Builds one row per map, all sharing onClickListener, which receives the clicked row view; an
	 * empty list gives a dialog with no rows.
	 */
	public static Dialog getChooseSeatDialog(Context context, 
			List<Map<String, String>> seatDetailList, 
			OnClickListener onClickListener) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_choose_seat, null, false);
		LinearLayout llSeats = mFindViewById(view, R.id.ll_seats);
		for (int i = 0; i < seatDetailList.size(); i++) {
			LinearLayout llSeat = (LinearLayout) inflater.inflate(R.layout.item_choose_seat, null);
			TextView tvSeatType = mFindViewById(llSeat, R.id.tv_seat_type);
			TextView tvSeatPrice = mFindViewById(llSeat, R.id.tv_seat_price);
			ImageView ivChooseSeat = mFindViewById(llSeat, R.id.iv_choose_seat);
			View vDivider = mFindViewById(llSeat, R.id.v_divider);
			llSeat.setOnClickListener(onClickListener);
			// Keys other than seatType, seatPrice and isSelected are ignored, and a missing key
			// leaves that view as the layout defines it.
			for (Entry<String, String> entry : seatDetailList.get(i).entrySet()) {
				if (entry.getKey().equals("seatType")) {
					tvSeatType.setText(entry.getValue());
				} else if (entry.getKey().equals("seatPrice")) {
					tvSeatPrice.setText(entry.getValue());
				} else if (entry.getKey().equals("isSelected")) {
					String isSelect = entry.getValue();
					// Boolean.valueOf is true only for "true" in any case, so values like "1" or
					// "yes" show the unselected image.
					if (!TextUtils.isEmpty(isSelect) && Boolean.valueOf(isSelect)) {
						ivChooseSeat.setImageResource(R.drawable.choice_1);
					} else {
						ivChooseSeat.setImageResource(R.drawable.choice_2);
					}
				}
			}
			// The last row drops its divider so no line sits below the final item.
			if (i == seatDetailList.size() - 1) {
				vDivider.setVisibility(View.GONE);
			}
			
			llSeats.addView(llSeat);
		}
		
		Dialog dialog = new Dialog(context, R.style.FloadDialogTheme);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		return dialog;
	}
	
	/**
	 * All texts are resource ids; unlike the progress dialog, touching outside closes this one.
	 */
	public static Dialog get2BtnsDialog(Context ctx, 
			int titleId, int msgId, int leftBtnId, int rightBtnId, 
			OnClickListener leftListener, OnClickListener rightListener) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_two_btn, null, false);
		
		TextView tvTitle = mFindViewById(view, R.id.tv_title);
		TextView tvMsg = mFindViewById(view, R.id.tv_msg);
		Button btnLeft = mFindViewById(view, R.id.btn_left);
		Button btnRight = mFindViewById(view, R.id.btn_right);
		btnLeft.setOnClickListener(leftListener);
		btnRight.setOnClickListener(rightListener);
		
		tvTitle.setText(titleId);
		tvMsg.setText(msgId);
		btnLeft.setText(leftBtnId);
		btnRight.setText(rightBtnId);
		
		Dialog dialog = new Dialog(ctx, R.style.FloadDialogTheme);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		return dialog;
	}
	
	public static Dialog getChooseNormalDialog(Context ctx, String[] nameList, int indexCheck, int type,
			OnCheckedChangeListener onCheckedChangeListener) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_choose_seat, null, false);
		LinearLayout llSeats = mFindViewById(view, R.id.ll_seats);
		
		int len = nameList.length;
		for (int i = 0; i < len; ++i) {
			LinearLayout llNormal = (LinearLayout) inflater.inflate(R.layout.item_choose_normal, null);
			TextView tvTypeNm = mFindViewById(llNormal, R.id.tv_type_name);
			CheckBox cbChecked = mFindViewById(llNormal, R.id.cb_checked);
			View vDivider = mFindViewById(llNormal, R.id.v_divider);
			tvTypeNm.setText(nameList[i]);
			// Checked state is set before the listener is attached, so building the dialog does
			// not fire onCheckedChanged; an indexCheck outside 0..len-1 leaves every box
			// unchecked.
			cbChecked.setChecked(i == indexCheck);
			// The type and index tags let one shared listener tell which list and row changed.
			cbChecked.setTag(R.id.tag_type, type);
			cbChecked.setTag(R.id.tag_index, i);
			cbChecked.setOnCheckedChangeListener(onCheckedChangeListener);
			if (i == len - 1) {
				vDivider.setVisibility(View.GONE);
			}
			// 类型为2时不显示第3项
			if ((2 == type) && (2 == i)) {
				// The skipped row is built and wired but never added, so it cannot be clicked;
				// e.g. type 2 with four names shows indexes 0, 1 and 3.
				continue;
			}
			llSeats.addView(llNormal);
		}
		
		Dialog dialog = new Dialog(ctx, R.style.FloadDialogTheme);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		return dialog;
	}
	
	
	/**
	 * Casts to whatever type the assignment expects; a wrong type fails with ClassCastException at
	 * the caller, not here.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T mFindViewById(View view, int viewId) {
		return (T) view.findViewById(viewId);
	}
}
