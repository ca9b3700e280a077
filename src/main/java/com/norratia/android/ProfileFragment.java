/*
 * Shows the user's own profile in a WebView by posting the "profile" request with no arguments,
 * and turns clicks on links of the form "kc-<type>://<content>" into fragment changes in the
 * current tab. onAttach keeps the host activity, which the link client later needs for
 * connectivity checks and for replacing the current fragment. onCreateView installs that client
 * before the first load, and reload repeats the same connectivity check and post on the existing
 * WebView.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.Fragment;

/**
 * User profile page
 */
public class ProfileFragment extends WebFragment {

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

        // The client is set before the post so that links on the first loaded page already go
        // through it.
        webView.setWebViewClient(new ProfileLinkClient());

        // When offline only the dialog is shown and nothing is posted, so the WebView stays empty
        // until reload succeeds.
        if (!Connectivity.isConnected(getActivity())) {
        	new NoInternetDialogFragment().show(getActivity().getFragmentManager(), null);
        } else {
        	NorratiaApi.post(webView, "profile");
        }
        
        return v;
	}
	
	public void reload() {
        if (!Connectivity.isConnected(getActivity())) {
        	new NoInternetDialogFragment().show(getActivity().getFragmentManager(), null);
        } else {
        	NorratiaApi.post(webView, "profile");
        }
	}
	
	/* Handle link clicks */
	final class ProfileLinkClient extends WebFragmentClient {
		
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
        	Matcher m = pattern.matcher(url);
        	
            if (m.find() && m.group(1).length() > 0) {
            	Norratia.NorratiaLog.logVerbose("Link of type kc-" + m.group(2) + " clicked.");
            	Norratia.NorratiaLog.logVerbose("  with content " + m.group(3));
            	
            	Fragment kcFragment = null;
            	// Only "player" and "web" targets are checked for a connection, so create, sign-in
            	// and settings pages open even when offline.
            	boolean requiresInternet = false;
            	
            	if (m.group(2).equals("create")) {
            		kcFragment = new CreateProfileFragment();
            	} else if (m.group(2).equals("signin")) {
            		kcFragment = new SignInFragment();
            	} else if (m.group(2).equals("settings")) {
            		kcFragment = new ProfileSettingsFragment();
            	} else if (m.group(2).equals("player")) {
            		requiresInternet = true;
            		try {
            			// The content is URL-decoded, parsed and then serialized again into the
            			// bundle; if decoding or parsing fails, kcFragment stays null and nothing
            			// opens.
            			String content = URLDecoder.decode(m.group(3), "UTF-8");
            			JSONObject json = new JSONObject(content);
            			
            			kcFragment = new PlaylistFragment();
            			Bundle bundle = new Bundle();
            			bundle.putString("jsonString", json.toString());
            			kcFragment.setArguments(bundle);
            			
            		} catch (JSONException e) {
            			Norratia.NorratiaLog.logError("Error parsing json from kc-player link.");
            			e.printStackTrace();
            		} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
            	} else if (m.group(2).equals("web")) {
            		requiresInternet = true;
            		// Group 1 is the path after the first "/api/" up to the "?", and group 2 is
            		// the query string; both must be non-empty.
            		Pattern p = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
                	Matcher w = p.matcher(m.group(3));
            		
                	if (w.find() && w.group(1).length() > 0 && w.group(2).length() > 0) {
                		String apiRequest = w.group(1);
	            		// Any path other than the three known ones keeps the empty key, and a
	            		// target_user still opens a page with it, e.g. "follow/followerlist/" maps
	            		// to "followers".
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
	            			// A pair without "=" or a value yields a one-element array, and a
	            			// "target_user" entry like that is passed over.
	            			String [] arg = kv.split("=");
	            			
	            			// The first target_user with a value wins and is stored without
	            			// URL-decoding, e.g. "a=1&target_user=42" gives targetUser "42".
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
            	}
            	// Unknown link types, failed parsing and web links without a usable target_user
            	// leave kcFragment null, so the click does nothing.
            	if (kcFragment != null) {
                	if (requiresInternet && !Connectivity.isConnected(activity)) {
                    	new NoInternetDialogFragment().show(activity.getFragmentManager(), null);
                	} else {
                		activity.getTabFragmentManager().replaceCurrentFragment(kcFragment);
                	}
            	}
            	
            }
            // Returning true for every URL, kc- or not, means the WebView never navigates by
            // itself.
            return true;
        }
	}
}
