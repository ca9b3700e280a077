/*
 * Plays one video inside a ReplayActivity. It reads the title, URL and id from jsonData and sets
 * up the controller without a title or fullscreen toggle. When the video ends, it leaves through
 * the activity's back handling unless back was already pressed.
 */
package com.norratia.android;

import android.view.View;

import org.json.JSONException;

public class ReplayFragment extends PlayerFragment {
	
	protected boolean initPlayerAndIntermediateBottom() {
		currVideoIndex = -1;
		numVideosInPlaylist = 0;
		try {
			currVideoTitle = jsonData.getString("title");
			currVideoUrl = jsonData.getString("video_url");
			currVideoId = jsonData.getString("video_id");
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key shows an error dialog, and returning false stops player setup.
			new ErrorDialogFragment("No Video Available", "That video can't be loaded right now.").show(getActivity().getSupportFragmentManager(), "");
			return false;
		}
		/*
		 * Configure the controller.
		 */
		
		controllerView.setVideoTitle(currVideoTitle);
		controllerView.setIncludeTitle(false);
		controllerView.disableToggleFullscreen();
		
		intermediateBottom.setVisibility(View.GONE);
		return true;
	}
	
	protected void handleVideoCompletion() {
		// This cast requires the host to be a ReplayActivity.
		ReplayActivity act = (ReplayActivity)getActivity();
		if (!act.getBackPressed()) {
			act.onBackPressed();
		}
	}
}
