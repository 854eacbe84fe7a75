/*
 * Lists the passengers stored in a local table through a cursor-backed list, and refreshes that
 * table from the ticket manager on request. refreshPassenger shows a progress dialog and calls the
 * manager on a worker thread, which answers through the handler. On success, updateAccountDto
 * rewrites the table from the returned list and a fresh cursor is swapped into the adapter.
 * Tapping a row or the add button opens PassengerEditActivity for a result, and a "Y" success
 * extra from it triggers another refresh. init opens the DAO and cursor that onDestroy closes.
 */
package com.tellania.yidaticket.ui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.adapter.PassengerCusorAdapter;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.data.ContactPersonDao;
import com.tellania.yidaticket.model.ContactPerson;
import com.tellania.yidaticket.utils.AlertUtils;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;
import com.tellania.yidaticket.view.ListViewForScrollView;

import java.util.ArrayList;

/**
 * <p>Description: 我的乘机人界面  向后台请求乘客信息  返回  格式化标准为   ArrayList<ContactPerson> </p>
 */

public class MyPassengerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	
	private static final int KEY_GET_PASSENGER_SUCC = 6;
	
	private static final int KEY_GET_PASSENGER_FAIL = 7;
	
	private ITicketManager mTicketManager = null;
	
	
	private ScrollView scrollView;
	
	private LinearLayout llBack;
	
	private LinearLayout llRefresh;

	private ListViewForScrollView listView;
	
	private PassengerCusorAdapter adapter;
	
	private Button btnAddPassenger;
	
	private Cursor cursor;
	
	private ContactPersonDao passengerInfoDao;
	
	private Dialog dialog;
	
	/**
	 * Created with the activity on the main thread, so the worker's messages run here on the UI
	 * thread; success carries an ArrayList<ContactPerson>, failure a message String.
	 */
	private Handler handler = new Handler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case KEY_GET_PASSENGER_SUCC:
					
					if(dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
					
					// The screen was left before the answer came: its DAO is gone.
					if(passengerInfoDao == null)
					{
						break;
					}
					updateAccountDto((ArrayList<ContactPerson>)msg.obj);
					
					// The old cursor was queried before the table was rewritten, so a new query is
					// needed for the list to show the replaced rows.
					cursor = passengerInfoDao.getAllPassengerInfo();
			    	cursor.moveToFirst();
			    	adapter.changeCursor(cursor);
			    	adapter.notifyDataSetChanged();
					break;
					
				case KEY_GET_PASSENGER_FAIL:
					
					if(dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
					
					showToast((String)msg.obj, Toast.LENGTH_LONG);
					break;
			}
			
		};
		
	};
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.activity_my_passenger;
	}

	@Override
	protected void findView() 
	{
		
		llBack = mFindViewById(R.id.ll_btn_back);
		llRefresh = mFindViewById(R.id.ll_btn_refresh);
		listView = mFindViewById(R.id.lv_add_passenger);
		scrollView = mFindViewById(R.id.sv_passenger);
		btnAddPassenger = mFindViewById(R.id.btn_add_passenger);
	}

	@Override
	protected void setListener() 
	{
		
		llBack.setOnClickListener(this);
		llRefresh.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		btnAddPassenger.setOnClickListener(this);
		
	}

	@Override
	protected void init() 
	{
		
		passengerInfoDao = new ContactPersonDao(this);
		passengerInfoDao.open();
		
		// moveToFirst is called on every new cursor before it reaches the adapter, here and in the
		// success branch of the handler.
		cursor = passengerInfoDao.getAllPassengerInfo();
    	cursor.moveToFirst();
    	
    	adapter = new PassengerCusorAdapter(this, cursor);
        listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		scrollView.smoothScrollTo(0, 0);
		
		// The manager is only used by refreshPassenger, which needs it to have been created here.
		mTicketManager = MyClassLoader.getClassInstance(
				Constants.CLASS_TICKETMANAGER);
	}

	@Override
	protected void onDestroy() 
	{
		
		super.onDestroy();
		
		if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}
		passengerInfoDao.close();
		passengerInfoDao = null;
	}
	
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id) 
	{
		
		if(view != null)
		{
			// The row view's tag is the adapter's ViewHolder, whose IndexId the edit screen uses
			// to load that record from the same table.
			PassengerCusorAdapter.ViewHolder viewHolder  = (PassengerCusorAdapter.ViewHolder)view.getTag();
			int indexId = viewHolder.IndexId;
			
			Intent intent = new Intent(this,PassengerEditActivity.class);
			intent.putExtra("indexId",indexId);
			intent.putExtra("editType", PassengerEditActivity.EDIT_TYPE);
			// Request code 100 marks an edit and 200 an add; onActivityResult tells them apart by
			// it.
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
		}
	}

	/**
	 * 监听事件
	 */
	@Override
	public void onClick(View v) 
	{
		switch(v.getId()) 	
		{
			case R.id.ll_btn_back:
				finish();
				overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
				break;
			case R.id.ll_btn_refresh:
				refreshPassenger();
				break;
			case R.id.btn_add_passenger:
				Intent intent = new Intent(this, PassengerEditActivity.class);
				// -1 is never read: the edit screen looks up indexId only when editType is
				// EDIT_TYPE.
				intent.putExtra("indexId",-1);
				intent.putExtra("editType", PassengerEditActivity.ADD_TYPE);
				startActivityForResult(intent, 200);
				overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
		// Result code 200 with a "Y" extra is what PassengerEditActivity's handler sets after a
		// successful submit; any other result, such as backing out, changes nothing.
		if(100 == requestCode && 200 == resultCode)
		{
			if(data != null)
			{
				String ret = data.getStringExtra("EditPassengerSuccess");
				if(!TextUtils.isEmpty(ret))
				{
					if(TextUtils.equals(ret, "Y"))
					{
						refreshPassenger();
					}
				}
			}
		}
		else if(200 == requestCode && 200 == resultCode)
		{
			if(data != null)
			{
				String ret = data.getStringExtra("AddPassengerSuccess");
				if(!TextUtils.isEmpty(ret))
				{
					if(TextUtils.equals(ret, "Y"))
					{
						refreshPassenger();
					}
				}
			}
		}

	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
		
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 刷新乘客
	 */
	private void refreshPassenger()
	{
		// The progress dialog is built once and reused for later refreshes; the handler dismisses
		// it on either answer.
		if(dialog == null)
		{
			dialog = AlertUtils.getCustomProgressDialog(this,
					getResources().getString(R.string.refreshing_passenger));
		}
		
		dialog.show();
		// The network query runs off the UI thread; the manager gets the handler so its reply is
		// posted back to the main thread.
		new Thread(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				mTicketManager.getQueryPassengerInfo(handler);
			}
		}).start();
	}
	
	
	/**
	 * 更新乘客信息
	 * @param personArr
	 */
	private void updateAccountDto(ArrayList<ContactPerson> personArr)
	{
		//先删除
		passengerInfoDao.deleteTable();
		
		// A null or empty list leaves the table empty, since it was cleared first.
		if(personArr != null && personArr.size() > 0)
		{
			for(ContactPerson person:personArr)
			{
				 passengerInfoDao.insertPassengerInfo(person);
			}
			
		}
	}
}
