/*
 * Shows every stored grab-ticket task as a row and starts, stops or resumes grabbing from the
 * buttons on each row. freshView reloads the tasks from TaskDao, builds one row per task, picks
 * its text and button by the stored status, and records each row's status TextView under its task
 * id. GrabTicketManager reports progress through mHandler, which freshView hands over on each
 * rebuild, and the handler writes into those recorded TextViews or opens the order and login
 * screens. onCreateView must run before freshView, because it opens the DAO and finds the list
 * views that freshView fills.
 */
package com.tellania.yidaticket.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.data.TaskDao;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.model.Ticket;
import com.tellania.yidaticket.model.TicketQueryParam;
import com.tellania.yidaticket.service.GrabTicketManager;
import com.tellania.yidaticket.utils.AlertUtils;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.DateTimeUtils;
import com.tellania.yidaticket.utils.Trace;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GrabTicketFragment extends Fragment implements OnClickListener {
	/**
	 * Static, so it is shared by every instance of this fragment; each onCreateView replaces it
	 * with a newly opened DAO, and onDestroyView closes it.
	 */
	private static TaskDao dao;
	/**
	 * Holds the rows of the last freshView; onResume reads its size to choose between the list and
	 * the empty-state layout.
	 */
	private static List<TaskObject> listTaskObjects = new ArrayList<TaskObject>();
	private LinearLayout llTaskList;
	private RelativeLayout rlNoTaskShow;
	private ScrollView svTasklist;

	/**
	 * Holds the untreated-order dialog so that onClick can tell whether one of its two buttons was
	 * pressed.
	 */
	private Dialog mDialog;
	// 保存列表中TextView对象
	private static SparseArray<TextView> tvMap = new SparseArray<TextView>();
	/**
	 * Fetched as a shared instance in onCreateView; it runs the grab jobs and sends their results
	 * to mHandler.
	 */
	private GrabTicketManager grabTicketManager;

	/**
	 * Opens the DAO and registers the date-changed receiver; onDestroyView closes and unregisters
	 * both, so the two methods must stay paired.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vGrabTicket = inflater.inflate(R.layout.fragment_grab_ticket,
				container, false);
		llTaskList = (LinearLayout) vGrabTicket.findViewById(R.id.llTask);
		rlNoTaskShow = (RelativeLayout) vGrabTicket
				.findViewById(R.id.rlNoTaskShow);
		svTasklist = (ScrollView) vGrabTicket.findViewById(R.id.svTask);

		grabTicketManager = GrabTicketManager.getInstance();

		dao = new TaskDao(getActivity());
		dao.open();

		// Each "yida.action.date.changed" broadcast rebuilds the rows, so the bespeak countdown
		// text is worked out again against the new date.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("yida.action.date.changed");
		getActivity().registerReceiver(receiver, intentFilter);

		return vGrabTicket;
	};

	@Override
	public void onResume() {
		super.onResume();
		freshView();

		// Read after freshView, so the choice reflects the rows just loaded: one or more tasks
		// show the scroll list, none shows the empty-state layout.
		if (listTaskObjects.size() > 0) {
			svTasklist.setVisibility(View.VISIBLE);
			rlNoTaskShow.setVisibility(View.GONE);
		} else {
			svTasklist.setVisibility(View.GONE);
			rlNoTaskShow.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		// The recorded TextViews belong to the current rows; clearing them means progress messages
		// that arrive while paused update nothing until onResume rebuilds the rows.
		tvMap.clear();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
		dao.close();

	}

	/**
	 * Rebuilds the list on each matching broadcast.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Trace.d("receiver action =" + intent.getAction());
			freshView();
		}
	};

	@SuppressLint("SimpleDateFormat")
	private void freshView() {
		// The old rows are dropped before the new ones are added, so the list never holds
		// duplicate rows for a task.
		listTaskObjects.clear();
		listTaskObjects.addAll(dao.getAllTask());
		llTaskList.removeAllViews();

		// Handed over on every rebuild so that the manager always reports to this fragment's
		// handler.
		grabTicketManager.setHandler(mHandler);
		for (final TaskObject taskObject : listTaskObjects) {
			View view = View.inflate(getActivity(), R.layout.item_task, null);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					GrabTicketTaskDetailActivity.start(getActivity(),
							taskObject);
				}
			});

			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.fromStName = (TextView) view
					.findViewById(R.id.tvFromStName);
			viewHolder.toStName = (TextView) view.findViewById(R.id.tvToStName);
			viewHolder.travelDate = (TextView) view
					.findViewById(R.id.tvTravelDate);
			viewHolder.btn = (Button) view.findViewById(R.id.btn);
			viewHolder.pb = (ProgressBar) view.findViewById(R.id.pb);
			viewHolder.status = (TextView) view.findViewById(R.id.tvTaskStatus);

			// Records the status view under the task id; when two tasks share an id, the later row
			// replaces the earlier one.
			tvMap.put(taskObject.getTaskId(), viewHolder.status);
			viewHolder.fromStName.setText(taskObject.getFromStName());
			viewHolder.toStName.setText(taskObject.getToStName());
			viewHolder.travelDate.setText(taskObject.getTravelDate());

			// 任务状态 0=有未处理订单、1=未处理订单、2=任务过期、3=预约中、4=抢票停止、5=12306连接中
			int status = taskObject.getTaskStatus();
			// Each status sets the status text, button label and background; only some statuses
			// attach click handlers, so a row in another status keeps a button that does nothing
			// when pressed.
			switch (status) {
			case TaskDao.STATUS_TASK_ORDER_GENERATED: // 有未处理订单
				viewHolder.status.setText(getActivity().getString(
						R.string.jinkuai_zhifu));
				viewHolder.btn.setText(getActivity().getString(
						R.string.chakan_dingdan));
				viewHolder.btn.setBackgroundDrawable(getActivity()
						.getResources().getDrawable(
								R.drawable.blue_btn_no_padding_selector));
				// Opens MainActivity with "Navigate" set to 2, the same extra the dialog's right
				// button sends.
				viewHolder.btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent mIntent = new Intent(getActivity(),
								MainActivity.class);
						mIntent.putExtra("Navigate", 2);
						startActivity(mIntent);

					}
				});
				break;
			case TaskDao.STATUS_TASK_ORDER_UNTREATED: // 未处理订单
				viewHolder.status.setText(getActivity().getString(
						R.string.weichuli_dingdan));
				viewHolder.btn.setText(getActivity().getString(
						R.string.chakan_dingdan));
				viewHolder.btn.setBackgroundDrawable(getActivity()
						.getResources().getDrawable(
								R.drawable.blue_btn_no_padding_selector));

				break;
			case TaskDao.STATUS_TASK_EXPIRED:
				viewHolder.status.setText(getActivity().getString(
						R.string.renwu_guoqi));
				viewHolder.btn.setText(getActivity()
						.getString(R.string.yi_guoqi));
				viewHolder.btn.setBackgroundDrawable(getActivity()
						.getResources()
						.getDrawable(R.drawable.gray_btn_selector));

				break;
			case TaskDao.STATUS_TASK_BESPEAK:
				try {
					// The row text must match this pattern exactly, including the two spaces
					// before the weekday; otherwise parse throws, and the catch leaves the status
					// and button as the layout defines them.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  EEE");
					Date reservedDate = sdf.parse(viewHolder.travelDate
							.getText().toString());
					// Integer division cuts off the part day. For example, a travel date 3.5 days
					// after the bookable date gives days = 3, and startDay is today plus the full
					// 3.5-day gap, formatted only to the day. A travel date earlier than the
					// bookable date gives a negative count.
					Date canBookDate = DateTimeUtils.getInstance().getCanBookDate();
					// 距离开始抢票的天数
					long days = (reservedDate.getTime() - canBookDate.getTime())
							/ Constants.MILLIS_ONE_DAY;

					// 开始抢票的日期
					Date startDay = new Date(DateTimeUtils.getCurrentDate()
							.getTime() + (reservedDate.getTime() - canBookDate.getTime()));
					String startStrDay = new SimpleDateFormat("yyyy年MM月dd日")
							.format(startDay);

					// haiyou_tian is a format string that receives the start date and then the day
					// count, in that order.
					viewHolder.status.setText(String.format(getActivity()
							.getString(R.string.haiyou_tian), startStrDay,
							days));

					viewHolder.btn.setText(getActivity().getString(
							R.string.yuyue_zhong));
					viewHolder.btn.setBackgroundDrawable(getActivity()
							.getResources().getDrawable(
									R.drawable.green_btn_selector));

					break;
				} catch (ParseException e) {
					e.printStackTrace();
					break;
				}
			// A stopped task can be resumed only while logged in; otherwise the press opens
			// LoginActivity and the task stays stopped.
			case TaskDao.STATUS_TASK_STOPPED:
				viewHolder.status.setText(getActivity().getString(
						R.string.qiangpiao_tingzhi));
				viewHolder.btn.setText(getActivity().getString(
						R.string.jixu_qiangpiao));
				viewHolder.btn.setBackgroundDrawable(getActivity()
						.getResources().getDrawable(
								R.drawable.blue_btn_no_padding_selector));
				viewHolder.btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!LoginActivity.isLogin) {
							Intent intentLoginActivity = new Intent(
									MyApplication.getApplication(),
									LoginActivity.class);
							intentLoginActivity
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MyApplication.getApplication().startActivity(
									intentLoginActivity);
						} else {
							// The manager is started before the status is saved as running, and
							// the row then swaps its button for the progress bar.
							grabTicketManager.startGrabTicket(taskObject);
							// 更新数据库
							taskObject.setTaskStatus(TaskDao.STATUS_TASK_RUNNING);
							dao.updateTask(taskObject);

							viewHolder.status.setText(getActivity()
									.getString(R.string.connect12306));
							viewHolder.btn.setVisibility(View.GONE);
							viewHolder.pb.setVisibility(View.VISIBLE);
						}
					}
				});
				// Pressing the progress bar stops the job, saves the stopped status, and puts the
				// row back to the resume button.
				viewHolder.pb.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 停止抢票
						grabTicketManager.stopByTaskId(taskObject.getTaskId());
						// 更新数据库
						taskObject.setTaskStatus(TaskDao.STATUS_TASK_STOPPED);
						dao.updateTask(taskObject);

						viewHolder.status.setText(getActivity().getString(
								R.string.qiangpiao_tingzhi));
						viewHolder.btn.setText(getActivity().getString(
								R.string.jixu_qiangpiao));
						viewHolder.btn.setBackgroundDrawable(getActivity()
								.getResources()
								.getDrawable(
										R.drawable.blue_btn_no_padding_selector));
						viewHolder.btn.setVisibility(View.VISIBLE);
						viewHolder.pb.setVisibility(View.GONE);
					}
				});
				break;
			// A task saved as running is started again on every rebuild, so a rebuild after resume
			// or a date change restarts the grab jobs of all running tasks.
			case TaskDao.STATUS_TASK_RUNNING: // 12306连接中
					// 如果账号已经退出，就提示登录
				if (!LoginActivity.isLogin) {
					Intent intentLoginActivity = new Intent(
							MyApplication.getApplication(), LoginActivity.class);
					intentLoginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MyApplication.getApplication().startActivity(
							intentLoginActivity);
					// 停止抢票
					grabTicketManager.stopByTaskId(taskObject.getTaskId());
					// 更新数据库
					taskObject.setTaskStatus(TaskDao.STATUS_TASK_STOPPED);
					dao.updateTask(taskObject);
					return;
				}

				viewHolder.status.setText(getActivity().getString(
						R.string.connect12306));
				viewHolder.btn.setVisibility(View.GONE);
				viewHolder.pb.setVisibility(View.VISIBLE);
				// Same stop behaviour as for a stopped row, so a running row can be halted from
				// its progress bar.
				viewHolder.pb.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						grabTicketManager.stopByTaskId(taskObject.getTaskId());
						taskObject.setTaskStatus(TaskDao.STATUS_TASK_STOPPED);
						dao.updateTask(taskObject);

						viewHolder.status.setText(getActivity().getString(
								R.string.qiangpiao_tingzhi));
						viewHolder.btn.setText(getActivity().getString(
								R.string.jixu_qiangpiao));
						viewHolder.btn.setBackgroundDrawable(getActivity()
								.getResources()
								.getDrawable(
										R.drawable.blue_btn_no_padding_selector));
						viewHolder.btn.setVisibility(View.VISIBLE);
						viewHolder.pb.setVisibility(View.GONE);
					}
				});

				viewHolder.btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						grabTicketManager.startGrabTicket(taskObject);
						// 更新数据库
						taskObject.setTaskStatus(TaskDao.STATUS_TASK_RUNNING);
						dao.updateTask(taskObject);

						viewHolder.status.setText(getActivity().getString(
								R.string.connect12306));
						viewHolder.btn.setVisibility(View.GONE);
						viewHolder.pb.setVisibility(View.VISIBLE);
					}
				});

				// Runs after the listeners are attached, so the row is ready for the manager's
				// first progress message.
				grabTicketManager.startGrabTicket(taskObject);

				break;
			default:

				break;
			}

			llTaskList.addView(view);
		}
	}

	/**
	 * Groups one row's views so that the click handlers can change that row's status text, button
	 * and progress bar later.
	 */
	class ViewHolder {
		TextView fromStName;
		TextView toStName;
		TextView travelDate;
		Button btn;
		ProgressBar pb;
		TextView status;
	}

	/**
	 * @desc 全局Handler
	 */
	private Handler mHandler = new Handler() {
		// Messages come from GrabTicketManager; obj carries a Bundle holding the Serializable
		// "task" and, depending on the case, "msg", "ticket" and "ticketQueryParam".
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Stops every job and saves all tasks as stopped before asking the user to log in
			// again.
			case 0x103: {
				// 停止所有抢票
				grabTicketManager.stopAll();
				// 更新数据库
				dao.setTaskStoped();
				// 登录失败; from the application, as the fragment may have left its activity
				Intent intentLoginActivity = new Intent(MyApplication.getApplication(),
						LoginActivity.class);
				intentLoginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MyApplication.getApplication().startActivity(intentLoginActivity);
			}
				break;
			case 0x100:
				// While the task detail screen is open, the message is copied to that screen's
				// handler instead of updating this list.
				if (GrabTicketTaskDetailActivity.inTaskDetaiActivity) {
					Message forwardedMsg = GrabTicketTaskDetailActivity.mHandler
							.obtainMessage();
					forwardedMsg.what = msg.what;
					forwardedMsg.obj = msg.obj;
					GrabTicketTaskDetailActivity.mHandler.sendMessage(forwardedMsg);
				} else if (getView() != null) { // no rows, and the DAO closed, once the view is gone
					Bundle bundle = (Bundle) msg.obj;
					TaskObject taskObject = (TaskObject) bundle
							.getSerializable("task");

					TaskObject storedTask = dao.getTaskById(taskObject.getTaskId());
					// A progress line is shown only for a task that is still saved as running or
					// is no longer stored, so a late message cannot overwrite the text of a row
					// the user has just stopped.
					if (storedTask == null || storedTask.getTaskStatus() == TaskDao.STATUS_TASK_RUNNING) {
						// 更新UI
						if (tvMap.get(taskObject.getTaskId()) != null) {
							tvMap.get(taskObject.getTaskId()).setText(
									bundle.getString("msg"));
						}
					}
				}
				break;
			// Stops all jobs and saves them as stopped before the order screen opens, so no other
			// task keeps grabbing while the user places this order.
			case 0x101: // 抢到票
				// 停止抢票
				grabTicketManager.stopAll();

				// 更新数据库
				// 停止未处理订单
				dao.setTaskStoped();

				// 声音提示
				grabTicketManager.haveTicketNotification();

				Bundle bundle = (Bundle) msg.obj;
				TaskObject task = (TaskObject) bundle.getSerializable("task");

				Ticket mTicket = bundle.getParcelable("ticket");
				TicketQueryParam ticketQueryParam = bundle
						.getParcelable("ticketQueryParam");

				// Carries the task's passengers, the flag that the order comes from a grab, the
				// task, the ticket and the query parameters into TicketOrderActivity.
				Intent intent = new Intent();
				intent.putExtra("passengers",
						(Serializable) task.getListPassenger());
				// 是否通过抢票过来
				intent.putExtra(TicketOrderActivity.FROM_GRAB_TICKET, true);
				intent.putExtra(TicketOrderActivity.PARAM_TASK, task);

				intent.putExtra(TicketQueryActivity.KEY_TICKET, mTicket);
				intent.putExtra(QueryFragment.KEY_TICKET_QUERY_PARAM, ticketQueryParam);
				// The activity is started from the application context, so it needs a new task
				// flag.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				MobclickAgent.onEvent(MyApplication.getApplication(), "ticket_available_notice");

				intent.setClass(MyApplication.getApplication(),
						TicketOrderActivity.class);
				MyApplication.getApplication().startActivity(intent);
				break;
			// Stops all jobs and saves them as stopped, then asks the user to deal with the
			// untreated order; with no host activity left, the dialog is skipped.
			case 0x102: // 有未处理订单
				// 停止所有抢票
				grabTicketManager.stopAll();
				// 更新数据库
				// 停止未处理订单
				dao.setTaskStoped();
				// 提示处理, while the fragment has its activity
				if (getActivity() == null) {
					break;
				}
				// This fragment listens to both dialog buttons, and onClick tells them apart by
				// their view ids.
				mDialog = AlertUtils.get2BtnsDialog(getActivity(),
						R.string.prompt, R.string.msg_handle_untreated_order,
						R.string.back, R.string.handle, GrabTicketFragment.this,
						GrabTicketFragment.this);
				mDialog.show();
				break;
			}
		};
	};

	/**
	 * Handles only the two buttons of the untreated-order dialog; the row buttons use their own
	 * listeners.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left button closes the dialog and rebuilds the rows so that they show the stopped
		// statuses just saved.
		case R.id.btn_left: {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				freshView();
			}
		}
			break;
		// The right button opens MainActivity with "Navigate" set to 2, even when the dialog is no
		// longer showing.
		case R.id.btn_right:
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// 去处理
			Intent mIntent = new Intent(getActivity(), MainActivity.class);
			mIntent.putExtra("Navigate", 2);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}
}
