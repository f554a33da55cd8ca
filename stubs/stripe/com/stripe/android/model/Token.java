/*
 * Stand-in for Stripe's Android SDK (a billing service): a card token.
 */
package com.stripe.android.model;

public class Token {

	private String id;

	public Token(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
