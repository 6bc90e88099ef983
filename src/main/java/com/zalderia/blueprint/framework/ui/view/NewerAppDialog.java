/*
 * Shows a non-cancelable yes/no prompt about switching to the new app version. Yes calls
 * switchToNewVersion on the presenter of page when that field is set, otherwise on the hosting
 * activity's presenter if it is a CordovaAppActivity, and otherwise does nothing; No only closes
 * the dialog.
 */
package com.zalderia.blueprint.framework.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zalderia.blueprint.framework.R;
import com.zalderia.blueprint.framework.ui.activity.CordovaAppActivity;
import com.zalderia.blueprint.framework.ui.activity.ICordovaAppPage;

public class NewerAppDialog extends DialogFragment {

	public ICordovaAppPage page;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.bp_app_upgrade_complete_switch_new_ver);
		builder.setCancelable(false);
		setCancelable(false); // the fragment sets its own flag on the dialog when it starts
		builder.setPositiveButton(R.string.bp_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (page!=null) {
					page.getPresenter().switchToNewVersion();
				}
				else {
					// page is a plain field, so a fragment re-created by the system comes back
					// with it null and reaches this fallback.
					Activity activity = getActivity();
					if (activity instanceof CordovaAppActivity) {
						CordovaAppActivity cordovaAppActivity = (CordovaAppActivity) activity;
						cordovaAppActivity.getPresenter().switchToNewVersion();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.bp_no, null);
		return builder.create();
	}

}
