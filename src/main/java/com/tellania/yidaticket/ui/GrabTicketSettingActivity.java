/*
 * Lets the user set up or edit a ticket-grab task (stations, travel date, time range, train and
 * seat types, passengers) and saves it through TaskDao. The static start method stores the open
 * mode, the task and the calling activity, and setListener and init later read those statics. The
 * open mode decides which fields are clickable and whether defaults or the task's values are
 * shown. Pickers, list dialogs and onActivityResult write the choices into the TextViews and their
 * tags, and createOrUpdateTask copies them from there into the task. The passenger list and its
 * adapter are static, shared with the static removeItem, and onDestroy empties them.
 */
package com.tellania.yidaticket.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.adapter.PassengerShowAdapter;
import com.tellania.yidaticket.adapter.SeatTypeOrTrainTypeAdapter;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.data.ContactPersonDao;
import com.tellania.yidaticket.data.TaskDao;
import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.utils.AlertUtils;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.DateTimeUtils;
import com.tellania.yidaticket.utils.MyClassLoader;
import com.tellania.yidaticket.view.MyDatePickerDialog;
import com.tellania.yidaticket.view.WheelView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 设置
 * @ClassName: GrabTicketSettingActivity 
 */
public class GrabTicketSettingActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public final static int REQUEST_CODE_SELECT_PASSENGER = 100;	//乘客
	public final static int REQUEST_CODE_SELECT_FROM_STATION = 101;	//起点站
	public final static int REQUEST_CODE_SELECT_TO_STATION = 102;	//终点站
	/**
	 * The OPEN_FROM values are the allowed values of the type argument to start, kept in openType.
	 */
	public final static int OPEN_FROM_NORMAL_ADD = 0;		// 普通添加
	public final static int OPEN_FROM_DETAIL_EDIT = 1;		// 从订单详情修改
	public final static int OPEN_FROM_QUERY_ADD = 2;		// 从抢票监控添加
	
	private TextView tvFromStation,											//出发站
						tvToStation,										//目的站
						tvTravelDate,										//出发日期
						tvTravelTime,										//选择时间
						tvTrainType,										//选择车次
						tvSeatType;											//选择座席
	/**
	 * Supplies the seat and train type arrays and the default city codes used in init.
	 */
	private ITicketManager ticketManager = MyClassLoader.getClassInstance(Constants.CLASS_TICKETMANAGER);	//Jar包接口
	private RelativeLayout rlTravelDate,rlTravelTime,rlTrainType,rlSeatType;
	private TextView tvTrainTypeLable,tvTravelTimeLable;
	private ImageButton ibtnExchange;										//交换出发站和终点站
	private ScrollView sView;
	private Button btnStartGrabTicket;										//开始抢票
	private Dialog dialogTimerPicker,dialogSelectTrainType,dialogSelectSeatType;//时间选择按钮，车次选择按钮,座席选择按钮
	private LinearLayout ibBack;
	private MyDatePickerDialog dialogSelectDate;
	
	private String[] seatTypeArr;
	private String[] trainTypeArr;
	/**
	 * Shared by both list dialogs; showListViewDialog clears it each time one opens, so it only
	 * ever holds the choices of the dialog now showing.
	 */
	private List<String> selectedType = new ArrayList<String>();			//所选车次或座席
	private WheelView wvStartTime,wvEndTime;								//开始时间，结束时间
	/**
	 * The adapter wraps passengerList itself, so changes to the list show after
	 * notifyDataSetChanged.
	 */
	private static PassengerShowAdapter passengerAdapter;
	private ListView lvPassenger;
	private static List<PassengerObject> passengerList;						//乘客列表
	private RelativeLayout rlAddPassenger;
	private ContactPersonDao contactPersonDao;
	/**
	 * Finished after a save in edit and query modes; start only sets it when the type is not a
	 * normal add.
	 */
	private static Activity fromActivity;
	private static TaskObject taskObject;									//当前任务(用于添加或者修改时)
	private static int openType;				//设置界面打开类型：从普通添加；从订单详情修改；从抢票监控列表
	private TaskDao dao;
	/**
	 * Kept in step with tvTravelDate; it seeds the date picker and is compared with the bookable
	 * date when saving.
	 */
	private Date travelDate;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_grab_ticket_setting;
	}

	@Override
	protected void findView() {
		tvFromStation = mFindViewById(R.id.tvFromStation);
		tvToStation = mFindViewById(R.id.tvToStation);
		ibtnExchange = mFindViewById(R.id.ibtnExchange);
		rlTravelDate = mFindViewById(R.id.rlTravelDate);
		tvTravelDate = mFindViewById(R.id.tvTravelDate);
		rlTravelTime = mFindViewById(R.id.rlTravelTime);
		tvTravelTime = mFindViewById(R.id.tvTravelTime);
		tvTravelTimeLable = mFindViewById(R.id.tvTravelTimeLable);
		rlTrainType = mFindViewById(R.id.rlTrainType);
		tvTrainType = mFindViewById(R.id.tvTrainType);
		tvTrainTypeLable = mFindViewById(R.id.tvTrainTypeLable);
		rlSeatType = mFindViewById(R.id.rlSeatType);
		tvSeatType = mFindViewById(R.id.tvSeatType);
		rlAddPassenger = mFindViewById(R.id.rlAddPassenger);
		lvPassenger = mFindViewById(R.id.lvPassenger);
		sView = mFindViewById(R.id.sView);
		sView.scrollTo(0, 0);
		sView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		sView.setVerticalScrollBarEnabled(false);
		btnStartGrabTicket = mFindViewById(R.id.btnStartGrabTicket);
		ibBack = mFindViewById(R.id.ib_back);
		dao = new TaskDao(this);
		// Both DAOs are opened once per instance, and closed in onDestroy.
		dao.open();
		contactPersonDao = new ContactPersonDao(this);
		contactPersonDao.open();
	}

	@Override
	protected void setListener() {
		// Stations, date, time, train and seat stay clickable only for a normal add or an edit of
		// a task that is not special. In query mode and for special tasks only passengers can
		// change. In edit mode taskObject must be non-null.
		if(openType==OPEN_FROM_NORMAL_ADD || (openType==OPEN_FROM_DETAIL_EDIT&&taskObject.getTaskType()!=TaskDao.TYPE_TASK_SPECIAL)){
			tvFromStation.setOnClickListener(this);
			tvToStation.setOnClickListener(this);
			ibtnExchange.setOnClickListener(this);
			rlTravelDate.setOnClickListener(this);
			rlTravelTime.setOnClickListener(this);
			rlTrainType.setOnClickListener(this);
			rlSeatType.setOnClickListener(this);
		}
		rlAddPassenger.setOnClickListener(this);
		btnStartGrabTicket.setOnClickListener(this);
		ibBack.setOnClickListener(this);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void init() {
		seatTypeArr = ticketManager.getSeatTypeArray();
		trainTypeArr = ticketManager.getTrainTypeArray();
		// The list is static and outlives instances, so an existing one is emptied rather than
		// replaced.
		if(passengerList==null){
			passengerList = new ArrayList<PassengerObject>();
		}else{
			passengerList.clear();
		}
		
		//从抢票监控列表打开时，只有时间，车次及座席选项
		if(openType==OPEN_FROM_QUERY_ADD||(openType==OPEN_FROM_DETAIL_EDIT&&taskObject.getTaskType()==TaskDao.TYPE_TASK_SPECIAL)){
			tvTravelTimeLable.setText("时间：");
			tvTrainTypeLable.setText("车次：");
		}
		
		if(openType==OPEN_FROM_NORMAL_ADD){		//显示默认值
			tvFromStation.setText(getString(R.string.city_beijing));
			// The tag holds the station code, which exchangeStaion swaps and createOrUpdateTask
			// reads back.
			tvFromStation.setTag(ticketManager.getBeiJingCityCode());
			tvToStation.setText(getString(R.string.city_shanghai));
			tvToStation.setTag(ticketManager.getShangHaiCityCode());
			// The same pattern is used to parse the stored date below, so the displayed text
			// round-trips. EEE depends on the default locale.
			tvTravelDate.setText(new SimpleDateFormat("yyyy年MM月dd日  EEE").format(System.currentTimeMillis()));
			travelDate = DateTimeUtils.getCurrentDate();
			tvTravelTime.setText("00:00~24:00");
			tvTrainType.setText(trainTypeArr[0]);
			tvSeatType.setText(seatTypeArr[0]);
		}else{				//显示已有任务数据
			tvFromStation.setText(taskObject.getFromStName());
			tvFromStation.setTag(taskObject.getFromStCode());
			tvToStation.setText(taskObject.getToStName());
			tvToStation.setTag(taskObject.getToStCode());
			tvTravelDate.setText(taskObject.getTravelDate());
			try {
				travelDate = new SimpleDateFormat("yyyy年MM月dd日  EEE").parse(taskObject.getTravelDate());
			} catch (ParseException e) {
				// If the stored text does not parse, the picker and the status check fall back to
				// the current time.
				travelDate = new Date();
				e.printStackTrace();
			}
			tvTravelTime.setText(taskObject.getTravelTime());
			tvTrainType.setText(taskObject.getTrainType());
			tvSeatType.setText(taskObject.getSeatType());
			// The task's passengers are copied into the shared list, so edits here touch the list
			// and not the task until saving.
			passengerList.addAll(taskObject.getListPassenger());
		}
		passengerAdapter = new PassengerShowAdapter(GrabTicketSettingActivity.this,R.layout.item_passenger_show,passengerList);
		lvPassenger.setAdapter(passengerAdapter);
		lvPassenger.setDividerHeight(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			case R.id.tvFromStation:
				Intent intent = new Intent(GrabTicketSettingActivity.this,SelectCityActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SELECT_FROM_STATION);
				overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
				break;
			case R.id.ibtnExchange:
				exchangeStaion();
				break;
			case R.id.tvToStation:
				startActivityForResult(new Intent(GrabTicketSettingActivity.this,SelectCityActivity.class), REQUEST_CODE_SELECT_TO_STATION);
				overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
				break;
			case R.id.rlTravelDate:
				// The picker opens on the current travelDate; its callback updates both the Date
				// and the label.
				dialogSelectDate = new MyDatePickerDialog(this, travelDate.getTime());
				dialogSelectDate.setOnDateTimeSetListener(new MyDatePickerDialog.OnDateTimeSetListener(){
					@SuppressLint("SimpleDateFormat")
					@Override public void OnDateTimeSet(AlertDialog dialog,long date) {
						travelDate = new Date(date);
						tvTravelDate.setText(new SimpleDateFormat("yyyy年MM月dd日  EEE").format(date));
					}

				});
                dialogSelectDate.show();
				break;
			case R.id.rlTravelTime:
				dialogTimerPicker = showTimePickerDialog();
				break;
			case R.id.rlTrainType:
				// The current label text is passed so selectInit can pre-check the items it names.
				dialogSelectTrainType = showListViewDialog(trainTypeArr,tvTrainType.getText().toString());
				break;
			case R.id.rlSeatType:
				dialogSelectSeatType = showListViewDialog(seatTypeArr,tvSeatType.getText().toString());
				break;
			case R.id.rlAddPassenger:		//打开常用联系人列表,如果没有乘客且未登录则引导至登陆界面进行登陆
				// The picker opens if any contact is stored locally or the user is logged in;
				// otherwise the login screen opens instead.
				if(contactPersonDao.hasPassenger()||LoginActivity.isLogin){
					Intent i = new Intent(this,SelectPassengerActivity.class);
					// The cast holds because passengerList is always created as an ArrayList.
					i.putExtra("listPassenger", (Serializable)passengerList);
					startActivityForResult(i,REQUEST_CODE_SELECT_PASSENGER);
				}else{
					startActivity(new Intent(GrabTicketSettingActivity.this, LoginActivity.class));
				}
				break;
			case R.id.btnStartGrabTicket:		//开始抢票
				MobclickAgent.onEvent(GrabTicketSettingActivity.this, "grabticket");
				// Nothing is saved and the screen stays open while the passenger list is empty.
				if(passengerList.size()==0){
					Toast.makeText(GrabTicketSettingActivity.this, "请至少添加一名乘车人", Toast.LENGTH_SHORT).show();
					return;
				}
				if(openType==OPEN_FROM_NORMAL_ADD){		//从普通添加打开设置页
					createOrUpdateTask();
				}else if(openType==OPEN_FROM_DETAIL_EDIT||openType==OPEN_FROM_QUERY_ADD){				//从订单详情修改或从抢票监控添加
					createOrUpdateTask();
					// The calling screen closes after saving in edit and query modes; fromActivity
					// was set by start for both.
					fromActivity.finish();
				}
				if(openType==OPEN_FROM_QUERY_ADD){		//从抢票监控添加
					Intent mIntent = new Intent(this,MainActivity.class);
					// Navigate set to 1 is an extra read by MainActivity.
					mIntent.putExtra("Navigate", 1);
					startActivity(mIntent);
				}
				finish();
				break;
			case R.id.btn_cancel:
				// The dialogs pass this activity as their button listener; any that is showing is
				// dismissed.
				if(dialogTimerPicker!=null&&dialogTimerPicker.isShowing()){
					dialogTimerPicker.dismiss();
				}
				if (dialogSelectSeatType != null && dialogSelectSeatType.isShowing()) {
					dialogSelectSeatType.dismiss();
				}
				if (dialogSelectTrainType != null && dialogSelectTrainType.isShowing()) {
					dialogSelectTrainType.dismiss();
				}
				break;
			case R.id.btn_ok:
				// The time label becomes start~end, read from the two wheels, e.g. 06:00~22:00.
				if(dialogTimerPicker!=null&&dialogTimerPicker.isShowing()){		//设置抢票时段
					dialogTimerPicker.dismiss();
					tvTravelTime.setText(new StringBuilder().append(wvStartTime.getText()).append("~").append(wvEndTime.getText()).toString());
				}
				if(dialogSelectSeatType!=null&&dialogSelectSeatType.isShowing()){		//设置座位类型
					// With nothing chosen the toast shows and the dialog stays open.
					if(selectedType.size() == 0) {
						Toast.makeText(this, getString(R.string.select_seat_tips), Toast.LENGTH_SHORT).show();
						return;
					} else {
						dialogSelectSeatType.dismiss();
						// When every entry of the array is chosen, including the first, the label
						// shows the all-selected text instead of a list.
						if(selectedType.size() == seatTypeArr.length){
							tvSeatType.setText("全部选择");
						}else {
							tvSeatType.setText(selectTypeListToStr());
						}
					}
				}
				// This uses the same shared selectedType as the seat branch, which works because
				// only one list dialog fills it at a time.
				if(dialogSelectTrainType!=null&&dialogSelectTrainType.isShowing()){		//设置车次
					if(selectedType.size() == 0) {
						Toast.makeText(this, getString(R.string.select_seat_tips), Toast.LENGTH_SHORT).show();
						return;
					}else{
						dialogSelectTrainType.dismiss();
						if(selectedType.size() == trainTypeArr.length){
							tvTrainType.setText("全部选择");
						}else {
							tvTrainType.setText(selectTypeListToStr());
						}
					}
				}
				break;
		}
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		// The statics are shared by every instance, so a new screen starts from a fresh list in
		// init.
		if(passengerList!=null){
			passengerList.clear();
			passengerList = null;
		}
		if(passengerAdapter!=null){
			passengerAdapter.clear();
			passengerAdapter = null;
		}
		// The DAOs were opened in findView.
		dao.close();
		contactPersonDao.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SELECT_PASSENGER&&resultCode == SelectPassengerActivity.RESULIT_CODE_SELECT_PASSENGER) {
			List<PassengerObject> selectedPassengers = (List<PassengerObject>) data.getSerializableExtra(SelectPassengerActivity.KEY_RESULIT_SELECT_PASSENGER);
			passengerList.clear();
			// The list is refilled in place so the adapter, which holds this same list, sees the
			// new passengers.
			passengerList.addAll(selectedPassengers);
			passengerAdapter.notifyDataSetChanged();
		}
		if(requestCode==REQUEST_CODE_SELECT_FROM_STATION&&resultCode==SelectCityActivity.RESULT_CODE_SELECT_CITY){
			Bundle bundle = data.getExtras();
			String cityName = bundle.getString("CityName");
			String CityCode = bundle.getString("CityCode");
			// Stations are compared by displayed name; choosing the name already shown as
			// destination is rejected with a toast.
			if(tvToStation.getText().toString().equals(cityName)){
				Toast.makeText(this, R.string.same_stations, Toast.LENGTH_LONG).show();
			}else{
				// An empty name or code leaves the current station unchanged.
				if(!TextUtils.isEmpty(cityName)&&!TextUtils.isEmpty(CityCode)){
					tvFromStation.setText(cityName);
					tvFromStation.setTag(CityCode);
				}
			}
		}
		// Mirrors the branch above for the destination, checked against the origin's name.
		if(requestCode==REQUEST_CODE_SELECT_TO_STATION&&resultCode==SelectCityActivity.RESULT_CODE_SELECT_CITY){
			Bundle bundle = data.getExtras();
			String cityName = bundle.getString("CityName");
			String CityCode = bundle.getString("CityCode");
			if(tvFromStation.getText().toString().equals(cityName)){
				Toast.makeText(this, R.string.same_stations, Toast.LENGTH_LONG).show();
			}else{
				if(!TextUtils.isEmpty(cityName)&&!TextUtils.isEmpty(CityCode)){
					tvToStation.setText(cityName);
					tvToStation.setTag(CityCode);
				}
			}
		}
	}
	
	/**
	 * 时间选择
	 */
	@SuppressLint("InflateParams")
	private Dialog showTimePickerDialog(){
		// Both wheels get 25 items from 00:00 to 24:00; hours below ten get a leading zero.
		View view = LayoutInflater.from(this).inflate(R.layout.timer_picker, null);
		wvStartTime = (WheelView) view.findViewById(R.id.wheelView1);
		wvEndTime = (WheelView) view.findViewById(R.id.wheelView2);
		List<String> hourItems = new ArrayList<String>();
		for(int j=0;j<=24;j++){
			if(j<=9){
				hourItems.add("0"+j+":00");
			}else{
				hourItems.add(j+":00");
			}
		}
		wvStartTime.setItems(hourItems);
		// The start wheel is given 6 and the end wheel 22 as initial selections.
		wvStartTime.setSeletion(6);
		wvEndTime.setItems(hourItems);
		wvEndTime.setSeletion(22);
        // The wheels are kept in fields so the btn_ok branch of onClick can read their text.
        Dialog dialog = AlertUtils.getViewDialog(this, R.string.timepicker,view, R.string.cancel,R.string.ok, this, this);
        dialog.show();
		return dialog;
	}
	
	/**
	 * 车次/座位选择
	 */
	@SuppressLint("InflateParams")
	private Dialog showListViewDialog(final String[] arr,String selected){
		// selectedType is cleared before selectInit refills it from the label, so stale picks from
		// the other dialog don't leak in.
		selectedType.clear();
		final ListView lv = new ListView(this);
		final SeatTypeOrTrainTypeAdapter adapter = new SeatTypeOrTrainTypeAdapter(this, R.layout.item_zuowei_or_checi, Arrays.asList(arr));
        selectInit(arr,selected,adapter);	//选择初始化
		lv.setAdapter(adapter);
		lv.setDividerHeight(0);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		lv.setVerticalScrollBarEnabled(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap flips the row's checkbox and adds or removes that entry in selectedType,
				// with no duplicates.
				CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
				if(checkBox.isChecked()){
					checkBox.setChecked(false);
					if(selectedType.contains(arr[position])) {				//从已选类型列表中移除
						selectedType.remove(arr[position]);
					}
				}else{
					checkBox.setChecked(true);
					if(!selectedType.contains(arr[position])){
						selectedType.add(arr[position]);
					}
				}
				// Row 0 acts as select-all: every row's checked state follows it, and selectedType
				// becomes the whole array (e.g. 5 entries for a 5-item array) or empty.
				if(position==0){				//“全选”按钮
					for(int index=0;index<lv.getAdapter().getCount();index++) {
						adapter.checkedMap.put(index, checkBox.isChecked());
					}
					adapter.notifyDataSetChanged();
					if(checkBox.isChecked()){
						selectedType.clear();
						selectedType.addAll(Arrays.asList(arr));	//将所有选中的加入选择列表
					}else{
						selectedType.clear();
					}
				}
			}
		});
		Dialog dialog = AlertUtils.getViewDialog(this, R.string.seatpicker,lv, R.string.cancel,R.string.ok, this, this);
        dialog.show();
		return dialog;
	}

	/**
	 * 转换已选车次类型
	 * @return
	 */
	private String selectTypeListToStr(){
		// Called only when selectedType is non-empty. For ["G","D"] it builds ",G,D", and
		// substring(1) drops the leading comma to give "G,D".
		String type = "";
		for(int index=0;index<selectedType.size();index++){
			type += ",";
			type += selectedType.get(index);
		}
		return type.substring(1);
	}
	
	/**
	 *交换出发站和终点站 
	 */
	private void exchangeStaion(){
		// The origin's name and code are saved first, since the next two lines overwrite them.
		String cityName = tvFromStation.getText().toString();
		String CityCode = (String) tvFromStation.getTag();
		tvFromStation.setText(tvToStation.getText());
		tvFromStation.setTag(tvToStation.getTag());
		tvToStation.setText(cityName);
		tvToStation.setTag(CityCode);
	}
	
	/**
	 * 创建或更新任务
	 */
	private void createOrUpdateTask(){
		// A normal add has no task from start, so a new one is made here.
		if(taskObject==null){
			taskObject = new TaskObject();
		}
		taskObject.setFromStName(tvFromStation.getText().toString());
		taskObject.setFromStCode((String) tvFromStation.getTag());
		taskObject.setToStName(tvToStation.getText().toString());
		taskObject.setToStCode((String) tvToStation.getTag());
		taskObject.setTravelDate(tvTravelDate.getText().toString());
		taskObject.setTravelTime(tvTravelTime.getText().toString());
		taskObject.setTrainType(tvTrainType.getText().toString());
		taskObject.setSeatType(tvSeatType.getText().toString());
		// If the travel date is on or before the latest bookable date, the task is set running; a
		// later date makes it a booking in advance.
		if(travelDate.compareTo(DateTimeUtils.getInstance().getCanBookDate())<=0) {
			taskObject.setTaskStatus(TaskDao.STATUS_TASK_RUNNING);		//根据乘车日期与可订票日期设置任务状态
		}
		else {
			taskObject.setTaskStatus(TaskDao.STATUS_TASK_BESPEAK);
		}
		// Only the two add modes set the type; an edit keeps the task's existing type.
		if(openType==OPEN_FROM_NORMAL_ADD){
			taskObject.setTaskType(TaskDao.TYPE_TASK_NORMAL);
		}else if(openType==OPEN_FROM_QUERY_ADD){
			taskObject.setTaskType(TaskDao.TYPE_TASK_SPECIAL);
		}
		// A copy, as onDestroy empties the static list.
		taskObject.setListPassenger(new ArrayList<PassengerObject>(passengerList));
		// An edit updates the existing row. The add modes insert a row and store the returned id,
		// narrowed to int, on the task.
		if(openType==OPEN_FROM_DETAIL_EDIT){
			dao.updateTask(taskObject);
		}else{
			int taskId = (int)dao.createTask(taskObject);
			taskObject.setTaskId(taskId);
		}
	}
	
	/**
	 * 车次/座位类型选择初始化
	 */
	private void selectInit(String[] arr,String selected,SeatTypeOrTrainTypeAdapter adapter){
		// A single name such as "G" becomes "G,", which split turns into ["G"]. A list like "G,D"
		// splits into ["G","D"].
		if(!selected.contains(",")){
			selected += ",";
		}
		String[] selectedArr = selected.split(",");
		for(String selectedName:selectedArr){
			for(int index=0;index<arr.length;index++){
				if(selectedName.equals(arr[index])){
					// A name is matched against the array, and the first equal entry is checked
					// and added to selectedType. Names not in the array, such as the all-selected
					// text, match nothing.
					adapter.checkedMap.put(index, true);
					if(!selectedType.contains(arr[index])){
						selectedType.add(arr[index]);	//如果选择同步列表没有对于的值则加入
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Takes the passenger at index pos, which must be below the list size, removes it by object,
	 * then refreshes the shared adapter.
	 */
	public static void removeItem(long pos){
		passengerList.remove(passengerList.get((int)pos));
		passengerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 打开
	 * @param ctx
	 * @param type
	 * @param task 对象
	 */
	public static void start(Context ctx,int type,TaskObject task) {
		// openType, fromActivity and taskObject are static and are read by setListener and init,
		// so start must run before the activity is created. A normal add gets no task, so a new
		// one is made. Only a non-zero type stores the caller, and in that case ctx must be an
		// Activity because it is finished later.
		openType = type;
		taskObject = task;
		if(type!=OPEN_FROM_NORMAL_ADD) {
			fromActivity = (Activity)ctx;
		}
		// Only a plain launch intent is sent; the mode and task travel through the statics set
		// above.
		ctx.startActivity(new Intent(ctx,GrabTicketSettingActivity.class));
	}
}
