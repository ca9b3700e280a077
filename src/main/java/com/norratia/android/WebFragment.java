/*
 * Base fragment that inflates a web view from a layout looked up by name and enables JavaScript.
 * When its arguments hold a "url", it loads that page behind a waiting progress bar, or shows the
 * no-internet dialog when offline. Its client removes the bar when a page finishes and keeps the
 * web view from following links.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("ValidFragment")
public class WebFragment extends Fragment {
	
	ClickCorrectWebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_web"), container, false);
		
		// The layout must hold a ClickCorrectWebView with the id webView; otherwise this cast
		// fails.
		webView = (ClickCorrectWebView) view.findViewById(Norratia.getResourceId("id", "webView"));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebFragmentClient());
		webView.setBackgroundColor(Norratia.getColor("norratiaCreateProfileBackground"));
		
		Bundle args = this.getArguments();
		if (args != null && args.containsKey("url")) {
            if (!Connectivity.isConnected(getActivity())) {
                NoInternetDialogFragment connectionDialog = new NoInternetDialogFragment();
                connectionDialog.show(getActivity().getFragmentManager(), null);
            } else {
                // Show a progress bar until the page has finished loading.
                WaitingProgressBarMarshal.insertInto(webView);
                webView.loadUrl(args.getString("url"));
            }
		}
		return view;
	}

	static class WebFragmentClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Removes the bar inserted before loadUrl; this is a no-op when none is present.
            WaitingProgressBarMarshal.removeFrom(view);
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL means tapped links load nothing here; WatchLinkClient
			// overrides this to act on kc- links.
			return true;
		}
	}
}
