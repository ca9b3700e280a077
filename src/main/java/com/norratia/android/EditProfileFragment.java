/*
 * Shows the edit-profile screen, where two rows each open a ChangeCredsFragment inside the current
 * tab, one for changing the email and one for the password. The Bundle argument "credType" selects
 * the mode. onAttach stores the host activity before onCreateView sets the click handlers that use
 * it.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class EditProfileFragment extends Fragment {
	private View view;
    NorratiaActivity activity;
	
	/**
	 * Fragments need a public no-argument constructor so the system can re-create them, which is
	 * why data is passed with setArguments instead.
	 */
	public EditProfileFragment() {
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // The cast fails if the host activity is not a NorratiaActivity; the click handlers rely on
        // it for tab navigation.
        this.activity = (NorratiaActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layouts and view ids are looked up by name at runtime through Norratia.getResourceId
		// rather than through generated R constants.
		view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_edit_profile"), container, false);
		
		LinearLayout changeEmail = (LinearLayout) view.findViewById(Norratia.getResourceId("id", "changeEmailLayout"));
		changeEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment changeEmailFragment = new ChangeCredsFragment();
				Bundle args = new Bundle();
				// The enum is stored in the arguments Bundle as a Serializable under "credType";
				// the password row below uses the same key with PASSWORD.
				args.putSerializable("credType", ChangeCredsFragment.CredType.EMAIL);
				changeEmailFragment.setArguments(args);
		        // Navigation goes through the host activity's tab fragment manager, so the edit
		        // screen is swapped out within the current tab instead of a new activity being
		        // started.
		        activity.getTabFragmentManager().replaceCurrentFragment(changeEmailFragment);
			}
		});
		
		LinearLayout changePassword = (LinearLayout) view.findViewById(Norratia.getResourceId("id", "changePasswordLayout"));
		changePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment changePasswordFragment = new ChangeCredsFragment();
				Bundle args = new Bundle();
				args.putSerializable("credType", ChangeCredsFragment.CredType.PASSWORD);
				changePasswordFragment.setArguments(args);
		        activity.getTabFragmentManager().replaceCurrentFragment(changePasswordFragment);
			}
		});
		
        return view;
	}
}
