/*
 * Shows the account page: each resume either carries out a pending logout or, when no login is
 * recorded, asks the ticket manager to check the user, then switches between a login prompt and
 * the user's account panel. Background work reports back to the handler as numbered messages, and
 * the handler changes the views on the thread that created it. Account and passenger data come
 * from a ContactPersonDao that onResume or onActivityResult opens and onPause closes, so view
 * updates that read it must run between those calls. The login screen is started for a result and
 * its answer is handled in onActivityResult.
 */
package com.tellania.yidaticket.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.data.ContactPersonDao;
import com.tellania.yidaticket.model.ContactPerson;
import com.tellania.yidaticket.utils.AlertUtils;
import com.tellania.yidaticket.utils.Constants;
import com.tellania.yidaticket.utils.MyClassLoader;
import com.tellania.yidaticket.utils.NetworksHelper;
import com.tellania.yidaticket.view.CustomImageView;

import java.util.ArrayList;

public class MineFragment extends Fragment implements OnClickListener {

	/**
	 * Message codes carried in msg.what; the handler expects msg.obj to be a Boolean for login
	 * check and logout, a list of ContactPerson for passenger success and a String for failure.
	 */
	private static final int ACTION_LOGIN_CHECK_USER = 0;
	private static final int ACTION_LOGOUT = 3;
	private static final int ACTION_KEY_GET_PASSENGER_SUCC = 6;
	private static final int ACTION_KEY_GET_PASSENGER_FAIL = 7;

	private Button btLogin = null;
	private TextView tvLoginStatus = null;
	private TextView tvPrompt = null;
	private LinearLayout llLoginInfo = null;// 用户登录信息
	private TextView tvUserNm = null;// 用户名
	private TextView tvChangeAccount = null;// 切换账号
	private TextView tvLogout = null;// 注销
	private LinearLayout llAccountInfos = null;
	private ScrollView svAccountInfos = null;// 用户详细信息
	private RelativeLayout rlPassenger = null;// 我的乘客
	private TextView tvPassengerCount = null;// 乘车人人数
	private RelativeLayout rlUnpay = null;// 已预订订单
	private RelativeLayout rlPay = null;// 已购买订单

	private CustomImageView civHead = null;

	private ContactPersonDao passengerDao = null;

	/**
	 * Set by onActivityResult so the onResume that follows skips the login check; onResume clears
	 * it again, but only on its non-logout path.
	 */
	private boolean isFromLoginActivity = false;
	/**
	 * Progress dialog built in onResume; each handler case that ends a request dismisses it only
	 * if it is showing.
	 */
	private Dialog dialog;

	private ITicketManager mTicketManager = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vMine = inflater.inflate(R.layout.fragment_mine, container, false);
		initViews(vMine);
		return vMine;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The hosting activity's intent carries a Logout flag when this page is opened to log out;
		// a missing extra reads as false.
		boolean isLogout = getActivity().getIntent().getBooleanExtra("Logout",
				false);

		// Created once per fragment instance by MyClassLoader from the class name in Constants,
		// before either branch below uses it.
		if (mTicketManager == null) {
			mTicketManager = MyClassLoader
					.getClassInstance(Constants.CLASS_TICKETMANAGER);
		}

		if (isLogout) {
			// Handled once, so coming back from the login screen does not log out again.
			getActivity().getIntent().removeExtra("Logout");
			new Thread(new LogoutThread(true)).start();
		} else {
			dialog = AlertUtils.getCustomProgressDialog(getActivity(),
					getActivity().getResources().getString(R.string.connecting));
			passengerDao = new ContactPersonDao(getActivity());
			passengerDao.open();
			// Neither a fresh return from the login screen nor an already set
			// LoginActivity.isLogin triggers a check; otherwise loginCheckUser is given the
			// handler, whose ACTION_LOGIN_CHECK_USER case draws the result.
			if (!isFromLoginActivity && !LoginActivity.isLogin) {
				mTicketManager.loginCheckUser(handler);
			} else {
				// Returning from the login screen without a login leaves the views as they were.
				if (LoginActivity.isLogin) {
					updateAccountInfo(true);
				}
			}
			isFromLoginActivity = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// passengerDao stays null until the first non-logout onResume or a successful login
		// result, so a pause after a logout resume can find it null.
		if (passengerDao != null) {
			passengerDao.close();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Change account logs out first; because the thread is given true, the handler then opens
		// the login screen instead of showing the prompt.
		case R.id.tv_change_account:
			// 切换账号
			new Thread(new LogoutThread(true)).start();
			break;
		case R.id.tv_logout:
			// 注销
			new Thread(new LogoutThread(false)).start();
			break;
		case R.id.btn_login_or_reg:
			startLoginActivity();
			break;
		case R.id.rl_passenger:
			Intent intent = new Intent(getActivity(), MyPassengerActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.enter_from_right,
					R.anim.exit_to_left);
			break;
		// 未支付订单
		case R.id.rl_unpay:
			// The isCompleteOrder extra picks which order list opens: false here for unpaid
			// orders, true below for completed ones.
			Intent unpaidOrdersIntent = new Intent(getActivity(),
					TicketOrderWebViewActivity.class);
			unpaidOrdersIntent.putExtra("isCompleteOrder", false);
			startActivity(unpaidOrdersIntent);
			getActivity().overridePendingTransition(R.anim.enter_from_right,
					R.anim.exit_to_left);
			break;
		// 已完成订单
		case R.id.rl_pay:
			Intent completedOrdersIntent = new Intent(getActivity(),
					TicketOrderWebViewActivity.class);
			completedOrdersIntent.putExtra("isCompleteOrder", true);
			startActivity(completedOrdersIntent);
			getActivity().overridePendingTransition(R.anim.enter_from_right,
					R.anim.exit_to_left);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		isFromLoginActivity = true;
		// 200 is the request code startLoginActivity uses, and only result code 100 is taken as a
		// finished login.
		if (200 == requestCode && 100 == resultCode) {
			final String loginCheck = data.getStringExtra("loginCheck");
			// Only a loginCheck value of exactly Y counts as logged in; any other value or a
			// missing extra leaves the page unchanged.
			if (!TextUtils.isEmpty(loginCheck) && "Y".equals(loginCheck)) {
				// onResume, which opens the DAO, runs only after this
				passengerDao = new ContactPersonDao(getActivity());
				passengerDao.open();
				updateAccountInfo(true);
			}
		}
	}

	private void initViews(View view) {
		// 登录
		btLogin = (Button) view.findViewById(R.id.btn_login_or_reg);
		btLogin.setOnClickListener(this);
		tvPrompt = (TextView) view.findViewById(R.id.tv_prompt);
		tvLoginStatus = (TextView) view.findViewById(R.id.tv_login_status);

		// 用户信息
		llLoginInfo = (LinearLayout) view.findViewById(R.id.ll_logininfo);
		// 用户名
		tvUserNm = (TextView) view.findViewById(R.id.tv_userNm);
		// 切换和登出
		tvChangeAccount = (TextView) view.findViewById(R.id.tv_change_account);
		tvLogout = (TextView) view.findViewById(R.id.tv_logout);
		civHead = (CustomImageView) view.findViewById(R.id.civ_head);
		tvChangeAccount.setOnClickListener(this);
		tvLogout.setOnClickListener(this);

		// 用户信息列表
		llAccountInfos = (LinearLayout) view
				.findViewById(R.id.ll_account_infos);
		svAccountInfos = (ScrollView) view.findViewById(R.id.sv_account_infos);
		// 我的乘机人
		rlPassenger = (RelativeLayout) view.findViewById(R.id.rl_passenger);
		rlPassenger.setOnClickListener(this);
		tvPassengerCount = (TextView) view.findViewById(R.id.tv_passenger_count);
		// 已预订订单、已完成订单
		rlUnpay = (RelativeLayout) view.findViewById(R.id.rl_unpay);
		rlPay = (RelativeLayout) view.findViewById(R.id.rl_pay);
		rlUnpay.setOnClickListener(this);
		rlPay.setOnClickListener(this);
	}

	private void callLogout() {
		mTicketManager.callLogout();
		LoginActivity.isLogin = false;
	}

	/**
	 * 退出登录和切换账号
	 */
	class LogoutThread implements Runnable {

		/**
		 * true means change account (the login screen opens next), false means plain logout (the
		 * login prompt is shown).
		 */
		private boolean isChangeAccount;

		public LogoutThread(boolean isChange) {
			super();
			this.isChangeAccount = isChange;
		}

		@Override
		public void run() {
			// A failed logout is swallowed so the page still switches; isLogin is cleared so that
			// the next resume asks the service.
			try {
				callLogout();
			} catch (Exception e) {
				// 注销失败时忽略，继续更新页面
				LoginActivity.isLogin = false;
			}
			// The page is changed through the handler because run() executes on a background
			// thread, not the one that owns the views.
			Message msg = handler.obtainMessage(ACTION_LOGOUT);
			msg.obj = this.isChangeAccount;
			handler.sendMessage(msg);
		}

	};

	/**
	 * 更新用户页面信息
	 */
	private void updateAccountInfo(boolean isLogin) {
		if (isLogin) {
			// 显示用户信息
			showUserLoginInfo();
		} else {
			// 显示提示信息
			svAccountInfos.setVisibility(View.GONE);
			llAccountInfos.setVisibility(View.GONE);
			llLoginInfo.setVisibility(View.GONE);
			btLogin.setVisibility(View.VISIBLE);
			tvLoginStatus.setVisibility(View.VISIBLE);
			tvPrompt.setVisibility(View.VISIBLE);
		}
	}

	private void startLoginActivity() {
		// Without a network the page falls back to the logged-out view; checkNetwork has already
		// shown the error toast.
		if (!checkNetwork()) {
			updateAccountInfo(false);
			return;
		}

		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivityForResult(intent, 200);
		getActivity().overridePendingTransition(R.anim.enter_from_right,
				R.anim.exit_to_left);
	}

	/**
	 * 显示用户登陆信息
	 */
	@SuppressWarnings("deprecation")
	private void showUserLoginInfo() {
		llAccountInfos.setVisibility(View.VISIBLE);
		llLoginInfo.setVisibility(View.VISIBLE);
		svAccountInfos.setVisibility(View.VISIBLE);
		btLogin.setVisibility(View.GONE);
		tvLoginStatus.setVisibility(View.GONE);
		tvPrompt.setVisibility(View.GONE);
		// Needs an open passengerDao. If no account row is found, the panels still appear but
		// name, count and avatar keep their previous content.
		ContactPerson info = passengerDao.getAccountInfo();
		if (info != null) {
			tvUserNm.setText(info.passenger_name);
			// Building a String first keeps setText from treating a number as a string resource
			// id.
			tvPassengerCount.setText(new StringBuilder().append(
					passengerDao.getPassengerCount()).toString());
			// Sex code F picks the women's avatar; any other value, null included, picks the
			// men's.
			if ("F".equals(info.sex_code)) {
				civHead.setSrcByBitmap(BitmapFactory.decodeResource(
						getActivity().getResources(),
						R.drawable.ic_personal_women));
			} else {
				civHead.setSrcByBitmap(BitmapFactory.decodeResource(
						getActivity().getResources(),
						R.drawable.ic_personal_man));
			}
		}
	}

	private void updateAccountDto(ArrayList<ContactPerson> personArr) {
		// The local table is cleared before inserting, so it ends up holding exactly the given
		// list; a null or empty list leaves it empty.
		passengerDao.deleteTable();
		if (personArr != null && personArr.size() > 0) {
			for (ContactPerson item : personArr) {
				passengerDao.insertPassengerInfo(item);
			}
		}
	}

	protected boolean checkNetwork() {
		boolean isNetActive = NetworksHelper.isActive(getActivity());
		if (!isNetActive) {
			Toast.makeText(getActivity(), R.string.net_connection_error,
					Toast.LENGTH_SHORT).show();
		}
		return isNetActive;
	}

	/**
	 * A Handler made without a Looper argument binds to the thread that constructs this fragment,
	 * so messages posted from LogoutThread are handled there and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ACTION_LOGIN_CHECK_USER:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Unboxing a null msg.obj throws NullPointerException, so every sender of this
				// code must pass a Boolean.
				boolean login = (Boolean) msg.obj;
				updateAccountInfo(login);
				break;
			case ACTION_LOGOUT:
				// 注销 VS 切换
				boolean isChange = (Boolean) msg.obj;
				if (isChange) {
					startLoginActivity();
				} else {
					updateAccountInfo(false);
				}
				break;
			case ACTION_KEY_GET_PASSENGER_SUCC:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The local passenger table is replaced with the received list before the account
				// panel is redrawn from it.
				ArrayList<ContactPerson> personArr = (ArrayList<ContactPerson>) msg.obj;
				updateAccountDto(personArr);
				updateAccountInfo(true);
				break;
			case ACTION_KEY_GET_PASSENGER_FAIL:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				String msg_fail = (String) msg.obj;
				Toast.makeText(getActivity(), msg_fail, Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		};
	};

}
