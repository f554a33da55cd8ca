package com.fenvarix.cherrylash.constants;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Globals {

	public static final int SALON_ID = 1;

	/** The booking server; the system property booking.api points the app at another one. */
	public static final String BASE_URL = System.getProperty("booking.api",
			"https://booking-api.example/online_booking_api/");

	public static final String URL_SERVICES = BASE_URL + "services";
	public static final String URL_SCAN_AVAIL_APPTS = BASE_URL + "scanavailableappts";
	public static final String URL_BOOK = BASE_URL + "bookappt";
	public static final String URL_BOOK_WITH_PAYMENT = BASE_URL + "bookapptwithpayment";
	public static final String URL_CANCEL_BIZ_APPT = BASE_URL + "cancelbizappt";
	public static final String URL_AUTH_NET = BASE_URL + "authnet";
	public static final String URL_CPAY = BASE_URL + "cpay";
	public static final String URL_BLUEFIN = BASE_URL + "bluefin";

	public static final String PREFS = "cherrylash";

	/** A value the sign-in stored, such as client_id or slc_id; "" when none is stored. */
	public static String loadPreferences(Context ctx, String key) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void log(Context ctx, String msg) {
		Log.d(ctx.getClass().getSimpleName(), msg);
	}

	public static void showAlert(Context ctx, String title, String message) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/** OK closes the activity that shows the alert. */
	public static void showAlertAndGoBack(final Context ctx, String title, String message,
			boolean cancelable) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) ctx).finish();
					}
				}).show();
	}

	/** OK closes both activities; a null one is skipped. */
	public static void showAlertMutliClose(Context ctx, String title, String message,
			final Activity first, final Activity second) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (first != null)
							first.finish();
						if (second != null)
							second.finish();
					}
				}).show();
	}

	/** Rewrites a date from one pattern to another; unparseable input is returned unchanged. */
	public static String formatDateStr(String date, String fromPattern, String toPattern) {
		try {
			return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern)
					.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
}
