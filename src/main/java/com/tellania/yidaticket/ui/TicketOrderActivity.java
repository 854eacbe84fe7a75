/*
 * Shows an order screen for one train ticket, fetches a verify-code image through an
 * ITicketManager loaded by MyClassLoader, and submits the order for the passengers shown in the
 * screen's rows. init reads the ticket and the mode from the launching Intent, fills the header
 * and the passenger rows, then starts the first code fetch. The manager answers through
 * handleVerifyCodeResult and handleTicketOrderResult, which only post messages to mHandler, and
 * mHandler makes the view changes. mTask records which request is running, so that closing the
 * progress dialog can interrupt it. The rows in llPassengers, not mPassengerList alone, decide who
 * is submitted.
 */
package com.tellania.yidaticket.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.core.ITicketOrderResult;
import com.tellania.yidaticket.core.IVerifyCodeResult;
import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.model.Ticket;
import com.tellania.yidaticket.model.TicketPrice;
import com.tellania.yidaticket.service.YiDaService;
import com.tellania.yidaticket.utils.AlertUtils;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.KeyBoardUtils;
import com.tellania.yidaticket.utils.MyClassLoader;
import com.tellania.yidaticket.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketOrderActivity extends BaseActivity implements View.OnClickListener,DialogInterface.OnDismissListener,
																 IVerifyCodeResult,ITicketOrderResult{

	/**
	 * Intent extra key. When true, the screen shows the passengers passed in as read-only rows and
	 * hides the add-passenger control.
	 */
	public static final String FROM_GRAB_TICKET = "from_grab_ticket"; // 从抢票过来
	
	
	/**
	 * Key used both to read the task object from the launching Intent and to hand it on to
	 * YiDaService after a successful order.
	 */
	public static final String PARAM_TASK = "param_task";
	
	
	/**
	 * Values of mTask. onDismiss maps each one to the matching interrupt call on the ticket
	 * manager, and 0 means there is nothing to interrupt.
	 */
	public static final int TASK_VERIFY_CODE = 975105; // 获取验证码
	public static final int TASK_VERIFY_CODE_REFRESH = 975106; // 刷新验证码
	public static final int TASK_TICKET_ORDER = 975107; // 提交订单
	
	
	/**
	 * The what codes of messages handled by mHandler. The two result callbacks post the refresh
	 * and commit codes.
	 */
	public static final int ACTION_REFRESH_CODE_SUCCESS = 1044737;  // 刷新验证码成功
	public static final int ACTION_REFRESH_CODE_FAILURE = 1044738;  // 刷新验证码失败
	public static final int ACTION_HAVE_UNTREATED_ORDER = 1044739;  // 您有未处理的订单
	public static final int ACTION_COMMIT_ORDER_SUCCESS = 1044740;  // 提交订单成功
	public static final int ACTION_COMMIT_ORDER_FAILURE = 1044741;  // 提交订单失败
	
	/**
	 * Request code passed to startActivityForResult for the passenger picker and checked again in
	 * onActivityResult.
	 */
	public static final int REQUEST_PASSENGERS = 1044993; // 所添加的乘车人页面请求常量

	private LayoutInflater mInflater;
	
	private LinearLayout llBtnBack;
	private TextView tvTrainCode;
	private TextView tvTrainDate;
	private TextView tvLeaveStation;
	private TextView tvArriveStation;
	private TextView tvLeaveTime;
	private TextView tvArriveTime;
	private View vAddUpDivider;
	private LinearLayout llAddPassenger;
	private LinearLayout llPassengers;
	private EditText etVerifyCode;
	private ImageView ivVerifyCode;
	private TextView tvVerifyCodeRefreshing;
	private Button btnCommitOrder;
	
	
	/**
	 * Passengers known to the screen. getCommitPassengerList looks rows up here by name, so a row
	 * whose name is not in this list is left out of the order.
	 */
	private List<PassengerObject> mPassengerList = new ArrayList<PassengerObject>();
	
	private List<String> mTicketTypeList = new ArrayList<String>(); // 票种类型列表
	/**
	 * One label plus colon for each seat class. Indices 0 to 9 are added in a fixed order in init
	 * and index 10 is added from the ticket, and getSeatTypeList reads them by these indices.
	 */
	private List<String> mSeatList = new ArrayList<String>(); // 座位类型列表
	
	/**
	 * The text a seat count holds when that class has no seats. processSeatType skips such
	 * classes.
	 */
	private String mNo;
	private String mUnknown;
	
	/**
	 * Compared with the last verify-code error so that refreshVerifyCode can fall back to a full
	 * fetch.
	 */
	private String mInitDynamicFailure = "";
	/**
	 * An order failure message equal to this text sends the user back to MainActivity with Logout
	 * set.
	 */
	private String mThirdParty = "";
	
	private boolean mFromGrabTicket; // 是否是从抢票下单
	private String mSeatType; // 用户所选择的座位类型
	private String mTicketPrice; // 用户所选择的车票价格
	private Ticket mTicket; // 要下单的车票
	/**
	 * Set only in grab mode and forwarded to YiDaService on success. Otherwise it stays null.
	 */
	private Serializable mTaskObject;
	
	private int mTask; // 任务标识
	private String mVerifyCodeErrorMsg = "";
	private int mVerifyCodeFailureCount; // 连续获取验证码失败的次数，超过2次则关闭页面
	
	/**
	 * The single dialog this screen manages: the progress dialog, a two-button prompt or the seat
	 * chooser. Each new dialog replaces the reference.
	 */
	private Dialog mDialog;
	
	/**
	 * Assigned in init before initVerifyCode runs. Every request and every interrupt goes through
	 * this object.
	 */
	private ITicketManager mTicketManager = null;
	
	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the activity.
	 * The result callbacks post here instead of touching views themselves.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_REFRESH_CODE_SUCCESS: {
				// A success clears the failure streak and the saved error, so the next
				// refreshVerifyCode takes the refresh path, not the full fetch.
				mVerifyCodeFailureCount = 0;
				mVerifyCodeErrorMsg = "";
				byte[] byteCodes = (byte[])msg.obj;
				// decodeByteArray returns null when the bytes do not form an image. That case
				// shows the tap-to-refresh text instead of a blank image.
				Bitmap bm = BitmapFactory.decodeByteArray(byteCodes, 0, byteCodes.length);
		        if (bm != null) {
		        	ivVerifyCode.setVisibility(View.VISIBLE);
					tvVerifyCodeRefreshing.setVisibility(View.GONE);
					ivVerifyCode.setImageBitmap(bm);
		        } else {
		        	ivVerifyCode.setVisibility(View.GONE);
					tvVerifyCodeRefreshing.setVisibility(View.VISIBLE);
					tvVerifyCodeRefreshing.setText(R.string.verify_code_refresh);
					showToast(R.string.toast_obtain_verify_code_again, Toast.LENGTH_LONG);
		        }
			}
				break;
			case ACTION_REFRESH_CODE_FAILURE: {
				// Counts failures in a row. A success resets it, so the third consecutive failure
				// (mVerifyCodeFailureCount reaches 3) closes the page.
				mVerifyCodeFailureCount++;
				mVerifyCodeErrorMsg = (String) msg.obj;
				ivVerifyCode.setVisibility(View.GONE);
				tvVerifyCodeRefreshing.setVisibility(View.VISIBLE);
				tvVerifyCodeRefreshing.setText(R.string.verify_code_refresh);
				showToast(R.string.toast_obtain_verify_code_again, Toast.LENGTH_LONG);
				if (mVerifyCodeFailureCount > 2) {
					mVerifyCodeFailureCount = 0;
					finish();
				}
			}
				break;
			case ACTION_HAVE_UNTREATED_ORDER:
				if (mDialog != null && mDialog.isShowing()) { //确定关闭等待对话框
					// The listener is removed before dismissing, so onDismiss does not interrupt a
					// request that has already answered.
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				// This activity is passed as the listener. Its onClick closes the dialog on
				// btn_left and also opens MainActivity on btn_right. mTask is reset so that
				// closing this prompt interrupts nothing.
				mDialog = AlertUtils.get2BtnsDialog(TicketOrderActivity.this, R.string.prompt, R.string.msg_handle_untreated_order, R.string.back, R.string.handle, TicketOrderActivity.this, TicketOrderActivity.this);
				mDialog.show();
				mTask = 0;
				break;
			case ACTION_COMMIT_ORDER_SUCCESS:
				mVerifyCodeFailureCount = 0;
				if (mDialog != null && mDialog.isShowing()) { //确定关闭等待对话框
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				Intent iMain = new Intent(TicketOrderActivity.this, MainActivity.class);
				// The same Navigate value 2 is sent on every MainActivity hop from this screen.
				iMain.putExtra("Navigate", 2);
        		startActivity(iMain);
				finish();
				break;
			case ACTION_COMMIT_ORDER_FAILURE: {
				if (mDialog != null && mDialog.isShowing()) { //确定关闭等待对话框
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				String message = (String) msg.obj;
				// A randCodeError reply loads a new image, reopens the keyboard on the code field
				// and replaces the raw message with readable text. A not-enough-tickets message
				// only reloads the image.
				if (TextUtils.equals(message, "randCodeError")) {
					refreshVerifyCode();
	            	KeyBoardUtils.openKeybord(etVerifyCode, TicketOrderActivity.this);
					message = getString(R.string.wrong_rand_code);
				} else if (message.contains(getString(R.string.no_enough_ticket))) {
					refreshVerifyCode();
				} else if (TextUtils.equals(message, mThirdParty)) {
					message = getString(R.string.toast_login_in_again);
					Intent iLogin = new Intent(TicketOrderActivity.this, MainActivity.class);
					iLogin.putExtra("Navigate", 2);
					iLogin.putExtra("Logout", true);
					startActivity(iLogin);
					finish();
				}
				// Any other message is shown unchanged.
				showToast(message, Toast.LENGTH_LONG);
			}
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_ticket_order;
	}

	@Override
	protected void findView() {
		llBtnBack = mFindViewById(R.id.ll_btn_back);
		tvTrainCode = mFindViewById(R.id.tv_train_code);
		tvTrainDate = mFindViewById(R.id.tv_train_date);
		tvLeaveStation = mFindViewById(R.id.tv_leave_station);
		tvArriveStation = mFindViewById(R.id.tv_arrive_station);
		tvLeaveTime = mFindViewById(R.id.tv_leave_time);
		tvArriveTime = mFindViewById(R.id.tv_arrive_time);
		vAddUpDivider = mFindViewById(R.id.v_add_up_divider);
		llAddPassenger = mFindViewById(R.id.ll_add_passenger);
		llPassengers = mFindViewById(R.id.ll_passengers);
		etVerifyCode = mFindViewById(R.id.et_verify_code);
		ivVerifyCode = mFindViewById(R.id.iv_verify_code);
		tvVerifyCodeRefreshing = mFindViewById(R.id.tv_verify_code_refreshing);
		btnCommitOrder = mFindViewById(R.id.btn_commit_order);
	}

	@Override
	protected void setListener() {
		llBtnBack.setOnClickListener(this);
		llAddPassenger.setOnClickListener(this);
		ivVerifyCode.setOnClickListener(this);
		tvVerifyCodeRefreshing.setOnClickListener(this);
		btnCommitOrder.setOnClickListener(this);
	}

	@Override
	protected void init() {
		// Both texts are compared later with messages that come back from the ticket manager.
		mInitDynamicFailure = getString(R.string.ticket_init_failure);
		mThirdParty = getString(R.string.third_party);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		String ticketType = getString(R.string.passenger_type_adult);
		mTicketTypeList.add(ticketType);
		ticketType = getString(R.string.passenger_type_child);
		mTicketTypeList.add(ticketType);
		ticketType = getString(R.string.passenger_type_student);
		mTicketTypeList.add(ticketType);
		ticketType = getString(R.string.passenger_type_disability);
		mTicketTypeList.add(ticketType);
		
		// Each seat label ends with the colon so that getSeatTypeList can append a price and split
		// it back apart. The ten adds below must keep this order to match indices 0 to 9 there.
		String colon = getString(R.string.colon);
		String seat = getString(R.string.seat_type_swz) + colon;
		mSeatList.add(seat);
		seat = getString(R.string.seat_type_tz) + colon;
		mSeatList.add(seat);
		seat = getString(R.string.seat_type_zy) + colon;
		mSeatList.add(seat);
		seat = getString(R.string.seat_type_ze) + colon;
		mSeatList.add(seat);
		seat = getString(R.string.seat_type_gr) + colon;
		mSeatList.add(seat);
		seat = getString(R.string.seat_type_rw) + colon;
		mSeatList.add(seat);
		seat = getString(R.string.seat_type_yw) + colon;
		mSeatList.add(seat);
		seat = getString(R.string.seat_type_rz) + colon;
		mSeatList.add(seat);
		seat = getString(R.string.seat_type_yz) + colon;
		mSeatList.add(seat);
		seat = getString(R.string.seat_type_wz) + colon;
		mSeatList.add(seat);
		
		mNo = getString(R.string.no);
		mUnknown = getString(R.string.unknown);
		
		Intent intent = getIntent();
		// init reads the ticket without a null check, so the launching Intent must carry it.
		mTicket = intent.getParcelableExtra(TicketQueryActivity.KEY_TICKET);
		// Index 10, the other seat class, uses the ticket's own description when it has one,
		// otherwise the generic label.
		if (mTicket.getTicketPrice() != null && !TextUtils.isEmpty(mTicket.getTicketPrice().getQtSeatDesc())) {
			seat = mTicket.getTicketPrice().getQtSeatDesc() + colon;
		} else {
			seat = getString(R.string.seat_type_qt) + colon;
		}
		mSeatList.add(seat);
		mFromGrabTicket = intent.getBooleanExtra(FROM_GRAB_TICKET, false);
		if (mFromGrabTicket) {
			mTaskObject = intent.getSerializableExtra(PARAM_TASK);
			// In grab mode the passengers arrive with their seat types already set and are shown
			// read-only.
			mPassengerList = (List<PassengerObject>) intent.getSerializableExtra("passengers");
			initPassenger(mPassengerList, true);
			vAddUpDivider.setVisibility(View.GONE);
			llAddPassenger.setVisibility(View.GONE);
		} else {
			mSeatType = intent.getStringExtra("seatType");
			// The incoming seat type may be label, colon, price. Only the part before the colon is
			// kept, so such a value becomes just the label.
			if (mSeatType.contains(colon)) {
				mSeatType = mSeatType.split(colon)[0];
			}
			mTicketPrice = intent.getStringExtra("ticketPrice");
			if (TextUtils.equals(mTicketPrice, getString(R.string.unknown))) {
				mTicketPrice = mUnknown;
			}
			vAddUpDivider.setVisibility(View.VISIBLE);
			llAddPassenger.setVisibility(View.VISIBLE);
		}
		
		String trainDate = mTicket.getTrainDate();
		
		// The date string is read as four digits of year, two digits of month, and the remainder
		// as the day.
		int year = Integer.parseInt(trainDate.substring(0, 4));
		
		int month = Integer.parseInt(trainDate.substring(4, 6));
		
		int day = Integer.parseInt(trainDate.substring(6, trainDate.length()));
		
		// GregorianCalendar counts months from 0, hence month - 1. The DAY_OF_WEEK value is then
		// passed to Utils.getDayOfWeek.
		GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day);
		int week = calendar.get(GregorianCalendar.DAY_OF_WEEK);
		
		String formattedTrainDate = String.format(getString(R.string.format_query_ticket_date), 
							year, Utils.formatNumber(month), 
							Utils.formatNumber(day), 
							Utils.getDayOfWeek(week));
		
		String fromStationName = mTicket.getFromStationName();
		String toStationName = mTicket.getToStationName();
		
		// 站名越长，字号越小
		if (fromStationName.length() <= 4 && toStationName.length() <= 4) {
			if (fromStationName.length() <= 2 && toStationName.length() <= 2) {
				tvLeaveStation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
				tvArriveStation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			} else {
				tvLeaveStation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
				tvArriveStation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
			}
		} else {
			tvLeaveStation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tvArriveStation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		tvTrainCode.setText(mTicket.getTrainCode());
		tvTrainDate.setText(formattedTrainDate);
		tvLeaveStation.setText(fromStationName);
		tvArriveStation.setText(toStationName);
		tvLeaveTime.setText(mTicket.getStartTime());
		tvArriveTime.setText(mTicket.getArriveTime());
		
		// The manager is looked up by a class-name constant and must exist before initVerifyCode
		// calls it below.
		mTicketManager = MyClassLoader.getClassInstance(Constants.CLASS_TICKETMANAGER);
		
		initVerifyCode();
	}
	
	private void initPassenger(List<PassengerObject> passengerList, boolean isFromGrabTicket) {
		
		// Old rows are dropped, so each call rebuilds the whole list and loses any seat change
		// made on the previous rows.
		llPassengers.removeAllViewsInLayout();
		
		for (PassengerObject passenger : passengerList) {
			LinearLayout llPassengerAdd = (LinearLayout) mInflater.inflate(R.layout.item_passenger_add, llPassengers, false);
			RelativeLayout rlChooseSeatType = (RelativeLayout) llPassengerAdd.findViewById(R.id.rl_choose_seat_type);
			TextView tvPassengerName = (TextView) llPassengerAdd.findViewById(R.id.tv_passenger_name);
			TextView tvSeatType = (TextView) llPassengerAdd.findViewById(R.id.tv_seat_type);
			TextView tvTicketPrice = (TextView) llPassengerAdd.findViewById(R.id.tv_ticket_price);
			ImageView ivChooseSeat = (ImageView) llPassengerAdd.findViewById(R.id.iv_choose_seat);
			ImageView ivDeletePassenger = (ImageView) llPassengerAdd.findViewById(R.id.ib_delete_passenger);
			
			// Grab-mode rows get no listeners, so their seat and passenger cannot be changed here.
			// Normal rows register this activity for seat choice and delete, with the row itself
			// stored as the delete icon's tag.
			if (isFromGrabTicket) {
				rlChooseSeatType.setBackgroundColor(getResources().getColor(R.color.color_item_btn_normal));
				ivChooseSeat.setVisibility(View.INVISIBLE);
				ivDeletePassenger.setVisibility(View.INVISIBLE);
			} else {
				rlChooseSeatType.setBackgroundResource(R.drawable.item_btn_selector);
				ivChooseSeat.setVisibility(View.VISIBLE);
				ivDeletePassenger.setVisibility(View.VISIBLE);
				rlChooseSeatType.setOnClickListener(this);
				ivDeletePassenger.setOnClickListener(this);
				ivDeletePassenger.setTag(llPassengerAdd);
			}
			
			tvPassengerName.setText(passenger.getPassengerName());
			// In normal mode every row starts with the seat type chosen on the previous screen.
			if (isFromGrabTicket) {
				tvSeatType.setText(passenger.getSeatType());
			} else {
				tvSeatType.setText(mSeatType);
			}
			// Every row shows the same mTicketPrice.
			tvTicketPrice.setText(mTicketPrice);
			llPassengers.addView(llPassengerAdd);
		}
	}

	@SuppressLint("CutPasteId")
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_btn_back:
			finish();
			break;
		case R.id.iv_verify_code:
		case R.id.tv_verify_code_refreshing:
			String verifyCodeRefreshing = getString(R.string.verify_code_refreshing);
			// A tap while the refreshing text is visible does nothing, so a tap during a fetch
			// starts no second fetch.
			if (tvVerifyCodeRefreshing.getVisibility() == View.VISIBLE && TextUtils.equals(tvVerifyCodeRefreshing.getText().toString(), verifyCodeRefreshing)) {
				break;
			}
			refreshVerifyCode();
			break;
		case R.id.ll_add_passenger:
			intent = new Intent(this, SelectPassengerActivity.class);
			// The current rows, with the seat types written back by getCommitPassengerList, are
			// sent to the selection screen.
			intent.putExtra("listPassenger", (Serializable) getCommitPassengerList());
			startActivityForResult(intent,REQUEST_PASSENGERS);
			break;
		case R.id.btn_commit_order:
			commitOrder();
			break;
		// btn_left and btn_right come from the untreated-order prompt, which takes this activity
		// as its listener. btn_right opens MainActivity but does not finish this screen.
		case R.id.btn_left:
			if (mDialog != null && mDialog.isShowing()) { //确定关闭等待对话框
				mDialog.setOnDismissListener(null);
				mDialog.dismiss();
			}
			break;
		case R.id.btn_right:
			if (mDialog != null && mDialog.isShowing()) { //确定关闭等待对话框
				mDialog.setOnDismissListener(null);
				mDialog.dismiss();
			}
			Intent iMain = new Intent(this, MainActivity.class);
			iMain.putExtra("Navigate", 2);
    		startActivity(iMain);
			break;
		// A row of the seat dialog. It writes the chosen type and price into the TextViews saved
		// by the rl_choose_seat_type branch, so that branch must run first.
		case R.id.ll_choose_seat:
			TextView tvSeatType = (TextView) v.findViewById(R.id.tv_seat_type);
			TextView tvSeatPrice = (TextView) v.findViewById(R.id.tv_seat_price);
			ImageView ivChooseSeat = (ImageView) v.findViewById(R.id.iv_choose_seat);
			ivChooseSeat.setImageResource(R.drawable.choice_1);
			if (mDialog != null && mDialog.isShowing()) { //确定关闭等待对话框
				mDialog.setOnDismissListener(null);
				mDialog.dismiss();
			}
			tvSeatTypeBefore.setText(tvSeatType.getText());
			tvTicketPriceBefore.setText(tvSeatPrice.getText());
			break;
		case R.id.rl_choose_seat_type:
			tvSeatTypeBefore = (TextView) v.findViewById(R.id.tv_seat_type);
			tvTicketPriceBefore = (TextView) v.findViewById(R.id.tv_ticket_price);
			// The row's current seat text is passed so that getSeatTypeList can mark it as
			// selected.
			mDialog = AlertUtils.getChooseSeatDialog(this, getSeatTypeList(mTicket, tvSeatTypeBefore.getText().toString()), this);
			mDialog.show();
			mTask = 0;
			break;
		case R.id.ib_delete_passenger:
			// The row view was stored as the icon's tag in initPassenger. It is kept in vPassenger
			// for the confirm listener.
			vPassenger = (View) v.getTag();
			mDialog = AlertUtils.get2BtnsDialog(this, R.string.prompt, R.string.msg_passenger_delete, R.string.cancel, R.string.ok, onDeletePassengerListener, onDeletePassengerListener);
			mDialog.show();
			mTask = 0;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shared between the click that opens a dialog and the click that closes it. They hold the
	 * last row that was tapped.
	 */
	TextView tvSeatTypeBefore = null,tvTicketPriceBefore = null;
	View vPassenger = null;
	
	/**
	 * Confirming removes only the row. mPassengerList keeps the passenger, but
	 * getCommitPassengerList reads the rows, so that passenger is no longer submitted.
	 */
	View.OnClickListener onDeletePassengerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left:
				if (mDialog != null && mDialog.isShowing()) { //确定关闭等待对话框
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				break;
			case R.id.btn_right:
				if (mDialog != null && mDialog.isShowing()) { //确定关闭等待对话框
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				if (vPassenger != null) {
					llPassengers.removeView(vPassenger);
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PASSENGERS:
			// Any other result code leaves the rows as they are. A selection replaces
			// mPassengerList and rebuilds the rows in normal mode.
			if (SelectPassengerActivity.RESULIT_CODE_SELECT_PASSENGER == resultCode) {
				mPassengerList = (List<PassengerObject>) data.getSerializableExtra(SelectPassengerActivity.KEY_RESULIT_SELECT_PASSENGER);
				initPassenger(mPassengerList, false);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 第一次获取验证码
	 */
	private void initVerifyCode() {
		// When checkNetwork fails, nothing changes here.
		if (checkNetwork()) {
			ivVerifyCode.setVisibility(View.GONE);
			tvVerifyCodeRefreshing.setVisibility(View.VISIBLE);
			tvVerifyCodeRefreshing.setText(R.string.verify_code_refreshing);
			// The input is cleared because a new image is being requested.
			etVerifyCode.setText("");
			
			mTask = TASK_VERIFY_CODE;
			mTicketManager.execVerifyCode(TicketOrderActivity.this);
		}
	}
	
	/**
	 * 重新获取验证码
	 */
	private void refreshVerifyCode() {
		if (checkNetwork()) {
			ivVerifyCode.setVisibility(View.GONE);
			tvVerifyCodeRefreshing.setVisibility(View.VISIBLE);
			tvVerifyCodeRefreshing.setText(R.string.verify_code_refreshing);
			etVerifyCode.setText("");
			
			// After an error that matches the init-failure text, the full fetch is repeated. Any
			// other state uses the refresh call.
			if (TextUtils.equals(mInitDynamicFailure, mVerifyCodeErrorMsg)) {
				mTask = TASK_VERIFY_CODE;
				mTicketManager.execVerifyCode(TicketOrderActivity.this);
			} else {
				mTask = TASK_VERIFY_CODE_REFRESH;
				mTicketManager.execVerifyCodeRefresh(TicketOrderActivity.this);
			}
		}
	}
	
	/**
	 * 提交下单
	 */
	private void commitOrder() {
		if (checkNetwork()) {
			String verifyCode = etVerifyCode.getText().toString().trim();
			
			// The checks run in order: at least one row, a non-empty code, then exactly four
			// characters after trim. For example, " ab1 " trims to three characters and is
			// rejected.
			if (llPassengers.getChildCount() < 1) {
				showToast(R.string.toast_please_select_passenger, Toast.LENGTH_SHORT);
			} else if (TextUtils.isEmpty(verifyCode)) { // 空验证码
				showToast(R.string.empty_rand_code, Toast.LENGTH_SHORT);
				etVerifyCode.setText("");
            	KeyBoardUtils.openKeybord(etVerifyCode, TicketOrderActivity.this);
			} else if (verifyCode.length() != 4) { // 验证格式错误
				showToast(R.string.wrong_rand_code_format, Toast.LENGTH_SHORT);
				etVerifyCode.setText("");
            	KeyBoardUtils.openKeybord(etVerifyCode, TicketOrderActivity.this);
			} else {
				mDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.msg_commit_order));
				// Only this progress dialog registers onDismiss here. If it closes before a result
				// arrives, mTask makes onDismiss interrupt the order.
				mDialog.setOnDismissListener(this);
				mDialog.show();
				
				// mTask is set before the request starts so that a dismiss at any point after this
				// finds it.
				mTask = TASK_TICKET_ORDER;
				
				mTicketManager.execTicketOrder(mTicket.getTrainCode(), verifyCode, getCommitPassengerList(), TicketOrderActivity.this);
			}
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Interrupts the request named by mTask. Paths that dismiss after a result remove this
		// listener first, and prompts reset mTask to 0.
		switch (mTask) {
		case TASK_VERIFY_CODE:
			mTicketManager.interruptVerifyCode();
			break;
		case TASK_VERIFY_CODE_REFRESH:
			mTicketManager.interruptVerifyCodeRefresh();
			break;
		case TASK_TICKET_ORDER:
			mTicketManager.interruptTicketOrder();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void handleVerifyCodeResult(boolean isSuccess, byte[] byteCodes, String message) {
		// Called when the manager answers. Success posts the image bytes and failure posts the
		// message text.
		if (isSuccess) {
			mHandler.obtainMessage(TicketOrderActivity.ACTION_REFRESH_CODE_SUCCESS, byteCodes).sendToTarget();
        } else {
        	mHandler.obtainMessage(TicketOrderActivity.ACTION_REFRESH_CODE_FAILURE, message).sendToTarget();
        }
	}
	
	@Override
	public void handleTicketOrderResult(boolean isSuccess, String message) {
		if (isSuccess) {
			// On success YiDaService is started first, then the UI message is posted, then an
			// analytics event is logged whose name depends on the mode.
			Intent iYiDaService = new Intent(this, YiDaService.class);
			iYiDaService.putExtra("msgType", YiDaService.ACTION_TYPE_ORDER_SUCCESS);
			iYiDaService.putExtra(PARAM_TASK, mTaskObject);
			startService(iYiDaService);
			mHandler.obtainMessage(TicketOrderActivity.ACTION_COMMIT_ORDER_SUCCESS, message).sendToTarget();
			if (mFromGrabTicket) {
				MobclickAgent.onEvent(this, "grab_ok");
			} else {
				MobclickAgent.onEvent(this, "order_ok");
			}
        } else {
        	mHandler.obtainMessage(TicketOrderActivity.ACTION_COMMIT_ORDER_FAILURE, message).sendToTarget();
        	if (mFromGrabTicket) {
				MobclickAgent.onEvent(this, "grab_ng");
			} else {
				MobclickAgent.onEvent(this, "order_ng");
			}
        }
	}
	
	/**
	 * 获取用户所提交的乘车人
	 */
	private List<PassengerObject> getCommitPassengerList() {
		// Builds the order list from the visible rows in display order. Each row's name picks the
		// first passenger with that name in mPassengerList, and that passenger's seat type is
		// overwritten with the row's text. Rows with no match are skipped, and two rows with the
		// same name add the same object twice.
		List<PassengerObject> commitPassengerList = new ArrayList<PassengerObject>();
		String tempPassengerName, tempSeatType;
		for (int i = 0; i < llPassengers.getChildCount(); i++) {
			View vChild = llPassengers.getChildAt(i);
			TextView tvPassengerName = (TextView) vChild.findViewById(R.id.tv_passenger_name);
			TextView tvSeatType = (TextView) vChild.findViewById(R.id.tv_seat_type);
			tempPassengerName = tvPassengerName.getText().toString();
			tempSeatType = tvSeatType.getText().toString();
			for (PassengerObject passenger : mPassengerList) {
				if (TextUtils.equals(tempPassengerName, passenger.getPassengerName())) {
					passenger.setSeatType(tempSeatType);
					commitPassengerList.add(passenger);
					break;
				}
			}
		}
		return commitPassengerList;
	}
	
	/**
	 * Returns one map per seat class that has seats, with the keys seatType, seatPrice and
	 * isSelected, for the seat chooser dialog.
	 */
	public List<Map<String, String>> getSeatTypeList(Ticket ticket, String seatType) {
		List<Map<String, String>> seatTypeList = new ArrayList<Map<String, String>>();
		TicketPrice ticketPrice = ticket.getTicketPrice();
		StringBuffer stringBuffer = new StringBuffer("");
		// Without price data every price becomes the unknown text, so each label still has a value
		// after its colon.
		if (ticketPrice == null) {
			ticketPrice = new TicketPrice();
			ticketPrice.setSwzPrice(mUnknown);
			ticketPrice.setTzPrice(mUnknown);
			ticketPrice.setZyPrice(mUnknown);
			ticketPrice.setZePrice(mUnknown);
			ticketPrice.setGrPrice(mUnknown);
			ticketPrice.setRwPrice(mUnknown);
			ticketPrice.setYwPrice(mUnknown);
			ticketPrice.setRzPrice(mUnknown);
			ticketPrice.setYzPrice(mUnknown);
			ticketPrice.setWzPrice(mUnknown);
			ticketPrice.setQtPrice(mUnknown);
			ticketPrice.setQtSeatDesc(getString(R.string.seat_type_qt));
		}
		// Each available class appends label, colon, price and a comma. For example, if only
		// indices 3 and 8 have seats, the buffer holds two such entries.
		processSeatType(ticket.getSwzNum(), mSeatList.get(0) + ticketPrice.getSwzPrice() + ",", stringBuffer);// 商务座
		processSeatType(ticket.getTzNum(), mSeatList.get(1) + ticketPrice.getTzPrice() + ",", stringBuffer);// 特等座
		processSeatType(ticket.getZyNum(), mSeatList.get(2) + ticketPrice.getZyPrice() + ",", stringBuffer);// 一等座
		processSeatType(ticket.getZeNum(), mSeatList.get(3) + ticketPrice.getZePrice() + ",", stringBuffer);// 二等座
		processSeatType(ticket.getGrNum(), mSeatList.get(4) + ticketPrice.getGrPrice() + ",", stringBuffer);// 高级软卧
		processSeatType(ticket.getRwNum(), mSeatList.get(5) + ticketPrice.getRwPrice() + ",", stringBuffer);// 软卧
		processSeatType(ticket.getYwNum(), mSeatList.get(6) + ticketPrice.getYwPrice() + ",", stringBuffer);// 硬卧
		processSeatType(ticket.getRzNum(), mSeatList.get(7) + ticketPrice.getRzPrice() + ",", stringBuffer);// 软座
		processSeatType(ticket.getYzNum(), mSeatList.get(8) + ticketPrice.getYzPrice() + ",", stringBuffer);// 硬座
		processSeatType(ticket.getWzNum(), mSeatList.get(9) + ticketPrice.getWzPrice() + ",", stringBuffer);// 无座
		processSeatType(ticket.getQtNum(), mSeatList.get(10) + ticketPrice.getQtPrice() + ",", stringBuffer);// 其他
		
		String colon = getString(R.string.colon);
		// Splitting on commas and then on the colon recovers each type and price pair. isSelected
		// is "true" only for the entry whose type equals the seatType argument.
		String[] arraySeats = stringBuffer.toString().split(",");
		String tempSeatType, tempSeatPrice;
		for (int i = 0; i < arraySeats.length; i++) {
			Map<String, String> mapSeatType = new HashMap<String, String>();
            tempSeatType = arraySeats[i].split(colon)[0];
            tempSeatPrice = arraySeats[i].split(colon)[1];
			mapSeatType.put("seatType", tempSeatType);
			mapSeatType.put("seatPrice", tempSeatPrice);
			if (TextUtils.equals(seatType, tempSeatType)) {
				mapSeatType.put("isSelected", String.valueOf(true));
			} else {
				mapSeatType.put("isSelected", String.valueOf(false));
			}
			seatTypeList.add(mapSeatType);
		}
		return seatTypeList;
	}
	
	public void processSeatType(String seatNum, String value, StringBuffer stringBuffer) {
		// A class is listed only when its count is non-empty and differs from mNo.
		if (!TextUtils.isEmpty(seatNum) && !TextUtils.equals(mNo, seatNum)) {
			stringBuffer.append(value);
		}
	}
	
	@Override
	protected void onDestroy() {
		// All three requests are interrupted, whatever mTask holds.
		mTicketManager.interruptVerifyCode();
		mTicketManager.interruptVerifyCodeRefresh();
		mTicketManager.interruptTicketOrder();
		super.onDestroy();
	}
}
