/*
 * Declares the contract for the ticketing backend. Verification-code and ticket query,
 * continuation, order and price actions each start with an exec method, report through one of the
 * result callback interfaces, and have a matching interrupt method. Login, the login check,
 * grabbing and passenger queries and edits report through an Android Handler instead. It also
 * exposes fixed data and limits: stations, train and seat types, the passenger cap per task, URLs
 * and city codes. ContactPersonDao loads an implementation through MyClassLoader.
 */
package com.tellania.yidaticket.core;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.tellania.yidaticket.model.ContactPerson;
import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.model.Ticket;
import com.tellania.yidaticket.model.TicketQueryParam;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ITicketManager {
	public void setContext(Context ctx);
	public void loginCheckUser(Handler mHandler);
	public void execVerifyCode(IVerifyCodeResult result);
	public void SubmitLogin(String userName,String password,String confirmCode,Handler loginHandler);
	public void UserLoginInit(Handler loginHandler,final Context context);
	public void execVerifyCodeRefresh(IVerifyCodeResult result);
	public void interruptVerifyCode();
	public void interruptLogin();
	public void interruptVerifyCodeRefresh();
	public Map<String, String> getCookie(TicketQueryParam param,boolean open);
	public void callLogout();
	/**
	 * openCheckLogin is a flag that the implementation receives with the query parameters; results
	 * arrive through ITicketQueryResult.handleTicketQueryResult.
	 */
	public void execTicketQuery(TicketQueryParam param,boolean openCheckLogin, ITicketQueryResult result);
	public void execTicketOperate(final TicketQueryParam param,final Ticket ticket, ITicketOperateResult result);
	public void execTicketOrder(final String station_train_code, final String verifyCode, final List<PassengerObject> passenger,ITicketOrderResult result);
	public void execTicketPrice(final View view,ITicketPriceResult result);
	public byte[] getLoginPassCodeNew();
	public void interruptTicketQuery();
	public void interruptTicketOperate();
	public void interruptTicketOrder();
	
    /**
	 * 返回火车站站点数据
	 */
	public String getStations();
	/**
	 * 返回火车类型数据
	 */
	public String[] getTrainTypeArray();
	/**
	 * 返回座位类型数据
	 */
	public String[] getSeatTypeArray();
	
	public int getMaxNumberOfPassengerInOneTask();
	public int getControlDay();
	/**
	 * ContactPersonDao counts a stored passenger as passed only when its total_times differs from
	 * this value, so hasPassenger and getPassedPassengerInfo depend on it.
	 */
	public int getUnpassTotalTimes();
	public String getPayOrderUrl();
	public String getQueryNoCompleteOrderUrl();
	public String getQueryCompleteOrderUrl();
	public String getPassengerUrl();
	public String getBeiJingCityCode();
	public String getShangHaiCityCode();
	
	/**
	 * Takes the cookies as a name-to-value map, the same shape that getCookie returns.
	 */
	public void setQueryOrderCookies(Map<String, String> cookies);
	public void exectGrabTicket(TaskObject queryTask,Handler handler,int attempt);
	
	public void interruptTicketPrice();
	
	public ContactPerson parseContactPerson(JSONObject info);
	
	public void getQueryPassengerInfo(Handler mHandler);
	
	
	public void submitPassengerEdit(ContactPerson passenger,String passengerIDNo,
			int passenger_ID_Type_Code, String passengerName,
			String sexCode, int passenger_Type, String mobileNo, final Handler handler);
	
	public void submitPassengerAdd(String passengerIDNo,
			int passenger_ID_Type_Code, String passengerName,
			String sexCode, int passenger_Type, String mobileNo,
			final Handler handler);

}
