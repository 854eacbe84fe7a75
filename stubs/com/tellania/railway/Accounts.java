// Stand-in for the railway ticket service (not the real service): the user accounts
// (accounts.json), each with its passengers (the account holder first) and its orders.
package com.tellania.railway;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Accounts {

	static final int UNPASS_TOTAL_TIMES = 98;
	private static final String[] ID_TYPES = { "二代身份证", "港澳通行证", "台湾通行证", "护照" };
	private static final String[] TYPES = { "成人", "儿童", "学生", "残疾军人" };

	static final class Account {
		String user, password;
		final List<Map<String, Object>> passengers = new ArrayList<>();
		final List<Order> orders = new ArrayList<>();
	}

	static final class Order {
		String id, train, from, to, startTime, arriveTime;
		LocalDate date, runDate;
		boolean paid;
		/** name, id no, seat class, ticket type, price */
		final List<String[]> tickets = new ArrayList<>();
	}

	final Map<String, Account> byUser = new HashMap<>();

	@SuppressWarnings("unchecked")
	Accounts() throws IOException {
		String text;
		try (InputStream in = Accounts.class.getResourceAsStream("accounts.json")) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, Object> root = (Map<String, Object>) Json.parse(text);
		for (Object o : (List<Object>) root.get("accounts")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Account a = new Account();
			a.user = (String) m.get("user");
			a.password = (String) m.get("password");
			for (Object p : (List<Object>) m.get("passengers")) {
				a.passengers.add(set(new LinkedHashMap<>(), (Map<String, Object>) p));
			}
			byUser.put(a.user, a);
		}
	}

	private static String text(Map<String, ?> f, String key) {
		Object v = f.get(key);
		return v == null ? "" : String.valueOf(v).trim();
	}

	private static int number(Map<String, ?> f, String key, int empty) {
		String v = text(f, key);
		return v.isEmpty() ? empty : Integer.parseInt(v);
	}

	/** Sets a passenger's fields (the ContactPerson names) from the given ones and their names. */
	private static Map<String, Object> set(Map<String, Object> p, Map<String, ?> f) {
		String sex = text(f, "sex_code"), idNo = text(f, "passenger_id_no");
		int idType = number(f, "passenger_id_type_code", 1), type = number(f, "passenger_type", 1);
		p.putIfAbsent("code", 0);
		p.put("passenger_name", text(f, "passenger_name"));
		p.put("sex_code", sex);
		p.put("sex_name", "F".equals(sex) ? "女" : "男");
		p.put("born_date", idType == 1 && idNo.length() == 18
				? idNo.substring(6, 10) + "-" + idNo.substring(10, 12) + "-" + idNo.substring(12, 14) : "");
		p.put("country_code", "CN");
		p.put("passenger_id_type_code", idType);
		p.put("passenger_id_type_name", ID_TYPES[idType - 1]);
		p.put("passenger_id_no", idNo);
		p.put("passenger_type", type);
		p.put("passenger_type_name", TYPES[type - 1]);
		p.put("mobile_no", text(f, "mobile_no"));
		for (String k : new String[] { "phone_no", "email", "address", "postalcode", "first_letter" }) {
			p.putIfAbsent(k, text(f, k));
		}
		p.putIfAbsent("recordCount", 0);
		p.putIfAbsent("total_times", number(f, "total_times", UNPASS_TOTAL_TIMES));
		p.putIfAbsent("index_id", 0);
		p.putIfAbsent("passenger_flag", 0);
		return p;
	}

	/** The passengers with their numbering, holder first. */
	static List<Map<String, Object>> list(Account a) {
		for (int k = 0; k < a.passengers.size(); k++) {
			Map<String, Object> p = a.passengers.get(k);
			p.put("code", k + 1);
			p.put("recordCount", a.passengers.size());
			p.put("index_id", k);
		}
		return a.passengers;
	}

	private static Map<String, Object> find(Account a, String idNo) {
		for (Map<String, Object> p : a.passengers) {
			if (p.get("passenger_id_no").equals(idNo)) return p;
		}
		return null;
	}

	private static String refused(Map<String, String> f) {
		if (text(f, "passenger_name").isEmpty()) return "姓名不能为空";
		if (text(f, "passenger_id_no").isEmpty()) return "证件号码不能为空";
		return null;
	}

	/** Adds an unverified passenger; null when done, else the reason. */
	static String add(Account a, Map<String, String> f) {
		String reason = refused(f);
		if (reason != null) return reason;
		if (find(a, text(f, "passenger_id_no")) != null) return "该证件号码的乘客已存在";
		Map<String, String> fields = new HashMap<>(f);
		fields.remove("total_times");
		a.passengers.add(set(new LinkedHashMap<>(), fields));
		return null;
	}

	/** Changes the passenger with old_passenger_id_no; null when done, else the reason. */
	static String edit(Account a, Map<String, String> f) {
		Map<String, Object> p = find(a, text(f, "old_passenger_id_no"));
		if (p == null) return "乘客不存在";
		String reason = refused(f);
		if (reason != null) return reason;
		String idNo = text(f, "passenger_id_no");
		boolean verified = ((Integer) p.get("total_times")) != UNPASS_TOTAL_TIMES;
		if (verified && !(p.get("passenger_name").equals(text(f, "passenger_name")) && p.get("passenger_id_no").equals(idNo))) {
			return "已通过核验的乘客不能修改姓名和证件号码";
		}
		if (!p.get("passenger_id_no").equals(idNo) && find(a, idNo) != null) return "该证件号码的乘客已存在";
		set(p, f);
		return null;
	}
}
