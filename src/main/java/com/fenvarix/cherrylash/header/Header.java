/*
 * A custom title bar view that inflates its own layout and wires Back to finish a given activity.
 */
package com.fenvarix.cherrylash.header;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvarix.cherrylash.R;

/**
 * The title bar at the top of each screen: Back, the title, and a right-hand text.
 */
public class Header extends LinearLayout {

	TextView back, title, right;

	public Header(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An opaque colour in ARGB form, set before the child views are inflated on top of it.
		setBackgroundColor(0xFF8E1B3A);
		// attachToRoot true adds the inflated views as children of this layout, so the lookups
		// below find them.
		LayoutInflater.from(context).inflate(R.layout.header, this, true);
		back = findViewById(R.id.header_back);
		title = findViewById(R.id.header_title);
		right = findViewById(R.id.header_right);
	}

	/**
	 * Back finishes exactly the activity passed in here.
	 */
	public void setActivityAndTitle(final Activity activity, String text) {
		title.setText(text);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	public TextView getRightTextView() {
		return right;
	}
}
