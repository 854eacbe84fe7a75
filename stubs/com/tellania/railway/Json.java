// Stand-in for the railway ticket service (not the real service): the small JSON writer and
// reader it needs (answers are written from Map/List/String/Number/Boolean; the order's
// passenger list and accounts.json are read back into the same kinds).
package com.tellania.railway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				sep = ",";
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof List) {
			String sep = "[";
			for (Object v : (List<?>) o) {
				b.append(sep);
				sep = ",";
				write(b, v);
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else if (o instanceof String) {
			quote(b, (String) o);
		} else {
			b.append(o);
		}
	}

	private static void quote(StringBuilder b, String v) {
		b.append('"');
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}

	/** Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	static Object parse(String text) {
		return new Json(text).value();
	}

	private Object value() {
		skip();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			while (next() != '}') {
				String k = string();
				skip();
				i++; // ':'
				m.put(k, value());
				if (next() == ',') i++;
			}
			i++;
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			while (next() != ']') {
				l.add(value());
				if (next() == ',') i++;
			}
			i++;
			return l;
		}
		if (c == '"') return string();
		for (String w : new String[] { "true", "false", "null" }) {
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(start, i);
		if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private char next() {
		skip();
		return s.charAt(i);
	}

	private void skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		i++; // opening quote
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c != '\\') {
				b.append(c);
				continue;
			}
			c = s.charAt(i++);
			if (c == 'u') {
				b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
			} else {
				int k = "bfnrt".indexOf(c);
				b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : c);
			}
		}
		return b.toString();
	}
}
