/*
 * Stand-in for Stripe's Android SDK (a billing service): card details with the local check
 * that runs before any token is asked for.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

	private String number, cvc;
	private Integer expMonth, expYear;

	public Card(String number, Integer expMonth, Integer expYear, String cvc) {
		this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.cvc = cvc == null ? "" : cvc.trim();
	}

	/**
	 * Luhn-valid 13 to 19 digit number, month 1 to 12, expiry not past (a two-digit year is
	 * taken as 20yy) and a 3 or 4 digit CVC.
	 */
	public boolean validateCard() {
		return validateNumber() && validateExpiry() && cvc.matches("\\d{3,4}");
	}

	boolean validateNumber() {
		if (!number.matches("\\d{13,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	boolean validateExpiry() {
		if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12)
			return false;
		int year = expYear < 100 ? 2000 + expYear : expYear;
		Calendar now = Calendar.getInstance();
		int thisYear = now.get(Calendar.YEAR);
		return year > thisYear || (year == thisYear && expMonth >= now.get(Calendar.MONTH) + 1);
	}
}
