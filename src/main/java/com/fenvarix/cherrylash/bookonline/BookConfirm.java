/*
 * Lets a client search for open appointment slots and book one, optionally holding it with a card
 * payment. Spinner choices become date and time keywords that are posted with service and employee
 * ids by CheckAvailability. The JSON "openings" fill availableAppts, which ApptAdapter shows in
 * groups of dividerCount rows; the last row of a group books the whole group by joining its fields
 * into comma-separated values. The shared postValues list is cleared and rebuilt before each
 * request and then read by whichever task runs next. The scan response also sets paymentstate,
 * totalamount and stripeKey, which decide whether booking first goes through cardPopup and
 * runstripe to get a Stripe token.
 */
package com.fenvarix.cherrylash.bookonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.fenvarix.cherrylash.R;
import com.fenvarix.cherrylash.ServerMethod;
import com.fenvarix.cherrylash.constants.Globals;
import com.fenvarix.cherrylash.customviews.CustomProgressDialog;
import com.fenvarix.cherrylash.header.Header;
import com.fenvarix.cherrylash.integration.MillObj;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the click listeners and the inner AsyncTasks;
 * doInBackground reads postValues off the main thread, so the list must be fully built before
 * execute is called and left alone until the task ends.
 */
public class BookConfirm extends Activity {

	Context ctx;
	Spinner showDates, showTimes;
	LinearLayout dateLayout, timeLayout;

	/**
	 * Keys that match spinnerDateVals by index: the selected entry has its spaces removed and is
	 * lower-cased to form the posted Date value, so "This Week" becomes "thisweek" and "Custom"
	 * becomes "custom".
	 */
	String[] dates = { "Today", "First", "Tomorrow", "This Week",
			"Custom" };
	/**
	 * Same mapping for time: "Any Time" becomes "anytime", the value the rebook search also posts,
	 * and "Custom" becomes "custom".
	 */
	String[] times = { "Any Time", "Morning", "Afternoon", "Evening",
			"Custom" };

	/**
	 * Labels shown in the spinner; only the selected position is used to index dates and times, so
	 * these arrays must keep the same order and length as them.
	 */
	String[] spinnerDateVals = { "Today", "First Available", "Tomorrow",
			"This Week", "Pick a Date Range" };
	String[] spinnerTimeVals = { "Any Time", "Morning (Before 12PM)",
			"Afternoon (12PM to 5PM)", "Evening (After 5PM)",
			"Pick a Time Range" };

	/**
	 * dateStr and timeStr are written only by the spinner selection listeners and read by the
	 * check button; the from/to strings hold the picker button labels for custom ranges.
	 */
	String dateStr, timeStr, fromDateStr, toDateStr, fromTimeStr, toTimeStr;
	Button fromDate, toDate, fromTime, toTime;

	/**
	 * Rows from the most recent scan, read by index in ApptAdapter and in the booking click
	 * handler.
	 */
	List<AvailableApptsObj> availableAppts;

	ApptAdapter adapter;
	Button checkAvailablity;

	String slcID;
	/**
	 * Each entry adds one service id, one service name and one employee id to a normal search, in
	 * list order.
	 */
	static List<SelectedServices> selectedApptsList;
	/**
	 * Comma-joined lists posted with a search; serviceIds and employeeIds are also reused when a
	 * row is booked.
	 */
	String serviceIds, employeeIds, servicesStr;
	/**
	 * Number of services per opening group, taken from "num_services"; ApptAdapter uses it both to
	 * place the book button and to find the first row of a group.
	 */
	int dividerCount;
	/**
	 * Single request body shared by the scan, booking and Stripe steps; each step clears it or
	 * appends to it in turn.
	 */
	List<NameValuePair> postValues;

	ListView listView;
	String clientId;
	/**
	 * Posted as ap_id and apd_id when a held booking is cancelled.
	 */
	private String appointment_ids, appointment_ap_ids;
	String appointment_id;
	private int startDayOfWeek, endDayOfWeek;
	private boolean is_select;
	private int mEndYear;
	private int mSatrtWeekOftheYear;
	private int mEndWeekOfTheYear;
	private int mStartyear;
	private boolean is_valid;
	private boolean isValid;
	/**
	 * Both come from the scan response; totalamount is an amount in cents kept as text, divided by
	 * 100 for display and parsed as an int for Stripe.
	 */
	String stripeKey = "", totalamount = "";
	/**
	 * paymentstate 1 sends a booking through the card popup and makes BookAppt post to the payment
	 * URL; stripeCentsAmt holds the parsed cents for the token callback.
	 */
	int paymentstate = 0, stripeCentsAmt = 0;
	private String notes, staff_ids;
	/**
	 * Compared with == against string literals; this works because both sides are interned
	 * literals, so the field must only ever be set from a literal for those branches to match.
	 */
	private String PAYMENT_METHOD_Online = "STRIPE_CONST";
	/**
	 * Read from the intent extras; together with millObj they decide where the service and
	 * employee ids come from.
	 */
	boolean isReSchedule, isRebook;
	/**
	 * Supplies the staff, service and appointment ids of an existing booking; it must be present
	 * whenever is_reschedule or is_rebook is set, since both paths call its getters without
	 * checks.
	 */
	MillObj millObj;
	TextView chooseDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_confirm);

		// Kept as the context for the dialogs, toasts and tasks created later.
		ctx = this;

		Header header = findViewById(R.id.header);
		header.setActivityAndTitle(this, "Book Online");
		// The client id is posted with every search and booking.
		clientId = Globals.loadPreferences(ctx, "client_id");
		slcID = Globals.loadPreferences(ctx,"slc_id");

		isReSchedule = getIntent()
				.getBooleanExtra("is_reschedule", false);
		isRebook = getIntent().getBooleanExtra("is_rebook", false);
		// Deserialised from the intent; it is null when the caller passed no "millObj".
		millObj = (MillObj) getIntent().getSerializableExtra("millObj");

		showDates = findViewById(R.id.date);
		showTimes = findViewById(R.id.time);
		dateLayout = findViewById(R.id.date_layout);
		timeLayout = findViewById(R.id.time_layout);
		fromDate = findViewById(R.id.fromDate);
		toDate = findViewById(R.id.toDate);
		fromTime = findViewById(R.id.fromTime);
		toTime = findViewById(R.id.toTime);

		checkAvailablity = findViewById(R.id.check_availablity);

		// Both lists are created before the adapter is attached, so getCount can run as soon as
		// the list is laid out.
		availableAppts = new ArrayList<AvailableApptsObj>();
		postValues = new ArrayList<NameValuePair>();

		listView = findViewById(R.id.available_appts_list);
		adapter = new ApptAdapter(ctx);
		listView.setAdapter(adapter);

		// Rebook starts with the pickers hidden and scans at once for the first available slot at
		// any time for the old services; the header's "Choose Date" text brings the pickers back
		// and empties the result list.
		if (isRebook) {
			chooseDate = header.getRightTextView();
			chooseDate.setText("Choose Date");
			showDates.setVisibility(View.GONE);
			showTimes.setVisibility(View.GONE);
			checkAvailablity.setVisibility(View.GONE);
			
			chooseDate.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDates.setVisibility(View.VISIBLE);
					showTimes.setVisibility(View.VISIBLE);
					checkAvailablity.setVisibility(View.VISIBLE);
					// Results are cleared so the list is empty until the next search is run.
					availableAppts.clear();
					adapter.notifyDataSetChanged();
					
				}
			});
			// This request is built directly from millObj because dateStr and timeStr are not set
			// yet at this point in onCreate.
			postValues.clear();
			employeeIds = millObj.getStaff_id();
			serviceIds = millObj.getService_id();
			servicesStr = millObj.getApptService();
			postValues.add(new BasicNameValuePair("Date", "first"));
			postValues.add(new BasicNameValuePair("Time", "anytime"));
			postValues.add(new BasicNameValuePair("ServiceNames", servicesStr));
			postValues.add(new BasicNameValuePair("ServiceIds", serviceIds));
			postValues.add(new BasicNameValuePair("EmployeeIds", employeeIds));
			postValues.add(new BasicNameValuePair("ClientId", clientId));

			// Runs before the spinner listeners are attached, using the fixed "first" and
			// "anytime" values.
			new CheckAvailability().execute();

		}

		checkAvailablity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// postValues is shared by every request, so stale pairs from an earlier search or
				// booking would otherwise be sent again.
				postValues.clear();

				// A custom range reads the button labels that setDate has replaced with
				// yyyy-MM-dd; a button never picked still reads "From" or "To", which the check
				// below catches.
				if (dateStr.equals("custom")) {
					fromDateStr = fromDate.getText().toString();
					toDateStr = toDate.getText().toString();
				}
				if (timeStr.equals("custom")) {
					// Drops the colon, so "09:30" becomes "0930"; an unpicked "From" label has no
					// colon and stays as it is for the check below.
					fromTimeStr = fromTime.getText().toString().replace(":", "");
					toTimeStr = toTime.getText().toString().replace(":", "");

				}
				// Reset so a repeated search does not append to the ids from the previous click.
				serviceIds = "";
				employeeIds = "";
				servicesStr = "";

				// Rescheduling searches for the same services and staff as the booking being
				// moved, and the past_* pairs identify that booking.
				if (isReSchedule) {
					employeeIds = millObj.getStaff_id();
					serviceIds = millObj.getService_id();
					servicesStr = millObj.getApptService();
					postValues.add(new BasicNameValuePair("past_ClientId",
							clientId));

					postValues.add(new BasicNameValuePair("past_ap_id", millObj
							.getAp_id()));
					postValues.add(new BasicNameValuePair("past_apd_id",
							millObj.getApd_id()));
					postValues.add(new BasicNameValuePair("past_staff_id",
							millObj.getStaff_id()));
					postValues.add(new BasicNameValuePair("salon_id",
							Globals.SALON_ID + ""));
				} else if (selectedApptsList != null && !isRebook) {
					for (int i = 0; i < selectedApptsList.size(); i++) {
						if (serviceIds.length() == 0)
							serviceIds = selectedApptsList.get(i)
									.getServiceId();
						else
							serviceIds = serviceIds
									+ ","
									+ selectedApptsList.get(i)
											.getServiceId();

						if (servicesStr.length() == 0)
							servicesStr = selectedApptsList.get(i)
									.getServiceName();
						else
							servicesStr = servicesStr
									+ ","
									+ selectedApptsList.get(i)
											.getServiceName();

						if (employeeIds.length() == 0)
							employeeIds = selectedApptsList.get(i)
									.getEmployeeId();
						else
							employeeIds = employeeIds
									+ ","
									+ selectedApptsList.get(i)
											.getEmployeeId();
					}
				} else if (isRebook) {
					employeeIds = millObj.getStaff_id();
					serviceIds = millObj.getService_id();
					servicesStr = millObj.getApptService();
				}
				// Date and Time are always sent; the range pairs below are added only in custom
				// mode.
				postValues.add(new BasicNameValuePair("Date", dateStr));
				postValues.add(new BasicNameValuePair("Time", timeStr));
				postValues.add(new BasicNameValuePair("ServiceNames",
						servicesStr));
				postValues.add(new BasicNameValuePair("ServiceIds", serviceIds));
				postValues.add(new BasicNameValuePair("EmployeeIds",
						employeeIds));
				postValues.add(new BasicNameValuePair("ClientId", clientId));
				postValues.add(new BasicNameValuePair("slc_id", slcID));

				if (dateStr.equals("custom")) {
					postValues
							.add(new BasicNameValuePair("FromDate", fromDateStr));
					postValues.add(new BasicNameValuePair("ToDate", toDateStr));

				}
				if (timeStr.equals("custom")) {
					postValues
							.add(new BasicNameValuePair("FromTime", fromTimeStr));
					postValues.add(new BasicNameValuePair("ToTime", toTimeStr));
				}

				// Validation runs after the pairs are built; when a label is still "From" or "To"
				// only a toast is shown and no request is sent, and the list is cleared again on
				// the next click.
				if (dateStr.equals("custom")
						&& (fromDateStr.equals("From") || toDateStr
								.equals("To"))) {
					Toast.makeText(ctx, "Please select From and To for Date",
							Toast.LENGTH_SHORT).show();
				} else if (timeStr.equals("custom")
						&& (fromTimeStr.equals("From") || toTimeStr
								.equals("To"))) {
					Toast.makeText(ctx, "Please select From and To for Time",
							Toast.LENGTH_SHORT).show();
				} else
					new CheckAvailability().execute();
			}
		});
		fromTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both time buttons share setTime, which writes the chosen time back into the
				// button that was tapped.
				setTime(fromTime);
			}
		});
		toTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTime(toTime);
			}
		});

		fromDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both date buttons share setDate in the same way.
				setDate(fromDate);
			}
		});
		toDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setDate(toDate);
			}
		});

		// Adapters must be set before setSelection and the listeners so that position 0 maps to
		// "today" and "anytime".
		setSpinnerValues(spinnerDateVals, showDates);
		setSpinnerValues(spinnerTimeVals, showTimes);

		showDates.setSelection(0);
		showDates.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the position to its key; choosing "Custom" shows the range buttons and
				// every other choice hides them.
				dateStr = dates[showDates.getSelectedItemPosition()].replace(
						" ", "").toLowerCase();
				if (dateStr.equals("custom")) {
					is_select = true;
					dateLayout.setVisibility(View.VISIBLE);
				} else {
					is_select = false;
					dateLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		showTimes.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Same mapping for time; "custom" shows the from/to time buttons.
				timeStr = times[showTimes.getSelectedItemPosition()].replace(" ", "")
						.toLowerCase();
				if (timeStr.equals("custom"))
					timeLayout.setVisibility(View.VISIBLE);
				else
					timeLayout.setVisibility(View.GONE);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

	/**
	 * Returns true only when both dates fall in the same week of the same year, treating Sunday as
	 * day 8 of the previous week so that weeks run Monday to Sunday. For example, a Saturday in
	 * week 10 and the Sunday after it, in week 11, both become week 10 and the result is true.
	 */
	private boolean isChecked(int startWeek, int endWeek, int startDayOfWeek, int endDayOfWeek, int startyear, int endYear) {
		Log.d("MainActivity", "isChecked: startDayOfWeek" + startDayOfWeek);
		Log.d("MainActivity", "isChecked: endDayOfWeek" + endDayOfWeek);

		isValid = false;

		if (startDayOfWeek == Calendar.SUNDAY) {
			startDayOfWeek += 7; // make day of week 8 instead of 1.
			startWeek -= 1; // Sunday counts as the last day of the previous week.
		}

		if (endDayOfWeek == Calendar.SUNDAY) {
			endDayOfWeek += 7; // make day of week 8 instead of 1.
			endWeek -= 1; // Sunday counts as the last day of the previous week.
		}

		if (startWeek == endWeek && startyear==endYear) {


			Log.d("MainActivity",
					"isChecked:startDayOfWeek__ " + startDayOfWeek);
			Log.d("MainActivity", "isChecked:endDayOfWeek__ " + endDayOfWeek);

			Log.d("MainActivity",
					"isChecked:mSatrtWeekOftheYear__ " + startWeek);
			Log.d("MainActivity", "isChecked:mEndWeekOfTheYear__ " + endWeek);
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Parses yyyy-MM-dd and returns the Calendar week number, which depends on the default
	 * locale's first day of the week; text that fails to parse leaves date null, and setTime then
	 * throws NullPointerException.
	 */
	private int getWeekOfYear(String ddate) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sdf.parse(ddate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Get Calendar object set to the date of given date
		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		return cal.get(Calendar.WEEK_OF_YEAR);

	}

	/**
	 * Same parsing, returning Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7.
	 */
	private int getDayOfWeek(String ddate) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sdf.parse(ddate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Get Calendar object set to the date of given date
		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		return cal.get(Calendar.DAY_OF_WEEK);

	}

	/**
	 * Same parsing, returning the four-digit year.
	 */
	private int getYear(String ddate) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sdf.parse(ddate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Get Calendar object set to the date of given date
		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		return cal.get(Calendar.YEAR);

	}

	public  void showBookPopUp(Context context, String title,String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Yes, I agree", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new BookAppt().execute();
			}
		});
		builder.setNeutralButton("No",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Opens a 24-hour picker set to the current time and writes a zero-padded HH:mm into the given
	 * button, so 9 h 5 min becomes "09:05".
	 */
	void setTime(final Button timeBtns) {

		Calendar cal = Calendar.getInstance();
		int mHour = cal.get(Calendar.HOUR_OF_DAY);
		int mMin = cal.get(Calendar.MINUTE);

		TimePickerDialog timePicker = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hr, int min) {
						String hour = hr < 10 ? "0" + hr : hr + "";
						String minute = min < 10 ? "0" + min : min + "";
						timeBtns.setText(hour + ":" + minute);
					}
				}, mHour, mMin, true);
		timePicker.setTitle("Select Time");
		timePicker.show();
	}

	/**
	 * Opens a date picker starting today and writes the choice into the button as yyyy-MM-dd.
	 */
	void setDate(final Button dateBtns) {

		Calendar cal = Calendar.getInstance();
		DatePickerDialog datePick = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int month, int day) {

						// DatePicker months are zero-based, so March arrives as 2 and is written
						// as "03".
						month++;

						String mon = month < 10 ? "0" + month : month + "";
						String d = day < 10 ? "0" + day : day + "";
						dateBtns.setText(year + "-" + mon + "-" + d);
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));

		// The minimum date is the current moment, so past days cannot be picked.
		datePick.getDatePicker().setMinDate(cal.getTimeInMillis());
		datePick.setTitle("Select Date");
		datePick.show();
	}

	/**
	 * Uses one layout for the closed spinner and another for the drop-down rows.
	 */
	void setSpinnerValues(String[] values, Spinner spinner) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
				R.layout.spinner_item, values);

		adapter.setDropDownViewResource(R.layout.bookonline_spinner_item);
		spinner.setAdapter(adapter);

	}

	/**
	 * One row per opening; a group of dividerCount consecutive rows forms one bookable appointment
	 * of several services.
	 */
	class ApptAdapter extends BaseAdapter {

		LayoutInflater li;
		TextView dateTime, service, price;
		Button bookBtn;

		View line;

		ApptAdapter(Context ctx) {
			li = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return availableAppts.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself; row data is read straight from availableAppts.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup parent) {
			// A new view is inflated on every call instead of reusing v, so each row starts from
			// the layout's own visibility before the checks below.
			v = li.inflate(R.layout.bookonline_appt_item, null);

			dateTime = v.findViewById(R.id.date_time);

			service = v.findViewById(R.id.service);
			price = v.findViewById(R.id.price);
			bookBtn = v.findViewById(R.id.bookBtn);

			line = v.findViewById(R.id.line);

			// With n = dividerCount above 1, only every n-th row shows the button and divider: for
			// n = 3 these are rows 2, 5 and 8. With n = 1 every row gets a button; for 0 neither
			// branch runs.
			if (dividerCount > 1 && (pos + 1) % dividerCount == 0) {
				bookBtn.setVisibility(View.VISIBLE);
				line.setVisibility(View.VISIBLE);
			} else if (dividerCount == 1) {
				bookBtn.setVisibility(View.VISIBLE);
			}

			// The start time's first four characters are read as HHmm, so "1430" becomes "14:30"
			// and then "02:30 PM"; shorter text throws StringIndexOutOfBoundsException.
			dateTime.setText(Globals.formatDateStr(availableAppts.get(pos)
					.getDdate(), "yyyy-MM-dd", "MMM dd, yyyy")
					+ "\n"
					+ convetTo12format(availableAppts.get(pos).getCmstarttime()
							.substring(0, 2)
							+ ":"
							+ availableAppts.get(pos).getCmstarttime()
									.substring(2, 4)));
			service.setText(availableAppts.get(pos).getService() + " with "
					+ availableAppts.get(pos).getEmployee());

			// Strips ".00", so "$45.00" is shown as "$45".
			price.setText(availableAppts.get(pos).getNprice().replace(".00", ""));

			bookBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Booking reuses the shared list, so search pairs are removed before the
					// booking pairs are added.
					postValues.clear();

					// the last row of a group carries the button; collect the whole group
					int startPos = pos - (dividerCount - 1);

					// All accumulators stay null until the first row of the group; after that each
					// value is appended with a comma.
					String prevPrices = null;

					String startLen = null;
					String gapLen = null;
					String finishLen = null;
					String apptType = null;
					String checkInTime = null;
					String checkOutTime = null;
					String rId = null;
					String gId = null;
					String employeeID = null;

					// Walks the group from its first row to the clicked row inclusive; with
					// dividerCount 3 and pos 5, rows 3, 4 and 5 give prices such as "$20,$15,$10".
					// With dividerCount 1, startPos equals pos.
					for (int i = startPos; i < (pos + 1); i++) {
						System.out.println("book confirm pos: " + i);

						if (prevPrices == null) {
							prevPrices = availableAppts.get(i).getNprice();
							startLen = availableAppts.get(i).getNstartlen();
							gapLen = availableAppts.get(i).getNgaplen();
							finishLen = availableAppts.get(i).getNfinishlen();
							apptType = availableAppts.get(i).getIappttype();
							checkInTime = availableAppts.get(i)
									.getCmstarttime();
							checkOutTime = availableAppts.get(i)
									.getCmfinishtime();
							rId = availableAppts.get(i).getIresourceid();
							employeeID = availableAppts.get(i).getIempid();
							gId = availableAppts.get(i).getIgenderid();
						} else {
							prevPrices = prevPrices + ","
									+ availableAppts.get(i).getNprice();
							startLen = startLen + ","
									+ availableAppts.get(i).getNstartlen();
							gapLen = gapLen + ","
									+ availableAppts.get(i).getNgaplen();
							finishLen = finishLen + ","
									+ availableAppts.get(i).getNfinishlen();
							apptType = apptType + ","
									+ availableAppts.get(i).getIappttype();
							checkInTime = checkInTime + ","
									+ availableAppts.get(i).getCmstarttime();
							checkOutTime = checkOutTime + ","
									+ availableAppts.get(i).getCmfinishtime();
							rId = rId + ","
									+ availableAppts.get(i).getIresourceid();
							employeeID = employeeID + ","
									+ availableAppts.get(i).getIempid();
							gId = gId + ","
									+ availableAppts.get(i).getIgenderid();
						}
					}

					// Rescheduling passes the old booking's ids so the server can tie the new
					// booking to it.
					if (isReSchedule) {
						postValues.add(new BasicNameValuePair("past_ClientId",
								clientId));

						postValues.add(new BasicNameValuePair("past_ap_id",
								millObj.getAp_id()));
						postValues.add(new BasicNameValuePair("past_apd_id",
								millObj.getApd_id()));
						postValues.add(new BasicNameValuePair(
								"past_staff_id", millObj.getStaff_id()));
					}

					postValues.add(new BasicNameValuePair("salon_id",
							Globals.SALON_ID + ""));
					// ServiceIds comes from the last search, EmployeeIds from the group's rows,
					// and SelectedEmployees from the employees chosen when searching.
					postValues.add(new BasicNameValuePair("ServiceIds",
							serviceIds));
					postValues.add(new BasicNameValuePair("EmployeeIds",
							employeeID));
					postValues.add(new BasicNameValuePair("StartLength",
							startLen));
					postValues
							.add(new BasicNameValuePair("GapLength", gapLen));
					postValues.add(new BasicNameValuePair("FinishLength",
							finishLen));

					postValues.add(new BasicNameValuePair("AppointmentType",
							apptType));
					postValues.add(new BasicNameValuePair("CheckInTime",
							checkInTime));
					postValues.add(new BasicNameValuePair("CheckOutTime",
							checkOutTime));
					postValues.add(new BasicNameValuePair("ResourceId", rId));
					postValues.add(new BasicNameValuePair("Genderid", gId));
					postValues.add(new BasicNameValuePair("SelectedEmployees",
							employeeIds));
					// The appointment date is taken from the clicked row, the last of its group.
					postValues.add(new BasicNameValuePair("AppointmentDate",
							availableAppts.get(pos).getDdate()));
					postValues.add(new BasicNameValuePair("ClientId", clientId));
					// "$" is removed from every price, so "$20,$15" is sent as "20,15".
					postValues.add(new BasicNameValuePair("Prices", prevPrices
							.replace("$", "")));
					postValues.add(new BasicNameValuePair("slc_id", slcID));

					System.out.println("book confirm: "
							+ postValues.toString());

					// A paid booking goes cardPopup, then runstripe, then BookAppt once a token is
					// added; otherwise it is booked at once.
					if (paymentstate == 1)
						cardPopup(notes);
					else
						new BookAppt().execute();

				}
			});

			return v;
		}
	}

	/**
	 * Turns "14:30" into "02:30 PM", with the AM/PM marker of the default locale; text that fails
	 * to parse is returned unchanged.
	 */
	String convetTo12format(String time) {

		Date date = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			date = sdf.parse(time);
			return new SimpleDateFormat("hh:mm a").format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;

	}

	/**
	 * An empty or blank note shows a toast and books nothing; otherwise the trimmed text is
	 * appended as "notes" and BookAppt starts.
	 */
	private void noteAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Book Online");
		alert.setMessage("Please enter your note!");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				String value = input.getText().toString().trim();
				if (value.length() > 0) {
					postValues.add(new BasicNameValuePair("notes", value));
					new BookAppt().execute();
				} else {
					Toast.makeText(ctx, "Please enter your note",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.show();
	}

	/**
	 * The purpose text fills the details line, with appointment_id appended once a booking has
	 * returned one.
	 */
	public void cardPopup(final String purpose) {
		Log.d("MainActivity", "cardPopup: ");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.cust_card_popup_layout, null);
		alert.setView(layout);
		alert.setTitle("Make Payment");
		// The dialog cannot be dismissed by back or outside taps, so the user must choose Pay or
		// Cancel.
		alert.setCancelable(false);
		final AlertDialog dialog = alert.create();

		TextView amount = layout.findViewById(R.id.amount);

		TextView details = layout.findViewById(R.id.details);

		// totalamount is in cents, so "2500" is shown as 25.0.
		float amt = Float.parseFloat(totalamount) / 100;

		amount.setText("Book hold amount ($): " + String.valueOf(amt));
		details.setText(purpose + (appointment_id == null ? "" : appointment_id));
		final EditText c_name = layout.findViewById(R.id.c_name);
		final EditText c_card_no = layout.findViewById(R.id.c_number);
		final EditText c_cvv = layout.findViewById(R.id.c_cvv);
		final EditText ex_date = layout.findViewById(R.id.c_mmyy);
		TextView c_invalid = layout.findViewById(R.id.c_invalid);
		Button pay = layout.findViewById(R.id.pay);
		Button cancel = layout.findViewById(R.id.cancel);

		pay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a length check runs here: more than 12 card digits, an expiry longer than 4
				// characters such as "12/27", and a CVV longer than 2; Card.validateCard checks
				// the card further in runstripe.
				if ((c_card_no.getText().toString().trim().length() > 12 && ex_date
						.getText().toString().trim().length() > 4
						&& c_cvv.getText().toString().trim().length() > 2)) {

					dialog.dismiss();
					runstripe(totalamount, ex_date.getText().toString(),
							c_card_no.getText().toString(), c_cvv.getText()
									.toString());

				} else {
					Toast.makeText(ctx,
							"Please enter a valid card details",
							Toast.LENGTH_LONG).show();
				}

			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling builds its own list, so the shared postValues keeps the booking
				// pairs; CancelAppt is started with by 0.
				List<NameValuePair> app_postval = new ArrayList<NameValuePair>(
						1);

				app_postval.add(new BasicNameValuePair("ClientId", clientId));
				app_postval
						.add(new BasicNameValuePair("slc_id", slcID));
				app_postval.add(new BasicNameValuePair("salon_id",
						Globals.SALON_ID + ""));
				// Date, time and service are sent as a single space.
				app_postval.add(new BasicNameValuePair("date", " "));
				app_postval.add(new BasicNameValuePair("time", " "));
				app_postval.add(new BasicNameValuePair("service", " "));
				app_postval.add(new BasicNameValuePair("ap_id",
						appointment_ids));
				app_postval.add(new BasicNameValuePair("apd_id",
						appointment_ap_ids));
				app_postval.add(new BasicNameValuePair("staff_id", staff_ids));

				dialog.dismiss();

				new CancelAppt(app_postval, 0).execute();

				Log.d("MainActivity",
						"onClick: " + app_postval.toString());
			}
		});
		dialog.show();
	}

	public void runstripe(final String amount, final String date,
			final String number, final String cvv) {
		Log.d("MainActivity", "runstripe: ");
		Log.d("MainActivity", "runstripe: " + amount);

		// totalamount comes from optInt, so it always holds an integer in cents.
		stripeCentsAmt = Integer.parseInt(amount);

		// Expects the expiry as month/year with a slash, such as "12/27". Other text is reported
		// as invalid card details.
		String[] parts = date.split("/");
		int month, year;
		try {
			month = Integer.parseInt(parts[0]);
			year = Integer.parseInt(parts[1]);
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			Globals.showAlert(ctx, "Invalid Details",
					"Card details are invalid. Enter valid data");
			return;
		}
		final ProgressDialog pd = new CustomProgressDialog(
				ctx);
		pd.setMessage("Getting token..Please wait..");
		// Uses the publishable key from the last scan response.
		Stripe stripe = new Stripe(ctx, stripeKey);

		Card card = new Card(number, month, year, cvv);
		// Card is validated on the device before any network call; failing cards show the same
		// alert as bad expiry text.
		if (card.validateCard()) {
			pd.show();

			// Token creation is asynchronous; on success the token id and the cents amount are
			// appended to postValues and BookAppt posts them to the payment URL, because
			// paymentstate is still 1.
			stripe.createToken(card, new TokenCallback() {
				public void onSuccess(Token token) {
					Log.d("MainActivity", "onSuccess: ");
					pd.dismiss();
					postValues.add(new BasicNameValuePair("stripeToken", token
							.getId()));
					postValues.add(new BasicNameValuePair("total_amount", ""
							+ stripeCentsAmt));

					new BookAppt().execute();

				}

				public void onError(Exception error) {
					Log.d("MainActivity", "onError: ");
					pd.dismiss();
					Globals.showAlert(ctx, "Validation Error",
							error.getLocalizedMessage());
				}
			});
		} else {
			Globals.showAlert(ctx, "Invalid Details",
					"Card details are invalid. Enter valid data");
		}
	}

	/**
	 * Posts postValues to the scan URL, then fills availableAppts from the "openings" array and
	 * stores the payment settings sent back with it.
	 */
	class CheckAvailability extends AsyncTask<Void, String, String> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ctx);
			pd.setMessage("Loading...");
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			return ServerMethod.scanAvaibaleAppts(
					Globals.URL_SCAN_AVAIL_APPTS, postValues);
		}

		/**
		 * A field so that the OK listener of the popup dialog can fill it after onPostExecute has
		 * returned.
		 */
		JSONArray resArray = null;

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);

			System.out.println("book online scan " + res);
			pd.dismiss();
			// A null response means the request failed; the old results are left in place.
			if (res == null) {
				Globals.showAlert(ctx, "", "Error connecting to the server. Please try again later.");
				return;
			}
			// Cleared before parsing so results from an earlier search never mix with new ones.
			availableAppts.clear();
			try {
				final JSONObject resObj = new JSONObject(res);
				// optInt and optString return 0 and "" for missing keys, so a response without
				// these keys gives dividerCount 0 and paymentstate 0.
				dividerCount = resObj.optInt("num_services");
				paymentstate = resObj.optInt("payment_status");
				notes = resObj.optString("note");
				totalamount = String.valueOf(resObj.optInt("total_amount"));
				stripeKey = resObj.optString("stripe_publishable_key");

				// With popup_status 1 the server message is shown first and openings are parsed
				// only on OK, while Cancel closes the screen; any other status, or none, parses at
				// once. All three parse loops map the same keys, so a new field must be added in
				// each.
				if (resObj.has("popup_status")) {
					if (resObj.optInt("popup_status") == 1) {
						Log.d("MainActivity",
								"onPostExecute: " + resObj.optInt("popup_status"));

						final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
						alert.setMessage(resObj.optString("popup_message"));

						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									resArray = resObj.getJSONArray("openings");
									for (int i = 0; i < resArray.length(); i++) {
										JSONObject obj = resArray.getJSONObject(i);

										AvailableApptsObj aObj = new AvailableApptsObj();
										aObj.setCday(obj.getString("cday"));
										aObj.setCmfinishtime(obj.getString("cmfinishtime"));
										aObj.setCmstarttime(obj.getString("cmstarttime"));
										aObj.setDdate(obj.getString("ddate"));
										aObj.setEmployee(obj.getString("employee"));
										aObj.setIappttype(obj.getString("iappttype"));
										aObj.setIempid(obj.getString("iempid"));
										aObj.setIgenderid(obj.getString("igenderid"));
										aObj.setIresourceid(obj.getString("iresourceid"));
										aObj.setIservid(obj.getString("iservid"));
										aObj.setNchoiceno(obj.getString("nchoiceno"));
										aObj.setNfinishlen(obj.getString("nfinishlen"));
										aObj.setNgaplen(obj.getString("ngaplen"));
										// The price shown and posted is the display price, which
										// may include "$".
										aObj.setNprice(obj.getString("m_display_price"));
										aObj.setNstartlen(obj.getString("nstartlen"));
										aObj.setService(obj.getString("service"));

										availableAppts.add(aObj);
									}

									adapter.notifyDataSetChanged();

									// An empty openings array gives the user a prompt to try
									// another date or time.
									if (availableAppts.size() == 0) {
										availableAppts.clear();
										adapter.notifyDataSetChanged();
										Globals.showAlert(ctx, "",
												"No available appointments found. Please check with another date/time");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Globals.showAlert(ctx, "",
											"No available appointments found. Please check with another date/time");

								}
							}
						});
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});

						try {
							alert.create().show();
						} catch (Exception e) {
						}

					} else {

						try {
							resArray = resObj.getJSONArray("openings");
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject obj = resArray.getJSONObject(i);

								AvailableApptsObj aObj = new AvailableApptsObj();
								aObj.setCday(obj.getString("cday"));
								aObj.setCmfinishtime(obj
										.getString("cmfinishtime"));
								aObj.setCmstarttime(obj
										.getString("cmstarttime"));
								aObj.setDdate(obj.getString("ddate"));
								aObj.setEmployee(obj.getString("employee"));

								aObj.setIappttype(obj.getString("iappttype"));

								aObj.setIempid(obj.getString("iempid"));
								aObj.setIgenderid(obj.getString("igenderid"));
								aObj.setIresourceid(obj.getString("iresourceid"));
								aObj.setIservid(obj.getString("iservid"));
								aObj.setNchoiceno(obj.getString("nchoiceno"));
								aObj.setNfinishlen(obj.getString("nfinishlen"));
								aObj.setNgaplen(obj.getString("ngaplen"));
								aObj.setNprice(obj
										.getString("m_display_price"));
								aObj.setNstartlen(obj.getString("nstartlen"));
								aObj.setService(obj.getString("service"));

								availableAppts.add(aObj);
							}

							// getString throws when a key is missing; rows added before the
							// failing one stay in the list.
							adapter.notifyDataSetChanged();
						} catch (Exception e) {

							e.printStackTrace();
						}

						if (availableAppts.size() == 0) {
							availableAppts.clear();
							adapter.notifyDataSetChanged();
							Globals.showAlert(ctx, "",
									"No available appointments found. Please check with another date/time");
						}
					}
				} else {

					try {
						resArray = resObj.getJSONArray("openings");
						for (int i = 0; i < resArray.length(); i++) {
							JSONObject obj = resArray.getJSONObject(i);

							AvailableApptsObj aObj = new AvailableApptsObj();
							aObj.setCday(obj.getString("cday"));
							aObj.setCmfinishtime(obj.getString("cmfinishtime"));
							aObj.setCmstarttime(obj.getString("cmstarttime"));
							aObj.setDdate(obj.getString("ddate"));
							aObj.setEmployee(obj.getString("employee"));

							aObj.setIappttype(obj.getString("iappttype"));

							aObj.setIempid(obj.getString("iempid"));
							aObj.setIgenderid(obj.getString("igenderid"));
							aObj.setIresourceid(obj.getString("iresourceid"));
							aObj.setIservid(obj.getString("iservid"));
							aObj.setNchoiceno(obj.getString("nchoiceno"));
							aObj.setNfinishlen(obj.getString("nfinishlen"));
							aObj.setNgaplen(obj.getString("ngaplen"));
							aObj.setNprice(obj.getString("m_display_price"));
							aObj.setNstartlen(obj.getString("nstartlen"));
							aObj.setService(obj.getString("service"));

							availableAppts.add(aObj);
						}

						adapter.notifyDataSetChanged();
					} catch (Exception e) {

						e.printStackTrace()
								;
					}

					if (availableAppts.size() == 0) {
						availableAppts.clear();
						adapter.notifyDataSetChanged();
						Globals.showAlert(ctx, "",
								"No available appointments found. Please check with another date/time");
					}
				}
			} catch (JSONException e) {
				// A response that is not valid JSON is only printed; no alert is shown.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Books with postValues, posting to the payment URL when paymentstate is 1 and to the plain
	 * booking URL otherwise.
	 */
	class BookAppt extends AsyncTask<Void, String, String> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ctx);
			pd.setMessage("Loading...");

			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			if (paymentstate == 1)
				return ServerMethod.bookAppt(
						Globals.URL_BOOK_WITH_PAYMENT, postValues);
			else
				return ServerMethod.bookAppt(Globals.URL_BOOK,
						postValues);

		}

		int status;

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			pd.dismiss();
			System.out.println("book online: " + res);
			if (res == null) {
				Globals.showAlert(ctx, "", "Error connecting to the server. Please try again later.");
				return;
			}
			try {

				final JSONObject json = new JSONObject(res);
				// getInt throws for a missing status, which the catch below only prints.
				status = json.getInt("status");
				Globals.log(ctx, "status :" + status);
				if (status == 1) {

					// On success the BookOnline screen is finished through its static context, if
					// it is set.
					if (BookOnline.ctx != null) {
						((Activity) BookOnline.ctx).finish();
					}

					// The raw response text is checked for "AppointmentId"; without it a success
					// shows no message.
					if (res.contains("AppointmentId")) {
						// Saved so cardPopup and the payment status update can refer to this
						// booking.
						appointment_id = json.getString("AppointmentId");

						Globals.showAlertAndGoBack(
								ctx,
								"",
								json.getString("message") + " "
										+ json.getString("AppointmentId"),
								false);
					}
				} else {

					// A refusal may carry no AppointmentId.
					Globals.showAlertAndGoBack(
							ctx,
							"",
							json.getString("message") + " "
									+ json.optString("AppointmentId"),
							false);

				}

			} catch (JSONException e) {
				e.printStackTrace();

			}

		}
	}

	/**
	 * Posts the given list to a payment endpoint chosen by PAYMENT_METHOD_Online, starting from
	 * URL_AUTH_NET when no case matches. With the Stripe value, a true status starts
	 * SendToBookOnline to mark the booking paid, and a false status cancels the booking with
	 * CancelAppt using by 1.
	 */
	class CheckOutTask extends AsyncTask<List<NameValuePair>, String, String> {
		ProgressDialog pd;

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			Log.d("MainActivity", "onPostExecute: " + res);
			pd.dismiss();

			if (res == null) {
				Globals.showAlert(BookConfirm.this, "", "Error connecting to the server. Please try again later.");
			} else {
				try {
					final JSONObject json = new JSONObject(res);

					List<NameValuePair> app_postval = new ArrayList<NameValuePair>(
							1);

					// With the value given at its declaration, this Stripe branch is the one that
					// runs.
					if(PAYMENT_METHOD_Online == "STRIPE_CONST"){
						
						if (json.getBoolean("status")) {

							// The transaction id is passed on with payment_status 1 and the
							// appointment id.
							String transationid = json.getString("transaction_id");
							app_postval.add(new BasicNameValuePair(
									"payment_status", "1"));
							app_postval.add(new BasicNameValuePair(
									"AppointmentId", appointment_id));
							app_postval.add(new BasicNameValuePair(
									"salon_id", Globals.SALON_ID + ""));
							app_postval.add(new BasicNameValuePair(
									"transaction_id", transationid));

							Log.d("MainActivity",
									"onPostExecute: transationid : "
											+ transationid);

							new SendToBookOnline(app_postval).execute();
						} else {

							app_postval
									.add(new BasicNameValuePair("ClientId",
											clientId));
							app_postval.add(new BasicNameValuePair("slc_id",
									slcID));
							app_postval.add(new BasicNameValuePair("salon_id",
									Globals.SALON_ID + ""));
							app_postval.add(new BasicNameValuePair("date", " "));
							app_postval.add(new BasicNameValuePair("time", " "));
							app_postval.add(new BasicNameValuePair("service",
									" "));
							app_postval.add(new BasicNameValuePair("ap_id",
									appointment_ids));
							app_postval.add(new BasicNameValuePair("apd_id",
									appointment_ap_ids));
							app_postval.add(new BasicNameValuePair("staff_id",
									staff_ids));
							// cancel
							new CancelAppt(app_postval, 1).execute();
						}
						
					}else if (PAYMENT_METHOD_Online == "BLUEFIN_CONST") {
						
						// The Bluefin reply reports failure through "error" and "error_message"
						// rather than "status".
						if (json.getBoolean("error")) {


							Globals.showAlert(BookConfirm.this,
									"", json.getString("error_message"));


						} else {

							try{
								String t = json.getString("transaction_id");

								if(t.length()<=0){

									Globals.showAlert(BookConfirm.this,
											"", "Error occured. Please try again later.");
								}
							}
							catch(Exception ex){
								ex.printStackTrace();
								Globals.showAlert(BookConfirm.this,
										"Error", json.getString("error_message"));
							}
						}
					}
					else{

						if (!json.getBoolean("status")) {

							String message = json.getString("msg");
							if (message == null) {
								message = "Error occured. Please try again later";
							}
							Globals.showAlert(BookConfirm.this, "",
									message);
						} else {
							String t = json.getString("transaction_id");
							if (t.length() > 0) {
								if (PAYMENT_METHOD_Online == "BLUEFIN_CONST") {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											ctx);
									builder.setTitle("Thank you!");
									builder.setMessage("Your transaction was successful. Please note your transaction id "
											+ t + " for future reference.");
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									builder.show();
								}
							} else {
								Globals.showAlert(BookConfirm.this, "",
										"Error occured. Please try again later.");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Globals.showAlert(BookConfirm.this, "",
							"Error occured. Please try again later.");
				}

			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Log.d("MainActivity", "onPreExecute: checkout");

			pd = new CustomProgressDialog(
					BookConfirm.this);
			pd.setMessage("Processing..please wait...");
			pd.setCancelable(false);
			pd.show();
		}

		/**
		 * params[0] is the list passed to execute; any exception is printed and null is returned,
		 * which onPostExecute reports as a connection error.
		 */
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = null;

				post = new HttpPost(Globals.URL_AUTH_NET);

				if (PAYMENT_METHOD_Online == "CPAY_CONST") {
					post = new HttpPost(Globals.URL_CPAY);
				}
				else if (PAYMENT_METHOD_Online == "BLUEFIN_CONST") {
					post = new HttpPost(Globals.URL_BLUEFIN);
				}
				else if (PAYMENT_METHOD_Online == "STRIPE_CONST") {
					post = new HttpPost(
							"https://payments-api.example/API/ws_stripe/" + Globals.SALON_ID);
				}

				try {
					List<NameValuePair> postBody = params[0];
					post.setEntity(new UrlEncodedFormEntity(postBody));
					HttpResponse resposne = client.execute(post);
					return EntityUtils.toString(resposne.getEntity());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Posts the payment status update; both outcomes show the server's msg through the same call,
	 * which receives this screen and BookOnline.activity.
	 */
	class SendToBookOnline extends AsyncTask<Void, String, String> {

		ProgressDialog pd;
		/**
		 * Its own list, which hides the outer postValues, so the shared request body is not
		 * changed.
		 */
		List<NameValuePair> postValues;

		public SendToBookOnline(List<NameValuePair> postValues) {
			this.postValues = postValues;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ctx);
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			return ServerMethod.cancelBizAppt(
					"https://booking-api.example/online_booking_api/updateapptpaymentstatus",
					postValues);
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			pd.dismiss();
			Log.d("MainActivity", "onPostExecute: " + res);
			if (res == null) {
				Globals.showAlert(ctx, "", "Error connecting to the server. Please try again later.");
				return;
			}

			try {
				final JSONObject json = new JSONObject(res);

				if (json.getBoolean("status")) {

					Globals.showAlertMutliClose(
							BookConfirm.this, "Book Online",
							json.getString("msg"), BookConfirm.this,
							BookOnline.activity);
				} else {

					Globals.showAlertMutliClose(
							BookConfirm.this, "Book Online",
							json.getString("msg"), BookConfirm.this,
							BookOnline.activity);
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}

		}
	}

	/**
	 * Cancels a held booking; by is 0 when the user cancels the card popup and 1 when CheckOutTask
	 * reports a failed payment, which adds a payment note to the message.
	 */
	class CancelAppt extends AsyncTask<Void, String, String> {

		ProgressDialog pd;
		List<NameValuePair> postValues;
		int by = 0;

		public CancelAppt(List<NameValuePair> postValues, int by) {
			this.postValues = postValues;
			this.by = by;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ctx);
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			String res = ServerMethod.cancelBizAppt(
					Globals.URL_CANCEL_BIZ_APPT, postValues);
			System.out.println("cancel appt: " + res);

			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			pd.dismiss();
			if (res == null) {
				Globals.showAlert(ctx, "", "Error connecting to the server. Please try again later.");
				return;
			}
			try {
				final JSONObject json = new JSONObject(res);

				// A true status shows msg in a dialog that must be closed with Ok; a false status
				// shows msg through Globals.showAlert.
				if (json.getBoolean("status")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					if (by == 0) {

						builder.setMessage(json.getString("msg"));
					} else
						builder.setMessage(json.getString("msg")
								+ " Due some error in payment");
					builder.setCancelable(false);
					builder.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					Globals.showAlert(ctx, "", json.getString("msg"));

				}

			} catch (JSONException e) {

				// Invalid JSON shows a generic error alert.
				pd.dismiss();
				e.printStackTrace();
				Globals.showAlert(BookConfirm.this, "",
						"Error occured. Please try again later.");
			}

		}
	}

}
