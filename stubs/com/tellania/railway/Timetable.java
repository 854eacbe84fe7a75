// Stand-in for the railway ticket service (not the real service): its stations (stations.txt),
// trains with their stops, seat classes and daily capacity (timetable.txt), the seats taken per
// train run and class, and the fares (rate per class and km times the distance travelled).
package com.tellania.railway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Timetable {

	static final int CONTROL_DAY = 20;

	/** Seat class codes and names, in the order the service lists them. */
	static final Map<String, String> SEAT_NAMES = new LinkedHashMap<>();
	private static final Map<String, Double> RATES = new HashMap<>();
	static {
		String[][] classes = { { "A9", "商务座", "1.32625" }, { "P", "特等座", "0.9912" }, { "M", "一等座", "0.7079" },
				{ "O", "二等座", "0.4196" }, { "A6", "高级软卧", "0.5514" }, { "A4", "软卧", "0.3108" },
				{ "A3", "硬卧", "0.2016" }, { "A2", "软座", "0.1543" }, { "A1", "硬座", "0.1012" },
				{ "WZ", "无座", "0.1012" }, { "MIN", "其他", "0.1012" } };
		for (String[] c : classes) {
			SEAT_NAMES.put(c[0], c[1]);
			RATES.put(c[0], Double.valueOf(c[2]));
		}
	}

	static final class Station {
		String line, name, code, city;
	}

	static final class Stop {
		Station station;
		String time;
		int day, minutes, km; // minutes counted from 00:00 of the day the train sets out
	}

	static final class Train {
		String code, saleTime;
		final Map<String, Integer> capacity = new LinkedHashMap<>();
		final List<Stop> stops = new ArrayList<>();
	}

	/** A train between two stops: where the passenger boards and where he leaves. */
	static final class Leg {
		Train train;
		Stop from, to;

		LocalDate runDate(LocalDate boarding) {
			return boarding.minusDays(from.day);
		}

		String takeTime() {
			int m = to.minutes - from.minutes;
			return String.format("%02d:%02d", m / 60, m % 60);
		}

		String price(String seat) {
			return String.format(Locale.ROOT, "%.1f", RATES.get(seat) * (to.km - from.km));
		}
	}

	final List<Station> stations = new ArrayList<>();
	final Map<String, Station> byCode = new HashMap<>();
	final Map<String, Train> trains = new LinkedHashMap<>();
	private final Map<String, Integer> taken = new HashMap<>();

	Timetable() throws IOException {
		for (String l : lines("stations.txt")) {
			Station s = new Station();
			s.line = l.substring(0, l.lastIndexOf('|'));
			String[] f = l.split("\\|");
			s.name = f[1];
			s.code = f[2];
			s.city = f[5];
			stations.add(s);
			byCode.put(s.code, s);
		}
		for (String l : lines("timetable.txt")) {
			String[] f = l.split("\\|");
			Train t = new Train();
			t.code = f[0];
			t.saleTime = f[2];
			for (String c : f[1].split(",")) {
				t.capacity.put(c.split(":")[0], Integer.valueOf(c.split(":")[1]));
			}
			int day = 0, last = 0;
			for (String st : f[3].split(",")) {
				String[] p = st.split(" ");
				Stop s = new Stop();
				s.station = byCode.get(p[0]);
				s.time = p[1];
				int m = Integer.parseInt(p[1].substring(0, 2)) * 60 + Integer.parseInt(p[1].substring(3));
				if (m < last) day++;
				last = m;
				s.day = day;
				s.minutes = day * 1440 + m;
				s.km = Integer.parseInt(p[2]);
				t.stops.add(s);
			}
			trains.put(t.code, t);
		}
	}

	private static List<String> lines(String name) throws IOException {
		List<String> list = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(Timetable.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
			for (String l; (l = r.readLine()) != null;) {
				if (!l.isBlank() && !l.startsWith("#")) list.add(l.trim());
			}
		}
		return list;
	}

	/** The list as the service gives it: "var station_names ='@abbr|name|CODE|pinyin|initials|index@...'". */
	String stationNames() {
		StringBuilder b = new StringBuilder("var station_names ='");
		for (int k = 0; k < stations.size(); k++) {
			b.append('@').append(stations.get(k).line).append('|').append(k);
		}
		return b.append("'").toString();
	}

	/** A stop answers a queried telecode when it is that station or a station of the same city. */
	private boolean matches(Stop stop, String code) {
		Station q = byCode.get(code);
		return stop.station.code.equals(code) || (q != null && q.city.equals(stop.station.city));
	}

	Leg leg(Train t, String from, String to) {
		for (int a = 0; a < t.stops.size(); a++) {
			if (!matches(t.stops.get(a), from)) continue;
			for (int b = a + 1; b < t.stops.size(); b++) {
				if (matches(t.stops.get(b), to)) {
					Leg leg = new Leg();
					leg.train = t;
					leg.from = t.stops.get(a);
					leg.to = t.stops.get(b);
					return leg;
				}
			}
			return null;
		}
		return null;
	}

	/** The trains from one city to another, by departure time at the boarding stop. */
	List<Leg> legs(String from, String to) {
		List<Leg> list = new ArrayList<>();
		for (Train t : trains.values()) {
			Leg leg = leg(t, from, to);
			if (leg != null) list.add(leg);
		}
		list.sort((x, y) -> x.from.time.compareTo(y.from.time));
		return list;
	}

	static boolean onSale(LocalDate date) {
		LocalDate today = LocalDate.now();
		return !date.isBefore(today) && !date.isAfter(today.plusDays(CONTROL_DAY));
	}

	int left(String train, LocalDate runDate, String seat) {
		Train t = trains.get(train);
		if (t == null || !t.capacity.containsKey(seat)) return 0;
		return t.capacity.get(seat) - taken.getOrDefault(train + "|" + runDate + "|" + seat, 0);
	}

	/** Takes seats (count > 0) or gives them back (count < 0). */
	void take(String train, LocalDate runDate, String seat, int count) {
		taken.merge(train + "|" + runDate + "|" + seat, count, Integer::sum);
	}
}
