/*
 * Sends an OAuth request on a background thread and stores the returned username in shared
 * preferences, under the network name followed by "Username". An unsuccessful response invalidates
 * the service in the auth center. A stored username leads onPostExecute to tell the auth center,
 * on the main thread, that the username changed.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norratia.org.scribe.model.OAuthRequest;
import com.norratia.org.scribe.model.Response;
import com.norratia.org.scribe.oauth.OAuthService;

final class UsernameFetchTask extends AsyncTask<Void,Void,Boolean>{
	private OAuthRequest request;
	private OAuthService service;
	private Response response;
	UsernameFetchTask(OAuthRequest request, OAuthService service){
		this.request=request;
		this.service=service;
	}
	@Override
	protected Boolean doInBackground(Void... params){
		try{
			response = request.send();
		}catch(NullPointerException e){
			Norratia.log.logError("Null request!");
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Stays null when send threw, and this is reported as failure.
		if (response == null){
			return false;
		}
		if (!response.isSuccessful()){
			Norratia.getAuthCenter().invalidateService(service);
			return false;
		}else{
			SharedPreferences preferences=Norratia.getPreferences();
			String networkName =service.getNetworkName();
			// A network named Example gives the key "ExampleUsername".
			String preferenceKey= networkName+"Username";
			String username=service.getUsernameFromResponse(response);
			if (preferenceKey==null || username==null){
				return false;
			}
			Norratia.log.logVerbose("Setting "+preferenceKey+" to "+username+" in shared preferences.");
			preferences
			.edit()
			.putString(preferenceKey, username).apply();
			return true;
		}
	}
	@Override 
	protected void onPostExecute(Boolean result){
		// The auth center is notified only after a username was actually stored.
		if(result){
			Norratia.getAuthCenter().serviceUsernameUpdated(service.getNetworkName());
		}
	}
}
