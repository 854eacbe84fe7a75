/*
 * Implements ITicketManager over HttpSession: login with a captcha, passenger list and edits,
 * ticket queries, prices, order preparation and submission, and one synchronous ticket-grab
 * attempt. Asynchronous calls run as a Job on a new thread. Jobs of a cancellable kind take a
 * per-kind generation number, and their results reach the main thread only while that number is
 * still current, so a newer call or an interrupt of the same kind silences older ones. Cookies,
 * the login token, the query token and the train-to-station-code map filled by queries are static
 * and shared by all instances.
 */
package com.tellania.yidaticket.jar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.tellania.yidaticket.R;
import com.tellania.yidaticket.core.ITicketManager;
import com.tellania.yidaticket.core.ITicketOperateResult;
import com.tellania.yidaticket.core.ITicketOrderResult;
import com.tellania.yidaticket.core.ITicketPriceResult;
import com.tellania.yidaticket.core.ITicketQueryResult;
import com.tellania.yidaticket.core.IVerifyCodeResult;
import com.tellania.yidaticket.model.ContactPerson;
import com.tellania.yidaticket.model.PassengerObject;
import com.tellania.yidaticket.model.TaskObject;
import com.tellania.yidaticket.model.Ticket;
import com.tellania.yidaticket.model.TicketPrice;
import com.tellania.yidaticket.model.TicketQueryParam;
import com.tellania.yidaticket.ui.LoginActivity;
import com.tellania.yidaticket.ui.MyApplication;
import com.tellania.yidaticket.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车票核心：通过HTTP与铁路服务交互。
 * MyClassLoader在每个调用处都新建实例，所以会话（Cookie、登录令牌、查询令牌）都放在静态字段里，由所有实例共用。
 */
public class TicketManager implements ITicketManager {

	// 可中断的请求种类，每种保存自己的工作线程和代数
	private static final int KIND_LOGIN = 0;
	/**
	 * Kinds 0 to 6 index sGenerations and sWorkers.
	 */
	private static final int KIND_VERIFY_CODE = 1;
	private static final int KIND_VERIFY_CODE_REFRESH = 2;
	private static final int KIND_QUERY = 3;
	private static final int KIND_PRICE = 4;
	private static final int KIND_OPERATE = 5;
	private static final int KIND_ORDER = 6;
	// 不可中断的请求
	private static final int KIND_OTHER = 7;

	/**
	 * Guards sGenerations and sWorkers together, so start, valid and interrupt always see a
	 * matching counter and thread.
	 */
	private static final Object sLock = new Object();
	/**
	 * Sized by KIND_OTHER, so valid indexes are 0 to 6; every method that uses these arrays first
	 * rules out KIND_OTHER.
	 */
	private static final int[] sGenerations = new int[KIND_OTHER];
	private static final Thread[] sWorkers = new Thread[KIND_OTHER];

	// 席别代码，顺序与 SEAT_NAMES 及 getSeatTypeArray 一致
	private static final String[] SEAT_CODES = { "A9", "P", "M", "O", "A6", "A4", "A3", "A2", "A1", "WZ", "MIN" };
	/**
	 * Parallel to SEAT_CODES: index k names the seat whose code is SEAT_CODES[k]. setSeatNum,
	 * setPrice and seatIndexOf use the same order, and the last index is the catch-all other seat.
	 */
	private static final int[] SEAT_NAMES = { R.string.seat_type_swz, R.string.seat_type_tz,
			R.string.seat_type_zy, R.string.seat_type_ze, R.string.seat_type_gr, R.string.seat_type_rw,
			R.string.seat_type_yw, R.string.seat_type_rz, R.string.seat_type_yz, R.string.seat_type_wz,
			R.string.seat_type_qt };

	/**
	 * Index 0 of both type arrays; a task whose type string equals it accepts every train type or
	 * every seat.
	 */
	private static final String SELECT_ALL = "全部选择";

	// 抢票线程不停循环，每次尝试后停顿
	private static final long GRAB_PAUSE_MILLIS = 2000L;

	/**
	 * what codes from exectGrabTicket: progress text, ticket found and order prepared, unpaid
	 * order exists, not logged in.
	 */
	private static final int GRAB_PROGRESS = 0x100;
	private static final int GRAB_FOUND = 0x101;
	private static final int GRAB_UNTREATED_ORDER = 0x102;
	private static final int GRAB_NOT_LOGIN = 0x103;

	/**
	 * Fallback for text() while MyApplication has no application; set through setContext.
	 */
	private static Context sContext;
	// 登录令牌，由 /login/init 给出
	private static String sLoginToken;
	// Ticket不带站点代码，查询时按 车次|日期 记下实际的起止站代码，供票价和预订使用
	private static final Map<String, String[]> sTrainStations = new HashMap<String, String[]>();

	/**
	 * 在新线程中执行的请求。同一种类的新请求或中断都会让旧请求的结果作废，不再回调。
	 */
	private abstract static class Job implements Runnable {
		private final int kind;
		/**
		 * Claimed in start; stays 0 for KIND_OTHER, where valid ignores it.
		 */
		private int generation;

		Job(int kind) {
			this.kind = kind;
		}

		/**
		 * The generation is claimed and the thread registered before it starts, so an interrupt
		 * issued right after start already covers this job.
		 */
		void start() {
			Thread thread = new Thread(this);
			if (kind != KIND_OTHER) {
				synchronized (sLock) {
					generation = ++sGenerations[kind];
					sWorkers[kind] = thread;
				}
			}
			thread.start();
		}

		/**
		 * True until a later job of the same kind or an interrupt bumps the counter. Example:
		 * start takes generation 3, interruptTicketQuery raises the counter to 4, and valid
		 * returns false, so the result is dropped.
		 */
		boolean valid() {
			if (kind == KIND_OTHER) {
				return true;
			}
			synchronized (sLock) {
				return sGenerations[kind] == generation;
			}
		}

		/**
		 * 把结果发给调用方的Handler；可中断的请求在主线程中检查后直接分发
		 */
		void send(final Handler handler, final int what, final Object obj) {
			// Non-cancellable results go straight to the handler's queue with no generation check.
			if (kind == KIND_OTHER) {
				handler.obtainMessage(what, obj).sendToTarget();
				return;
			}
			answer(new Runnable() {
				@Override
				public void run() {
					// dispatchMessage runs the handler at once instead of queuing, so nothing runs
					// between the validity check and delivery.
					handler.dispatchMessage(handler.obtainMessage(what, obj));
				}
			});
		}

		/**
		 * 在主线程中回调结果；中断也在主线程中调用，所以中断之后不会再有回调
		 */
		void answer(final Runnable callback) {
			// The check runs on the main thread when the post is handled, not when the worker
			// finished.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (valid()) {
						callback.run();
					}
				}
			});
		}
	}

	/**
	 * Bumps the generation so pending answers of this kind are dropped, then interrupts and
	 * forgets the registered thread; the generation check, not the thread interrupt, is what stops
	 * the callback.
	 */
	private static void interrupt(int kind) {
		synchronized (sLock) {
			sGenerations[kind]++;
			if (sWorkers[kind] != null) {
				sWorkers[kind].interrupt();
				sWorkers[kind] = null;
			}
		}
	}

	private static String text(int resId) {
		// Prefers the application context, then the context set through setContext.
		Context context = MyApplication.getApplication();
		if (context == null) {
			context = sContext;
		}
		return context.getString(resId);
	}

	/**
	 * 取服务返回的msg，没有时用给定的文字
	 */
	private static String msgOf(JSONObject json, int resId) {
		// optString gives an empty string for a missing msg, which selects the fallback text.
		String msg = json.optString("msg");
		return msg.length() > 0 ? msg : text(resId);
	}

	@Override
	public void setContext(Context ctx) {
		sContext = ctx;
	}

	// ---------------- 登录 ----------------

	@Override
	public void UserLoginInit(final Handler loginHandler, final Context context) {
		// Fetches a login token, then the login captcha; sends what=1 with the image bytes or a
		// failure code. The token is stored first so SubmitLogin can send it, and the captcha
		// request carries any cookies /login/init set.
		new Job(KIND_LOGIN) {
			@Override
			public void run() {
				try {
					JSONObject json = HttpSession.getJson("/login/init");
					if (!json.optBoolean("ok")) {
						send(loginHandler, LoginActivity.ACTION_GET_DYNAMIC_JS_FAILURE, null);
						return;
					}
					sLoginToken = json.optString("token");
				} catch (Exception e) {
					send(loginHandler, LoginActivity.ACTION_GET_DYNAMIC_JS_FAILURE, null);
					return;
				}
				byte[] image = getLoginPassCodeNew();
				if (image == null) {
					send(loginHandler, LoginActivity.ACTION_GET_DYNAMIC_KEY_FAILURE, text(R.string.get_rand_code_fail));
				} else {
					send(loginHandler, 1, image);
				}
			}
		}.start();
	}

	@Override
	public byte[] getLoginPassCodeNew() {
		try {
			return HttpSession.get("/captcha?type=login");
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void SubmitLogin(final String userName, final String password, final String confirmCode,
			final Handler loginHandler) {
		new Job(KIND_LOGIN) {
			@Override
			public void run() {
				try {
					// Result codes: 3 success, 2 with FALSE for a wrong captcha, 5 for a session
					// error, 4 with a message otherwise. A null token is sent as an empty value by
					// encode.
					JSONObject json = HttpSession.postJson("/login", "user", userName, "password", password,
							"randCode", confirmCode, "token", sLoginToken);
					String error = json.optString("error");
					if (json.optBoolean("ok")) {
						send(loginHandler, 3, null);
					} else if ("randCode".equals(error)) {
						send(loginHandler, 2, Boolean.FALSE);
					} else if ("session".equals(error)) {
						send(loginHandler, 5, null);
					} else {
						send(loginHandler, 4, msgOf(json, R.string.login_fail));
					}
				} catch (Exception e) {
					send(loginHandler, 4, text(R.string.net_connection_error));
				}
			}
		}.start();
	}

	@Override
	public void loginCheckUser(final Handler mHandler) {
		// Not cancellable; always reports what=0 with a Boolean that is true only when the service
		// answers both ok and login.
		new Job(KIND_OTHER) {
			@Override
			public void run() {
				boolean login = false;
				try {
					JSONObject json = HttpSession.getJson("/login/check");
					login = json.optBoolean("ok") && json.optBoolean("login");
				} catch (Exception e) {
					// 连接失败按未登录处理
				}
				send(mHandler, 0, Boolean.valueOf(login));
			}
		}.start();
	}

	@Override
	public void callLogout() {
		// Runs on the calling thread; the token is cleared before the request, and failures are
		// swallowed.
		sLoginToken = null;
		try {
			HttpSession.postJson("/logout");
		} catch (Exception e) {
			// 注销失败时忽略
		}
	}

	@Override
	public void interruptLogin() {
		interrupt(KIND_LOGIN);
	}

	@Override
	public Map<String, String> getCookie(TicketQueryParam param, boolean open) {
		// Ignores both arguments and returns a copy of the whole session cookie table.
		return HttpSession.getCookies();
	}

	@Override
	public void setQueryOrderCookies(Map<String, String> cookies) {
		HttpSession.putCookies(cookies);
	}

	// ---------------- 乘客 ----------------

	@Override
	public void getQueryPassengerInfo(final Handler mHandler) {
		new Job(KIND_OTHER) {
			@Override
			public void run() {
				try {
					// Sends what=6 with the parsed list, or 7 with a message on a refusal or any
					// exception.
					JSONObject json = HttpSession.getJson("/passengers");
					if (json.optBoolean("ok")) {
						JSONArray data = json.getJSONArray("data");
						ArrayList<ContactPerson> persons = new ArrayList<ContactPerson>();
						for (int i = 0; i < data.length(); i++) {
							// parseContactPerson fills index_id from the JSON; it is then
							// overwritten with the list position.
							ContactPerson person = parseContactPerson(data.getJSONObject(i));
							// 账号本人在最前，序号从0开始
							person.index_id = i;
							persons.add(person);
						}
						send(mHandler, 6, persons);
					} else {
						send(mHandler, 7, msgOf(json, R.string.get_account_fail));
					}
				} catch (Exception e) {
					send(mHandler, 7, text(R.string.net_connection_error));
				}
			}
		}.start();
	}

	@Override
	public ContactPerson parseContactPerson(JSONObject info) {
		// Missing fields become 0 or an empty string through optInt and optString rather than an
		// exception.
		ContactPerson person = new ContactPerson();
		person.code = info.optInt("code");
		person.passenger_name = info.optString("passenger_name");
		person.sex_code = info.optString("sex_code");
		person.sex_name = info.optString("sex_name");
		person.born_date = info.optString("born_date");
		person.country_code = info.optString("country_code");
		person.passenger_id_type_code = info.optInt("passenger_id_type_code");
		person.passenger_id_type_name = info.optString("passenger_id_type_name");
		person.passenger_id_no = info.optString("passenger_id_no");
		person.passenger_type = info.optInt("passenger_type");
		person.passenger_flag = info.optInt("passenger_flag");
		person.passenger_type_name = info.optString("passenger_type_name");
		person.mobile_no = info.optString("mobile_no");
		person.phone_no = info.optString("phone_no");
		person.email = info.optString("email");
		person.address = info.optString("address");
		person.postalcode = info.optString("postalcode");
		person.first_letter = info.optString("first_letter");
		person.recordCount = info.optInt("recordCount");
		person.total_times = info.optInt("total_times");
		person.index_id = info.optInt("index_id");
		return person;
	}

	/**
	 * PassengerEditActivity passes: passenger, id number, id type code, name, sex code, passenger
	 * type, mobile number, handler.
	 */
	@Override
	public void submitPassengerEdit(final ContactPerson passenger, final String passengerIdNo,
			final int passengerIdTypeCode, final String passengerName, final String sexCode,
			final int passengerType, final String mobileNo, final Handler handler) {
		// The passenger's current id number goes as old_passenger_id_no to identify the record
		// being changed; result codes are 0 on success and 2 on failure.
		submitPassenger("/passengers/edit", passenger.passenger_id_no, passengerIdNo, passengerIdTypeCode,
				passengerName, sexCode, passengerType, mobileNo, handler, 0, 2, R.string.edit_fail);
	}

	@Override
	public void submitPassengerAdd(final String passengerIdNo, final int passengerIdTypeCode,
			final String passengerName, final String sexCode, final int passengerType, final String mobileNo,
			final Handler handler) {
		// No old id number, which encode sends as an empty value; result codes are 1 on success
		// and 3 on failure.
		submitPassenger("/passengers/add", null, passengerIdNo, passengerIdTypeCode, passengerName, sexCode,
				passengerType, mobileNo, handler, 1, 3, R.string.add_fail);
	}

	/**
	 * Shared by add and edit: whatOk and whatFail keep each caller's message codes, and failure is
	 * the text used when the service sends no msg.
	 */
	private void submitPassenger(final String path, final String oldIdNo, final String idNo, final int idTypeCode,
			final String name, final String sexCode, final int passengerType, final String mobileNo,
			final Handler handler, final int whatOk, final int whatFail, final int failure) {
		new Job(KIND_OTHER) {
			@Override
			public void run() {
				try {
					JSONObject json = HttpSession.postJson(path, "old_passenger_id_no", oldIdNo,
							"passenger_name", name, "sex_code", sexCode,
							"passenger_id_type_code", String.valueOf(idTypeCode), "passenger_id_no", idNo,
							"passenger_type", String.valueOf(passengerType), "mobile_no", mobileNo);
					if (json.optBoolean("ok")) {
						send(handler, whatOk, null);
					} else {
						send(handler, whatFail, msgOf(json, failure));
					}
				} catch (Exception e) {
					send(handler, whatFail, text(R.string.net_connection_error));
				}
			}
		}.start();
	}

	// ---------------- 固定数据 ----------------

	@Override
	public String getStations() {
		try {
			// Returns the raw response text, or null on any IOException, including a status of 400
			// or above.
			return HttpSession.getText("/stations");
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String[] getTrainTypeArray() {
		return new String[] { SELECT_ALL, "GC-高铁/城际", "D-动车", "Z-直达", "T-特快", "K-快速", "其他" };
	}

	@Override
	public String[] getSeatTypeArray() {
		// One slot longer than SEAT_NAMES because index 0 is the select-all entry, so list
		// position p names seat index p - 1.
		String[] array = new String[SEAT_NAMES.length + 1];
		array[0] = SELECT_ALL;
		for (int i = 0; i < SEAT_NAMES.length; i++) {
			array[i + 1] = text(SEAT_NAMES[i]);
		}
		return array;
	}

	@Override
	public int getMaxNumberOfPassengerInOneTask() {
		return 5;
	}

	@Override
	public int getControlDay() {
		return 20;
	}

	@Override
	public int getUnpassTotalTimes() {
		return 98;
	}

	@Override
	public String getPayOrderUrl() {
		return HttpSession.getBaseUrl() + "/orders/unpaid";
	}

	@Override
	public String getQueryNoCompleteOrderUrl() {
		return HttpSession.getBaseUrl() + "/orders/unpaid";
	}

	@Override
	public String getQueryCompleteOrderUrl() {
		return HttpSession.getBaseUrl() + "/orders/completed";
	}

	@Override
	public String getPassengerUrl() {
		return HttpSession.getBaseUrl() + "/passengers";
	}

	@Override
	public String getBeiJingCityCode() {
		return "BJP";
	}

	@Override
	public String getShangHaiCityCode() {
		return "SHH";
	}

	// ---------------- 余票查询 ----------------

	@Override
	public void execTicketQuery(final TicketQueryParam param, final boolean openCheckLogin,
			final ITicketQueryResult result) {
		// 日期在参数里是毫秒数
		final String date = new SimpleDateFormat("yyyyMMdd").format(new Date(Long.parseLong(param.getTrain_date())));
		final String from = param.getFrom_station();
		final String to = param.getTo_station();
		// The date above is converted on the calling thread, so a train date that is not a
		// millisecond count throws there and no job starts.
		new Job(KIND_QUERY) {
			@Override
			public void run() {
				boolean success = false;
				List<Ticket> tickets = null;
				String msg = "";
				try {
					// null means the query token could not be fetched or was rejected;
					// openCheckLogin forces a fresh token first.
					JSONObject json = queryTickets(date, from, to, openCheckLogin);
					if (json == null) {
						msg = text(R.string.ticket_init_failure);
					} else if (json.optBoolean("ok")) {
						tickets = parseTickets(json, date);
						success = true;
					} else {
						msg = msgOf(json, R.string.toast_ticket_query_failure);
					}
				} catch (Exception e) {
					msg = text(R.string.net_connection_error);
				}
				final boolean isSuccess = success;
				final List<Ticket> ticketList = tickets;
				final String message = msg;
				answer(new Runnable() {
					@Override
					public void run() {
						result.handleTicketQueryResult(isSuccess, ticketList, message);
					}
				});
			}
		}.start();
	}

	/**
	 * 查询余票；需要时先取查询令牌（保存在 TicketQueryParam.dynamic_js）。令牌取不到或失效时返回null。
	 */
	private static JSONObject queryTickets(String date, String from, String to, boolean initToken)
			throws IOException, JSONException {
		// A token is fetched when asked or when none is cached; the cached token is static and
		// shared by queries and grab attempts.
		if (initToken || TicketQueryParam.dynamic_js == null) {
			JSONObject json = HttpSession.getJson("/query/init");
			if (!json.optBoolean("ok")) {
				return null;
			}
			TicketQueryParam.dynamic_js = json.optString("token");
		}
		JSONObject json = HttpSession.getJson("/query?date=" + date + "&from=" + HttpSession.encode(from)
				+ "&to=" + HttpSession.encode(to) + "&token=" + HttpSession.encode(TicketQueryParam.dynamic_js));
		// A rejected token is dropped, so the next call fetches a new one even with initToken
		// false; exectGrabTicket retries once with initToken true for this case.
		if ("token".equals(json.optString("error"))) {
			TicketQueryParam.dynamic_js = null;
			return null;
		}
		return json;
	}

	/**
	 * 席别数量："" 表示该车没有此席别，R.string.no 表示无票或未开售，否则为余票数
	 */
	private static List<Ticket> parseTickets(JSONObject json, String date) {
		// A missing onSale counts as on sale; when it is false, every listed seat shows the no
		// text whatever its count.
		boolean onSale = json.optBoolean("onSale", true);
		String no = text(R.string.no);
		List<Ticket> tickets = new ArrayList<Ticket>();
		JSONArray data = json.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			Ticket ticket = new Ticket();
			ticket.setTrainCode(item.optString("trainCode"));
			ticket.setTrainDate(date);
			ticket.setFromStationName(item.optString("fromStation"));
			ticket.setToStationName(item.optString("toStation"));
			ticket.setStartTime(item.optString("startTime"));
			ticket.setArriveTime(item.optString("arriveTime"));
			ticket.setTakeTime(item.optString("takeTime"));
			ticket.setSaleTime(item.optString("saleTime"));
			JSONObject seats = item.optJSONObject("seats");
			boolean canBuy = false;
			// Example: seats {"O":12,"M":0} gives index 3 "12", index 2 the no text, every other
			// index "", and canBuy true.
			for (int k = 0; k < SEAT_CODES.length; k++) {
				String num = "";
				if (seats != null && seats.has(SEAT_CODES[k])) {
					int count = onSale ? seats.optInt(SEAT_CODES[k]) : 0;
					num = count > 0 ? String.valueOf(count) : no;
					canBuy |= count > 0;
				}
				setSeatNum(ticket, k, num);
			}
			ticket.setCanWebBuy(canBuy ? "Y" : "N");
			// Keyed by train code and yyyyMMdd date; price and prepare calls use the station codes
			// the service returned. Entries are overwritten by later queries.
			synchronized (sTrainStations) {
				sTrainStations.put(ticket.getTrainCode() + "|" + date,
						new String[] { item.optString("fromCode"), item.optString("toCode") });
			}
			tickets.add(ticket);
		}
		return tickets;
	}

	private static void setSeatNum(Ticket ticket, int index, String num) {
		// Index follows SEAT_CODES; any index from 10 upward lands in the catch-all setter.
		switch (index) {
		case 0: ticket.setSwzNum(num); break;
		case 1: ticket.setTzNum(num); break;
		case 2: ticket.setZyNum(num); break;
		case 3: ticket.setZeNum(num); break;
		case 4: ticket.setGrNum(num); break;
		case 5: ticket.setRwNum(num); break;
		case 6: ticket.setYwNum(num); break;
		case 7: ticket.setRzNum(num); break;
		case 8: ticket.setYzNum(num); break;
		case 9: ticket.setWzNum(num); break;
		default: ticket.setQtNum(num); break;
		}
	}

	private static void setPrice(TicketPrice price, int index, String value) {
		// Same index order as setSeatNum.
		switch (index) {
		case 0: price.setSwzPrice(value); break;
		case 1: price.setTzPrice(value); break;
		case 2: price.setZyPrice(value); break;
		case 3: price.setZePrice(value); break;
		case 4: price.setGrPrice(value); break;
		case 5: price.setRwPrice(value); break;
		case 6: price.setYwPrice(value); break;
		case 7: price.setRzPrice(value); break;
		case 8: price.setYzPrice(value); break;
		case 9: price.setWzPrice(value); break;
		default: price.setQtPrice(value); break;
		}
	}

	/**
	 * 车次的起止站代码：查询时记下的，没有时用给定的代码
	 */
	private static String[] stationsOf(Ticket ticket, String from, String to) {
		synchronized (sTrainStations) {
			// With no recorded entry the given codes are used; execTicketPrice passes null, so
			// without an earlier query for this train and date its from and to go out empty.
			String[] codes = sTrainStations.get(ticket.getTrainCode() + "|" + ticket.getTrainDate());
			return codes != null ? codes : new String[] { from, to };
		}
	}

	@Override
	public void interruptTicketQuery() {
		interrupt(KIND_QUERY);
	}

	// ---------------- 票价 ----------------

	/**
	 * view是行中的展开按钮；车票取自同一行 ll_expand_content 的tag，票价也放在它的 R.id.tag_ticket_prices 上
	 */
	@Override
	public void execTicketPrice(final View view, final ITicketPriceResult result) {
		// The parent of view must be a LinearLayout containing ll_expand_content whose tag is a
		// Ticket; otherwise the casts throw here on the calling thread.
		final LinearLayout llExpandContent = (LinearLayout) ((LinearLayout) view.getParent())
				.findViewById(R.id.ll_expand_content);
		final Ticket ticket = (Ticket) llExpandContent.getTag();
		new Job(KIND_PRICE) {
			@Override
			public void run() {
				boolean success = false;
				String msg = "";
				try {
					String[] codes = stationsOf(ticket, null, null);
					JSONObject json = HttpSession.getJson("/price?train=" + HttpSession.encode(ticket.getTrainCode())
							+ "&from=" + HttpSession.encode(codes[0]) + "&to=" + HttpSession.encode(codes[1])
							+ "&date=" + ticket.getTrainDate());
					if (json.optBoolean("ok")) {
						TicketPrice price = new TicketPrice();
						JSONObject prices = json.optJSONObject("prices");
						// Only seat codes present in prices are set; the rest keep TicketPrice's
						// defaults.
						for (int k = 0; prices != null && k < SEAT_CODES.length; k++) {
							if (prices.has(SEAT_CODES[k])) {
								setPrice(price, k, prices.optString(SEAT_CODES[k]));
							}
						}
						String qtDesc = json.optString("qtDesc");
						price.setQtSeatDesc(qtDesc.length() > 0 ? qtDesc : text(R.string.seat_type_qt));
						// The price is attached from the worker thread before answer, so it stays
						// on the row even if the callback is then dropped.
						llExpandContent.setTag(R.id.tag_ticket_prices, price);
						success = true;
					} else {
						msg = msgOf(json, R.string.toast_query_price_failure);
					}
				} catch (Exception e) {
					msg = text(R.string.net_connection_error);
				}
				final boolean isSuccess = success;
				final String message = msg;
				answer(new Runnable() {
					@Override
					public void run() {
						// On failure the layout is passed as null.
						result.handleTicketPriceResult(isSuccess, isSuccess ? llExpandContent : null, message);
					}
				});
			}
		}.start();
	}

	@Override
	public void interruptTicketPrice() {
		interrupt(KIND_PRICE);
	}

	// ---------------- 预订 ----------------

	private static JSONObject prepareOrder(Ticket ticket, String from, String to) throws IOException, JSONException {
		// Uses the station codes recorded by the query, falling back to the search parameters.
		String[] codes = stationsOf(ticket, from, to);
		return HttpSession.postJson("/order/prepare", "train", ticket.getTrainCode(), "date", ticket.getTrainDate(),
				"from", codes[0], "to", codes[1]);
	}

	@Override
	public void execTicketOperate(final TicketQueryParam param, final Ticket ticket, final ITicketOperateResult result) {
		new Job(KIND_OPERATE) {
			@Override
			public void run() {
				boolean success = false;
				String msg = "";
				try {
					JSONObject json = prepareOrder(ticket, param.getFrom_station(), param.getTo_station());
					String error = json.optString("error");
					// The login error yields the literal activity_login marker rather than display
					// text, and unpaid yields the untreated-order text.
					if (json.optBoolean("ok")) {
						success = true;
					} else if ("login".equals(error)) {
						msg = "activity_login";
					} else if ("unpaid".equals(error)) {
						msg = text(R.string.msg_untreated_order);
					} else {
						msg = msgOf(json, R.string.toast_ticket_order_failure);
					}
				} catch (Exception e) {
					msg = text(R.string.net_connection_error);
				}
				final boolean isSuccess = success;
				final String message = msg;
				answer(new Runnable() {
					@Override
					public void run() {
						result.handleTicketOperateResult(isSuccess, message, ticket);
					}
				});
			}
		}.start();
	}

	@Override
	public void interruptTicketOperate() {
		interrupt(KIND_OPERATE);
	}

	@Override
	public void execVerifyCode(IVerifyCodeResult result) {
		// 首次获取失败时返回 ticket_init_failure，调用方下次刷新会重新走首次获取
		fetchOrderCode(KIND_VERIFY_CODE, result, R.string.ticket_init_failure);
	}

	@Override
	public void execVerifyCodeRefresh(IVerifyCodeResult result) {
		fetchOrderCode(KIND_VERIFY_CODE_REFRESH, result, R.string.get_rand_code_fail);
	}

	/**
	 * Both kinds fetch the same order captcha; separate kinds let the first fetch and a refresh be
	 * interrupted independently. failure picks the message when no image arrived.
	 */
	private static void fetchOrderCode(int kind, final IVerifyCodeResult result, final int failure) {
		new Job(kind) {
			@Override
			public void run() {
				byte[] image = null;
				try {
					image = HttpSession.get("/captcha?type=order");
				} catch (IOException e) {
					// 下面按失败回调
				}
				final byte[] imgData = image;
				answer(new Runnable() {
					@Override
					public void run() {
						// Success depends only on whether bytes arrived; an empty body still
						// counts.
						result.handleVerifyCodeResult(imgData != null, imgData, imgData != null ? "" : text(failure));
					}
				});
			}
		}.start();
	}

	@Override
	public void interruptVerifyCode() {
		interrupt(KIND_VERIFY_CODE);
	}

	@Override
	public void interruptVerifyCodeRefresh() {
		interrupt(KIND_VERIFY_CODE_REFRESH);
	}

	/**
	 * 提交订单（车次、日期和区间已由 /order/prepare 存在会话中）
	 */
	@Override
	public void execTicketOrder(final String station_train_code, final String verifyCode,
			final List<PassengerObject> passenger, final ITicketOrderResult result) {
		new Job(KIND_ORDER) {
			@Override
			public void run() {
				boolean success = false;
				String msg;
				try {
					JSONArray array = new JSONArray();
					// The service reads the train, date and stations from the session, so
					// execTicketOperate must have prepared the order first.
					for (PassengerObject item : passenger) {
						JSONObject json = new JSONObject();
						json.put("name", item.getPassengerName());
						json.put("idType", item.getPassengerIdTypeCode());
						json.put("idNo", item.getPassengerIdNo());
						// Each seat name is mapped through seatIndexOf; an unknown name sends the
						// last seat code.
						json.put("seat", SEAT_CODES[seatIndexOf(item.getSeatType())]);
						// 票种代码：1成人 2儿童 3学生 4残军
						json.put("ticketType", item.getTicketType() == null ? "1" : item.getTicketType());
						array.put(json);
					}
					JSONObject json = HttpSession.postJson("/order/submit", "randCode", verifyCode,
							"passengers", array.toString());
					String error = json.optString("error");
					if (json.optBoolean("ok")) {
						success = true;
						// On success the message carries the order id; randCodeError is a marker
						// string, not display text.
						msg = json.optString("orderId");
					} else if ("randCode".equals(error)) {
						msg = "randCodeError";
					} else if ("seats".equals(error)) {
						String noEnough = text(R.string.no_enough_ticket);
						msg = msgOf(json, R.string.no_enough_ticket);
						// Appends the no-enough-ticket text only when the message lacks it; when
						// the service sends no msg, the message already is that text, so nothing
						// is appended.
						if (!msg.contains(noEnough)) {
							msg = msg + "，" + noEnough;
						}
					} else if ("login".equals(error)) {
						msg = text(R.string.third_party);
					} else {
						msg = msgOf(json, R.string.toast_commit_order_failure);
					}
				} catch (Exception e) {
					msg = text(R.string.net_connection_error);
				}
				final boolean isSuccess = success;
				final String message = msg;
				answer(new Runnable() {
					@Override
					public void run() {
						result.handleTicketOrderResult(isSuccess, message);
					}
				});
			}
		}.start();
	}

	@Override
	public void interruptTicketOrder() {
		interrupt(KIND_ORDER);
	}

	/**
	 * 席别显示名（可能带冒号）对应的下标；其他名称（如票价给出的其他席别描述）按“其他”处理
	 */
	private static int seatIndexOf(String seatName) {
		// Strips one trailing colon in the localized form, then one ASCII or full-width colon, and
		// matches either display names or codes. Example: "A3" matches code index 6; an unmatched
		// name returns 10.
		String name = seatName == null ? "" : seatName.trim();
		String colon = text(R.string.colon);
		if (colon.length() > 0 && name.endsWith(colon)) {
			name = name.substring(0, name.length() - colon.length());
		}
		if (name.endsWith(":") || name.endsWith("：")) {
			name = name.substring(0, name.length() - 1);
		}
		name = name.trim();
		for (int i = 0; i < SEAT_NAMES.length; i++) {
			if (text(SEAT_NAMES[i]).equals(name) || SEAT_CODES[i].equals(name)) {
				return i;
			}
		}
		return SEAT_NAMES.length - 1;
	}

	// ---------------- 抢票 ----------------

	/**
	 * 一次抢票尝试（同步执行，结束前停顿一会儿，因为抢票线程不停循环）。
	 * 找到符合条件且余票够所有乘客的车次时，先准备订单，再发0x101；未登录发0x103；有未处理订单发0x102；否则发0x100进度。
	 */
	@Override
	public void exectGrabTicket(TaskObject queryTask, Handler handler, int attempt) {
		// attempt only labels the progress text.
		String msg = "第" + attempt + "次查询，";
		try {
			// A date not in this form raises ParseException, which replaces the whole message with
			// the invalid-date text.
			Date day = new SimpleDateFormat("yyyy年MM月dd日").parse(queryTask.getTravelDate());
			String date = new SimpleDateFormat("yyyyMMdd").format(day);
			// The first try uses the cached token; a null result triggers one retry with a freshly
			// fetched token.
			JSONObject json = queryTickets(date, queryTask.getFromStCode(), queryTask.getToStCode(), false);
			if (json == null) {
				json = queryTickets(date, queryTask.getFromStCode(), queryTask.getToStCode(), true);
			}
			if (json == null) {
				msg += text(R.string.ticket_init_failure);
			} else if (!json.optBoolean("ok")) {
				msg += msgOf(json, R.string.toast_ticket_query_failure);
			} else if (!json.optBoolean("onSale", true)) {
				msg += "车票尚未开售";
			} else {
				List<Ticket> tickets = parseTickets(json, date);
				JSONArray data = json.optJSONArray("data");
				List<PassengerObject> passengers = queryTask.getListPassenger();
				// At least one seat is required even when the task lists no passengers.
				int need = Math.max(1, passengers.size());
				List<Integer> seatIndexes = acceptedSeats(queryTask.getSeatType());
				String reason = "暂无符合条件的余票";
				search:
				for (int i = 0; i < tickets.size(); i++) {
					Ticket ticket = tickets.get(i);
					if (!trainMatches(queryTask, ticket)) {
						continue;
					}
					// data and tickets share indexes because parseTickets adds exactly one ticket
					// per data entry, in order.
					JSONObject seats = data.optJSONObject(i).optJSONObject("seats");
					// Seats are tried in the task's order within each train, and the first train
					// and seat with at least need tickets is prepared.
					for (int k : seatIndexes) {
						if (seats == null || !seats.has(SEAT_CODES[k]) || seats.optInt(SEAT_CODES[k]) < need) {
							continue;
						}
						JSONObject prepared = prepareOrder(ticket, queryTask.getFromStCode(), queryTask.getToStCode());
						String error = prepared.optString("error");
						if (prepared.optBoolean("ok")) {
							String seatName = text(SEAT_NAMES[k]);
							for (PassengerObject passenger : passengers) {
								// Every passenger gets the chosen seat's display name, which
								// execTicketOrder maps back through seatIndexOf.
								passenger.setSeatType(seatName);
							}
							TicketQueryParam param = new TicketQueryParam();
							param.setFrom_station_name(queryTask.getFromStName());
							param.setFrom_station(queryTask.getFromStCode());
							param.setTo_station_name(queryTask.getToStName());
							param.setTo_station(queryTask.getToStCode());
							// The date goes back as milliseconds, the form execTicketQuery parses.
							param.setTrain_date(String.valueOf(day.getTime()));
							Bundle bundle = new Bundle();
							bundle.putSerializable("task", queryTask);
							bundle.putParcelable("ticket", ticket);
							bundle.putParcelable("ticketQueryParam", param);
							postAndPause(handler, GRAB_FOUND, bundle);
							return;
						} else if ("login".equals(error)) {
							postAndPause(handler, GRAB_NOT_LOGIN, null);
							return;
						} else if ("unpaid".equals(error)) {
							postAndPause(handler, GRAB_UNTREATED_ORDER, null);
							return;
						}
						// Any other prepare failure ends this attempt's search, and its message
						// becomes the progress reason.
						reason = msgOf(prepared, R.string.toast_ticket_order_failure);
						break search;
					}
				}
				msg += reason;
			}
		} catch (ParseException e) {
			msg = text(R.string.invalid_date);
		} catch (Exception e) {
			msg += text(R.string.net_connection_error);
		}
		// Every path that did not return above ends with a progress message and the pause.
		Bundle bundle = new Bundle();
		bundle.putSerializable("task", queryTask);
		bundle.putString("msg", msg);
		postAndPause(handler, GRAB_PROGRESS, bundle);
	}

	/**
	 * Runs on the grab thread and pauses after every outcome; an interrupted sleep restores the
	 * flag so the looping caller can see it.
	 */
	private static void postAndPause(Handler handler, int what, Object obj) {
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
		try {
			Thread.sleep(GRAB_PAUSE_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 任务的时间段（"HH:MM~HH:MM"，从查询页添加的任务为该车次的开车时间）和车次类型
	 * （从查询页添加的任务为车次号）是否与车次相符
	 */
	private static boolean trainMatches(TaskObject task, Ticket ticket) {
		String time = task.getTravelTime() == null ? "" : task.getTravelTime().trim();
		String start = ticket.getStartTime();
		if (time.contains("~")) {
			String[] window = time.split("~");
			// Times compare as strings, which orders zero-padded HH:MM correctly. Example:
			// 08:00~12:00 rejects 07:59 and 12:01 and accepts 12:00; "08:00~" has only a lower
			// bound.
			if (start.compareTo(window[0].trim()) < 0 || (window.length > 1 && start.compareTo(window[1].trim()) > 0)) {
				return false;
			}
		} else if (time.length() > 0 && !time.equals(start)) {
			return false;
		}
		// Type 2 tasks hold train numbers in the train-type field and need an exact match.
		if (task.getTaskType() == 2) {
			return listOf(task.getTrainType()).contains(ticket.getTrainCode());
		}
		String trainTypes = task.getTrainType();
		return trainTypes == null || trainTypes.length() == 0 || SELECT_ALL.equals(trainTypes)
				|| listOf(trainTypes).contains(Utils.getTrainTypeByTrainCode(ticket.getTrainCode()));
	}

	/**
	 * 任务接受的席别下标，按任务中的顺序；"全部选择" 为全部席别
	 */
	private static List<Integer> acceptedSeats(String seatTypes) {
		List<Integer> indexes = new ArrayList<Integer>();
		// Missing, empty or select-all means every seat index in code order.
		if (seatTypes == null || seatTypes.length() == 0 || SELECT_ALL.equals(seatTypes)) {
			for (int i = 0; i < SEAT_CODES.length; i++) {
				indexes.add(i);
			}
			return indexes;
		}
		for (String name : listOf(seatTypes)) {
			int index = seatIndexOf(name);
			// Duplicates are skipped, so several names that map to the catch-all index add it
			// once.
			if (!SELECT_ALL.equals(name) && !indexes.contains(index)) {
				indexes.add(index);
			}
		}
		return indexes;
	}

	/**
	 * 设置页用逗号连接所选的多项
	 */
	private static List<String> listOf(String joined) {
		List<String> items = new ArrayList<String>();
		// Items are trimmed; a null or empty string yields one empty item.
		for (String item : Arrays.asList((joined == null ? "" : joined).split(","))) {
			items.add(item.trim());
		}
		return items;
	}
}
