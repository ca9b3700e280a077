/*
 * Shows a one-button success notice after an email or password change, with the message chosen by
 * the opening fragment's credential type; pressing OK clears that fragment's text fields.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ChangeCredsDialog extends DialogFragment {
  private ChangeCredsFragment fragment;

  /**
   * Android needs a public no-argument constructor to re-create a fragment; such an instance has
   * no fragment and closes in onCreate.
   */
  public ChangeCredsDialog() {
  }

  ChangeCredsDialog(ChangeCredsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Restored by the system without its fragment: there is nothing to report, so it closes.
      if (fragment == null) {
        setShowsDialog(false);
        dismiss();
      }
    }

  @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
      String title = Norratia.getString("norratiaSuccess");
      String text = "";
      // For any type other than EMAIL or PASSWORD the message stays empty.
      switch (fragment.credType) {
        case EMAIL:
          text = Norratia.getString("norratiaSuccessfullyChangedEmail");
          break;
        case PASSWORD:
          text = Norratia.getString("norratiaSuccessfullyChangedPassword");
          break;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setNeutralButton(Norratia.getString("norratiaOk"), new DialogInterface.OnClickListener() {
        @Override
          public void onClick(DialogInterface dialog, int id) {
            fragment.clearEditTexts();
          }
      })
        .setTitle(title)
        .setMessage(text);

      return builder.create();
    }

}
