package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Informational only. The neutral button has a null listener, so tapping it just dismisses the
 * dialog.
 */
public final class UnclaimedVideosDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNeutralButton(Norratia.getString("norratiaOk"), null)
               .setTitle(Norratia.getString("norratiaUnclaimedVideos"))
               .setMessage(Norratia.getString("norratiaAnyUnclaimedVideos"));
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
