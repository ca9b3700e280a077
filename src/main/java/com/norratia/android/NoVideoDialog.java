package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shown by showView when there is no complete recording.
 */
public final class NoVideoDialog extends DialogFragment {
    private final String message;

    NoVideoDialog(String message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNeutralButton(Norratia.getString("norratiaOk"), null)
                .create();
    }
}
