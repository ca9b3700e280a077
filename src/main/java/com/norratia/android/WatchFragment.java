package com.norratia.android;

import android.annotation.SuppressLint;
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

@SuppressLint("ValidFragment")
public class WatchFragment extends WebFragment {

    public boolean watching = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Replaces the base client set by WebFragment.onCreateView. WatchLinkClient extends that
        // client, so the progress bar is still removed when a page finishes.
        webView.setWebViewClient(new WatchLinkClient());

        // Only load the watch page if we're actually connected.
        if (Connectivity.isConnected(getActivity())) {
            // The page is loaded through NorratiaApi.post with the "watch" name.
            NorratiaApi.post(webView, "watch");
        }
        return view;
    }

    final class WatchLinkClient extends WebFragment.WebFragmentClient {

        // Captures kc-<type>:// links: group(2) is the link type, group(3) its content.
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Pattern p = Pattern.compile("^(kc-(.*?)://)(.*)");

            Matcher m = p.matcher(url);
            if (m.find()) {
                // check to see what group(1) is, load accordingly
                if (m.group(1).length() > 0) {
                    Norratia.log.logVerbose("Link of type kc-" + m.group(2) + " clicked.");
                    Norratia.log.logVerbose("  with content " + m.group(3));
                    // Only player links act; other kc- types are only logged.
                    if (m.group(2).equals("player")) {
                        if (!Connectivity.isConnected(getActivity())) {
                            NoInternetDialogFragment connectionDialog = new NoInternetDialogFragment();
                            connectionDialog.show(getActivity().getFragmentManager(), null);
                        } else {
                            try {
                                String decodedString;
                                // The link content is URL-encoded JSON. Bad encoding or bad JSON
                                // is printed and ignored. The host activity must be a
                                // NorratiaActivity.
                                decodedString = URLDecoder.decode(m.group(3), "UTF-8");

                                // Parsing and then calling toString means the fragment receives
                                // re-serialized JSON, not the raw decoded text.
                                JSONObject jsonContent = new JSONObject(decodedString);
                                // launch a player with this content
                                PlaylistFragment fragment = new PlaylistFragment();
                                Bundle args = new Bundle();
                                args.putString("jsonString", jsonContent.toString());
                                fragment.setArguments(args);
                                NorratiaActivity activity = (NorratiaActivity) getActivity();
                                // replaceCurrentFragment pushes onto the current tab only when
                                // that tab already shows a fragment.
                                activity.getTabFragmentManager().replaceCurrentFragment(fragment);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // true is returned for every URL, so the web view never navigates by itself, and links
            // that are not kc- links do nothing.
            return true;
        }
    }
}
