/*
 * Shows a table of stations, three per row, from which the user picks one to return to the caller.
 * On start it draws favourite stations from MySharedPreferences and opens StationInfoDao. When the
 * database holds fewer than 2000 stations and the network is up, a worker thread fetches the full
 * list, writes it into the DAO and posts to the handler, which closes the progress dialog. Typing
 * in the search box replaces the table with matching rows from the DAO. Each tapped cell goes
 * through mysetResult, which returns name and code under RESULT_CODE_SELECT_CITY unless the code
 * equals the CityCode the caller sent.
 */
package com.tellania.yidaticket.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.data.MySharedPreferences;
import com.tellania.yidaticket.data.StationInfoDao;
import com.tellania.yidaticket.utils.AlertUtils;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;

/**
 * 选择城市/车站页面
 */
public class SelectCityActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Result code the caller compares against before reading CityName and CityCode.
	 */
	public static final int RESULT_CODE_SELECT_CITY = 200;
	private EditText edCityName = null;
	private LinearLayout llBack;
	private TextView tvHotLable = null;
	private TableLayout tlCities = null;
	private Resources mRes = null;
	private StationInfoDao stationDao = null;
	/**
	 * Cursor of the current keyword search; closed and nulled after each search, and again in
	 * onDestroy if still set.
	 */
	private Cursor cursor = null;
	private Dialog dialog;
	/**
	 * isUpdateFav and isUpdateStation mark background work; the handler closes the progress dialog
	 * only when both are false.
	 */
	private boolean isUpdateFav = false;
	private boolean isUpdateStation = false;
	/**
	 * Code of the station already chosen on the caller's other side; a tap on that same code is
	 * refused.
	 */
	private String mCityCode = "";
	private View vDivder;
	
	private static final int GETCITYSTATIONS= 1;
	private static final int GETFAVORITESTATIONS =2;
	/** 车票管理类*/
	private ITicketManager mTicketManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取从上一个Activity传递过来的CityCode
		try {
			Bundle bundle = getIntent().getExtras();
			// Missing extras throw here and are swallowed, leaving mCityCode as ""; a missing key
			// makes getString return null, which TextUtils.equals in mysetResult still handles.
			mCityCode = bundle.getString("CityCode");
		} catch (Exception e) {
		}
	}
	@Override
	protected int getLayoutId() {
		return R.layout.activity_select_city;
	}

	@Override
	protected void findView() {
		llBack = mFindViewById(R.id.ll_back);
		edCityName = mFindViewById(R.id.edit_city_name);
		tvHotLable = mFindViewById(R.id.tv_hot_lable);
		tlCities = mFindViewById(R.id.tl_cities);
		vDivder = mFindViewById(R.id.v_divder);
	}

	@Override
	protected void setListener() {
		llBack.setOnClickListener(this);
		edCityName.addTextChangedListener(textWatcher);
		edCityName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The divider shows only while the search box has focus.
				vDivder.setVisibility(hasFocus?View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.enter_from_left,
					R.anim.exit_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void init() {
		mRes = getResources();
		// 加载车票管理类库
		mTicketManager = MyClassLoader.getClassInstance(Constants.CLASS_TICKETMANAGER);
		dialog = AlertUtils.getCustomProgressDialog(SelectCityActivity.this, mRes.getString(R.string.connecting));
		// 当进入的时候，显示本地保存的常用车站
		String favorite = MySharedPreferences.getInstance(this)
				.getFavorateCities();
		// Favourites are drawn before the DAO is opened, so the table has content while a station
		// download runs.
		showFavoriteCities(favorite);

		stationDao = new StationInfoDao(this);
		stationDao.open();

		// 本地车站记录不足时，从网络获取全国车站记录
		if (stationDao.getAllStationsCount() < 2000) {
			if (checkNetwork()) {
				if(!this.dialog.isShowing()) this.dialog.show();
				updateStations();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a cursor a search left open; the DAO opened in init is closed last.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		stationDao.close();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// Sends back an empty name and code. When mCityCode is non-empty, mysetResult sets the
			// result and finishes, and QueryFragment ignores the empty values.
			mysetResult("", "");
			finish();
			overridePendingTransition(R.anim.enter_from_left,
					R.anim.exit_to_right);
			break;
		default:
			break;
		}
	}


	/**
	 * Created on the main thread, so handleMessage runs there and can touch views and the dialog
	 * even for messages sent from the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 获取常用车站
			case GETFAVORITESTATIONS:
				// Both ifs guard only the dismiss; the payload below is handled whatever the flags
				// are. It is saved and drawn only when it contains the marker text var
				// favorite_names =, the shape showFavoriteCities parses.
				if(!isUpdateFav && !isUpdateStation)
				if(dialog != null && dialog. isShowing())
				dialog.dismiss();
				String favorate = (String) msg.obj;
				if (favorate != null && favorate.contains("var favorite_names =")) {
					MySharedPreferences.getInstance(SelectCityActivity.this).saveFavorateCities(favorate);
					showFavoriteCities(favorate);
				}
				break;
			// 获取全国车站信息
			case GETCITYSTATIONS:
				// msg.obj is not read here, because the worker has already written the stations to
				// the DAO before posting.
				if(!isUpdateFav && !isUpdateStation)
				if(dialog != null && dialog.isShowing())
				dialog.dismiss();
				break;

			}
			super.handleMessage(msg);
		};
	};

	/**
	 * 关键字车站查询
	 * @param {@link String} similarName 车站名称关键字
	 */
	private void showStationsByKeyWord(String similarName) {
		String fuzzyStr = "";
		tlCities.removeAllViews();
		 // An empty keyword leaves the table cleared.
		 if (!similarName.isEmpty()) {
			cursor = stationDao.getAllStations(similarName);
			int matchesCount = cursor.getCount();
			if (matchesCount == 0) {
				cursor.close();
				cursor = null;
				return;
			}
			int count = 0;
			while (cursor.moveToNext()) {
				String infos = cursor.getString(cursor.getColumnIndex(StationInfoDao.KEY_STATION_INFOS));
				count++;
				// Each match is appended with a leading '&', and a row is flushed at every third
				// match or at the last one: 7 matches flush at counts 3, 6 and 7, giving rows of
				// 3, 3 and 1 stations.
				fuzzyStr += ("&" + infos);
				if (count % 3 == 0 || count == matchesCount) {
					addRowForNomarl(fuzzyStr);
					fuzzyStr = "";
				}
			}
			cursor.close();
			cursor = null;
		}
	}

	private void updateStations() {
		// Set before the thread starts so the dialog is not closed early; the worker clears it
		// before posting.
		isUpdateStation = true;
		new Thread(new UpdateStationsThread()).start();
	}

	/**
	 * 获取全国车站信息并更新车站数据库
	 */
	class UpdateStationsThread implements Runnable {
		@Override
		public void run() {
			String stations = null;
			try {
				// If the call throws, stations stays null and is still passed to updateStationDao
				// and put in the message.
				stations = mTicketManager.getStations();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(GETCITYSTATIONS);
			msg.obj = stations;
			
			// 存储、更新本地车站信息
			updateStationDao( stations);
			// Cleared before sendMessage so the handler sees no update running and dismisses the
			// dialog.
			isUpdateStation = false;
			handler.sendMessage(msg);
		}

	}

	/**
	 * 更新用户的本地车站数据库
	 * 
	 * @param stations
	 *            用来更新车站数据库的原数据
	 */
	private synchronized void updateStationDao( String stations) {
		// The method is synchronized on the activity, so concurrent calls insert one at a time.
		stationDao.insertStations( stations);
	}

	private void mysetResult(String cityNm, String cityCd) {
		Intent intent = new Intent();
		intent.putExtra("CityName", cityNm);
		intent.putExtra("CityCode", cityCd);
		// The result is set only past the same-station check. On a match the page stays open so
		// another station can be picked.
		if(TextUtils.equals(cityCd, mCityCode)){
			showToast( R.string.same_stations, Toast.LENGTH_LONG);
		}else {
			setResult(RESULT_CODE_SELECT_CITY, intent);
			finish();
			overridePendingTransition(R.anim.enter_from_left,R.anim.exit_to_right);
		}
	}

	/**
	 * 显示常用车站
	 * @param fCities
	 */
	private void showFavoriteCities(String fCities) {
		String[] favorateArr = null;
		tlCities.removeAllViews();
		if (fCities != null && !fCities.isEmpty()) {
			 // Takes the text between the first two single quotes and splits it on '@'; element 0,
			 // before the first '@', is skipped by the loop starting at 1.
			 favorateArr = fCities.split("'")[1].split("@");
		}else {
			return;
		}
		String favorateStr = "";
		int entryCount = favorateArr.length;
			for (int i = 1; i < entryCount; i++) {
				 favorateStr += ("&" + favorateArr[i]);
			// With i starting at 1, rows hold entries 1–3, 4–6 and so on. For entryCount = 8, rows are
			// flushed at i = 3, 6 and 7.
			if (i % 3 == 0 || i == entryCount-1) {
				addRowForFavorite(favorateStr);
				favorateStr = "";
			}
		}
	}

	/**
	 * 添加常用车站表格行（包含三个按钮）
	 * @param {@link String} rowStr 一行车站的连接字符
	 */
	private void addRowForFavorite(String rowStr) {
		TableRow tableRow = new TableRow(SelectCityActivity.this);// 初始化行控件
		// The row string starts with '&', so element 0 is empty and cells sit at indexes 1 to 3; a
		// row holds one to three cells.
		String[] cityArr = rowStr.split("&");
		String cell1 = cityArr[1];
		String cell2 = null;
		String cell3 = null;
		if(cityArr.length > 2)
		cell2 = cityArr[2];
		if(cityArr.length > 3)
		cell3 = cityArr[3];
		final TextView tv1 = new TextView(SelectCityActivity.this);
		final TextView tv2 = new TextView(SelectCityActivity.this);
		final TextView tv3 = new TextView(SelectCityActivity.this);
		// 给文本控件设置内容
		String[] cInfo1 = cell1.split("\\|");
		tv1.setText(cInfo1[1]);
		tv1.setTag(cInfo1[2]);
		// Unused second and third views stay empty, with no background or listener, but all three
		// are still added to the row.
		if(cell2 != null){
			String[] cInfo2 = cell2.split("\\|");
			tv2.setText(cInfo2[1]);
			tv2.setTag(cInfo2[2]);
			tv2.setBackgroundResource(R.drawable.select_city_textview_selector);
			tv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mysetResult(tv2.getText().toString(),  (String) tv2.getTag());
				}
			});
		}
		if(cell3 != null){
		String[] cInfo3 = cell3.split("\\|");
		tv3.setText(cInfo3[1]);
		tv3.setTag(cInfo3[2]);
		tv3.setBackgroundResource(R.drawable.select_city_textview_selector);
		tv3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mysetResult(tv3.getText().toString(),  (String) tv3.getTag());
			}
		});
		}
		
		/**设置文本的属性*/
		tv1.setGravity(Gravity.CENTER);
		tv1.setPadding(10, 5, 5, 5);
		tv1.setTextColor(mRes.getColor(R.color.color_query_departure));
		tv1.setTextSize(16.0f);
		tv2.setGravity(Gravity.CENTER);
		tv2.setPadding(0, 5, 0, 5);
		tv2.setTextColor(mRes.getColor(R.color.color_query_departure));
		tv2.setTextSize(16.0f);
		tv3.setGravity(Gravity.CENTER);
		tv3.setPadding(5, 5, 10, 5);
		tv3.setTextColor(mRes.getColor(R.color.color_query_departure));
		tv3.setTextSize(16.0f);
		
		tv1.setBackgroundResource(R.drawable.select_city_textview_selector);
		// Every cell's tap goes through mysetResult, so favourites and search results get the same
		// same-station check.
		tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mysetResult(tv1.getText().toString(),  (String) tv1.getTag());
			}
		});
		
		tableRow.addView(tv1);// 将文本添加到行容器中
		tableRow.addView(tv2);// 将文本添加到行容器中
		tableRow.addView(tv3);// 将文本添加到行容器中
		tableRow.setGravity(Gravity.CENTER);
		tableRow.setPadding(10, 10, 10, 10);
		tlCities.addView(tableRow);// 将行加入表格容器中
	}
	/**
	 * 添加全国车站表格行（包含三个按钮）
	 * @param {@link String} rowStr 一行车站的连接字符
	 */
	private void addRowForNomarl(String rowStr) {
		// Builds a row like addRowForFavorite, from the '&'-joined string showStationsByKeyWord
		// assembles out of the DAO's station info column.
		TableRow tableRow = new TableRow(SelectCityActivity.this);// 初始化行控件
		String[] cityArr = rowStr.split("&");
		String cell1 = cityArr[1];
		String cell2 = null;
		String cell3 = null;
		if(cityArr.length > 2)
			cell2 = cityArr[2];
		if(cityArr.length > 3)
			cell3 = cityArr[3];
		final TextView tv1 = new TextView(SelectCityActivity.this);
		final TextView tv2 = new TextView(SelectCityActivity.this);
		final TextView tv3 = new TextView(SelectCityActivity.this);
		// 给文本控件设置内容
		String[] cInfo1 = cell1.split("\\|");
		tv1.setText(cInfo1[1]);
		tv1.setTag(cInfo1[2]);
		if(cell2 != null){
			String[] cInfo2 = cell2.split("\\|");
			tv2.setText(cInfo2[1]);
			tv2.setTag(cInfo2[2]);
			tv2.setBackgroundResource(R.drawable.select_city_textview_selector);
			tv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mysetResult(tv2.getText().toString(),  (String) tv2.getTag());
				}
			});
		}
		if(cell3 != null){
			String[] cInfo3 = cell3.split("\\|");
			tv3.setText(cInfo3[1]);
			tv3.setTag(cInfo3[2]);
			tv3.setBackgroundResource(R.drawable.select_city_textview_selector);
			tv3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mysetResult(tv3.getText().toString(),  (String) tv3.getTag());
				}
			});
		}
		
		/**设置文本的属性*/
		tv1.setGravity(Gravity.CENTER);
		tv1.setPadding(10, 5, 5, 5);
		tv1.setTextColor(mRes.getColor(R.color.color_query_departure));
		tv1.setTextSize(16.0f);
		tv2.setGravity(Gravity.CENTER);
		tv2.setPadding(0, 5, 0, 5);
		tv2.setTextColor(mRes.getColor(R.color.color_query_departure));
		tv2.setTextSize(16.0f);
		tv3.setGravity(Gravity.CENTER);
		tv3.setPadding(5, 5, 10, 5);
		tv3.setTextColor(mRes.getColor(R.color.color_query_departure));
		tv3.setTextSize(16.0f);
		
		tv1.setBackgroundResource(R.drawable.select_city_textview_selector);
		tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mysetResult(tv1.getText().toString(),  (String) tv1.getTag());
			}
		});
		
		tableRow.addView(tv1);// 将文本添加到行容器中
		tableRow.addView(tv2);// 将文本添加到行容器中
		tableRow.addView(tv3);// 将文本添加到行容器中
		tableRow.setGravity(Gravity.CENTER);
		tableRow.setPadding(10, 10, 10, 10);
		tlCities.addView(tableRow);// 将行加入表格容器中
	}
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// On every edit the hot label is hidden and the table is rebuilt from the trimmed
			// text; clearing the box leaves the table empty rather than redrawing favourites.
			tvHotLable.setVisibility(View.INVISIBLE);
			showStationsByKeyWord(edCityName.getText().toString().trim());
		}
	};
}
