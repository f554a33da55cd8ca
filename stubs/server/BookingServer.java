/*
 * Stand-in for the salon's booking server, which can't be had here. A small working server,
 * JDK only: its own catalogue (services, employees, opening hours) and bookings kept in memory,
 * every answer computed from the request and that state. Start: java stubs/server/BookingServer.java PORT
 * and point the app at it with -Dbooking.api=http://127.0.0.1:PORT/
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookingServer {

	/** id, name, minutes, price in cents, card-hold deposit in cents */
	static final String[][] SERVICES = {
			{ "1", "Classic Lash Set", "90", "12000", "2500" },
			{ "2", "Lash Fill", "60", "6500", "0" },
			{ "3", "Lash Lift", "45", "4500", "0" },
			{ "4", "Brow Tint", "30", "2500", "0" } };
	/** id, name, the services this employee performs */
	static final String[][] EMPLOYEES = {
			{ "11", "Anna", "1,2,3" },
			{ "12", "Maria", "2,3,4" } };
	static final int OPEN = 9 * 60, CLOSE = 19 * 60, STEP = 30, FIRST_DAYS = 60;

	/** One booked service of an appointment. */
	static class Row {
		int apId, apdId, start, end;
		String client, date, employee, service;
		boolean cancelled;
	}

	static final List<Row> bookings = new ArrayList<Row>();
	static int nextId = 1001;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(args[0])), 0);
		server.createContext("/", BookingServer::handle);
		server.start();
		System.out.println("BookingServer listening on " + args[0]);
	}

	static synchronized void handle(HttpExchange ex) {
		try {
			Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Object answer;
			if (name.equals("services"))
				answer = services();
			else if (name.equals("scanavailableappts"))
				answer = scan(p, LocalDateTime.now());
			else if (name.equals("bookappt"))
				answer = book(p, false, LocalDateTime.now());
			else if (name.equals("bookapptwithpayment"))
				answer = book(p, true, LocalDateTime.now());
			else if (name.equals("cancelbizappt"))
				answer = cancel(p);
			else
				answer = null;
			byte[] out = (answer == null ? "{\"status\":false,\"msg\":\"Unknown call\"}" : json(answer))
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	static Map<String, Object> services() {
		List<Object> list = new ArrayList<Object>();
		for (String[] s : SERVICES)
			for (String[] e : EMPLOYEES)
				if (performs(e, s[0]))
					list.add(map("service_id", s[0], "service", s[1], "employee_id", e[0],
							"employee", e[1], "price", price(s)));
		return map("services", list);
	}

	static Map<String, Object> scan(Map<String, String> p, LocalDateTime now) {
		List<String> ids = split(p.get("ServiceIds")), emps = split(p.get("EmployeeIds"));
		int ignore = toInt(p.get("past_ap_id"));
		LocalDate today = now.toLocalDate(), from = today, to = today;
		String date = p.getOrDefault("Date", "");
		if (date.equals("tomorrow"))
			from = to = today.plusDays(1);
		else if (date.equals("thisweek"))
			to = today.with(java.time.temporal.TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
		else if (date.equals("first"))
			to = today.plusDays(FIRST_DAYS);
		else if (date.equals("custom")) {
			from = LocalDate.parse(p.get("FromDate"));
			to = LocalDate.parse(p.get("ToDate"));
		}
		int fromTime = OPEN, toTime = CLOSE;
		String time = p.getOrDefault("Time", "");
		if (time.equals("morning"))
			toTime = 12 * 60;
		else if (time.equals("afternoon")) {
			fromTime = 12 * 60;
			toTime = 17 * 60;
		} else if (time.equals("evening"))
			fromTime = 17 * 60;
		else if (time.equals("custom")) {
			fromTime = Math.max(OPEN, minutes(p.get("FromTime")));
			toTime = Math.min(CLOSE, minutes(p.get("ToTime")));
		}

		List<Object> openings = new ArrayList<Object>();
		int deposit = 0;
		boolean valid = !ids.isEmpty() && ids.size() == emps.size();
		for (String id : ids) {
			String[] s = service(id);
			if (s == null)
				valid = false;
			else
				deposit += Integer.parseInt(s[4]);
		}
		for (LocalDate d = from; valid && !d.isAfter(to); d = d.plusDays(1)) {
			for (int t = fromTime; t < toTime; t += STEP) {
				List<Row> group = group(d.toString(), t, ids, emps);
				if (free(group, ignore, now))
					for (Row r : group)
						openings.add(opening(r, d, openings.size() / ids.size() + 1));
			}
			if (date.equals("first") && !openings.isEmpty())
				break;
		}

		Map<String, Object> res = map("num_services", ids.size(),
				"payment_status", deposit > 0 ? 1 : 0, "total_amount", deposit,
				"note", deposit > 0 ? "Your card is held, not charged, until the visit. " : "",
				"stripe_publishable_key", "pk_test_stub", "popup_status", 0, "openings", openings);
		for (Row r : bookings) {
			if (!r.cancelled && r.apId != ignore && r.client.equals(p.getOrDefault("ClientId", ""))
					&& !at(r.date, r.start).isBefore(now)) {
				res.put("popup_status", 1);
				res.put("popup_message", "You already have an upcoming appointment (" + r.apId
						+ ") on " + r.date + " at " + hhmm(r.start).substring(0, 2) + ":"
						+ hhmm(r.start).substring(2) + ". Do you want to book another one?");
				break;
			}
		}
		return res;
	}

	static Map<String, Object> book(Map<String, String> p, boolean payment, LocalDateTime now) {
		List<String> ids = split(p.get("ServiceIds")), emps = split(p.get("EmployeeIds")),
				ins = split(p.get("CheckInTime")), outs = split(p.get("CheckOutTime"));
		int ignore = toInt(p.get("past_ap_id"));
		String date = p.getOrDefault("AppointmentDate", ""), client = p.getOrDefault("ClientId", "");
		String refusal = null;
		List<Row> group = new ArrayList<Row>();
		int deposit = 0;
		if (ids.isEmpty() || ids.size() != emps.size() || ids.size() != ins.size()
				|| ids.size() != outs.size())
			refusal = "The booking request is incomplete.";
		else {
			for (int i = 0; i < ids.size() && refusal == null; i++) {
				String[] s = service(ids.get(i));
				if (s == null)
					refusal = "Unknown service " + ids.get(i) + ".";
				else {
					deposit += Integer.parseInt(s[4]);
					Row r = row(date, minutes(ins.get(i)), s, emps.get(i));
					if (r.end != minutes(outs.get(i)))
						refusal = "The booking request is incomplete.";
					group.add(r);
				}
			}
			if (refusal == null && !free(group, ignore, now))
				refusal = "Sorry, that time is no longer available. Please choose another opening.";
		}
		if (refusal == null && payment && p.getOrDefault("stripeToken", "").isEmpty())
			refusal = "A card token is needed to hold this booking.";
		if (refusal == null && payment && toInt(p.get("total_amount")) != deposit)
			refusal = "The hold amount does not match this booking.";
		if (refusal != null)
			return map("status", 0, "message", refusal);

		int apId = nextId++;
		for (Row r : group) {
			r.apId = apId;
			r.apdId = nextId++;
			r.client = client;
			bookings.add(r);
		}
		String message = payment ? "Your appointment is booked and " + money(deposit)
				+ " is held on your card. Appointment Id:" : "Your appointment is booked. Appointment Id:";
		if (ignore > 0 && cancel(ignore, p.getOrDefault("past_ClientId", client)))
			message = "Your appointment is rescheduled and " + ignore + " is cancelled. Appointment Id:";
		return map("status", 1, "message", message, "AppointmentId", "" + apId);
	}

	static Map<String, Object> cancel(Map<String, String> p) {
		int apId = toInt(p.get("ap_id"));
		if (cancel(apId, p.getOrDefault("ClientId", "")))
			return map("status", true, "msg", "Appointment " + apId + " has been cancelled.");
		return map("status", false, "msg", "No appointment of yours was found to cancel.");
	}

	static boolean cancel(int apId, String client) {
		boolean found = false;
		for (Row r : bookings) {
			if (r.apId == apId && r.client.equals(client) && !r.cancelled) {
				r.cancelled = true;
				found = true;
			}
		}
		return found;
	}

	/** The requested services back to back from start, each with its requested employee. */
	static List<Row> group(String date, int start, List<String> ids, List<String> emps) {
		List<Row> group = new ArrayList<Row>();
		for (int i = 0; i < ids.size(); i++) {
			Row r = row(date, start, service(ids.get(i)), emps.get(i));
			group.add(r);
			start = r.end;
		}
		return group;
	}

	static Row row(String date, int start, String[] service, String employee) {
		Row r = new Row();
		r.date = date;
		r.start = start;
		r.end = start + Integer.parseInt(service[2]);
		r.service = service[0];
		r.employee = employee;
		return r;
	}

	/**
	 * Every row inside opening hours, not in the past, done by an employee who performs that
	 * service, and clear of every booked appointment but the one being rescheduled.
	 */
	static boolean free(List<Row> group, int ignore, LocalDateTime now) {
		for (Row r : group) {
			String[] e = employee(r.employee);
			if (e == null || !performs(e, r.service) || r.start < OPEN
					|| r.end > CLOSE || !at(r.date, r.start).isAfter(now))
				return false;
			for (Row b : bookings)
				if (!b.cancelled && b.apId != ignore && b.employee.equals(r.employee)
						&& b.date.equals(r.date) && b.start < r.end && r.start < b.end)
					return false;
		}
		return true;
	}

	static Map<String, Object> opening(Row r, LocalDate d, int choice) {
		String[] s = service(r.service);
		return map("cday", d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT,
				Locale.US), "cmstarttime", hhmm(r.start), "cmfinishtime", hhmm(r.end),
				"ddate", r.date, "employee", employee(r.employee)[1], "iappttype", "1",
				"iempid", r.employee, "igenderid", "0", "iresourceid", "0", "iservid", s[0],
				"nchoiceno", "" + choice, "nfinishlen", "0", "ngaplen", "0",
				"m_display_price", price(s), "nstartlen", s[2], "service", s[1]);
	}

	static String[] service(String id) {
		for (String[] s : SERVICES)
			if (s[0].equals(id))
				return s;
		return null;
	}

	static String[] employee(String id) {
		for (String[] e : EMPLOYEES)
			if (e[0].equals(id))
				return e;
		return null;
	}

	static boolean performs(String[] employee, String serviceId) {
		return Arrays.asList(employee[2].split(",")).contains(serviceId);
	}

	static String price(String[] s) {
		return money(Integer.parseInt(s[3]));
	}

	static String money(int cents) {
		return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
	}

	static LocalDateTime at(String date, int minutes) {
		return LocalDate.parse(date).atStartOfDay().plusMinutes(minutes);
	}

	static String hhmm(int minutes) {
		return String.format(Locale.US, "%02d%02d", minutes / 60, minutes % 60);
	}

	static int minutes(String hhmm) {
		int t = Integer.parseInt(hhmm.trim());
		return t / 100 * 60 + t % 100;
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	static List<String> split(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null)
			for (String part : s.split(","))
				if (!part.trim().isEmpty())
					list.add(part.trim());
		return list;
	}

	static Map<String, String> form(String body) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':')
						.append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) o)
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			return sb.append(']').toString();
		}
		if (o instanceof String)
			return '"' + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		return String.valueOf(o);
	}
}
