/*
 * Builds the alert dialog that reports the result of a password-reset request, using the JSON
 * reply passed in at construction. The title and message depend on whether the reply holds an
 * error code, an ok key, or neither. Only a successful reply gives the OK button an action: it
 * goes back through the tab fragment manager of the activity that owns the given fragment.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForgotPasswordDialog extends DialogFragment {
	
	ForgotPasswordFragment fragment;
	private JSONObject json;
	/**
	 * Both are kept by reference; fragment is used only by the OK button of a success dialog.
	 */
	ForgotPasswordDialog(JSONObject json, ForgotPasswordFragment fragment) {
		this.json = json;
		this.fragment = fragment;
	}
	
	
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = "";
		String message = "";

		boolean hasOk = false;

		// error_code is checked first, so a reply that holds both keys shows as a failure. Code 11
		// means no account and code 13 means email not sent; any other code sets only a title and
		// leaves the message empty.
		if (json.has("error_code")) {
			try{
				int errorCode = json.getInt("error_code");
				switch(errorCode) {
				case 11:
					title = Norratia.getString("norratiaNoAccountFound");
					message = Norratia.getString("norratiaSorryMatchingAccounts");
					break;
				case 13:
					title = Norratia.getString("norratiaEmailNotSent");
					message = Norratia.getString("norratiaAnotherPasswordReset");
					break;
				default:
					Norratia.NorratiaLog.logError("Unknown error code in reset password dialog.");
					title = Norratia.getString("norratiaEmailNotSent");
				}
			} catch (JSONException e) {
				Norratia.NorratiaLog.logError("Error parsing error code in json returned from reset password task.");
				e.printStackTrace();
			}
		} else if (json.has("ok")) {
				title = Norratia.getString("norratiaEmailSent");
				message = Norratia.getString("norratiaWeveEmailedYou");
				hasOk = true;
		} else {
			title = Norratia.getString("norratiaEmailNotSent");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// With a null listener, OK only dismisses the dialog and the user stays on the reset
		// screen.
		if (hasOk) {
			builder.setNeutralButton(Norratia.getString("norratiaOk"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					fragment.activity.getTabFragmentManager().back();
					return;
				}
			});
		} else {
			builder.setNeutralButton(Norratia.getString("norratiaOk"), null);
		}
		builder.setTitle(title)
			.setMessage(message);

		return builder.create();
	}
	
}
