/*
 * Shows a confirmation screen naming the address an app would be loaded from, then either forwards
 * the launch or closes. onCreate keeps the incoming extras in launchExtras, and allow passes them
 * on unchanged to CordovaAppActivity, so the app screen receives exactly what this screen was
 * started with.
 */
package com.zalderia.blueprint.framework.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppActivity;

/**
 * Asks the user before an app is opened from an address (appAddress / debugUrl) instead of an
 * installed package. Allowing opens CordovaAppActivity with the same extras (userId,
 * appIdWithDomainServer, appExtraData, appAddress, debugUrl); cancelling just closes.
 */
public class DebugAuthActivity extends Activity {

	public Bundle launchExtras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchExtras = getIntent().getExtras();
		// debugUrl takes precedence over appAddress. When both are set, the message shows
		// debugUrl, and appAddress is only read when debugUrl is empty.
		String address = launchExtras == null ? null : launchExtras.getString("debugUrl");
		if (TextUtils.isEmpty(address) && launchExtras != null) {
			address = launchExtras.getString("appAddress");
		}
		// With no address in either extra, the screen closes before showing anything. A non-empty
		// address also implies the extras were not null, so allow never forwards a null bundle.
		if (TextUtils.isEmpty(address)) {
			finish();
			return;
		}
		setTitle(R.string.bp_debug_auth_title);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView messageView = new TextView(this);
		messageView.setText(getString(R.string.bp_debug_auth_message, address));
		layout.addView(messageView, DebugActivity.wrap());

		Button allowButton = new Button(this);
		allowButton.setText(R.string.bp_debug_auth_allow);
		allowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allow();
			}
		});
		layout.addView(allowButton, DebugActivity.match());

		Button denyButton = new Button(this);
		denyButton.setText(R.string.bp_debug_auth_deny);
		denyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(denyButton, DebugActivity.match());

		setContentView(layout);
	}

	public void allow() {
		Intent intent = new Intent(this, CordovaAppActivity.class);
		// All extras travel unchanged, including both addresses, userId and appExtraData.
		intent.putExtras(launchExtras);
		startActivity(intent);
		finish();
	}
}
