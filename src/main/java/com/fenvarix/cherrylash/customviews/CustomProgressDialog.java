/*
 * Adds nothing to ProgressDialog; its one constructor only passes the context on.
 */
package com.fenvarix.cherrylash.customviews;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}
}
