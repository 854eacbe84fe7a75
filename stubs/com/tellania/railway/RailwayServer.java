// Stand-in for the railway ticket service (not the real service), with the umeng update and
// feedback services beside it: an HTTP server (JDK HttpServer) answering the requests of the app's
// core (jar.TicketManager) - sessions by the JSESSIONID cookie, login with captcha, passengers, the
// station list, ticket query and prices, orders that take and give back seats, order pages.
// Tests start it in-process (start(0)) and read captchas through captchaOf.
package com.tellania.railway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.tellania.railway.Accounts.Account;
import com.tellania.railway.Accounts.Order;
import com.tellania.railway.Timetable.Leg;

public class RailwayServer {

	private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

	private static final class Session {
		String loginToken, queryToken;
		final Map<String, String> captcha = new HashMap<>();
		Account account;
		Leg prepared;
		LocalDate preparedDate;
	}

	private static final class Reply {
		int status = 200;
		String type, location;
		byte[] body = new byte[0];
	}

	private final HttpServer server;
	private final ExecutorService pool;
	private final SecureRandom random = new SecureRandom();
	private final Timetable timetable = new Timetable();
	private final Accounts accounts = new Accounts();
	private final Map<String, Session> sessions = new HashMap<>();
	private final List<String> feedback = new ArrayList<>();
	private int latestCode = 2;
	private String latestName = "1.1";

	private RailwayServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "railway-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the service on the port (0: a free one). */
	public static RailwayServer start(int port) throws IOException {
		return new RailwayServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		RailwayServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8812);
		System.out.println("railway service stand-in on http://localhost:" + s.getPort());
	}

	// Test hooks

	/** The code last drawn for the session and type ("login" or "order"), as a person reads it. */
	public synchronized String captchaOf(String sessionId, String type) {
		Session s = sessions.get(sessionId);
		return s == null ? null : s.captcha.get(type);
	}

	public synchronized int seatsLeft(String train, String yyyyMMdd, String seatCode) {
		return timetable.left(train, LocalDate.parse(yyyyMMdd, DAY), seatCode);
	}

	public synchronized int unpaidOrders(String user) {
		Account a = accounts.byUser.get(user);
		return a == null ? 0 : (int) a.orders.stream().filter(o -> !o.paid).count();
	}

	public synchronized void setLatestVersion(int code, String name) {
		latestCode = code;
		latestName = name;
	}

	public synchronized List<String> getFeedback() {
		return new ArrayList<>(feedback);
	}

	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			Reply r;
			synchronized (this) {
				String id = null;
				for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
					for (String part : c.split(";")) {
						if (part.trim().startsWith("JSESSIONID=")) id = part.trim().substring(11);
					}
				}
				if (id == null || !sessions.containsKey(id)) {
					id = token() + token();
					sessions.put(id, new Session());
					ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
				}
				r = route(ex.getRequestURI().getPath(), p, sessions.get(id));
			}
			if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
			if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.body);
			}
		} catch (RuntimeException e) {
			byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
		} finally {
			ex.close();
		}
	}

	private static void parse(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static Reply reply(String type, String text) {
		Reply r = new Reply();
		r.type = type + "; charset=utf-8";
		r.body = text.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static Reply json(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < keysAndValues.length; k += 2) m.put((String) keysAndValues[k], keysAndValues[k + 1]);
		return reply("application/json", Json.write(m));
	}

	private static Reply fail(String error, String msg) {
		return msg == null ? json("ok", false, "error", error) : json("ok", false, "error", error, "msg", msg);
	}

	private static Reply redirect(String to) {
		Reply r = new Reply();
		r.status = 303;
		r.location = to;
		return r;
	}

	private Reply route(String path, Map<String, String> p, Session s) throws IOException {
		switch (path) {
		case "/login/init":
			s.loginToken = token();
			s.captcha.put("login", Captcha.code(random));
			return json("ok", true, "token", s.loginToken);
		case "/captcha": {
			String code = Captcha.code(random);
			s.captcha.put(p.getOrDefault("type", "login"), code);
			Reply r = new Reply();
			r.type = "image/png";
			r.body = Captcha.png(code, random);
			return r;
		}
		case "/login":
			return login(p, s);
		case "/login/check":
			return json("ok", true, "login", s.account != null);
		case "/logout":
			s.account = null;
			s.prepared = null;
			return json("ok", true);
		case "/passengers":
		case "/passengers/add":
		case "/passengers/edit": {
			if (s.account == null) return fail("login", "用户未登录");
			if (path.equals("/passengers")) return json("ok", true, "data", Accounts.list(s.account));
			String reason = path.endsWith("add") ? Accounts.add(s.account, p) : Accounts.edit(s.account, p);
			return reason == null ? json("ok", true) : json("ok", false, "msg", reason);
		}
		case "/stations":
			return reply("text/plain", timetable.stationNames());
		case "/query/init":
			s.queryToken = token();
			return json("ok", true, "token", s.queryToken);
		case "/query":
			return query(p, s);
		case "/price":
			return price(p);
		case "/order/prepare":
			return prepare(p, s);
		case "/order/submit":
			return submit(p, s);
		case "/orders/unpaid":
		case "/orders/completed":
			return reply("text/html", ordersPage(s.account, path.endsWith("completed")));
		case "/orders/pay":
		case "/orders/cancel":
			return payOrCancel(path.endsWith("pay"), p.get("id"), s);
		case "/update":
			return json("versionCode", latestCode, "versionName", latestName,
					"notes", "版本 " + latestName + "：抢票更快，修复已知问题。");
		case "/feedback": {
			String content = p.getOrDefault("content", "").trim();
			if (content.length() < 5) return json("ok", false);
			feedback.add(content);
			return json("ok", true, "reply", "感谢您的反馈");
		}
		default:
			Reply r = reply("text/plain", "not found: " + path);
			r.status = 404;
			return r;
		}
	}

	private Reply login(Map<String, String> p, Session s) {
		String code = s.captcha.remove("login"); // one attempt per captcha
		if (s.loginToken == null || !s.loginToken.equals(p.get("token"))) return fail("session", null);
		if (code == null || !code.equalsIgnoreCase(p.getOrDefault("randCode", ""))) return fail("randCode", null);
		Account a = accounts.byUser.get(p.getOrDefault("user", ""));
		if (a == null) return fail("password", "登录名不存在。");
		if (!a.password.equals(p.get("password"))) return fail("password", "密码输入错误。如果输错次数超过4次，用户将被锁定。");
		s.account = a;
		s.prepared = null;
		return json("ok", true);
	}

	private static LocalDate date(String text) {
		try {
			return LocalDate.parse(text == null ? "" : text, DAY);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private Reply query(Map<String, String> p, Session s) {
		if (s.queryToken == null || !s.queryToken.equals(p.get("token"))) return fail("token", null);
		LocalDate date = date(p.get("date"));
		if (date == null || date.isBefore(LocalDate.now())) return fail("date", "出发日期不能早于今天");
		List<Object> data = new ArrayList<>();
		for (Leg leg : timetable.legs(p.getOrDefault("from", ""), p.getOrDefault("to", ""))) {
			Map<String, Object> seats = new LinkedHashMap<>();
			for (String seat : leg.train.capacity.keySet()) {
				seats.put(seat, timetable.left(leg.train.code, leg.runDate(date), seat));
			}
			Map<String, Object> t = new LinkedHashMap<>();
			t.put("trainCode", leg.train.code);
			t.put("fromStation", leg.from.station.name);
			t.put("toStation", leg.to.station.name);
			t.put("fromCode", leg.from.station.code);
			t.put("toCode", leg.to.station.code);
			t.put("startTime", leg.from.time);
			t.put("arriveTime", leg.to.time);
			t.put("takeTime", leg.takeTime());
			t.put("saleTime", leg.train.saleTime);
			t.put("seats", seats);
			data.add(t);
		}
		return json("ok", true, "onSale", Timetable.onSale(date), "data", data);
	}

	private Leg leg(Map<String, String> p) {
		Timetable.Train t = timetable.trains.get(p.getOrDefault("train", ""));
		return t == null ? null : timetable.leg(t, p.getOrDefault("from", ""), p.getOrDefault("to", ""));
	}

	private Reply price(Map<String, String> p) {
		Leg leg = leg(p);
		if (leg == null) return fail("train", "没有这趟车次");
		Map<String, Object> prices = new LinkedHashMap<>();
		for (String seat : leg.train.capacity.keySet()) prices.put(seat, leg.price(seat));
		return json("ok", true, "prices", prices, "qtDesc", Timetable.SEAT_NAMES.get("MIN"));
	}

	private Reply prepare(Map<String, String> p, Session s) {
		if (s.account == null) return fail("login", null);
		if (s.account.orders.stream().anyMatch(o -> !o.paid)) return fail("unpaid", null);
		Leg leg = leg(p);
		if (leg == null) return fail("train", "没有这趟车次");
		LocalDate date = date(p.get("date"));
		if (date == null || !Timetable.onSale(date)) return fail("train", leg.train.code + " 次列车该日期不在售票期内");
		s.prepared = leg;
		s.preparedDate = date;
		return json("ok", true);
	}

	@SuppressWarnings("unchecked")
	private Reply submit(Map<String, String> p, Session s) {
		String code = s.captcha.remove("order"); // one attempt per captcha
		if (s.account == null) return fail("login", null);
		if (s.prepared == null) return fail("prepare", null);
		if (code == null || !code.equalsIgnoreCase(p.getOrDefault("randCode", ""))) return fail("randCode", null);
		Leg leg = s.prepared;
		LocalDate runDate = leg.runDate(s.preparedDate);
		List<Object> list = (List<Object>) Json.parse(p.getOrDefault("passengers", "[]"));
		Map<String, Integer> wanted = new LinkedHashMap<>();
		for (Object o : list) wanted.merge(String.valueOf(((Map<String, Object>) o).get("seat")), 1, Integer::sum);
		for (Map.Entry<String, Integer> w : wanted.entrySet()) {
			if (timetable.left(leg.train.code, runDate, w.getKey()) < w.getValue()) {
				String name = Timetable.SEAT_NAMES.getOrDefault(w.getKey(), w.getKey());
				return fail("seats", name + " 余票不足");
			}
		}
		Order order = new Order();
		do {
			order.id = "E" + (100000000 + random.nextInt(900000000));
		} while (find(order.id) != null);
		order.train = leg.train.code;
		order.from = leg.from.station.name;
		order.to = leg.to.station.name;
		order.startTime = leg.from.time;
		order.arriveTime = leg.to.time;
		order.date = s.preparedDate;
		order.runDate = runDate;
		for (Object o : list) {
			Map<String, Object> m = (Map<String, Object>) o;
			String seat = String.valueOf(m.get("seat")), type = String.valueOf(m.get("ticketType"));
			String price = leg.price(seat);
			if ("2".equals(type)) price = String.format(Locale.ROOT, "%.1f", Double.parseDouble(price) / 2); // 儿童半价
			order.tickets.add(new String[] { String.valueOf(m.get("name")), String.valueOf(m.get("idNo")), seat, type, price });
			timetable.take(order.train, runDate, seat, 1);
		}
		s.account.orders.add(order);
		s.prepared = null;
		return json("ok", true, "orderId", order.id);
	}

	private Order find(String id) {
		for (Account a : accounts.byUser.values()) {
			for (Order o : a.orders) {
				if (o.id.equals(id)) return o;
			}
		}
		return null;
	}

	private Reply payOrCancel(boolean pay, String id, Session s) {
		Order order = null;
		if (s.account != null) {
			for (Order o : s.account.orders) {
				if (o.id.equals(id) && !o.paid) order = o;
			}
		}
		if (order != null && pay) {
			order.paid = true;
		} else if (order != null) {
			s.account.orders.remove(order);
			for (String[] t : order.tickets) timetable.take(order.train, order.runDate, t[2], -1);
		}
		return redirect(pay ? "/orders/completed" : "/orders/unpaid");
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String ordersPage(Account a, boolean completed) {
		String title = completed ? "已完成订单" : "未完成订单";
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body>\n<h3>"
				+ title + "</h3>\n");
		if (a == null) return b.append("<p>您还没有登录，请先登录。</p></body></html>").toString();
		int count = 0;
		for (Order o : a.orders) {
			if (o.paid != completed) continue;
			count++;
			double total = 0;
			b.append("<div class=\"order\"><p>订单号 ").append(o.id).append("<br>").append(o.date).append(' ')
					.append(html(o.train)).append(" 次 ").append(html(o.from)).append(' ').append(o.startTime)
					.append(" 开 → ").append(html(o.to)).append(' ').append(o.arriveTime).append(" 到</p>\n<ul>\n");
			for (String[] t : o.tickets) {
				total += Double.parseDouble(t[4]);
				b.append("<li>").append(html(t[0])).append(' ').append(html(t[1])).append(' ')
						.append(html(Timetable.SEAT_NAMES.getOrDefault(t[2], t[2]))).append(" ¥").append(t[4]).append("</li>\n");
			}
			b.append("</ul><p>合计 ¥").append(String.format(Locale.ROOT, "%.1f", total)).append("</p>\n");
			if (!completed) {
				for (String[] f : new String[][] { { "pay", "立即支付" }, { "cancel", "取消订单" } }) {
					b.append("<form method=\"post\" action=\"/orders/").append(f[0]).append("\"><input type=\"hidden\" name=\"id\" value=\"")
							.append(o.id).append("\"><input type=\"submit\" value=\"").append(f[1]).append("\"></form>\n");
				}
			}
			b.append("</div><hr>\n");
		}
		if (count == 0) b.append("<p>没有").append(title).append("。</p>\n");
		return b.append("</body></html>").toString();
	}
}
