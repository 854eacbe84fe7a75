/*
 * Lets the user pick a departure station, an arrival station and a travel date, then opens the
 * ticket query page with them. Each station lives in its TextView, with the display name as text
 * and the station code as tag. The date lives in the date field as epoch milliseconds. Station
 * picks come back from SelectCityActivity through onActivityResult. Past queries are stored in
 * MySharedPreferences as one string, which feeds the history list and, on resume, refills both
 * stations unless a pick has just arrived.
 */
package com.tellania.yidaticket.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.adapter.QueryHistoryAdapter;
import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.model.TicketQueryParam;
import com.tellania.yidaticket.view.MyDatePickerDialog;

import java.text.SimpleDateFormat;

/**
 * 车票预订页
 */
public class QueryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Extra key the query button uses to hand the filled TicketQueryParam to TicketQueryActivity.
	 */
	public static final String KEY_TICKET_QUERY_PARAM = "ticketQueryParam";
	private TextView tvFromStation = null;
	private TextView tvToStation = null;
	private LinearLayout llQueryDate = null;
	private TextView tvQueryDate = null;
	private Button btQuery = null;
	private ListView lvQueryHistory = null;
	private QueryHistoryAdapter mQueryHistoryAdapter = null;
	private ImageView ivShift = null;
	/**填充日期*/
	private long date;
	/**是否从Select页面切换过来的*/
	private boolean isFromSelected = false;
	/** 日期选择 */
	private MyDatePickerDialog dialogSelectDate;
	private Dialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vQuery =  inflater.inflate(R.layout.fragment_query, container, false);
		initViews(vQuery);
		setOnEventsListeners();
		return vQuery;
	}
	/**
	 * 初始化界面元素
	 * @param view
	 */
	@SuppressLint("SimpleDateFormat")
	private void initViews(View view) {
		tvFromStation	= (TextView)view.findViewById(R.id.tv_from_station);
		tvToStation		= (TextView)view.findViewById(R.id.tv_to_station);
		// Default station codes, kept until a pick or a history entry replaces them; every later
		// read casts these tags to String.
		tvFromStation.setTag("BJP");
		tvToStation.setTag("SHH");
		llQueryDate		= (LinearLayout)view.findViewById(R.id.ll_query_date);
		tvQueryDate		= (TextView)view.findViewById(R.id.tv_query_date);
		// Starts at the current time; the label shows month, day and short weekday name in the
		// device locale.
		date = System.currentTimeMillis();
		tvQueryDate.setText(new SimpleDateFormat("MM月dd日  EEE").format(date));
		tvQueryDate.setTag(date);
		btQuery			= (Button)view.findViewById(R.id.btn_query);
		lvQueryHistory	= (ListView)view.findViewById(R.id.lv_query_history);
		
		// The adapter is built from the same stored string that onResume reloads and passes to
		// setQueryHistoryChange.
		String queryHistory = MySharedPreferences.getInstance(getActivity()).getQueryHistoryStations();
		mQueryHistoryAdapter = new QueryHistoryAdapter(getActivity(), queryHistory);
		lvQueryHistory.setAdapter(mQueryHistoryAdapter);
		lvQueryHistory.setOnItemClickListener(this);
		ivShift			= (ImageView)view.findViewById(R.id.iv_shift);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
			break;
		case R.id.btn_right:
			if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
			dialogSelectDate.show();
			break;
		case R.id.tv_from_station:
			// The opposite station's code goes along as CityCode so the picker can refuse the same
			// station; request code 100 marks a departure pick and 101 an arrival pick.
			Intent intent = new Intent(getActivity(), SelectCityActivity.class);
			intent.putExtra("CityCode",(String) tvToStation.getTag());
			startActivityForResult(intent, 100);
			getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
			break;
		case R.id.iv_shift:
			switchStationName();
			break;
		case R.id.tv_to_station:
			Intent intentTs = new Intent(getActivity(), SelectCityActivity.class);
			intentTs.putExtra("CityCode",(String) tvFromStation.getTag());
			startActivityForResult(intentTs, 101);
			getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
			break;
		case R.id.ll_query_date:
			// A new dialog is made on each click, seeded with the current date; its callback
			// updates both the label and the date field that the query reads.
			dialogSelectDate = new MyDatePickerDialog(getActivity(),date);
			dialogSelectDate.setOnDateTimeSetListener(new MyDatePickerDialog.OnDateTimeSetListener() {
				@Override
				@SuppressLint("SimpleDateFormat")
				public void OnDateTimeSet(AlertDialog dialog, long date) {
					tvQueryDate.setText(new SimpleDateFormat("MM月dd日  EEE").format(date));
					QueryFragment.this.date = date;
				}
			});
			dialogSelectDate.show();
			break;
		case R.id.btn_query:
			Intent itQuery = new Intent(getActivity(), TicketQueryActivity.class);
			TicketQueryParam ticketQueryParam = new TicketQueryParam();
			ticketQueryParam.setFrom_station_name(tvFromStation.getText().toString());
			ticketQueryParam.setFrom_station((String) tvFromStation.getTag());
			ticketQueryParam.setTo_station_name(tvToStation.getText().toString());
			ticketQueryParam.setTo_station((String) tvToStation.getTag());
			// The train date is sent as epoch milliseconds in decimal text, not as the formatted
			// label.
			ticketQueryParam.setTrain_date(String.valueOf(date));
			itQuery.putExtra(KEY_TICKET_QUERY_PARAM,ticketQueryParam);
			startActivity(itQuery);
			getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
			// Saved entry shape is name|code,name|code, e.g. "A|X,B|Y", which
			// updateStationsNameByHisgoryString parses back.
			String query = tvFromStation.getText().toString()+"|"+(String)tvFromStation.getTag()+","+tvToStation.getText().toString()+"|"+(String)tvToStation.getTag();
			MySharedPreferences.getInstance(getActivity()).saveQueryHistoryStations(query);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set on every result, including a refused or empty one, so the onResume that follows does
		// not restore history over the current stations.
		isFromSelected = true;
		if(SelectCityActivity.RESULT_CODE_SELECT_CITY == resultCode){
			Bundle bundle = data.getExtras();
			String cityNm = bundle.getString("CityName");
			String cityCd = bundle.getString("CityCode");
			if(100 == requestCode){
				String toStationCode = (String)tvToStation.getTag();
				// The same-station check runs before the empty check; an empty code from the
				// picker's back button matches no set tag, and the empty check then returns
				// without changes.
				if(toStationCode.equals(cityCd)){
					Toast.makeText(getActivity(), R.string.same_stations, Toast.LENGTH_LONG).show();
					return;
				}
				if(TextUtils.isEmpty(cityNm) || TextUtils.isEmpty(cityCd)) return;
				tvFromStation.setText(cityNm);
				tvFromStation.setTag(cityCd);
			}else if (101 == requestCode) {
				String fromStationCode = (String)tvFromStation.getTag();
				if(fromStationCode.equals(cityCd)){
					Toast.makeText(getActivity(), R.string.same_stations, Toast.LENGTH_LONG).show();
					return;
				}
				if(TextUtils.isEmpty(cityNm) || TextUtils.isEmpty(cityCd)) return;
				tvToStation.setText(cityNm);
				tvToStation.setTag(cityCd);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		QueryHistoryAdapter.ViewHolder holder = (QueryHistoryAdapter.ViewHolder) view.getTag();
		String his = holder.his;
		updateStationsNameByHisgoryString(his);
	}
	
	@Override
	public void onResume() {
		//刷新Adapter的数据
		String queryHistory = MySharedPreferences.getInstance(getActivity()).getQueryHistoryStations();
		mQueryHistoryAdapter.setQueryHistoryChange(queryHistory);
		
		// Returning from the picker, onActivityResult runs before onResume, so this flag keeps a
		// fresh pick; clearing it lets later resumes restore history again.
		if(!isFromSelected)
		updateLastQueryHistory(queryHistory);
		isFromSelected = false;
		
		super.onResume();
	}
	/**
	 * 更新上一次的查询记录，
	 * @param queryHistory
	 */
	private void updateLastQueryHistory(String queryHistory){
		if(queryHistory != null) {
			// Element 1 of the '&' split is the entry restored; with fewer than two elements the
			// stations stay as they are.
			String[] his = queryHistory.split("&");
			if(his != null && his.length >= 2) {
				String lastHis = his[1];
				updateStationsNameByHisgoryString(lastHis);
			}
		}
	}
	/**
	 * 通过查询历史记录设置车站
	 * @param his
	 */
	private void updateStationsNameByHisgoryString(String his){
		// Splits at the first comma, then each half at '|': "A|X,B|Y" gives from A with code X and
		// to B with code Y. A string without a comma, or a half without '|', makes substring or
		// the array index throw.
		int index = his.indexOf(",");
		String from = his.substring(0,index);
		String to = his.substring(index+1,his.length());
		
		String[] fromArray = from.split("\\|"); 
		String[] toArray = to.split("\\|"); 
		tvFromStation.setText(fromArray[0]);
		tvFromStation.setTag(fromArray[1]);
		tvToStation.setText(toArray[0]);
		tvToStation.setTag(toArray[1]);
	}
	
	/**
	 * 车站名称交换
	 */
	private void switchStationName(){
		// Name and code move together so text and tag stay paired; the from values are read first
		// because the next two calls overwrite them.
		String fromName = tvFromStation.getText().toString();
		String fromCode = (String)tvFromStation.getTag();
		tvFromStation.setText(tvToStation.getText().toString());
		tvFromStation.setTag(tvToStation.getTag());
		tvToStation.setText(fromName);
		tvToStation.setTag(fromCode);
	}
	/**
	 * 设置响应事件监听器
	 */
	private void setOnEventsListeners(){
		tvFromStation.setOnClickListener(this);
		tvToStation.setOnClickListener(this);
		llQueryDate.setOnClickListener(this);
		btQuery.setOnClickListener(this);
		ivShift.setOnClickListener(this);
	}
}
