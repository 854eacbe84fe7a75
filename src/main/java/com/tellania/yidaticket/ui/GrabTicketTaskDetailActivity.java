/*
 * Shows one saved grab-ticket task: init() fills the station, date, time, train and seat views and
 * a passenger list from the task, then setTvTaskStatusAndBtn() chooses the status text, the
 * button's label and background, and what a button press does. Status updates from elsewhere
 * arrive through the static mHandler, which changes only the status label. A TaskDao is opened in
 * init() and closed in onDestroy(). The delete, edit and status buttons use it to save status
 * changes or remove the task. onClick is passed to the delete dialog as both button listeners, so
 * its btn_cancel and btn_ok cases handle that dialog's answers.
 */
package com.tellania.yidaticket.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.adapter.PassengerShowOnlyAdapter;
import com.tellania.yidaticket.data.TaskDao;
import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.service.GrabTicketManager;
import com.tellania.yidaticket.utils.AlertUtils;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.DateTimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows one grab-ticket task read-only, with edit, delete and a status-dependent action button.
 * The task comes from the static field that start() sets, so this screen must be opened through
 * start(); the intent carries it too, for a screen recreated after its process was killed.
 */
public class GrabTicketTaskDetailActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * start() sets this before launching the activity, and init() reads it. In a new process it is
	 * null, and init() takes the task from the intent.
	 */
	private static TaskObject taskObject;
	
	/**
	 * Kept as a field so the btn_cancel and btn_ok cases of onClick can dismiss the dialog that
	 * the llDeleteTask case created.
	 */
	private Dialog dialogDeleteTask;
	
	private LinearLayout ibBack,llEditTask,llDeleteTask;
	private TextView tvFromStation,tvToStation,tvTravelDate,tvTravelTime,
	tvTravelTimeLable,tvTrainType,tvTrainTypeLable,tvSeatType;
	private ScrollView sView;
	private ListView lvPassenger;
	/**
	 * Static so the static mHandler can reach it; it holds the view found by the most recent
	 * findView().
	 */
	private static TextView tvTaskStatus;
	private Button button;
	
	/**
	 * True only between onResume and onPause, that is while this screen is in the foreground;
	 * public static so other code can read it.
	 */
	public static boolean inTaskDetaiActivity =  false;
	
	/**
	 * For what 256, msg.obj must be a Bundle holding the updated TaskObject under "task" and the
	 * label text under "msg". Other what values are ignored.
	 */
	public static Handler mHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {

	        switch (msg.what) {
	        // task status update
	        case 256:
	            Bundle bundleStatus = (Bundle) msg.obj;
	            TaskObject updatedTask = (TaskObject) bundleStatus
	                    .getSerializable("task");
	            // An update for a different task than the one shown leaves the label untouched.
	            if (taskObject.getTaskId() == updatedTask.getTaskId()) {
	                tvTaskStatus.setText(bundleStatus.getString("msg"));
	            }
	            break;
	        }
	    }
	};
	
	private TaskDao taskDao;
	
	private List<PassengerObject> listTaskPassenger = new ArrayList<PassengerObject>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_grab_ticket_detail;
	}

	@Override
	protected void findView() {
		ibBack = mFindViewById(R.id.ib_back);
		llEditTask = mFindViewById(R.id.llEditTask);
		llDeleteTask = mFindViewById(R.id.llDeleteTask);
    	tvFromStation =mFindViewById(R.id.tvFromStation);
    	tvToStation =mFindViewById(R.id.tvToStation);
    	tvTravelDate =mFindViewById(R.id.tvTravelDate);
    	tvTravelTime =mFindViewById(R.id.tvTravelTime);
    	tvTravelTimeLable =mFindViewById(R.id.tvTravelTimeLable);
    	tvTrainType =mFindViewById(R.id.tvTrainType);
    	tvTrainTypeLable =mFindViewById(R.id.tvTrainTypeLable);
    	tvSeatType =mFindViewById(R.id.tvSeatType);
    	sView =mFindViewById(R.id.sv);
    	lvPassenger =mFindViewById(R.id.lvPassenger);
    	tvTaskStatus =mFindViewById(R.id.tvTaskStatus);
    	button =mFindViewById(R.id.button);
	}

	@Override
	protected void setListener() {
		ibBack.setOnClickListener(this);
		llEditTask.setOnClickListener(this);
		llDeleteTask.setOnClickListener(this);
		
	}

	@Override
	protected void init() {
		if (taskObject == null) {
			taskObject = (TaskObject) getIntent().getSerializableExtra("task");
		}
		
		// For special-type tasks only the two row labels change; the values filled in below are
		// the same fields as for other tasks.
		if(taskObject.getTaskType()==TaskDao.TYPE_TASK_SPECIAL){
			tvTravelTimeLable.setText("时间：");
			tvTrainTypeLable.setText("车次：");
		}
		
		tvFromStation.setText(taskObject.getFromStName());
    	// The station code is kept as the view's tag, next to the displayed name.
    	tvFromStation.setTag(taskObject.getFromStCode());
    	tvToStation.setText(taskObject.getToStName());
    	tvToStation.setTag(taskObject.getToStCode());
    	
    	// This text is parsed again in the STATUS_TASK_BESPEAK case of setTvTaskStatusAndBtn, so
    	// it must match the date pattern used there.
    	tvTravelDate.setText(taskObject.getTravelDate());
    	tvTravelTime.setText(taskObject.getTravelTime());
    	tvTrainType.setText(taskObject.getTrainType());
    	tvSeatType.setText(taskObject.getSeatType());
    	
    	
    	sView.scrollTo(0, 0);
    	sView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
    	sView.setVerticalScrollBarEnabled(false);
    	
    	// Opened here and closed in onDestroy; the delete and status buttons write through it.
    	taskDao = new TaskDao(this);
    	taskDao.open();
    	
    	// The list backs the adapter below; clearing first keeps a repeated init() from showing
    	// passengers twice.
    	listTaskPassenger.clear();
    	listTaskPassenger.addAll(taskObject.getListPassenger());
    	
    	PassengerShowOnlyAdapter passengerShowAdapter = new PassengerShowOnlyAdapter(this,R.layout.item_passenger_show_only,listTaskPassenger);
    	lvPassenger.setAdapter(passengerShowAdapter);
    	
    	lvPassenger.setDividerHeight(0);
    	
    	// Must come after the text views are filled, because the BESPEAK case reads tvTravelDate.
    	setTvTaskStatusAndBtn(taskObject.getTaskStatus());
    	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		inTaskDetaiActivity = true;
	}
	
	@Override
	protected void onPause() {
		inTaskDetaiActivity = false;
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			this.finish();
			break;
		case R.id.llEditTask:
			// Opens the settings screen in detail-edit mode with this task; this screen stays on
			// the back stack.
			GrabTicketSettingActivity.start(
	                this,
	                GrabTicketSettingActivity.OPEN_FROM_DETAIL_EDIT, taskObject);
			break;
		case R.id.llDeleteTask:
			dialogDeleteTask = AlertUtils.getTwoButtonAlert(this, getString(R.string.title), getString(R.string.message), R.string.cancel, R.string.ok,this, this);
	    	dialogDeleteTask.show();
			break;
			
		//手动点击取消
		case R.id.btn_cancel:
			// Cancel only closes the dialog; the task is left as it is.
			if(dialogDeleteTask!=null&&dialogDeleteTask.isShowing()){
				dialogDeleteTask.dismiss();
			}
			break;
		case R.id.btn_ok:
			// Grabbing stops and the row is deleted before the screen closes, since the task it
			// shows no longer exists.
			GrabTicketManager.getInstance().stopByTaskId(taskObject.getTaskId());
			taskDao.deleteTask(taskObject.getTaskId());
	        if(dialogDeleteTask!=null&&dialogDeleteTask.isShowing()){
	        	dialogDeleteTask.dismiss();
	        }
	        this.finish();
			break;
		}
	}
	
	
	/**
	 * 根据任务状态判断显示不同的文字和修改按钮状态
	 * @param status
	 */
	@SuppressLint("SimpleDateFormat")
	private void setTvTaskStatusAndBtn(int status){
		 
	        // Each case sets the status label, button text and background, and most also replace
	        // the button's click listener. A status with no case keeps the layout's defaults.
	        switch (status) {
	        case TaskDao.STATUS_TASK_ORDER_GENERATED:
	            tvTaskStatus.setText(getString(R.string.jinkuai_zhifu));
	            button.setText(getString(R.string.chakan_dingdan));
	            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_btn_no_padding_selector));
	            button.setOnClickListener(new android.view.View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	Intent mIntent = new Intent(GrabTicketTaskDetailActivity.this,MainActivity.class);
	                	// Opens MainActivity with "Navigate" set to 2 and closes this screen.
	                	mIntent.putExtra("Navigate", 2);
	                	startActivity(mIntent);
	                	finish();
	                }
	            });
	            break;
	        case TaskDao.STATUS_TASK_ORDER_UNTREATED:
	            tvTaskStatus.setText(getString(R.string.weichuli_dingdan));
	            button.setText(getString(R.string.chakan_dingdan));
	            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_btn_no_padding_selector));
	            break;
	        case TaskDao.STATUS_TASK_EXPIRED:
	            tvTaskStatus.setText(getString(R.string.renwu_guoqi));
	            button.setText(getString(R.string.yi_guoqi));
	            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_btn_selector));
	            button.setOnClickListener(new android.view.View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    finish();
	                }
	            });
	            break;
	        case TaskDao.STATUS_TASK_BESPEAK:
	            // Worked example: if the parsed travel date is 10 days and 6 hours after
	            // canBookDate, daysLeft is 10. startDay is getCurrentDate() moved forward by those
	            // same 10 days and 6 hours, and it is shown without the time.
	            try {
	                Date travelDate = new SimpleDateFormat("yyyy年MM月dd日  EEE").parse(tvTravelDate.getText().toString());

	                Date canBookDate = DateTimeUtils.getInstance().getCanBookDate();

	                // Integer division truncates, so 2.9 days gives 2.
	                long daysLeft = (travelDate.getTime() - canBookDate.getTime()) / Constants.MILLIS_ONE_DAY;

	                Date startDay = new Date(
	                        DateTimeUtils.getCurrentDate().getTime()
	                                + travelDate.getTime() - canBookDate.getTime());

	                String startStrDay = new SimpleDateFormat("yyyy年MM月dd日")
	                        .format(startDay);

	                tvTaskStatus.setText(String.format(getString(R.string.haiyou_tian), startStrDay, daysLeft));
	                button.setText(getString(R.string.yuyue_zhong));
	                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_btn_selector));
	                button.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        finish();
	                    }
	                });
	            } catch (ParseException e) {
	                e.printStackTrace();
	            }
	            break;
	        case TaskDao.STATUS_TASK_STOPPED:
	            tvTaskStatus.setText(getString(R.string.qiangpiao_tingzhi));
	            button.setText(getString(R.string.jixu_qiangpiao));
	            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_btn_no_padding_selector));
	            button.setOnClickListener(new android.view.View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // Resumes grabbing, saves the task as RUNNING and closes, so the label is
	                    // not left showing the stopped state.
	                    GrabTicketManager.getInstance().startGrabTicket(taskObject);
	                    taskObject.setTaskStatus(TaskDao.STATUS_TASK_RUNNING);
	                    taskDao.updateTask(taskObject);
	                    finish();
	                }
	            });
	            break;
	        case TaskDao.STATUS_TASK_RUNNING:
	            tvTaskStatus.setText(getString(R.string.connect12306));
	            button.setText(getString(R.string.stop_grab_ticket));
	            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_btn_no_padding_selector));
	            button.setOnClickListener(new android.view.View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // Stops grabbing for this task id, saves the task as STOPPED and closes.
	                    GrabTicketManager.getInstance().stopByTaskId(
	                    		taskObject.getTaskId());
	                    taskObject.setTaskStatus(TaskDao.STATUS_TASK_STOPPED);
	                    taskDao.updateTask(taskObject);
	                    finish();
	                }
	            });
	            break;
	       }
	}
	
	/**
	 * Overwrites any task left in the static field by an earlier screen, so init() shows this one.
	 */
	public static void start(Context ctx, TaskObject task) {
		taskObject = task;
		Intent intent = new Intent(ctx, GrabTicketTaskDetailActivity.class);
		intent.putExtra("task", task);
		ctx.startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the TaskDao opened in init().
		taskDao.close();
	}
	
}
