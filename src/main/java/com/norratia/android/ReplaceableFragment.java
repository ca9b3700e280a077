/*
 * Holds the root of one tab. It creates an empty full-size FrameLayout, picks WatchFragment or
 * ProfileFragment from the "type" argument, and gives the container that type's fixed id. It then
 * asks the activity's tab fragment manager to add the root fragment into that container under the
 * matching tab index. Missing arguments or an unknown type return the empty container.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ValidFragment")
public class ReplaceableFragment extends Fragment {

	/**
	 * Values accepted for the "type" argument.
	 */
	public static final int WATCH_VIEW = 0;
	public static final int PROFILE_VIEW = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout f = new FrameLayout(getActivity());
		f.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Declared as WebFragment, so both root fragments assigned below must be WebFragment
		// subclasses.
		WebFragment rootFragment = null;
		
		/*
		 * Get arguments.
		 */
		Bundle arguments = getArguments();
		int type = -1;
		// With no arguments set, getArguments returns null, getInt throws, and the empty container
		// is returned.
		try {
			type = arguments.getInt("type", -1);
		} catch(NullPointerException e) {
			Norratia.NorratiaLog.logError("No arguments given to ReplaceableFragment!");
			e.printStackTrace();
			return f;
		}
		
		int tabIndex = -1;
				
		switch(type) {
			case WATCH_VIEW:
				rootFragment = new WatchFragment();
				tabIndex = NorratiaActivity.keyTabIndex.get(NorratiaActivity.watchKey);
				// The id must be set before f.getId() is read for addFragment, which places the
				// root fragment in this container.
				f.setId(129467712);
				break;
			case PROFILE_VIEW:
				rootFragment = new ProfileFragment();
				tabIndex = NorratiaActivity.keyTabIndex.get(NorratiaActivity.profileKey);
				f.setId(104870518);
				break;
			default:
				Norratia.NorratiaLog.logError("Error: invalid initial fragment type.");
				return f;
		}
		((NorratiaActivity)getActivity()).getTabFragmentManager().addFragment(f.getId(), rootFragment, tabIndex);
		return f;
	}
}
