package com.fenvarix.cherrylash.bookonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvarix.cherrylash.R;
import com.fenvarix.cherrylash.StubServer;
import com.fenvarix.cherrylash.constants.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the screen tests share: the booking server stand-in, the signed-in client, the screens. */
public abstract class ScreenTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Leaves client_id where the larger app's sign-in does. */
	public static void signIn(String clientId) {
		RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PREFS, 0).edit()
				.putString("client_id", clientId).commit();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the booking list, ticks the rows with the given texts and continues. */
	public static BookConfirm openFromList(String... services) {
		BookOnline list = Robolectric.buildActivity(BookOnline.class).setup().get();
		idle();
		for (int i = 0; i < list.adapter.getCount(); i++)
			list.listView.setItemChecked(i, Arrays.asList(services).contains(list.adapter.getItem(i)));
		list.findViewById(R.id.continue_btn).performClick();
		return open(shadowOf(list).getNextStartedActivity());
	}

	public static BookConfirm open(Intent intent) {
		BookConfirm screen = Robolectric.buildActivity(BookConfirm.class, intent).setup().get();
		idle();
		return screen;
	}

	/** Picks the date and time entries and taps Check Availability. */
	public static void search(BookConfirm screen, int date, int time) {
		screen.showDates.setSelection(date);
		screen.showTimes.setSelection(time);
		idle();
		screen.checkAvailablity.performClick();
		idle();
	}

	public static View row(BookConfirm screen, int pos) {
		return screen.adapter.getView(pos, null, screen.listView);
	}

	/** Each row as its date and time, service and price, with " [Book]" where its button shows. */
	public static List<String> rows(BookConfirm screen) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < screen.adapter.getCount(); i++) {
			View v = row(screen, i);
			rows.add(text(v, R.id.date_time) + " | " + text(v, R.id.service) + " | "
					+ text(v, R.id.price)
					+ (v.findViewById(R.id.bookBtn).getVisibility() == View.VISIBLE ? " [Book]" : ""));
		}
		return rows;
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	public static void press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}
}
