/*
 * Activity that plays a single video. It fills a vertical LinearLayout with a ReplayFragment whose
 * "jsonString" argument holds the title, video_url and video_id intent extras. It records whether
 * back was pressed, which ReplayFragment reads when a video ends.
 */
package com.norratia.android;

import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayActivity extends FragmentActivity{
	
	private PlayerFragment fragment;
	private boolean backPressed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setId(1234321);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// On recreation the fragment manager restores the existing fragment, so adding another
		// here would stack a duplicate; the fragment field then stays null unless setFragment is
		// called.
		if (savedInstanceState != null) {
			return;
		}
		
		Bundle args = getIntent().getExtras();
		JSONObject json = new JSONObject();
		try {
			// Missing extras become empty strings rather than absent keys.
			json.put("title", args.getString("title", ""));
			json.put("video_url", args.getString("video_url", ""));
			json.put("video_id", args.getString("video_id", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle vars = new Bundle();
		vars.putString("jsonString", json.toString());
		
		fragment = new ReplayFragment();
		fragment.setArguments(vars);
		
		getSupportFragmentManager().beginTransaction()
		.add(layout.getId(), fragment)
		.commit();
	}
	
	public void setFragment(PlayerFragment fragment) {
		this.fragment = fragment;
	}
		
	public boolean getBackPressed(){
		return backPressed;
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Set after super.onBackPressed, so ReplayFragment sees true and does not call
		// onBackPressed a second time.
		backPressed = true;
	}
}
