/*
 * Drives BookConfirm under Robolectric against the local booking server. It covers the search
 * filters, the rows a search lists, booking, the pre-booking popup, the card hold dialog, the
 * reschedule and rebook entries, and an unreachable server. A screen is opened from the service
 * list by label or from an Intent carrying a past appointment. Tests that book sign in under their
 * own client id. PaidStripe grants card tokens in the one test that installs it; without it, a
 * card that passes the local checks ends in Validation Error.
 */
package com.fenvarix.cherrylash.bookonline;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvarix.cherrylash.R;
import com.fenvarix.cherrylash.StubServer;
import com.fenvarix.cherrylash.integration.MillObj;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookConfirmTest extends ScreenTest {

	@Test
	public void opensWithHeaderAndFilters() {
		BookConfirm screen = openFromList("Lash Fill with Anna");
		assertEquals("Book Online", text(screen.findViewById(R.id.header), R.id.header_title));
		// Each spinner has five choices. Index 4 of the dates is the custom range, which
		// search(screen, 4, 0) picks in the next test.
		assertEquals(5, screen.showDates.getCount());
		assertEquals(5, screen.showTimes.getCount());
		assertEquals("Pick a Date Range", screen.showDates.getItemAtPosition(4));
	}

	@Test
	public void customDateLeftUnpickedSendsNothing() {
		BookConfirm screen = openFromList("Lash Fill with Anna");
		// With the custom range chosen and no dates picked, a toast stops the search before any
		// request, so no openings arrive.
		search(screen, 4, 0);
		assertEquals("Please select From and To for Date", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.availableAppts.isEmpty());
	}

	@Test
	public void presetSearchListsGroupsWithBookOnTheLastRow() {
		signIn("c-preset");
		BookConfirm screen = openFromList("Lash Fill with Anna", "Brow Tint with Maria");
		// The expected rows show that date index 2 is tomorrow and time index 1 is the morning
		// window.
		search(screen, 2, 1);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		String day = new SimpleDateFormat("MMM dd, yyyy").format(tomorrow.getTime());
		List<String> rows = rows(screen);
		// Two services give rows in pairs. The first must start in the morning on a half hour from
		// 09:00 to 11:30 and cost $65. The second follows it at any time for $25, and only the
		// second of each pair carries [Book].
		assertTrue(rows.size() >= 2 && rows.size() % 2 == 0);
		for (int i = 0; i < rows.size(); i += 2) {
			assertTrue(rows.get(i), rows.get(i).matches(day + "\n(09|10|11):[03]0 AM \\| Lash Fill with Anna \\| \\$65"));
			assertTrue(rows.get(i + 1), rows.get(i + 1).matches(day + "\n.* \\| Brow Tint with Maria \\| \\$25 \\[Book\\]"));
		}
	}

	@Test
	public void customRangeSendsThePickedDatesAndTimes() {
		BookConfirm screen = openFromList("Lash Fill with Anna");
		// Index 4 on both spinners selects the custom date range and the custom time.
		screen.showDates.setSelection(4);
		screen.showTimes.setSelection(4);
		idle();
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 30);
		pickDate(screen.fromDate, later);
		pickDate(screen.toDate, later);
		pickTime(screen.fromTime, 10, 0);
		// With only the from time chosen, a toast refuses the search.
		screen.checkAvailablity.performClick();
		assertEquals("Please select From and To for Time", ShadowToast.getTextOfLatestToast());
		pickTime(screen.toTime, 11, 0);
		assertEquals("11:00", screen.toTime.getText());
		screen.checkAvailablity.performClick();
		idle();
		String day = new SimpleDateFormat("MMM dd, yyyy").format(later.getTime());
		// A 10:00 to 11:00 window yields starts at 10:00 and 10:30 only, because a start equal to
		// the end time is excluded.
		assertEquals(Arrays.asList(day + "\n10:00 AM | Lash Fill with Anna | $65 [Book]",
				day + "\n10:30 AM | Lash Fill with Anna | $65 [Book]"), rows(screen));
	}

	@Test
	public void noOpeningsAlerts() {
		BookConfirm screen = openFromList("Lash Fill with Anna");
		screen.showDates.setSelection(1);
		screen.showTimes.setSelection(4);
		idle();
		// 07:00 to 08:00 lies before 0900, the earliest start the server tests accept, so the
		// reply is empty and the alert shows.
		pickTime(screen.fromTime, 7, 0);
		pickTime(screen.toTime, 8, 0);
		screen.checkAvailablity.performClick();
		idle();
		assertEquals("No available appointments found. Please check with another date/time", alert());
	}

	@Test
	public void popupOkLoadsOpeningsAndCancelCloses() throws Exception {
		signIn("c-popup");
		// An existing booking for this client makes the scan answer with the popup. Rows load only
		// after OK, and Cancel on a second search closes the screen.
		StubServer.bookFirst("c-popup", "4", "12");
		BookConfirm screen = openFromList("Lash Lift with Maria");
		search(screen, 1, 0);
		assertTrue(alert(), alert().startsWith("You already have an upcoming appointment"));
		assertTrue(screen.availableAppts.isEmpty());
		press(BUTTON_POSITIVE);
		assertFalse(screen.availableAppts.isEmpty());
		search(screen, 1, 0);
		press(BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void bookClosesBothScreensAndATakenTimeIsRefused() {
		signIn("c-book-late");
		BookConfirm late = openFromList("Lash Lift with Anna");
		signIn("c-book");
		BookConfirm first = openFromList("Lash Lift with Anna");
		BookOnline list = (BookOnline) BookOnline.activity;
		search(first, 1, 0);
		// late searches before first books, so its first row still offers the time that first then
		// takes.
		search(late, 1, 0);
		row(first, 0).findViewById(R.id.bookBtn).performClick();
		idle();
		assertTrue(alert(), alert().matches("Your appointment is booked. Appointment Id: \\d+"));
		// Booking finishes the list screen at once, and the confirm screen when OK is pressed.
		assertTrue(list.isFinishing());
		press(BUTTON_POSITIVE);
		assertTrue(first.isFinishing());
		row(late, 0).findViewById(R.id.bookBtn).performClick();
		idle();
		assertEquals("Sorry, that time is no longer available. Please choose another opening. ", alert());
	}

	/** Searches a service that needs a card hold and taps Book on its first opening. */
	static AlertDialog cardDialog(String client) {
		signIn(client);
		BookConfirm screen = openFromList("Classic Lash Set with Anna");
		search(screen, 1, 0);
		row(screen, 0).findViewById(R.id.bookBtn).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Fills the number, expiry and CVV fields, then taps pay.
	 */
	static void pay(AlertDialog card, String number, String expiry, String cvv) {
		((EditText) card.findViewById(R.id.c_number)).setText(number);
		((EditText) card.findViewById(R.id.c_mmyy)).setText(expiry);
		((EditText) card.findViewById(R.id.c_cvv)).setText(cvv);
		card.findViewById(R.id.pay).performClick();
		idle();
	}

	static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void cardHoldChecksTheCardAndTheStandInAnswersUnpaid() {
		AlertDialog card = cardDialog("c-card");
		assertEquals("Make Payment", shadowOf(card).getTitle());
		assertEquals("Book hold amount ($): 25.0",
				((TextView) card.findViewById(R.id.amount)).getText().toString());
		// Values this short fail the dialog's own check with a toast.
		pay(card, "4242", "12/3", "1");
		assertEquals("Please enter a valid card details", ShadowToast.getTextOfLatestToast());
		// This number differs from the next one only in its last digit and draws an Invalid
		// Details alert.
		pay(card, "4242424242424241", "12/30", "123");
		assertEquals("Invalid Details", alertTitle());
		// A card that passes the checks gets no token here, which shows a Validation Error.
		pay(card, "4242424242424242", "12/30", "123");
		assertEquals("Validation Error", alertTitle());
		// An expiry without a slash is also Invalid Details.
		pay(card, "4242424242424242", "1230x", "123");
		assertEquals("Invalid Details", alertTitle());
	}

	@Test
	@Config(shadows = PaidStripe.class, instrumentedPackages = "com.stripe.android")
	public void paidCardHoldBooksWithPayment() {
		// PaidStripe grants a token, so the booking goes through with a $25.00 hold.
		pay(cardDialog("c-paid"), "4242424242424242", "12/30", "123");
		assertTrue(alert(), alert().matches(
				"Your appointment is booked and \\$25.00 is held on your card. Appointment Id: \\d+"));
	}

	/** Sets the Stripe stand-in to paid, for this test only. */
	@Implements(Stripe.class)
	public static class PaidStripe {
		/**
		 * Runs in place of Stripe.createToken because instrumentedPackages lets Robolectric shadow
		 * the Stripe classes. It succeeds every time with token tok_test.
		 */
		@Implementation
		protected void createToken(Card card, TokenCallback callback) {
			callback.onSuccess(new Token("tok_test"));
		}
	}

	@Test
	public void cardDialogCancelShowsTheServersAnswer() {
		// Cancel asks the server to cancel. This client has nothing booked, so the server's
		// refusal is shown.
		cardDialog("c-cancel").findViewById(R.id.cancel).performClick();
		idle();
		assertEquals("No appointment of yours was found to cancel.", alert());
	}

	/**
	 * flag is is_reschedule or is_rebook. ap_id and apd_id get the same id, and the MillObj
	 * travels serialized under millObj.
	 */
	static Intent pastAppointment(String flag, String apId, String staff, String service, String name) {
		MillObj mill = new MillObj();
		mill.setAp_id(apId);
		mill.setApd_id(apId);
		mill.setStaff_id(staff);
		mill.setService_id(service);
		mill.setApptService(name);
		return new Intent(RuntimeEnvironment.getApplication(), BookConfirm.class)
				.putExtra(flag, true).putExtra("millObj", mill);
	}

	@Test
	public void rescheduleBooksTheNewTimeAndCancelsTheOld() throws Exception {
		signIn("c-move");
		// The old booking is service 2 with employee 12. Row 1 of the new search must be that
		// service with Maria, and booking it reports the old id cancelled.
		String old = StubServer.bookFirst("c-move", "2", "12");
		BookConfirm screen = open(pastAppointment("is_reschedule", old, "12", "2", "Lash Fill"));
		search(screen, 1, 0);
		assertTrue(rows(screen).get(1).contains("| Lash Fill with Maria |"));
		row(screen, 1).findViewById(R.id.bookBtn).performClick();
		idle();
		assertTrue(alert(), alert().matches(
				"Your appointment is rescheduled and " + old + " is cancelled. Appointment Id: \\d+"));
	}

	@Test
	public void rebookSearchesAtOnceAndChooseDateShowsTheFilters() {
		signIn("c-rebook");
		// Rebook searches on open with the filters hidden. Choose Date shows them again and clears
		// the list until a new search.
		BookConfirm screen = open(pastAppointment("is_rebook", "1", "11", "3", "Lash Lift"));
		assertEquals(View.GONE, screen.showDates.getVisibility());
		assertTrue(rows(screen).get(0).contains("| Lash Lift with Anna |"));
		assertEquals("Choose Date", screen.chooseDate.getText().toString());
		screen.chooseDate.performClick();
		assertEquals(View.VISIBLE, screen.showDates.getVisibility());
		assertEquals(View.VISIBLE, screen.checkAvailablity.getVisibility());
		assertEquals(0, screen.adapter.getCount());
		search(screen, 1, 0);
		assertTrue(rows(screen).get(0).contains("| Lash Lift with Anna |"));
	}

	@Test
	@Config(instrumentedPackages = "com.fenvarix.cherrylash.constants")
	public void anUnreachableServerIsReported() {
		// This config gets a sandbox of its own, where Globals reads booking.api anew.
		String api = System.getProperty("booking.api");
		// The test expects the request to port 1 to fail. The real address is restored in finally,
		// before the assert, so later tests still reach the server.
		System.setProperty("booking.api", "http://127.0.0.1:1/");
		try {
			open(pastAppointment("is_rebook", "1", "11", "3", "Lash Lift"));
		} finally {
			System.setProperty("booking.api", api);
		}
		assertEquals("Error connecting to the server. Please try again later.", alert());
	}

	@Test
	public void bookPopUpYesBooksTheCurrentValuesAndNoOnlyCloses() {
		signIn("c-agree");
		BookConfirm screen = openFromList("Lash Fill with Maria");
		search(screen, 1, 0);
		// Neutral only closes the dialog. Yes books with whatever the screen holds now, which the
		// server here answers as incomplete.
		screen.showBookPopUp(screen, "Book Online", "Do you agree to the salon's policy?");
		press(BUTTON_NEUTRAL);
		assertEquals("Do you agree to the salon's policy?", alert());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		screen.showBookPopUp(screen, "Book Online", "Do you agree to the salon's policy?");
		press(BUTTON_POSITIVE);
		assertEquals("The booking request is incomplete. ", alert());
	}

	/**
	 * Taps the button to open the date picker, sets the day and confirms with its positive button.
	 */
	static void pickDate(Button button, Calendar day) {
		button.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Works like pickDate for times; the button then shows the picked time, such as 11:00.
	 */
	static void pickTime(Button button, int hour, int minute) {
		button.performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(BUTTON_POSITIVE).performClick();
		idle();
	}
}
