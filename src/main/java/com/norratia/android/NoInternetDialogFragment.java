/*
 * Builds an alert saying an internet connection is required, with all text taken from
 * Norratia.getString and a single OK button that has no listener and just dismisses the dialog.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public final class NoInternetDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Norratia.getString("norratiaNoInternet"))
				.setMessage(Norratia.getString("norratiaRequiresInternet"))
				.setNeutralButton(Norratia.getString("norratiaOk"), null);
		return builder.create();
	}
	
}
