/*
 * Starts a dialog-only activity from any context and keeps the given message on screen until its
 * one button is pressed. showAlertDialog packs the message and the cancelable flag into the
 * intent's extras, and onCreate reads them back to build the dialog.
 */
package com.privofen.appsealing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

// The ":alert_dialog" process's activity: shows a report's message in a dialog whose one button
// closes it.
public class AppSealingAlertDialog extends Activity {
	private static final String EXTRA_MESSAGE = "message";
	private static final String EXTRA_CANCELABLE = "cancelable";

	static void showAlertDialog(Context context, int type, String message, boolean cancelable) {
		Intent intent = new Intent(context, AppSealingAlertDialog.class);
		// Needed to start an activity from a context that is not an Activity, such as the
		// application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_CANCELABLE, cancelable);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setMessage(getIntent().getStringExtra(EXTRA_MESSAGE))
				.setCancelable(getIntent().getBooleanExtra(EXTRA_CANCELABLE, false))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Finishing the activity also ends the dialog it owns.
						finish();
					}
				})
				.show();
	}
}
