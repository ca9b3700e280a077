/*
 * Builds an alert titled with the sign-in string, showing the constructor's message and one OK
 * button that only dismisses it.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import android.support.v4.app.DialogFragment;

final class SignInMessageDialogFragment extends DialogFragment {

    private String message = "";

    SignInMessageDialogFragment(final String message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(Norratia.getString("norratiaSignIn"))
                .setMessage(message)
                .setNeutralButton(Norratia.getString("norratiaOk"), null);
        // create() builds the dialog without showing it; DialogFragment handles showing.
        return builder.create();
    }
}
