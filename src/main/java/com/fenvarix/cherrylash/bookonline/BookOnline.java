/*
 * Loads the salon's services from the server in the background and shows each one as a tickable
 * row, then passes the ticked ones on to the confirm screen. onCreate builds the empty list and
 * adapter and starts GetServices. Its result fills services and the adapter in the same order, so
 * row position i matches services.get(i). The Continue button reads the checked positions back
 * through that shared index and hands the matching entries over through a static field.
 */
package com.fenvarix.cherrylash.bookonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvarix.cherrylash.R;
import com.fenvarix.cherrylash.ServerMethod;
import com.fenvarix.cherrylash.constants.Globals;
import com.fenvarix.cherrylash.customviews.CustomProgressDialog;
import com.fenvarix.cherrylash.header.Header;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The booking list: the salon's services, each with the employee who performs it. The ticked
 * ones go on to BookConfirm, which closes this screen after a booking.
 */
public class BookOnline extends Activity {

	/**
	 * These are set to the newest instance in each onCreate, and are static, so they outlive that
	 * screen and point at whichever one was created last.
	 */
	static Context ctx;
	static Activity activity;

	ListView listView;
	List<SelectedServices> services;
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookonline);

		ctx = this;
		activity = this;

		Header header = findViewById(R.id.header);
		header.setActivityAndTitle(this, "Book Online");

		services = new ArrayList<SelectedServices>();
		listView = findViewById(R.id.services_list);
		adapter = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_list_item_multiple_choice);
		listView.setAdapter(adapter);

		findViewById(R.id.continue_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<SelectedServices> selected = new ArrayList<SelectedServices>();
				// Positions that were never ticked read as false, so with nothing ticked an empty
				// list is still passed on.
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < services.size(); i++) {
					if (checked.get(i))
						selected.add(services.get(i));
				}
				// This is set before startActivity so the new screen finds the list when it
				// starts.
				BookConfirm.selectedApptsList = selected;
				startActivity(new Intent(ctx, BookConfirm.class));
			}
		});

		new GetServices().execute();
	}

	class GetServices extends AsyncTask<Void, String, String> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new CustomProgressDialog(ctx);
			pd.setMessage("Loading...");
			pd.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> postValues = new ArrayList<NameValuePair>();
			// Posts the salon id as the only form value.
			postValues.add(new BasicNameValuePair("salon_id", Globals.SALON_ID + ""));
			return ServerMethod.getServices(Globals.URL_SERVICES, postValues);
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			pd.dismiss();
			try {
				// Runs on the UI thread. A null or malformed reply, or an entry missing a key,
				// lands in the catch, and entries parsed before the bad one stay in the list.
				JSONArray resArray = new JSONObject(res).getJSONArray("services");
				for (int i = 0; i < resArray.length(); i++) {
					JSONObject obj = resArray.getJSONObject(i);
					SelectedServices service = new SelectedServices();
					service.setServiceId(obj.getString("service_id"));
					service.setServiceName(obj.getString("service"));
					service.setEmployeeId(obj.getString("employee_id"));
					services.add(service);
					// For example, service "Tint" and employee "Staff A" give the row "Tint with
					// Staff A".
					adapter.add(obj.getString("service") + " with " + obj.getString("employee"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Globals.showAlert(ctx, "", "Error connecting to the server. Please try again later.");
			}
		}
	}
}
