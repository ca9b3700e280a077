/*
 * Shows another user's profile or follow list in a WebView by posting the request named by the
 * "apiKey" argument with a target_user parameter from the "targetUser" argument; both arguments
 * are set by the link clients. Link clicks are parsed the same way as on the own profile page, but
 * only the "web" and "player" link types open anything, and each replaces the current tab's
 * fragment. onAttach stores the host activity before onCreateView runs, and both onCreateView and
 * reload use it for the connectivity check and dialog.
 */
package com.norratia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.Fragment;

/**
 * User profile page
 */
public class ProfileOtherFragment extends WebFragment {

	private NorratiaActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails unless the hosting activity is a NorratiaActivity.
		this.activity = (NorratiaActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
		// When either key is missing no client is installed and nothing is posted, leaving a blank
		// page.
		if (bundle.containsKey("apiKey") && bundle.containsKey("targetUser")) {
			String apiKey = bundle.getString("apiKey");
			String targetUser = bundle.getString("targetUser");
			
			// Only target_user is sent; the request itself is chosen by apiKey, such as "profile",
			// "following" or "followers".
			ArrayList<NameValuePair> pArgs = new ArrayList<NameValuePair>();
			pArgs.add(new BasicNameValuePair("target_user", targetUser));
			
			webView.setWebViewClient(new ProfileOtherLinkClient());
			
	        if (!Connectivity.isConnected(activity)) {
	        	new NoInternetDialogFragment().show(activity.getFragmentManager(), null);
	        } else {
	        	NorratiaApi.post(webView, apiKey, pArgs);
	        }
		}
        
        return v;
	}
	
	public void reload() {
		// A fresh client is installed on every reload, so links are handled even when onCreateView
		// skipped installing one.
		webView.setWebViewClient(new ProfileOtherLinkClient());
        if (!Connectivity.isConnected(activity)) {
        	new NoInternetDialogFragment().show(activity.getFragmentManager(), null);
        } else {
        	// The reload posts the request and target_user that first loaded this page.
        	ArrayList<NameValuePair> pArgs = new ArrayList<NameValuePair>();
        	pArgs.add(new BasicNameValuePair("target_user", getArguments().getString("targetUser")));
        	NorratiaApi.post(webView, getArguments().getString("apiKey"), pArgs);
        }
	}
	
	/* Handle link clicks */
	final class ProfileOtherLinkClient extends WebFragmentClient {
		
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Group 1 is "kc-<type>://", group 2 the type up to the first "://", and group 3 the
        	// remaining content.
        	Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
        	Matcher m = pattern.matcher(url);
        	
            if (m.find() && m.group(1).length() > 0) {
            	Norratia.NorratiaLog.logVerbose("Link of type kc-" + m.group(2) + " clicked.");
            	Norratia.NorratiaLog.logVerbose("  with content " + m.group(3));
            	
            	Fragment kcFragment = null;
            	
            	if (m.group(2).equals("web")) {
            		// For "host/api/follow/followinglist/?target_user=9", group 1 is
            		// "follow/followinglist/" and group 2 is "target_user=9".
            		Pattern p = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
                	Matcher w = p.matcher(m.group(3));
            		
                	if (w.find() && w.group(1).length() > 0 && w.group(2).length() > 0) {
                		String apiRequest = w.group(1);
	            		// Unrecognized paths keep the empty key, and the new page posts that empty
	            		// key with the target user.
	            		String apiKey = "";
                        if ("profile/".equals(apiRequest)) {
                        	apiKey = "profile";
                        } else if ("follow/followinglist/".equals(apiRequest)) {
                        	apiKey = "following";
                        } else if ("follow/followerlist/".equals(apiRequest)) {
                        	apiKey = "followers";
                        }
                        
	            		String [] pArgs = w.group(2).split("&");
	            		for (String kv : pArgs) {
	            			// A "target_user" pair without a value is passed over.
	            			String [] arg = kv.split("=");
	            			
	            			// Only the first target_user that has a value is used, and its value
	            			// is not URL-decoded.
	            			if ("target_user".equals(arg[0]) && arg.length > 1) {
	            				kcFragment = new ProfileOtherFragment();

	            				Bundle bundle = new Bundle();
	            				bundle.putString("apiKey", apiKey);
	            				bundle.putString("targetUser", arg[1]);
	            				kcFragment.setArguments(bundle);
	            				
	            				break;
	            			}
	            		}
                	}
            		
            		
            	} else if (m.group(2).equals("player")) {
            		try {
            			// A decoding or JSON failure leaves kcFragment null, so the click opens
            			// nothing.
            			String content = URLDecoder.decode(m.group(3), "UTF-8");
            			JSONObject json = new JSONObject(content);
            			
            			kcFragment = new PlaylistFragment();
            			Bundle bundle = new Bundle();
            			bundle.putString("jsonString", json.toString());
            			kcFragment.setArguments(bundle);
            			
            		} catch (JSONException e) {
            			e.printStackTrace();
            		} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
            	} 
            	// Unlike the own profile page, both link types here need a connection, and the
            	// dialog is shown instead of changing the page.
            	if (kcFragment != null) {
                	if (!Connectivity.isConnected(activity)) {
                    	new NoInternetDialogFragment().show(activity.getFragmentManager(), null);
                	} else {
                		activity.getTabFragmentManager().replaceCurrentFragment(kcFragment);
                	}
            	}
            	
            }
            // Every URL is consumed, so the WebView never follows any link itself.
            return true;
        }
	}
}
