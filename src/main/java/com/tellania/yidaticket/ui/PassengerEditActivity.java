/*
 * Form for adding one passenger or editing a stored one, then submitting it through the ticket
 * manager. init reads the "indexId" and "editType" extras; in edit mode it loads the record from
 * the local table and fills the fields, otherwise it fills defaults. Codes travel in view tags:
 * the sex label holds "M" or "F", and the ID-type and passenger-type labels hold a 1-based Integer
 * index into their string arrays. Choice dialogs report picks through onCheckedChanged, and the
 * finish button passes the form to the manager, whose reply reaches the handler. On success the
 * handler sets result 200 with a "Y" extra, which the passenger list uses to refresh.
 */
package com.tellania.yidaticket.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.data.ContactPersonDao;
import com.tellania.yidaticket.model.ContactPerson;
import com.tellania.yidaticket.utils.AlertUtils;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;

/*
 * 乘机人编辑页面  向后台提交乘客的修改或添加
 */
public class PassengerEditActivity extends BaseActivity implements View.OnClickListener,
	CompoundButton.OnCheckedChangeListener
{
	
	public static final int TYPE_SEX = 0;
	
	public static final int TYPE_PAPER_TYPE = 1;
	
	public static final int TYPE_PASSENGER_TYPE = 2;
	
	public static final int EDIT_TYPE = 0;
	
	public static final int ADD_TYPE = 1;
	
	private static final int ACTION_EDIT_PASSENGER_SUCCSESS = 0;
	
	private static final int ACTION_ADD_PASSENGER_SUCCESS = 1;
	
	private static final int ACTION_EDIT_PASSENGER_FAIL = 2;
	
	private static final int ACTION_ADD_PASSENGER_FAIL = 3;
	
	private ITicketManager mTicketManager = null;

	private ContactPersonDao dao;
	
	private static int editType;
	
	private LinearLayout llBack;
	private EditText edUserNm;
	private TextView tvSexNm;
	private TextView tvPaperType;
	private LinearLayout llPaperType;
	private EditText edNumber;
	private EditText edPhone;
	private TextView tvExamineState;
	private Button btFinish;
	private LinearLayout llSexNm;
	
	private ContactPerson passenger;
	
	public  String[] sexNames;
	
	public  String[] paperTypes;
	
	public  String[] passengerTypes;
	
	private Dialog dlSex;
	
	private Dialog dlPaperType;
	
	private Dialog dlPassengerType;
	
	private LinearLayout llExamineState;
	
	private TextView tvTitle;
	
	private ImageView ivPaperArrow;
	
	private ImageView ivSexArrow;
	
	private ImageView ivTypeArrow;
	
	private TextView  tvPassengerType;
	
	private LinearLayout llPassengerType;
	
	/**
	 * Success sets result code 200 and the extra key that MyPassengerActivity checks for its
	 * matching request code: "EditPassengerSuccess" for edits, "AddPassengerSuccess" for adds.
	 * Both failure codes show the String carried in msg.obj.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Intent intent = new Intent();
			switch(msg.what)
			{
				case ACTION_EDIT_PASSENGER_SUCCSESS:
					
					showToast(R.string.change_success, Toast.LENGTH_LONG);
					intent.putExtra("EditPassengerSuccess", "Y");
					setResult(200, intent);
					
					PassengerEditActivity.this.finish();
					overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
					break;
					
				case ACTION_ADD_PASSENGER_SUCCESS:
					
					showToast(R.string.add_success, Toast.LENGTH_LONG);
					intent.putExtra("AddPassengerSuccess", "Y");
					setResult(200, intent);
					
					PassengerEditActivity.this.finish();
					overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
					break;
					
				case ACTION_EDIT_PASSENGER_FAIL:
				case ACTION_ADD_PASSENGER_FAIL:

					showToast((String)msg.obj, Toast.LENGTH_LONG);
					break;
			}
			
		};
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Closes the DAO opened in init.
		dao.close();
	}

	/**
	 * 显示布局
	 */
	@Override
	protected int getLayoutId() 
	{
		return R.layout.activity_passenger_edit;
	}

	/**
     * 查找控件
     */
	@Override
	protected void findView() 
	{
		tvTitle = mFindViewById(R.id.tv_title);
		llBack = mFindViewById(R.id.ll_back);
		edUserNm = mFindViewById(R.id.edt_user_name);
		tvSexNm = mFindViewById(R.id.tv_sex_name);
		llSexNm = mFindViewById(R.id.ll_sex_name);
		tvPaperType = mFindViewById(R.id.tv_paper_type);
		llPaperType = mFindViewById(R.id.ll_paper_type);
		edNumber = mFindViewById(R.id.edt_paper_number);
		edPhone = mFindViewById(R.id.ed_phone_number);
		llPassengerType = mFindViewById(R.id.ll_passenger_type);
		tvPassengerType = mFindViewById(R.id.tv_passenger_type);
		tvExamineState = mFindViewById(R.id.tv_examine_state);
		ivPaperArrow = mFindViewById(R.id.iv_paper_arrow);
		ivTypeArrow = mFindViewById(R.id.iv_type_arrow);
		ivSexArrow = mFindViewById(R.id.iv_sex_arrow);
		btFinish = mFindViewById(R.id.btn_finish);
		llExamineState = mFindViewById(R.id.ll_examine_state);
	}

	/**
     * 监听事件
     */
	@Override
	protected void setListener() 
	{
		llBack.setOnClickListener(this);
		llSexNm.setOnClickListener(this);
		llPaperType.setOnClickListener(this);
		llPassengerType.setOnClickListener(this);
		btFinish.setOnClickListener(this);
	}

	/**
     * 初始化操作
     */
	@Override
	protected void init() 
	{
		mTicketManager = MyClassLoader.getClassInstance(
				Constants.CLASS_TICKETMANAGER);
		
		dao = new ContactPersonDao(this);
		dao.open();
		
		Intent intent = getIntent();
		// A missing index falls back to 0, and a missing type falls back to edit mode.
		int indexId = intent.getIntExtra("indexId", 0);
		editType = intent.getIntExtra("editType", EDIT_TYPE);
		
		if(editType == EDIT_TYPE)
		{
			passenger = dao.getPassengerByIndexId(indexId);
		}
		
		// The stored codes go into the tags, so submitPassengerEdit sends them back unchanged
		// unless a dialog pick replaces them.
		if(editType == EDIT_TYPE)
		{
			edUserNm.setText(passenger.passenger_name);
			tvSexNm.setText(passenger.sex_name);
			tvSexNm.setTag(passenger.sex_code);
			
			tvPaperType.setText(passenger.passenger_id_type_name);
			tvPaperType.setTag(passenger.passenger_id_type_code);
			
			edNumber.setText(passenger.passenger_id_no);
			edPhone.setText(passenger.mobile_no);
			tvPassengerType.setText(passenger.passenger_type_name);
			tvPassengerType.setTag(passenger.passenger_type);
		}
		else 
		{
			tvSexNm.setText(R.string.male);
			tvSexNm.setTag("M");
			tvPaperType.setText(R.string.sec_generation_id);
			// Integer 1 selects the first array entry, because the type tags hold index + 1.
			tvPaperType.setTag(1);
			tvPassengerType.setText(R.string.adult);
			tvPassengerType.setTag(1);
			llExamineState.setVisibility(View.GONE);
			tvTitle.setText(R.string.qiaopiao_tianjia);
		}
		
		//添加乘客时为2，编辑时按核验次数决定0或1
		int type = 2;
		// passenger is set only in edit mode, so an add keeps type 2. An edit gets 1 when the
		// manager's unpassed count equals the record's total_times and 0 otherwise. For example, 3
		// and 3 give 1, which leaves every field editable.
		if(passenger != null)
		{
			int unpassTotalTimes = mTicketManager.getUnpassTotalTimes();
			if(unpassTotalTimes != passenger.total_times)
			{
				type = 0;
			}
			else
			{
				type = 1;
			}
		}
		
		setEditTextStatus(type);
		//加载赋值
		Resources res = getResources();
		// These arrays are read when a choice dialog is built and when a tag is turned back into a
		// label, so they must be loaded before either happens.
		sexNames = res.getStringArray(R.array.sex_array);
		paperTypes = res.getStringArray(R.array.paper_type_array);
		passengerTypes = res.getStringArray(R.array.passenger_type_array);
	}
	
	
	/**
	 * 监听事件
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.ll_back:
				finish();
				overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
				break;
			case R.id.ll_sex_name:
				
				dlSex = null;
				// A new dialog is built on each tap; its checkboxes call back into this activity's
				// onCheckedChanged.
				dlSex = AlertUtils.getChooseNormalDialog(this, sexNames, -1, TYPE_SEX,this);
				dlSex.show();
				
				break;
			case R.id.ll_paper_type:
				
				dlPaperType = null;
				dlPaperType = AlertUtils.getChooseNormalDialog(this, paperTypes, -1,
						TYPE_PAPER_TYPE,this);
				dlPaperType.show();
				
				break;
			case R.id.ll_passenger_type:
				
				dlPassengerType = null;
				dlPassengerType = AlertUtils.getChooseNormalDialog(this, passengerTypes, -1,
						TYPE_PASSENGER_TYPE,this);
				dlPassengerType.show();
				
				break;
			case R.id.btn_finish:
				submitPassengerEdit();
				break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Only a checkbox turning on with id cb_checked counts as a pick; unchecking is ignored.
		if(isChecked)
		{
			switch(buttonView.getId()) 
			{
				case R.id.cb_checked:
					updateDialogCheckBox(buttonView);
					break;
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
	 * 根据核验状态设置各输入框是否可编辑
	 * @param type 0 已通过，1、2 未通过，3 显示输入提示
	 */
	private void setEditTextStatus(int type)
	{
		if(type == 0)
		{
			//禁止修改姓名和证件，隐藏证件类型箭头
			edUserNm.setFocusable(false);
			edUserNm.setFocusableInTouchMode(false);
			
			edNumber.setFocusable(false);
			edNumber.setFocusableInTouchMode(false);
			
			llPaperType.setOnClickListener(null);
			ivPaperArrow.setVisibility(View.INVISIBLE);
			tvExamineState.setText(R.string.passed);
			
			// Besides the name and ID lock above, a record with index_id 0 also locks phone, sex
			// and passenger type and hides the finish button, so nothing can be submitted.
			if(passenger.index_id == 0)
			{
				edPhone.setFocusable(false);
				edPhone.setFocusableInTouchMode(false);
				
				llPassengerType.setOnClickListener(null);
				llSexNm.setOnClickListener(null);
				
				ivTypeArrow.setVisibility(View.INVISIBLE);
				ivSexArrow.setVisibility(View.INVISIBLE);
				
				btFinish.setVisibility(View.INVISIBLE);
			}
		}
		else if(1 == type || 2 == type)
		{
			edUserNm.setFocusable(true);
			edUserNm.setFocusableInTouchMode(true);
			
			edNumber.setFocusable(true);
			edNumber.setFocusableInTouchMode(true);
			
			llPaperType.setOnClickListener(this);
			ivPaperArrow.setVisibility(View.VISIBLE);
			tvExamineState.setText(R.string.unpass);
		}
		
		// Type 3 only changes hints and leaves focus and listeners as they are.
		if(3 == type)
		{
			edUserNm.setHint(R.string.please_input_real_name);
			edNumber.setHint(R.string.input_same_number);
			edNumber.setHint(R.string.receive_sms);
		}
	}
	
	//修改完成按钮提交网络完成操作
	private void submitPassengerEdit() 
	{
		String passenger_id_no = edNumber.getText().toString().trim();       //证件号码
		// The casts need the tags set in init or updateDialogCheckBox: an Integer for the two type
		// labels and a String for sex.
		int passenger_id_type_code = (Integer) tvPaperType.getTag();         //证件类型
		String passenger_name = edUserNm.getText().toString().trim();        //姓名
		String sex_code = (String)tvSexNm.getTag();          //性别
		int passenger_type = (Integer)tvPassengerType.getTag();
		String mobile_no = edPhone.getText().toString().trim();
		
		// Nothing is sent without a network, and the name and ID number must both be non-empty
		// after trimming.
		if(checkNetwork()) 
		{
			if(TextUtils.isEmpty(passenger_name))
			{
				showToast(R.string.empty_user_name, Toast.LENGTH_LONG);
			}
			else if(TextUtils.isEmpty(passenger_id_no))
			{
				showToast(R.string.empty_paper_number, Toast.LENGTH_LONG);
			}
			else if (editType == EDIT_TYPE) {
				// An edit also passes the loaded record, while an add sends only the field values;
				// either reply comes back through the handler.
				mTicketManager.submitPassengerEdit(passenger, 
						passenger_id_no, passenger_id_type_code, passenger_name, 
						sex_code, passenger_type, mobile_no, handler);
			}
			else 
			{
				mTicketManager.submitPassengerAdd(passenger_id_no, 
						passenger_id_type_code, passenger_name, 
						sex_code, passenger_type, mobile_no, handler);
			}
		}
		
	}
	
	
	/**
	 * CheckBox的OnCheckedChange方法实现
	 * @param buttonView
	 */
	private void updateDialogCheckBox(CompoundButton buttonView)
	{
		// The checkbox carries the dialog kind and the picked position as tags, and both are read
		// before any dialog is dismissed.
		int type = (Integer)buttonView.getTag(R.id.tag_type);
		int index = (Integer)buttonView.getTag(R.id.tag_index);
		
		// Whichever choice dialog is open is closed; the others are null or already hidden.
		if(dlSex != null && dlSex.isShowing())
		{
			dlSex.dismiss();
		}
		
		if(dlPaperType != null && dlPaperType.isShowing())
		{
			dlPaperType.dismiss();
		}
		
		if(dlPassengerType != null && dlPassengerType.isShowing())
		{
			dlPassengerType.dismiss();
		}
		
		if(TYPE_SEX == type)
		{
			tvSexNm.setText(sexNames[index]);
			// Positions 0 and 1 map to "M" and "F"; any other position changes the label but keeps
			// the old code tag.
			if(index == 0)
			{
				tvSexNm.setTag("M");
			}
			else if(1 == index)
			{
				tvSexNm.setTag("F");
			}
		}
		else if(TYPE_PAPER_TYPE == type)
		{
			tvPaperType.setText(paperTypes[index]);
			// Stored 1-based: picking position 2 stores tag 3, which insertContactPerson and
			// updateContactPerson turn back into paperTypes[3 - 1].
			tvPaperType.setTag(index + 1);
		}
		else if(TYPE_PASSENGER_TYPE == type)
		{
			tvPassengerType.setText(passengerTypes[index]);
			tvPassengerType.setTag(index + 1);
		}
	}
	
	
	/**
	 * 按界面输入新建乘客并写入本地数据库
	 */
    private void insertContactPerson()
    {
		passenger = new ContactPerson();
		
		passenger.passenger_name = edUserNm.getText().toString().trim();
		passenger.sex_code = (String)tvSexNm.getTag();
		
		// Any code other than "M", including null, gets the female label.
		if("M".equals(passenger.sex_code))
		{
			passenger.sex_name = getResources().getString(R.string.male);
		}
		else 
		{
			passenger.sex_name = getResources().getString(R.string.female);
		}
		
		passenger.passenger_id_no = edNumber.getText().toString().trim();
		passenger.passenger_id_type_code = (Integer)tvPaperType.getTag();
		passenger.passenger_id_type_name = paperTypes[passenger.passenger_id_type_code - 1];
		
		passenger.passenger_type = (Integer)tvPassengerType.getTag(); 
		passenger.passenger_type_name = passengerTypes[passenger.passenger_type - 1];
		passenger.mobile_no = edPhone.getText().toString().trim();
		passenger.country_code = "";
		
		// The new record's index_id is the row count before insertion, so with 4 stored rows it
		// becomes 4.
		passenger.index_id = dao.getPassengerCount();
		
		dao.insertPassengerInfo(passenger);
	}	
    
    /**
     * 按界面输入更新当前乘客并写入本地数据库
     */
    private void updateContactPerson()
    {
		passenger.passenger_id_no = edNumber.getText().toString().trim();
		passenger.passenger_id_type_code = (Integer)tvPaperType.getTag();
		passenger.passenger_id_type_name = paperTypes[passenger.passenger_id_type_code - 1];
		
		passenger.passenger_name = edUserNm.getText().toString().trim();
		passenger.sex_code = (String)tvSexNm.getTag();
		
		if("M".equals(passenger.sex_code))
		{
			passenger.sex_name = getResources().getString(R.string.male);
		}
		else 
		{
			passenger.sex_name = getResources().getString(R.string.female);
		}
		
		passenger.passenger_type = (Integer)tvPassengerType.getTag(); 
		passenger.passenger_type_name = passengerTypes[passenger.passenger_type - 1];
		
		passenger.mobile_no = edPhone.getText().toString().trim();
		
		// Writes back into the record loaded in init, so it needs edit mode's non-null passenger.
		dao.updateContactPerson(passenger);
	}
}
