/*
 * Builds in code a screen that edits the debug settings kept by BpDebugUtil: a single-line address
 * field and a switch, both filled when the screen is created. Saving writes both values and closes
 * the screen. Clearing removes only the stored address, does so at once, and leaves the screen
 * open. The userId extra is only shown in the title; the values are read and written without it.
 */
package com.zalderia.blueprint.framework.debug;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.util.UIUtil;

/**
 * Debug settings of one user: the debug address ("app_url", loaded by every app page instead of
 * the app's home page) and the web view debugging switch. Extras: userId, optional isDebug (the
 * switch's initial state).
 */
public class DebugActivity extends Activity {

	public String userId;
	public EditText urlEdit;
	public CheckBox debugBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getIntent().getStringExtra("userId");
		setTitle(getString(R.string.bp_debug_title, userId));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 density-independent pixels to pixels, for example 32 on a screen of density
		// 2.0.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView titleView = new TextView(this);
		titleView.setText(getString(R.string.bp_debug_title, userId));
		layout.addView(titleView, wrap());

		urlEdit = new EditText(this);
		urlEdit.setHint(R.string.bp_debug_url_hint);
		urlEdit.setSingleLine(true);
		urlEdit.setText(BpDebugUtil.getDebugUrl());
		layout.addView(urlEdit, match());

		debugBox = new CheckBox(this);
		debugBox.setText(R.string.bp_debug_switch);
		// An isDebug extra only sets the switch's starting state. Nothing is stored until save,
		// which then writes whatever the switch shows.
		debugBox.setChecked(getIntent().hasExtra("isDebug")
				? getIntent().getBooleanExtra("isDebug", false) : BpDebugUtil.isDebug());
		layout.addView(debugBox, wrap());

		Button saveButton = new Button(this);
		saveButton.setText(R.string.bp_debug_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		layout.addView(saveButton, match());

		Button clearButton = new Button(this);
		clearButton.setText(R.string.bp_debug_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves the stored debug switch as it is; only the address is removed.
				urlEdit.setText("");
				BpDebugUtil.setDebugUrl(null);
			}
		});
		layout.addView(clearButton, match());

		setContentView(layout);
	}

	public void save() {
		// The text is passed on as typed. BpDebugUtil trims it and removes the address when it is
		// blank, so saving an empty field also clears the address.
		BpDebugUtil.setDebugUrl(urlEdit.getText().toString());
		BpDebugUtil.setDebug(debugBox.isChecked());
		UIUtil.showToastRes(R.string.bp_debug_saved);
		finish();
	}

	/**
	 * Also used by DebugAuthActivity for its message and buttons.
	 */
	public static LinearLayout.LayoutParams match() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static LinearLayout.LayoutParams wrap() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
