package com.fenvarix.cherrylash;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Starts the booking server stand-in (stubs/server/BookingServer.java) once for this JVM on a
 * free local port and points booking.api at it, unless booking.api is already set.
 */
public class StubServer {

	public static synchronized void start() throws Exception {
		if (System.getProperty("booking.api") != null)
			return;
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/BookingServer.java", "" + port).redirectErrorStream(true)
				.redirectOutput(new File("target/booking-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (i == 300 || !server.isAlive())
					throw new IllegalStateException("the booking server did not start; see target/booking-server.log");
				Thread.sleep(100);
			}
		}
		System.setProperty("booking.api", "http://127.0.0.1:" + port + "/online_booking_api/");
	}

	/** Posts the key-value pairs to one call of the stand-in and parses its answer. */
	public static JSONObject call(String name, String... keyValues) throws Exception {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		for (int i = 0; i < keyValues.length; i += 2)
			values.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
		return new JSONObject(ServerMethod.bookAppt(System.getProperty("booking.api") + name, values));
	}

	/** Books the first opening of one service with one employee; returns its AppointmentId. */
	public static String bookFirst(String client, String service, String employee) throws Exception {
		JSONObject row = call("scanavailableappts", "Date", "first", "Time", "anytime", "ServiceIds",
				service, "EmployeeIds", employee).getJSONArray("openings").getJSONObject(0);
		return call("bookappt", "ServiceIds", service, "EmployeeIds", employee, "CheckInTime",
				row.getString("cmstarttime"), "CheckOutTime", row.getString("cmfinishtime"),
				"AppointmentDate", row.getString("ddate"), "ClientId", client).getString("AppointmentId");
	}
}
