/*
 * Runs the login screen, where a ticket manager obtained through MyClassLoader handles the login
 * steps and reports back through the shared handler. On start it shows a progress dialog, asks the
 * manager to initialise login and opens the contact DAO. Results arrive as message codes on the
 * handler, some from the manager calls that receive it and some from this class's two Runnables.
 * The handler always dismisses the dialog first, then refreshes the captcha, retries, or after
 * login fetches passengers and stores them. The screen always finishes with result code 100 and a
 * "loginCheck" extra of "Y" or "N".
 */
package com.tellania.yidaticket.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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

import java.util.ArrayList;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Private message codes the handler switches on; VerificationCodeThread posts code 1 itself,
	 * and the other private codes are not sent anywhere in this class.
	 */
	private static final int ACTION_REFRESH_VERIFICATION_CODE = 1;
	private static final int ACTION_CHECKRAND_CODE = 2;
	private static final int ACTION_LOGIN_SUCCESS = 3;
	private static final int ACTION_LOGIN_FAIL = 4;
	private static final int ACTION_LOGIN_FAIL_REASON = 5;
	
	private static final int ACTION_KEY_GET_PASSENGER_SUCC = 6;
	private static final int ACTION_KEY_GET_PASSENGER_FAIL = 7;

	// 登陆初始化
	public static final int ACTION_REFRESH_CODE = 1044737;
	/**
	 * Public codes that outside senders can use, since this class never sends them; the handler
	 * retries on the JS failure and only shows a toast on the key failure.
	 */
	public static final int ACTION_GET_DYNAMIC_JS_FAILURE = 1044738;
	public static final int ACTION_GET_DYNAMIC_KEY_FAILURE = 1044740;
	
	/**
	 * Set to true on login success; nothing in this class sets it back to false.
	 */
	public static boolean isLogin = false;
	/**
	 * Static, so the count survives across instances of this screen; the handler resets it to 0 on
	 * success and once the limit is reached.
	 */
	private static int queryPassengerCount = 0;	//最多重新查询3次
	/**
	 * Also static; resets on a captcha refresh message, on a dynamic key failure, or when the
	 * retry limit is reached.
	 */
	private static int loginInitRetryCount = 0;		//最多重新初始化2次
	private EditText etUserNm = null;
	private EditText etPsw = null;
	private EditText etVerificationCode = null;
	private ImageView ivVerificationCode = null;
	private TextView tvVerificationCode = null;
	private Button btSubmit = null;
	private LinearLayout llBack = null;
	private LinearLayout llRefresh = null;

	
	/**
	 * 用户信息
	 */
	private String mUserNm = "";
	private String mPassword = "";
	private String mRandCode = "";
	private ContactPersonDao passengerDao = null;
	private ITicketManager mTicketManager = null;
	private Dialog dialog;
	private TextView tvMsg;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	protected void findView() {
		etUserNm = mFindViewById(R.id.ed_user_name);
		etPsw = mFindViewById(R.id.ed_psw);
		etVerificationCode = mFindViewById(R.id.et_verify_code);
		ivVerificationCode = mFindViewById(R.id.iv_verify_code);
		btSubmit = mFindViewById(R.id.bt_submit);
		llRefresh = mFindViewById(R.id.ll_btn_refresh);
		llBack = mFindViewById(R.id.ll_btn_back);
		
		tvVerificationCode = mFindViewById(R.id.tv_verify_code);
	}

	@Override
	protected void setListener() {
		ivVerificationCode.setOnClickListener(this);
		btSubmit.setOnClickListener(this);
		llBack.setOnClickListener(this);
		llRefresh.setOnClickListener(this);
		tvVerificationCode.setOnClickListener(this);
	}

	@Override
	protected void init() {
		mTicketManager = MyClassLoader.getClassInstance(Constants.CLASS_TICKETMANAGER);
		dialog = AlertUtils.getCustomProgressDialog(LoginActivity.this, getResources().getString(R.string.login_initing));
		dialog.show();
		tvMsg = (TextView) dialog.getWindow().findViewById(R.id.tv_msg);
		// tvMsg must already be set here, because initLogin and submitLogin later change the
		// dialog text through it.
		mTicketManager.UserLoginInit(handler, this);
		
		 // Stays open until onDestroy closes it; updateAccountDto writes through it while the
		 // screen is alive.
		 passengerDao = new ContactPersonDao(this);
		 passengerDao.open();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_btn_back:
			Intent intent = new Intent();
			intent.putExtra("loginCheck", "N");
			// Same result as the hardware back key, so the caller sees "N" whichever way the user
			// leaves.
			setResult(100, intent);
			finish();
			overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
			break;
		case R.id.ll_btn_refresh:
			// Re-initialises only while no dialog is showing, so a tap cannot start a second init
			// over a running operation.
			if(dialog != null && !dialog.isShowing()){
				initLogin();
			}
			break;
		case R.id.iv_verify_code:
		case R.id.tv_verify_code:
			refreshVerificationCode();
			break;
		case R.id.bt_submit:
			submitLogin();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 makes holding the key finish the screen once rather than on every repeat
		// event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.putExtra("loginCheck", "N");
			setResult(100, intent);
			finish();
			overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops the manager's login work before the DAO closes, so the login flow should not touch
		// a closed DAO.
		mTicketManager.interruptLogin();
		passengerDao.close();
		super.onDestroy();
	}

	private void initLogin(){
		if(checkNetwork()){
			tvMsg.setText(R.string.login_initing);
			if(!dialog.isShowing()){
				dialog.show();
			}
			mTicketManager.UserLoginInit(handler, this);
		}
	}
	
	private void refreshVerificationCode() {
		if(checkNetwork()){
			// The text view shows "refreshing" while the thread fetches; refreshRandCode swaps the
			// image back in or leaves the text with a retry hint.
			tvVerificationCode.setVisibility(View.VISIBLE);
			ivVerificationCode.setVisibility(View.GONE);
			tvVerificationCode.setText(R.string.refreshing);
			new Thread(new VerificationCodeThread()).start();
		}
	}
	
	private void submitLogin(){
		// 获取验证信息
		if(checkNetwork()){
			mUserNm = etUserNm.getText().toString().trim();
			mPassword = etPsw.getText().toString().trim();
			mRandCode = etVerificationCode.getText().toString().trim();
			if (TextUtils.isEmpty(mUserNm)) {
				showToast(R.string.user_name_is_empty, Toast.LENGTH_LONG);
			}else if (TextUtils.isEmpty(mPassword)) {
				showToast(R.string.psw_is_empty, Toast.LENGTH_LONG);
			}else if (TextUtils.isEmpty(mRandCode) || (mRandCode.length() != 4)) {
				showToast(R.string.empty_rand_code, Toast.LENGTH_LONG);
			}else{
				tvMsg.setText(R.string.logining);
				if(!dialog.isShowing()){
					dialog.show();
				}
				mTicketManager.SubmitLogin(mUserNm, mPassword, mRandCode, handler);
			}
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed for every code, including codes whose branch then shows it
			// again through initLogin or updatePassengerInfo.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			Intent intent = new Intent();
			switch (msg.what) {
			case ACTION_REFRESH_VERIFICATION_CODE:		//刷新验证码图片
				// This code arrives even when fetching failed, with a null buffer; refreshRandCode
				// handles that by showing the failure toast.
				loginInitRetryCount = 0;
				refreshRandCode((byte[]) msg.obj);	
				break;
			case ACTION_CHECKRAND_CODE:	// 检查验证码是否正确
				boolean valid = (Boolean) msg.obj;
				if (!valid) {
					showToast(R.string.wrong_rand_code, Toast.LENGTH_LONG);
					refreshVerificationCode();
					
				}
				break;
				
			case ACTION_LOGIN_SUCCESS:
				// Login counts as done only after the passenger query, because only the passenger
				// branches below finish the screen.
				isLogin = true;
				//调用刷新旅客信息接口
				updatePassengerInfo();
				break;
			case ACTION_LOGIN_FAIL:
				showToast((String)msg.obj, Toast.LENGTH_LONG);
				refreshVerificationCode();
				break;
			case ACTION_LOGIN_FAIL_REASON:
				// A failure with a reason restarts the whole init, including showing the dialog,
				// instead of only refreshing the captcha.
				initLogin();
				break;
			
			case ACTION_KEY_GET_PASSENGER_SUCC:	//获取乘客信息成功
				queryPassengerCount = 0;
				// Replaces every stored contact with the fetched list before returning "Y".
				updateAccountDto((ArrayList<ContactPerson>) msg.obj);
				
				intent.putExtra("loginCheck", "Y");
				setResult(100, intent);
				finish();
				overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
				break;
			case ACTION_KEY_GET_PASSENGER_FAIL:	//获取乘客信息失败
				// Tracing the counter from 0: three failures each start another query (counts 1,
				// 2, 3); the fourth shows the toast and finishes, so there are at most four
				// queries per login.
				if(queryPassengerCount < 3){
					queryPassengerCount++;
					updatePassengerInfo();
				}else{
					showToast((String)msg.obj, Toast.LENGTH_LONG);
					queryPassengerCount = 0;
					
					intent.putExtra("loginCheck", "Y");
					setResult(100, intent);
					finish();
					overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
				}
				break;
			case ACTION_GET_DYNAMIC_JS_FAILURE:
				// Counts 0 and 1 each start a re-init, so the third JS failure in a row resets the
				// counter and shows the init-fail toast.
				if(loginInitRetryCount < 2){
					loginInitRetryCount++;
					initLogin();
				}else{
					loginInitRetryCount = 0;
					showToast(R.string.login_init_fail, Toast.LENGTH_LONG);
				}
				break;
			case ACTION_GET_DYNAMIC_KEY_FAILURE:
				loginInitRetryCount = 0;
				showToast((String)msg.obj, Toast.LENGTH_LONG);
				break;
			}
		}
	};

	private void refreshRandCode(byte[] bitmapBuff) {
		Bitmap randBitmap = null;
		try {
			// If bitmapBuff is null, reading its length throws inside the try; the catch leaves
			// randBitmap null, which leads to the failure toast below.
			randBitmap = BitmapFactory.decodeByteArray(bitmapBuff, 0, bitmapBuff.length);
		} catch (Exception e) {
		} finally {
			bitmapBuff = null;
		}

		if (randBitmap == null) {
			showToast(R.string.get_rand_code_fail, Toast.LENGTH_LONG);
			// Puts back the tappable retry text only when the image was the view on display.
			if(View.VISIBLE != tvVerificationCode.getVisibility()){
				tvVerificationCode.setVisibility(View.VISIBLE);
				tvVerificationCode.setText(R.string.click_and_refresh);
				ivVerificationCode.setVisibility(View.GONE);
			}
		}else{
			// The views are swapped only when the text placeholder is still
			// visible.
			if(View.GONE != tvVerificationCode.getVisibility()){
				tvVerificationCode.setVisibility(View.GONE);
				ivVerificationCode.setVisibility(View.VISIBLE);
			}
			ivVerificationCode.setImageBitmap(randBitmap);
		}
		bitmapBuff = null;
	}
	
	/**
	 * 调用刷新乘车人列表接口
	 */
	private void updatePassengerInfo(){
		if(checkNetwork()){
			tvMsg.setText(R.string.refreshing_passenger);
			// Shown without an isShowing check, unlike initLogin and submitLogin.
			dialog.show();
			new Thread(new QueryPassengerInfoThread()).start();
		}
	}
	
	private void updateAccountDto(ArrayList<ContactPerson> personArr){
		passengerDao.deleteTable();
		// The table is cleared before this check, so a null or empty list leaves it empty.
		if(personArr == null || personArr.size() < 1){
			return;
		}
		for (ContactPerson person : personArr) {
			passengerDao.insertPassengerInfo(person);
		}
	}
	
	class QueryPassengerInfoThread implements Runnable{
		@Override
		public void run() {
			// Runs the query off the UI thread; its outcome is expected on the handler as code 6
			// or 7.
			mTicketManager.getQueryPassengerInfo(handler);
		}
	}
	
	class VerificationCodeThread implements Runnable{
		@Override
		public void run() {
			byte[] bitmapBuff = null;
			try {
				// An exception leaves the buffer null, but the message below is still sent, so the
				// UI always leaves its "refreshing" state.
				bitmapBuff = mTicketManager.getLoginPassCodeNew();
			} catch (Exception e) {
			}
			// Posts to the handler so refreshRandCode touches the views on the handler's thread
			// and not on this worker thread.
			Message msg = new Message();
			msg.what = ACTION_REFRESH_VERIFICATION_CODE;
			msg.obj = bitmapBuff;
			handler.sendMessage(msg);
		}
	}
}
