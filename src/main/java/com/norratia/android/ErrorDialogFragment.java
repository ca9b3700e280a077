package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import android.support.v4.app.DialogFragment;

/**
 * Tells the user of an error: a title, a message and one OK button.
 */
@SuppressLint("ValidFragment")
final class ErrorDialogFragment extends DialogFragment {

	private String title;
	private String message;

	ErrorDialogFragment(String title, String message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setMessage(message)
				.setNeutralButton(Norratia.getString("norratiaOk"), null);
		return builder.create();
	}
}
