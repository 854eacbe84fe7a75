/*
 * Shows the trains with tickets left between two stations on one day. The user can step the day
 * back or forward, expand a train to load its seat prices, and then either open an order or pass
 * the train to the grab-ticket setup screen. Requests go through an ITicketManager loaded by
 * MyClassLoader, and its result callbacks are turned into mHandler messages, so retries, dialogs
 * and list updates all run on the main thread. One shared mDialog serves as the wait dialog for
 * every task, and mTask tells onDismiss which task to interrupt if that dialog is cancelled. Each
 * ticket query pauses GrabTicketManager, and the query result or a cancelled dialog resumes it.
 */
package com.tellania.yidaticket.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.adapter.TicketQueryAdapter;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.core.ITicketOperateResult;
import com.tellania.yidaticket.core.ITicketPriceResult;
import com.tellania.yidaticket.core.ITicketQueryResult;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.model.Ticket;
import com.tellania.yidaticket.model.TicketPrice;
import com.tellania.yidaticket.model.TicketQueryParam;
import com.tellania.yidaticket.service.GrabTicketManager;
import com.tellania.yidaticket.utils.AlertUtils;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;
import com.tellania.yidaticket.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * @description 余票查询页面
 */
public class TicketQueryActivity extends BaseActivity implements
		View.OnClickListener, DialogInterface.OnDismissListener, ITicketQueryResult,
		ITicketPriceResult, ITicketOperateResult {
	// 标题栏
	private RelativeLayout rlTitle;
	private LinearLayout llBtnBack;
	// 重新加载
	private LinearLayout llBtnRefresh;
	private TextView tvTitle;
	private TextView tvTrainDate;
	private ImageView ibBeforeDay;
	private ImageView ibNextDay;
	private ListView lvTicket;
	private View vDividerBottom;
	// 车票查询参数
	private TicketQueryParam mTicketQueryParam;
	// 车票列表
	private List<Ticket> mTicketList = new ArrayList<Ticket>();

	/**
	 * Rebuilt on every shown result, because the appointment flag and the remaining time are fixed
	 * when the adapter is created.
	 */
	private TicketQueryAdapter mTicketQueryAdapter;
	// 查询日期
	private long mMillisQueryDate;
	// 预售期
	private int mPreSalePeriod;
	// 获取动态js失败提示
	private String mInitDynamicFailure = "";
	private String mThirdParty = "";
	// 错误信息
	private String mQueryErrorMsg = "";

	// 查询失败次数
	private int mFailureCount = 0;
	// 查询无余票次数
	private int mEmptyCount = 0;
	/**
	 * Shared by the query and price wait dialogs and by the untreated-order prompt; code that
	 * closes it clears its dismiss listener first, so that onDismiss does not interrupt a task
	 * that has already finished.
	 */
	private Dialog mDialog;
	/**
	 * What mHandler switches on; the callbacks post the first six, and the retry threads post the
	 * REPEAT code.
	 */
	public static final int ACTION_TICKET_QUERY_SUCCESS = 0x000FF101;
	public static final int ACTION_TICKET_QUERY_FAILURE = 0x000FF102;
	public static final int ACTION_TICKET_QUERY_REPEAT = 0x000FF103;
	public static final int ACTION_TICKET_PRICE_QUERY_SUCCESS = 0x000FF104;
	public static final int ACTION_TICKET_PRICE_QUERY_FAILURE = 0x000FF105;

	public static final int ACTION_TICKET_OPERATE_FAILURE = 0x000FF106;

	public static final int ACTION_HAVE_UNTREATED_ORDER = 0x000FF107;

	/**
	 * Values held by mTask.
	 */
	public static final int TASK_TICKET_QUERY = 0x0000FF01;
	public static final int TASK_TICKET_PRICE = 0x0000FF02;
	public static final int TASK_TICKET_OPERATE = 0x0000FF03;

	/**
	 * Task that onDismiss interrupts; 0 matches no case, so after the untreated-order prompt a
	 * dismissal interrupts nothing.
	 */
	private int mTask;

	public static final String KEY_TICKET = "ticket";

	// 当前年、月、天、星期
	private int mYear;
	/**
	 * Month counted from 1, unlike Calendar.MONTH.
	 */
	private int mMonth;
	private int mDay;
	private int mWeek;
	// 车票查询接口
	private ITicketManager mTicketManager = null;

	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper, and every
	 * case here runs there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_TICKET_QUERY_SUCCESS:
				// 处理查询结果
				mTicketList = (List<Ticket>) msg.obj;
				if (mTicketList == null) {
					mTicketList = new ArrayList<Ticket>();
				}
				// An empty list counts as a soft failure and is re-queried up to three times, 200
				// ms apart. While mEmptyCount is non-zero, queryTicket does not open another wait
				// dialog. The fourth empty list is shown as the result.
				if (mTicketList.size() == 0) {
					mEmptyCount++;
					if (mEmptyCount <= 3) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								SystemClock.sleep(200L);
								mHandler.sendEmptyMessage(ACTION_TICKET_QUERY_REPEAT);
							}
						}).start();
						break;
					}
				}
				// 查询成功，重置标识
				mFailureCount = 0;
				mEmptyCount = 0;
				mQueryErrorMsg = "";
				// 关闭等待对话框
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				// The divider that queryTicket hid is shown again only when there are rows under
				// it.
				if (mTicketList.size() > 0) {
					vDividerBottom.setVisibility(View.VISIBLE);
				}
				// 超出预售期，只能预约
				boolean isAppointment = false;
				long millisRemainder = 0;
				Calendar calendarToday = new GregorianCalendar(
						TimeZone.getDefault());
				long millisToday = Utils.formatCalendar(calendarToday)
						.getTimeInMillis();
				// Example: mPreSalePeriod 30 and a query date 31 days after today gives
				// isAppointment true and millisRemainder of one day's millis; a date 30 days out
				// is not an appointment.
				if (mMillisQueryDate > mPreSalePeriod * Constants.MILLIS_ONE_DAY
						+ millisToday) {
					isAppointment = true;
					millisRemainder = mMillisQueryDate
							- (mPreSalePeriod * Constants.MILLIS_ONE_DAY + millisToday);
				}
				mTicketQueryAdapter = new TicketQueryAdapter(
						TicketQueryActivity.this, mTicketList, isAppointment,
						millisRemainder);
				lvTicket.setAdapter(mTicketQueryAdapter);
				break;
			case ACTION_TICKET_QUERY_FAILURE:
				mQueryErrorMsg = (String) msg.obj;
				// The wait dialog stays open through the retries; the 21st failure in a row ends
				// the chain with a toast.
				mFailureCount++;
				// 未超过20次则重试
				if (mFailureCount <= 20) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							SystemClock.sleep(200L);
							mHandler.sendEmptyMessage(ACTION_TICKET_QUERY_REPEAT);
						}
					}).start();
					break;
				}
				// 查询失败，重置标识
				mFailureCount = 0;
				mEmptyCount = 0;
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				showToast(R.string.toast_ticket_query_failure, Toast.LENGTH_LONG);
				break;
			case ACTION_TICKET_QUERY_REPEAT:
				// A screen being left queries no more.
				if (isFinishing()) {
					break;
				}
				// 根据错误信息决定是否重新初始化动态js
				if (TextUtils.equals(mInitDynamicFailure, mQueryErrorMsg)) {
					queryTicket(true);
				} else {
					queryTicket(false);
				}
				break;
			case ACTION_TICKET_PRICE_QUERY_SUCCESS:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				// msg.obj is the view that queryTicketPrice handed to the manager, and it holds
				// the price tag.
				processTicketPrice((LinearLayout) msg.obj);
				break;
			case ACTION_TICKET_PRICE_QUERY_FAILURE:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				break;
			case ACTION_HAVE_UNTREATED_ORDER:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				// 有未处理订单，提示
				mDialog = AlertUtils.get2BtnsDialog(TicketQueryActivity.this,
						R.string.prompt, R.string.msg_handle_untreated_order,
						R.string.back, R.string.handle,
						TicketQueryActivity.this, TicketQueryActivity.this);
				mDialog.show();
				mTask = 0;
				break;
			case ACTION_TICKET_OPERATE_FAILURE:
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.setOnDismissListener(null);
					mDialog.dismiss();
				}
				// 提交订单失败，提示(重新查询车票)
				queryTicket(true);
				showToast(R.string.toast_ticket_order_failure, Toast.LENGTH_LONG);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void findView() {
		rlTitle = mFindViewById(R.id.rl_title);
		llBtnBack = mFindViewById(R.id.ll_btn_back);
		llBtnRefresh = mFindViewById(R.id.ll_btn_refresh);
		tvTitle = mFindViewById(R.id.tv_title);
		tvTrainDate = mFindViewById(R.id.tv_train_date);
		ibBeforeDay = mFindViewById(R.id.ib_before_day);
		ibNextDay = mFindViewById(R.id.ib_next_day);
		lvTicket = mFindViewById(R.id.lv_left_ticket);
		vDividerBottom = mFindViewById(R.id.v_divider_bottom);
	};

	@Override
	protected void setListener() {
		rlTitle.setOnClickListener(this);
		llBtnBack.setOnClickListener(this);
		llBtnRefresh.setOnClickListener(this);
		ibBeforeDay.setOnClickListener(this);
		ibNextDay.setOnClickListener(this);
	}

	@Override
	protected void init() {
		// 获取动态js失败提示
		mInitDynamicFailure = getString(R.string.ticket_init_failure);
		mThirdParty = getString(R.string.third_party);
		mTicketQueryParam = getIntent().getParcelableExtra(
						QueryFragment.KEY_TICKET_QUERY_PARAM);
		// train_date holds epoch millis as text, and Long.valueOf throws if it is not a number.
		mMillisQueryDate = Long.valueOf(mTicketQueryParam.getTrain_date());
		String title = String.format(
				getString(R.string.format_from_origin_to_terminus),
				mTicketQueryParam.getFrom_station_name(),
				mTicketQueryParam.getTo_station_name());
		tvTitle.setText(title);
		// The manager is created from a class name, and its pre-sale day count is read once here
		// for all later date limits.
		mTicketManager = MyClassLoader
				.getClassInstance(Constants.CLASS_TICKETMANAGER);
		mPreSalePeriod = mTicketManager.getControlDay();
		// The first query always re-initialises.
		queryTicket(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_title:
			// 定到最顶端
			lvTicket.setSelection(0);
			break;
		// 返回
		case R.id.ll_btn_back:
			finish();
			break;
		// 重新加载
		case R.id.ll_btn_refresh:
			// Refresh reuses the last error to choose the init flag, as the retry path does.
			if (TextUtils.equals(mInitDynamicFailure, mQueryErrorMsg)) {
				queryTicket(true);
			} else {
				queryTicket(false);
			}
			break;
		// 上一天
		case R.id.ib_before_day:
			Calendar calendarToday = new GregorianCalendar(
					TimeZone.getDefault());
			long millisToday = Utils.formatCalendar(calendarToday)
					.getTimeInMillis();
			// Example: a query date equal to today minus one day becomes today, so the query stays
			// on today and refreshBtnState disables the back button.
			mMillisQueryDate -= Constants.MILLIS_ONE_DAY;
			// 不能为今天之前
			if (mMillisQueryDate < millisToday) {
				mMillisQueryDate = millisToday;
			}
			if (TextUtils.equals(mInitDynamicFailure, mQueryErrorMsg)) {
				queryTicket(true);
			} else {
				queryTicket(false);
			}
			break;
		// 下一天
		case R.id.ib_next_day:
			calendarToday = new GregorianCalendar(TimeZone.getDefault());
			millisToday = Utils.formatCalendar(calendarToday).getTimeInMillis();
			mMillisQueryDate += Constants.MILLIS_ONE_DAY;
			// 最多到预售期后5天
			if (mMillisQueryDate > (mPreSalePeriod + 5)
					* Constants.MILLIS_ONE_DAY + millisToday) {
				mMillisQueryDate = (mPreSalePeriod + 5) * Constants.MILLIS_ONE_DAY
						+ millisToday;
			}
			if (TextUtils.equals(mInitDynamicFailure, mQueryErrorMsg)) {
				queryTicket(true);
			} else {
				queryTicket(false);
			}
			break;
		// Back button of the untreated-order prompt; it only closes the prompt.
		case R.id.btn_left:
			// 点击后退按钮
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.setOnDismissListener(null);
				mDialog.dismiss();
			}
			break;
		// Handle button of the prompt; it closes the prompt and opens MainActivity with the
		// Navigate extra.
		case R.id.btn_right:
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.setOnDismissListener(null);
				mDialog.dismiss();
			}
			Intent intent = new Intent(TicketQueryActivity.this,
					MainActivity.class);
			intent.putExtra("Navigate", 2);
			startActivity(intent);
			break;
		case R.id.btn_do_ticket:
			doTicket(v);
			break;
		// 展开、关闭余票的详细面板
		case R.id.rl_btn_expand:
			// The expand row and its content panel share a parent; the panel's plain tag is the
			// Ticket, whose showSeat flag records the state for the adapter.
			ImageView ivArrow = (ImageView) v
					.findViewById(R.id.iv_detail_arrow);
			LinearLayout llExpandContent = (LinearLayout) ((LinearLayout) v
					.getParent()).findViewById(R.id.ll_expand_content);
			Ticket ticket = (Ticket) llExpandContent.getTag();
			if (llExpandContent.getVisibility() == View.VISIBLE) {
				llExpandContent.setVisibility(View.GONE);
				ivArrow.setImageResource(R.drawable.ic_arrow_right);
				ticket.setShowSeat(false);
			} else {
				llExpandContent.setVisibility(View.VISIBLE);
				ivArrow.setImageResource(R.drawable.ic_arrow_down);
				ticket.setShowSeat(true);
				// 第一次才查询
				if (!ticket.isHavePrice()) {
					v.setTag(R.id.tag_ticket_prices);
					queryTicketPrice(v);
				}
			}
			break;
		default:
			break;
		}
	}

	// 查询车次
	private void queryTicket(boolean isInitDynamicJs) {
		// Normalises the query date, updates the date label and the buttons, then starts an async
		// query whose result arrives in handleTicketQueryResult.
		vDividerBottom.setVisibility(View.GONE);
		Calendar calendarQuery = new GregorianCalendar(TimeZone.getDefault());
		// 未设置查询日期（-1）时使用今天
		if (mMillisQueryDate != -1) {
			calendarQuery.setTimeInMillis(mMillisQueryDate);
			calendarQuery = Utils.formatCalendar(calendarQuery);
			mMillisQueryDate = calendarQuery.getTimeInMillis();
		} else {
			mMillisQueryDate = Utils.formatCalendar(calendarQuery)
					.getTimeInMillis();
		}
		mTicketQueryParam.setTrain_date(String.valueOf(mMillisQueryDate));
		refreshBtnState(mMillisQueryDate);
		mYear = calendarQuery.get(Calendar.YEAR);
		// 月份从0开始
		mMonth = calendarQuery.get(Calendar.MONTH) + 1;
		mDay = calendarQuery.get(Calendar.DATE);
		mWeek = calendarQuery.get(Calendar.DAY_OF_WEEK);
		String strQueryDate = String.format(
				getString(R.string.format_query_ticket_date), mYear,
				Utils.formatNumber(mMonth), Utils.formatNumber(mDay),
				Utils.getDayOfWeek(mWeek));
		tvTrainDate.setText(strQueryDate);

		// 网络不可用
		if (!checkNetwork()) {
			// 重置标识
			mFailureCount = 0;
			mEmptyCount = 0;
			mQueryErrorMsg = "";
			// 关闭等待对话框
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.setOnDismissListener(null);
				mDialog.dismiss();
			}
			return;
		}
		// 仅首次查询时显示等待对话框，重试时不再重复弹出
		if (mFailureCount == 0 && mEmptyCount == 0) {
			// 等待对话框
			mDialog = AlertUtils.getCustomProgressDialog(this,
					getString(R.string.msg_querying));
			mDialog.setOnDismissListener(this);
			mDialog.show();
		}
		// Clears the list the current adapter was given and notifies it, so old rows go away while
		// waiting; a new list then holds the next result.
		if (mTicketList != null) {
			mTicketList.clear();
			if (mTicketQueryAdapter != null) {
				mTicketQueryAdapter.notifyDataSetChanged();
			}
			mTicketList = new ArrayList<Ticket>();
		}
		// 暂停抢票
		GrabTicketManager.getInstance().setGrabPause(true);
		mTask = TASK_TICKET_QUERY;
		mTicketManager.execTicketQuery(mTicketQueryParam, isInitDynamicJs, this);
	}

	// 刷新两个按钮状态
	private void refreshBtnState(long millisQueryDate) {
		// Exact equality works because queryTicket normalises the date and both day buttons clamp
		// to the exact boundary values.
		Calendar calendarToday = new GregorianCalendar(TimeZone.getDefault());
		long millisToday = Utils.formatCalendar(calendarToday).getTimeInMillis();
		// 当天
		if (millisQueryDate == millisToday) {
			ibBeforeDay.setImageResource(R.drawable.ic_before_day_pressed);
			ibNextDay.setImageResource(R.drawable.ib_next_day_selector);
			ibBeforeDay.setEnabled(false);
			ibNextDay.setEnabled(true);
		} else if (millisQueryDate == (mPreSalePeriod + 5)
				* Constants.MILLIS_ONE_DAY + millisToday) {
			ibBeforeDay.setImageResource(R.drawable.ib_before_day_selector);
			ibNextDay.setImageResource(R.drawable.ic_next_day_pressed);
			ibBeforeDay.setEnabled(true);
			ibNextDay.setEnabled(false);
		} else {
			ibBeforeDay.setImageResource(R.drawable.ib_before_day_selector);
			ibNextDay.setImageResource(R.drawable.ib_next_day_selector);
			ibBeforeDay.setEnabled(true);
			ibNextDay.setEnabled(true);
		}
	}

	// 查询票价
	private void queryTicketPrice(View view) {
		// Without a network this does nothing, and the panel stays open without prices.
		if (checkNetwork()) {
			mDialog = AlertUtils.getCustomProgressDialog(this,
					getString(R.string.msg_waiting));
			mDialog.setOnDismissListener(this);
			mDialog.show();
			mTask = TASK_TICKET_PRICE;
			mTicketManager.execTicketPrice(view, this);
		}
	}

	// 等待对话框关闭时中断当前任务
	@Override
	public void onDismiss(DialogInterface dialog) {
		// 继续抢票
		GrabTicketManager.getInstance().setGrabPause(false);
		// Programmatic dismissals in this class clear the listener first, so this runs for other
		// dismissals, such as the user cancelling the wait dialog; grabbing is resumed whatever
		// the task.
		switch (mTask) {
		case TASK_TICKET_QUERY:
			mTicketManager.interruptTicketQuery();
			break;
		case TASK_TICKET_PRICE:
			mTicketManager.interruptTicketPrice();
			break;
		case TASK_TICKET_OPERATE:
			mTicketManager.interruptTicketOperate();
			break;
		default:
			break;
		}
	}

	/**
	 * Kept from doTicket for handleTicketOperateResult, which needs them after the async
	 * operation.
	 */
	Ticket mTicket = null;
	String mSeatType = "";
	String mTicketPrice = "";

	// 提交订单
	private void doTicket(View view) {
		// The seat type and price tags are set by processTicketPrice, so they are present only
		// after prices have loaded.
		if (checkNetwork()) {
			mTicket = (Ticket) view.getTag(R.id.tag_ticket);
			mSeatType = (String) view.getTag(R.id.tag_seat_type);
			mTicketPrice = (String) view.getTag(R.id.tag_seat_price);

			Button btnDoTicket = (Button) view;
			String strDoTicket = btnDoTicket.getText().toString();
			// 抢票或预约
			if (TextUtils.equals(strDoTicket, getString(R.string.grab_ticket))
					|| TextUtils.equals(strDoTicket,
							getString(R.string.appointment))) {
				TaskObject taskObject = new TaskObject();
				taskObject.setFromStName(mTicketQueryParam
						.getFrom_station_name());
				taskObject.setFromStCode(mTicketQueryParam.getFrom_station());
				taskObject.setToStName(mTicketQueryParam.getTo_station_name());
				taskObject.setToStCode(mTicketQueryParam.getTo_station());
				taskObject.setSaleTime(mTicket.getSaleTime());
				taskObject.setTravelDate(
						Utils.formatDate(mTicketQueryParam.getTrain_date()));
				taskObject.setTravelTime(mTicket.getStartTime());
				taskObject.setTrainType(mTicket.getTrainCode());
				// Keeps the text before the first ':', so a seat label "desc:" yields "desc".
				taskObject.setSeatType(mSeatType.split(":")[0]);
				GrabTicketSettingActivity.start(TicketQueryActivity.this,
						GrabTicketSettingActivity.OPEN_FROM_QUERY_ADD, taskObject);
				return;
			}
			// Any other button text submits the order; no wait dialog is opened for it.
			mTask = TASK_TICKET_OPERATE;
			mTicketManager.execTicketOperate(mTicketQueryParam, mTicket, this);
		}
	}

	/**
	 * The query is over whatever the outcome, so grabbing is resumed before the result is posted
	 * to mHandler.
	 */
	@Override
	public void handleTicketQueryResult(boolean isSuccess,
			List<Ticket> ticketList, String message) {
		// 继续抢票
		GrabTicketManager.getInstance().setGrabPause(false);
		if (isSuccess) {
			mHandler.obtainMessage(ACTION_TICKET_QUERY_SUCCESS, ticketList)
					.sendToTarget();
		} else {
			mHandler.obtainMessage(ACTION_TICKET_QUERY_FAILURE, message)
					.sendToTarget();
		}
	}

	/**
	 * Posts the price result to mHandler; a failure only closes the wait dialog.
	 */
	@Override
	public void handleTicketPriceResult(boolean isSuccess, View view,
			String message) {
		if (isSuccess) {
			mHandler.obtainMessage(ACTION_TICKET_PRICE_QUERY_SUCCESS,
					(LinearLayout) view).sendToTarget();
		} else {
			mHandler.obtainMessage(ACTION_TICKET_PRICE_QUERY_FAILURE, message)
					.sendToTarget();
		}
	}

	/**
	 * On success the ticket, the query, and the seat type and price saved by doTicket go to
	 * TicketOrderActivity.
	 */
	@Override
	public void handleTicketOperateResult(boolean isSuccess, String message,
			Ticket ticket) {
		if (isSuccess) {
			Intent intent = new Intent(this, TicketOrderActivity.class);
			intent.putExtra(KEY_TICKET, ticket);
			intent.putExtra(QueryFragment.KEY_TICKET_QUERY_PARAM, mTicketQueryParam);
			intent.putExtra("seatType", mSeatType);
			intent.putExtra("ticketPrice", mTicketPrice);
			startActivity(intent);
		} else {
			String msgUntreatedOrder = getString(R.string.msg_untreated_order);
			// Matches when the error text appears anywhere inside the untreated-order resource
			// string.
			if (msgUntreatedOrder.contains(message)) {
				mHandler.obtainMessage(ACTION_HAVE_UNTREATED_ORDER)
						.sendToTarget();
			} else if (TextUtils.equals("activity_login", message)) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				// Other failures close the dialog, re-query with init, and show a toast.
				mHandler.obtainMessage(ACTION_TICKET_OPERATE_FAILURE, message)
						.sendToTarget();
			}
		}
	}

	/**
	 * Each child row's price view carries a seat code tag that picks one TicketPrice getter; rows
	 * with another code keep their text.
	 */
	public void processTicketPrice(LinearLayout llExpandContent) {
		TicketPrice ticketPrice = (TicketPrice) llExpandContent
				.getTag(R.id.tag_ticket_prices);
		Ticket ticket = (Ticket) llExpandContent.getTag();
		for (int i = 0; i < llExpandContent.getChildCount(); i++) {
			View child = llExpandContent.getChildAt(i);
			TextView tvSeatType = (TextView) child.findViewById(R.id.tv_seat_type);
			TextView tvTicketPrice = (TextView) child.findViewById(R.id.tv_ticket_price);
			Button btnDoTicket = (Button) child.findViewById(R.id.btn_do_ticket);
			// 根据席别代码填充票价
			String priceCode = (String) tvTicketPrice
					.getTag(R.id.tag_price_code);
			if (TextUtils.equals(priceCode, "A9")) {
				tvTicketPrice.setText(ticketPrice.getSwzPrice());
			} else if (TextUtils.equals(priceCode, "P")) {
				tvTicketPrice.setText(ticketPrice.getTzPrice());
			} else if (TextUtils.equals(priceCode, "M")) {
				tvTicketPrice.setText(ticketPrice.getZyPrice());
			} else if (TextUtils.equals(priceCode, "O")) {
				tvTicketPrice.setText(ticketPrice.getZePrice());
			} else if (TextUtils.equals(priceCode, "A6")) {
				tvTicketPrice.setText(ticketPrice.getGrPrice());
			} else if (TextUtils.equals(priceCode, "A4")) {
				tvTicketPrice.setText(ticketPrice.getRwPrice());
			} else if (TextUtils.equals(priceCode, "A3")) {
				tvTicketPrice.setText(ticketPrice.getYwPrice());
			} else if (TextUtils.equals(priceCode, "A2")) {
				tvTicketPrice.setText(ticketPrice.getRzPrice());
			} else if (TextUtils.equals(priceCode, "A1")) {
				tvTicketPrice.setText(ticketPrice.getYzPrice());
			} else if (TextUtils.equals(priceCode, "WZ")) {
				tvTicketPrice.setText(ticketPrice.getWzPrice());
			} else if (TextUtils.equals(priceCode, "MIN")) {
				// The MIN row also takes its seat label from the price data, with the colon string
				// added.
				tvTicketPrice.setText(ticketPrice.getQtPrice());
				tvSeatType.setText(ticketPrice.getQtSeatDesc() + getString(R.string.colon));
			}
			// These tags are what doTicket reads when this row's button is pressed.
			btnDoTicket.setTag(R.id.tag_seat_type, tvSeatType.getText()
					.toString());
			btnDoTicket.setTag(R.id.tag_seat_price, tvTicketPrice.getText()
					.toString());
		}
		// Stored on the Ticket so later expands skip the query.
		ticket.setHavePrice(true);
		ticket.setTicketPrice(ticketPrice);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ticket_query;
	}

	@Override
	protected void onDestroy() {
		// 终止线程
		mTicketManager.interruptTicketQuery();
		// All three tasks are interrupted regardless of mTask, so no callback starts another
		// screen after this one is destroyed.
		mTicketManager.interruptTicketPrice();
		mTicketManager.interruptTicketOperate();
		super.onDestroy();
	}
}
