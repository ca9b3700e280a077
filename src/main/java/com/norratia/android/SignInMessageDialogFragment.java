package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;

import lib.ui.app.fragment.BaseDialogFragment;

final class SignInMessageDialogFragment extends BaseDialogFragment {

    private String message = "";

    /**
     * message is shown as is; a null argument replaces the "" default.
     */
    SignInMessageDialogFragment(final String message) {
        this.message = message;
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(Norratia.getString("norratiaSignIn"))
                .setMessage(message)
                .setNeutralButton(Norratia.getString("norratiaOk"), null);
        return builder.create();
    }
}
