/*
 * Sends a video share request on a background thread and reports the outcome once through
 * Norratia.notifyVideoSharedTo. An unsuccessful server response also tracks a "ShareFailed"
 * sharing event and invalidates the service before reporting failure. No work happens in
 * onPostExecute; every notification is made from doInBackground.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.OAuthRequest;
import com.norratia.org.scribe.model.Response;
import com.norratia.org.scribe.oauth.OAuthService;

import org.json.JSONObject;

final class VideoShareTask extends AsyncTask<Void, Void, Void>{
	private OAuthRequest request;
	private Response response;
	private OAuthService service;
	private String videoId;
	VideoShareTask(OAuthRequest request, OAuthService service, String videoId){
		this.request=request;
		this.service=service;
		this.videoId=videoId;
	}
	@Override
	protected Void doInBackground(Void... v){
		try{
			response = request.send();
		}catch(Exception e){
			e.printStackTrace();
		}
		// A request that threw or returned nothing is reported as failed, without the analytics
		// event or invalidation.
		if (response == null){
			Norratia.notifyVideoSharedTo(videoId,
				     service.getNetworkName(), 
				     false);
			return null;
		}
		if (!response.isSuccessful()){
			JSONObject details= new JSONObject();
                        // Exceptions from the JSON puts are swallowed, so the failure event is
                        // still tracked with whichever fields were added.
                        try{
          			details.put("Shared On", service.getNetworkName());
				details.put("Video Id",videoId);
				details.put("Reason", "Server Error");
                        }catch(Exception e){

                        }
			Norratia.track("ShareFailed", details,
				     NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
			Norratia.getAuthCenter().invalidateService(service);
			Norratia.notifyVideoSharedTo(videoId,
				     service.getNetworkName(), 
				     false);
		} else{
			Norratia.notifyVideoSharedTo(videoId,
				     service.getNetworkName(), 
				     true);
		}
		return null;
		
	}
}
