/*
 * Keeps at most one progress dialog in a static field; creating a new one dismisses the previous
 * first.
 */
package com.torritor.syshop.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog {

	private static ProgressDialog dialog;

	public static void createDialog(Context context, String message) {
		stopProgressDialog();
		dialog = ProgressDialog.show(context, null, message);
	}

	public static void stopProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			// Cleared so a second stop call does nothing.
			dialog = null;
		}
	}
}
