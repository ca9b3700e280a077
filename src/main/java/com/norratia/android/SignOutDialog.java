/*
 * Asks the user to confirm signing out of one named provider. On confirmation, it calls the
 * matching logout on the auth center for three provider names and the opening fragment's logout
 * for the fourth.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public final class SignOutDialog extends DialogFragment {
  private String provider;
  private ProfileSettingsFragment fragment;

  /**
   * Android needs a public no-argument constructor to re-create a fragment; such an instance has a
   * null provider and closes in onCreate.
   */
  public SignOutDialog() {
  }

  SignOutDialog(String provider, ProfileSettingsFragment fragment) {
    this.provider = provider;
    this.fragment = fragment;
  }

  @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Restored by the system without its provider: there is nothing to confirm, so it closes.
      if (provider == null) {
        setShowsDialog(false);
        dismiss();
      }
    }

  @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
      // The key is built from the name, e.g. "Twitter" gives "norratiaConfirmTwitterSignOut".
      String title = Norratia.getString("norratiaConfirm" + provider + "SignOut");
      String text = Norratia.getString("norratiaAreYouSure");

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setPositiveButton(Norratia.getString("norratiaSignOut"), new DialogInterface.OnClickListener() {
        @Override
          public void onClick(DialogInterface dialog, int id) {
            // Names are compared exactly and case-sensitively; any other name does nothing, though
            // the dialog still closes as alert-dialog buttons do.
            if (provider.equals("Facebook")) {
              Norratia.getAuthCenter().facebookLogout();
            } else if (provider.equals("Twitter")) {
              Norratia.getAuthCenter().twitterLogout();
            } else if (provider.equals("YouTube")) {
              Norratia.getAuthCenter().youtubeLogout();
            } else if (provider.equals("Norratia")) {
              fragment.norratiaLogout();
            }
          }
      })
        .setNegativeButton(android.R.string.cancel, null)
        .setTitle(title)
        .setMessage(text);

      return builder.create();
    }

}
