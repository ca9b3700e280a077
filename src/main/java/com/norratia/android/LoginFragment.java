/*
 * Shows an OAuth login page inside the web view inherited from WebFragment and wires it to a
 * Scribe OAuthService built from the fragment arguments. onCreateView builds the service and
 * installs an OAuth 2 or OAuth 1 redirect client depending on the "oauth" argument. If the device
 * is online it inserts a waiting progress bar and loads "loginUrl", and each client removes that
 * bar when a page finishes. If it is offline it shows a no-internet dialog and calls
 * reportClosedWebview, which logs an analytics event and tells the service the attempt failed.
 * onAttach must run before onCreateView so that hostActivity is set when the clients are built.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratia.org.scribe.builder.ServiceBuilder;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

import org.json.JSONObject;

public class LoginFragment extends WebFragment{
    /**
     * Captured in onAttach and handed to whichever redirect client is built, so it must be set
     * before onCreateView runs.
     */
    private Activity hostActivity;
    /**
     * Set only in onCreateView, and only when the arguments hold both "loginUrl" and "oauth";
     * otherwise it stays null.
     */
    private OAuthService oauthService;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.hostActivity = activity;
    }

    /**
     * Adds only progress-bar removal on top of the OAuth 1 redirect handling it inherits.
     */
    final class OAuth1WebViewClient extends OAuth1RedirectClient {
    	OAuth1WebViewClient(String callbackUrl,
                OAuthService service,
                Token requestToken,
                Activity activity){
    		super(callbackUrl,
                  service,
                  requestToken,
                  activity);
    	}
        
        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            // super runs first so the inherited redirect handling still happens; the bar inserted
            // before loadUrl is then removed once a page has loaded.
            WaitingProgressBarMarshal.removeFrom(view);
        }
    }
    
    /**
     * OAuth 2 counterpart of OAuth1WebViewClient, with no request token.
     */
    final class OAuth2WebViewClient extends OAuth2RedirectClient {
        OAuth2WebViewClient(String callbackUrl,
                OAuthService service,
                Activity activity){
            super(callbackUrl,
                  service,
                  activity);
        }
        
        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            WaitingProgressBarMarshal.removeFrom(view);
        }
    }
    
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
		 // Without "loginUrl" no service or client is set up, and the inflated view is returned
		 // unchanged.
		 if (args != null && args.containsKey("loginUrl")){
		    String oauthVersion = args.getString("oauth");
            // If "oauth" is absent, neither client is installed, but the connectivity check and
            // page load below still run.
            if (oauthVersion != null){
                // Any value other than "2", such as "1", takes the OAuth 1 branch.
                if (oauthVersion.equals("2")) {
    	            // Only the OAuth 2 service gets a scope. The same callback URL is also given
    	            // to the client so that it can recognise the redirect.
    	            this.oauthService = new ServiceBuilder()
    	                    .provider((Class)args.getSerializable("class"))
    	                    .apiKey(args.getString("apiKey"))
    	                    .apiSecret(args.getString("apiSecret"))
    	                    .scope(args.getString("scope"))
    	                    .callback(args.getString("callback"))
    	                    .build();
    	            webView.setWebViewClient(new OAuth2WebViewClient(
    	                    args.getString("callback"), 
    	                    oauthService, 
    	                    hostActivity));
                } else {
    	            this.oauthService = new ServiceBuilder()
    	                    .provider((Class)args.getSerializable("class"))
    	                    .apiKey(args.getString("apiKey"))
    	                    .apiSecret(args.getString("apiSecret"))
    	                    .callback(args.getString("callback"))
    	                    .build();
    	            // The OAuth 1 request token arrives serialized in the arguments under "token"
    	            // and is passed on to the client.
    	            Token requestToken = (Token)args.getSerializable("token");
    	            webView.setWebViewClient(new OAuth1WebViewClient(
    	                    args.getString("callback"), 
    	                    oauthService, 
    	                    requestToken,
    	                    hostActivity));
                }
            }
		    // The client is installed before this check, so it is already in place whichever
		    // branch runs.
		    if (!Connectivity.isConnected(getActivity())){
                DialogFragment dialog = new NoInternetDialogFragment();
                dialog.show(getActivity().getFragmentManager(), null);
                // Being offline counts as a closed login, so the service is told of the failure
                // right away.
                reportClosedWebview();
            }else{
                // The bar is inserted before loadUrl so that it is visible while the first page
                // loads.
                WaitingProgressBarMarshal.insertInto(webView);
                webView.loadUrl(args.getString("loginUrl"));
		    }
		 }
		 return view;
	}

    /**
     * Builds the event details, tracks "ShareCredentialsCompleted" as a UI action with Success
     * "No", and then notifies the service of failure when one exists. Any exception from the JSON
     * puts is swallowed, so the event is still tracked with whatever fields were added.
     */
    final void reportClosedWebview() {
        JSONObject details = new JSONObject();
        try {
            details.put("Shared on "+oauthService.getNetworkName(), "Yes");
            details.put("Success", "No");
            details.put("Reason", "Closed webview");
        } catch (Exception e) {
        }
        Norratia.track("ShareCredentialsCompleted", details,
                NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);
        if (oauthService != null) {
            this.oauthService.notifyFailure();
        }
    }

}
