/*
 * Stand-in for Stripe's Android SDK (a billing service, not rebuilt here). It issues no card
 * tokens: every request answers unpaid through onError.
 */
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Card;

public class Stripe {

	public Stripe(Context context, String publishableKey) {
	}

	public void createToken(Card card, TokenCallback callback) {
		callback.onError(new Exception("Card payments are not available: no token was issued."));
	}
}
