package com.fenvarix.cherrylash.bookonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.fenvarix.cherrylash.R;
import com.fenvarix.cherrylash.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn test-compile exec:java@start): starts the booking server stand-in on a
 * local port, opens the launcher activity under Robolectric, the app's host here, and prints what
 * each screen shows while a signed-in client ticks two services, continues and checks the first
 * available openings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ScreenTest {

	public static void main(String[] args) throws Exception {
		StubServer.start();
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		signIn("client-1");
		BookOnline list = Robolectric.buildActivity(BookOnline.class).setup().get();
		idle();
		show(list);
		System.out.println("> tick \"" + list.adapter.getItem(1) + "\" and \"" + list.adapter.getItem(5)
				+ "\", tap Continue");
		list.listView.setItemChecked(1, true);
		list.listView.setItemChecked(5, true);
		list.findViewById(R.id.continue_btn).performClick();
		BookConfirm screen = open(shadowOf(list).getNextStartedActivity());
		System.out.println("> choose \"First Available\", tap Check Availability");
		search(screen, 1, 0);
		show(screen);
	}

	static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(activity.getWindow().getDecorView());
	}

	/** Prints each visible text, ticks and buttons marked, the way the screen lays them out. */
	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String text = ((TextView) v).getText().toString().replace("\n", "  ");
			if (v instanceof Checkable)
				text = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + text;
			else if (v.isClickable())
				text = "[" + text + "]";
			System.out.println("  " + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
