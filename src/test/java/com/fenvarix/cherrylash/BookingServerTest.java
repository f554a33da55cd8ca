/*
 * Checks over HTTP the local booking server's rules that the app's calls depend on: which openings
 * a scan returns, how several services chain, when a card hold is needed, and how bookings,
 * cancels and reschedules interact. The server is started once before the class and is shared by
 * every test, which use separate client ids. All dates are counted from today.
 */
package com.fenvarix.cherrylash;

import static com.fenvarix.cherrylash.StubServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The booking server stand-in's rules that the jobs rest on. */
public class BookingServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	static JSONArray openings(String... keyValues) throws Exception {
		return call("scanavailableappts", keyValues).getJSONArray("openings");
	}

	/**
	 * Gives ISO yyyy-MM-dd text, so dates compare correctly as strings; day(1) is tomorrow.
	 */
	static String day(int plus) {
		return LocalDate.now().plusDays(plus).toString();
	}

	@Test
	public void openingsStayInsideTheDateAndTimeWindows() throws Exception {
		// Each row holds the Date value, the Time value, the first and last allowed date, the
		// earliest start and the bound that starts must stay below. thisweek runs to the coming
		// Sunday, which is today on a Sunday. Every call sends the custom dates and times, so the
		// presets must ignore them.
		String[][] windows = { { "tomorrow", "morning", day(1), day(1), "0900", "1200" },
				{ "tomorrow", "afternoon", day(1), day(1), "1200", "1700" },
				{ "tomorrow", "evening", day(1), day(1), "1700", "1900" },
				{ "thisweek", "anytime", day(0),
						LocalDate.now().with(java.time.temporal.TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).toString(),
						"0900", "1900" },
				{ "custom", "custom", day(12), day(13), "1015", "1300" } };
		// Has the same shape as a date joined to a start, so one string compare checks that an
		// opening lies after now.
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-ddHHmm"));
		for (String[] w : windows) {
			JSONArray rows = openings("Date", w[0], "Time", w[1], "FromDate", day(12), "ToDate", day(13),
					"FromTime", "1015", "ToTime", "1300", "ServiceIds", "4", "EmployeeIds", "12");
			// Only thisweek may come back empty, such as late on a Sunday.
			assertTrue(w[0] + " " + w[1], rows.length() > 0 || w[0].equals("thisweek"));
			for (int i = 0; i < rows.length(); i++) {
				JSONObject r = rows.getJSONObject(i);
				String date = r.getString("ddate"), start = r.getString("cmstarttime");
				assertTrue(w[1] + " " + date + " " + start, date.compareTo(w[2]) >= 0 && date.compareTo(w[3]) <= 0
						&& start.compareTo(w[4]) >= 0 && start.compareTo(w[5]) < 0
						&& r.getString("cmfinishtime").compareTo("1900") <= 0 && (date + start).compareTo(now) > 0);
			}
		}
		// Empty id lists give no openings, and so does service 4 with employee 11, though service
		// 4 with 12 yields rows above.
		assertEquals(0, openings("Date", "first", "Time", "anytime", "ServiceIds", "", "EmployeeIds", "").length());
		assertEquals(0, openings("Date", "first", "Time", "anytime", "ServiceIds", "4", "EmployeeIds", "11").length());
	}

	@Test
	public void servicesRunBackToBackAndADepositNeedsACardHold() throws Exception {
		JSONObject scan = call("scanavailableappts", "Date", "tomorrow", "Time", "anytime",
				"ServiceIds", "1,4", "EmployeeIds", "11,12");
		JSONArray rows = scan.getJSONArray("openings");
		assertEquals(2, scan.getInt("num_services"));
		// payment_status 1 marks that this pair needs a card hold; service 2 alone needs none.
		assertEquals(1, scan.getInt("payment_status"));
		assertEquals(2500, scan.getInt("total_amount"));
		// Rows follow the order of ServiceIds, each with its matching employee, and the second
		// starts when the first finishes.
		assertEquals("11", rows.getJSONObject(0).getString("iempid"));
		assertEquals("12", rows.getJSONObject(1).getString("iempid"));
		assertEquals(rows.getJSONObject(0).getString("cmfinishtime"), rows.getJSONObject(1).getString("cmstarttime"));
		assertEquals(0, call("scanavailableappts", "ServiceIds", "2", "EmployeeIds", "12").getInt("payment_status"));
	}

	/**
	 * Books service 1 with employee 11 on day 20, then appends the extra pairs. The parameter
	 * named call does not hide the call method, since Java keeps method and variable names apart.
	 */
	static JSONObject book(String call, String client, String start, String end, String... more) throws Exception {
		String[] values = { "ServiceIds", "1", "EmployeeIds", "11", "CheckInTime", start, "CheckOutTime", end,
				"AppointmentDate", day(20), "ClientId", client };
		String[] all = java.util.Arrays.copyOf(values, values.length + more.length);
		System.arraycopy(more, 0, all, values.length, more.length);
		return call(call, all);
	}

	@Test
	public void aBookedTimeIsTakenUntilCancelledAndPaymentIsChecked() throws Exception {
		// The payment call refuses a missing token, then a wrong total, and accepts 2500.
		assertEquals("A card token is needed to hold this booking.",
				book("bookapptwithpayment", "s-1", "1000", "1130").getString("message"));
		assertEquals("The hold amount does not match this booking.", book("bookapptwithpayment", "s-1",
				"1000", "1130", "stripeToken", "tok", "total_amount", "100").getString("message"));
		String id = book("bookapptwithpayment", "s-1", "1000", "1130", "stripeToken", "tok", "total_amount",
				"2500").getString("AppointmentId");
		// With 1000 to 1130 taken, a 90-minute opening must end by 1000 or start at 1130 or later.
		// 0830 ends at 1000, while 0900 would run to 1030 and overlap.
		JSONArray rows = openings("Date", "custom", "Time", "anytime", "FromDate", day(20), "ToDate", day(20),
				"ServiceIds", "1", "EmployeeIds", "11");
		for (int i = 0; i < rows.length(); i++) {
			String start = rows.getJSONObject(i).getString("cmstarttime");
			assertTrue(start, start.compareTo("0830") <= 0 || start.compareTo("1130") >= 0);
		}
		// 1100 to 1230 overlaps, so s-2 is refused and may not cancel s-1's booking, but succeeds
		// once s-1 cancels.
		assertEquals(0, book("bookappt", "s-2", "1100", "1230").getInt("status"));
		assertEquals(false, call("cancelbizappt", "ap_id", id, "ClientId", "s-2").getBoolean("status"));
		assertEquals(true, call("cancelbizappt", "ap_id", id, "ClientId", "s-1").getBoolean("status"));
		assertEquals(1, book("bookappt", "s-2", "1100", "1230").getInt("status"));
	}

	@Test
	public void rescheduleCancelsTheOldAppointmentAndThePopupSkipsIt() throws Exception {
		String old = StubServer.bookFirst("s-move", "3", "12");
		// popup_status 1 warns of an upcoming appointment; naming it as past_ap_id turns the
		// warning off.
		assertEquals(1, call("scanavailableappts", "ClientId", "s-move").getInt("popup_status"));
		assertEquals(0, call("scanavailableappts", "ClientId", "s-move", "past_ap_id", old).getInt("popup_status"));
		// Booking with past_ap_id cancels the old appointment, so a later cancel of it fails.
		assertEquals(1, book("bookappt", "s-move", "1500", "1630", "past_ap_id", old, "past_ClientId", "s-move")
				.getInt("status"));
		assertEquals(false, call("cancelbizappt", "ap_id", old, "ClientId", "s-move").getBoolean("status"));
	}
}
