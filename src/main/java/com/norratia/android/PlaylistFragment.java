/*
 * Plays either one video or a playlist described by jsonData, and shows an HTML panel for the
 * current video below the player. The hook reads the current title, URL and id either from a
 * "videos" array at "start_pos" or from top-level keys. For playlists it also wires the prev and
 * next buttons, and in both cases it posts the video id to load the panel. prevVideo and nextVideo
 * move the index and reload the player and panel through loadCurrentVideo. When a playlist video
 * finishes, playback advances, and moving past the last video goes back. PlaylistWebClient catches
 * every link in the panel and turns kc- links into profile navigation or a sign-in prompt.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SetJavaScriptEnabled" })
public class PlaylistFragment extends PlayerFragment
{
    // Set in onAttach by casting the host, so the host must be a NorratiaActivity. It is used for
    // connectivity checks, dialogs and tab navigation.
    NorratiaActivity norratiaActivity;
    
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.norratiaActivity = (NorratiaActivity)activity;
    }
    
    // Returns false only when a required JSON key is missing or start_pos lies outside the array;
    // onCreateView then skips setting a data source. A single video is marked with index -1 and a
    // count of 0.
    @Override
    protected boolean initPlayerAndIntermediateBottom() {
        try {
            if (this.jsonData.has("videos")) {
                this.currVideoIndex = this.jsonData.getInt("start_pos");
                this.numVideosInPlaylist = this.jsonData.getJSONArray("videos").length();
                final JSONObject jsonObject = this.jsonData.getJSONArray("videos").getJSONObject(this.currVideoIndex);
                this.currVideoTitle = jsonObject.getString("title");
                this.currVideoUrl = jsonObject.getString("video_url");
                this.currVideoId = jsonObject.getString("video_id");
                // The prev and next buttons are wired only for playlists.
                this.controllerView.setPrevNextListeners(new View.OnClickListener() {
                    public final void onClick(final View view) {
                        PlaylistFragment.this.prevVideo();
                    }
                }, new View.OnClickListener() {
                    public final void onClick(final View view) {
                        PlaylistFragment.this.nextVideo();
                    }
                });
            }
            else {
                this.currVideoIndex = -1;
                this.numVideosInPlaylist = 0;
                this.currVideoTitle = this.jsonData.getString("title");
                this.currVideoUrl = this.jsonData.getString("video_url");
                this.currVideoId = this.jsonData.getString("video_id");
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            new ErrorDialogFragment("No Video Available", "That video can't be loaded right now.").show(this.getActivity().getSupportFragmentManager(), "");
            return false;
        }
        if (this.jsonData.has("videos")) {
            // Example: title "Intro" at index 2 of 5 videos gives "Intro - 3/5", because the index
            // is shown one-based.
            this.controllerView.setVideoTitle(this.currVideoTitle + " - " + (this.currVideoIndex + 1) + "/" + this.numVideosInPlaylist);
        }
        else {
            this.controllerView.setVideoTitle(this.currVideoTitle);
        }
        // The controller leaves the title out in the embedded layout; setFullScreen turns it back
        // on.
        this.controllerView.setIncludeTitle(false);
        this.player.disableFullScreen(false);
        this.intermediateBottom = (ClickCorrectWebView)this.rootView.findViewById(Norratia.getResourceId("id", "intermediateBottom"));
        this.intermediateBottom.setWebViewClient(new PlaylistWebClient());
        this.intermediateBottom.getSettings().setJavaScriptEnabled(true);
        this.intermediateBottom.setVisibility(View.VISIBLE);
        this.intermediateBottom.installLayoutListener();
        // When offline, only a dialog is shown and the panel stays empty. True is still returned,
        // so the player source is set anyway.
        if (!Connectivity.isConnected(this.norratiaActivity)) {
            new NoInternetDialogFragment().show(this.norratiaActivity.getFragmentManager(), null);
        }
        else {
            final ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("video_id", this.currVideoId));
            // Posts video_id under the "intermediateBottom" key into the panel web view, so the
            // panel matches the current video.
            NorratiaApi.post(this.intermediateBottom, "intermediateBottom", list);
        }
        return true;
    }
    
    public void onStart() {
        super.onStart();
        Norratia.log.logVerbose("PlaylistFragment.onStart()");
    }
    
    public void onResume() {
        super.onResume();
        Norratia.log.logVerbose("PlaylistFragment.onResume()");
    }
    
    // Full screen hides the panel and lets the video container fill its parent. Otherwise the
    // container gets height 0 and weight 3, so the LinearLayout sizes it by weight against its
    // siblings.
    @Override
    protected void setFullScreen(final boolean fullScreen) {
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        if (fullScreen) {
            this.intermediateBottom.setVisibility(View.GONE);
            this.getControllerView().setIncludeTitle(true);
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        else {
            this.intermediateBottom.setVisibility(View.VISIBLE);
            this.getControllerView().setIncludeTitle(false);
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = 0;
            layoutParams.weight = 3.0f;
        }
        this.getVideoSurfaceContainer().setLayoutParams(layoutParams);
    }
    
    @Override
    protected void handleVideoCompletion() {
        if (this.jsonData.has("videos")) {
            this.nextVideo();
        }
        else {
            this.controllerView.show(0);
        }
    }
    
    // Does nothing at index 0, and also for a single video, whose index is -1.
    public synchronized void prevVideo() {
        if (this.currVideoIndex > 0) {
            --this.currVideoIndex;
            this.loadCurrentVideo();
        }
    }
    
    // Example with 3 videos: from index 1 it moves to 2. At index 2 the check 2 < 2 fails and the
    // host's back action runs. It is synchronized with prevVideo, so two clicks cannot interleave
    // their index changes.
    public synchronized void nextVideo() {
        if (this.currVideoIndex < this.numVideosInPlaylist - 1) {
            ++this.currVideoIndex;
            this.loadCurrentVideo();
        }
        else {
            this.getActivity().onBackPressed();
        }
    }
    
    // When offline or the entry is incomplete, only the dialog is shown. The index has already
    // changed but the old video keeps playing.
    private void loadCurrentVideo() {
        if (!Connectivity.isConnected(this.norratiaActivity)) {
            new NoInternetDialogFragment().show(this.norratiaActivity.getFragmentManager(), null);
            return;
        }
        try {
            // Each lookup re-reads the array entry. A JSONException partway through leaves these
            // fields partly updated.
            this.currVideoTitle = this.jsonData.getJSONArray("videos").getJSONObject(this.currVideoIndex).getString("title");
            this.currVideoUrl = this.jsonData.getJSONArray("videos").getJSONObject(this.currVideoIndex).getString("video_url");
            this.currVideoId = this.jsonData.getJSONArray("videos").getJSONObject(this.currVideoIndex).getString("video_id");
            Norratia.log.logVerbose("  playing video...");
            Norratia.log.logVerbose("    index: " + this.currVideoIndex);
            Norratia.log.logVerbose("    title: " + this.currVideoTitle);
            Norratia.log.logVerbose("    url: " + this.currVideoUrl);
            Norratia.log.logVerbose("    id: " + this.currVideoId);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            new ErrorDialogFragment("No Video Available", "That video can't be loaded right now.").show(this.getActivity().getSupportFragmentManager(), "");
            return;
        }
        try {
            // Controller messages are cleared and the player is reset before the new source is set
            // and prepared.
            this.controllerView.removeHandlerMessages();
            this.player.reset();
            this.player.setDataSource(this.currVideoUrl);
            this.player.prepareAsync();
        }
        catch (IOException ex) {
            // After a read error, the title and panel below are still updated for the new index.
            ex.printStackTrace();
            new ErrorDialogFragment("Media Player Error", "The video data could not be read.").show(this.getActivity().getSupportFragmentManager(), "");
        }
        this.controllerView.setVideoTitle(this.currVideoTitle + " - " + (this.currVideoIndex + 1) + "/" + this.numVideosInPlaylist);
        final ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("video_id", this.currVideoId));
        NorratiaApi.post(this.intermediateBottom, "intermediateBottom", list);
    }
    
    // Intercepts navigation in the panel web view.
    final class PlaylistWebClient extends WebFragment.WebFragmentClient
    {
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            final Matcher matcher = Pattern.compile("^(kc-(.*?)://)(.*)").matcher(url);
            if (matcher.find() && matcher.group(1).length() > 0) {
                Norratia.log.logVerbose("Link of type kc-" + matcher.group(2) + " clicked.");
                Norratia.log.logVerbose("  with content " + matcher.group(3));
                Fragment targetFragment = null;
                if (matcher.group(2).equals("web")) {
                    // Group 1 is the path between the first "/api/" and the first "?", and group 2
                    // is the query. The example above gives "profile/" and "target_user=42".
                    final Matcher apiMatcher = Pattern.compile("^.*?/api/(.*?)\\?(.*)").matcher(matcher.group(3));
                    if (apiMatcher.find() && apiMatcher.group(1).length() > 0 && apiMatcher.group(2).length() > 0) {
                        final String path = apiMatcher.group(1);
                        String apiKey = "";
                        // Paths other than these three leave apiKey empty but still open the
                        // profile screen if a target_user is present.
                        if ("profile/".equals(path)) {
                            apiKey = "profile";
                        }
                        else if ("follow/followinglist/".equals(path)) {
                            apiKey = "following";
                        }
                        else if ("follow/followerlist/".equals(path)) {
                            apiKey = "followers";
                        }
                        // The value is used as split, without URL decoding. For "target_user=a=b",
                        // only "a" is kept.
                        for (final String param : apiMatcher.group(2).split("&")) {
                            // A target_user with no value is passed over. Only the first target_user
                            // is used.
                            final String[] keyValue = param.split("=");
                            if ("target_user".equals(keyValue[0]) && keyValue.length > 1) {
                                targetFragment = new ProfileOtherFragment();
                                final Bundle arguments = new Bundle();
                                arguments.putString("apiKey", apiKey);
                                arguments.putString("targetUser", keyValue[1]);
                                targetFragment.setArguments(arguments);
                                break;
                            }
                        }
                    }
                }
                else if (matcher.group(2).equals("require-signin")) {
                    // The rest of the link is URL-decoded and passed to the sign-in dialog.
                    new SignInMessageDialogFragment(Uri.decode(matcher.group(3))).show(PlaylistFragment.this.norratiaActivity.getSupportFragmentManager(), null);
                }
                // The player is paused before navigating. When offline, the dialog replaces
                // navigation and the paused player stays on this screen.
                if (targetFragment != null) {
                    if (PlaylistFragment.this.player.canPause()) {
                        PlaylistFragment.this.player.pause();
                    }
                    if (!Connectivity.isConnected(PlaylistFragment.this.getActivity())) {
                        new NoInternetDialogFragment().show(PlaylistFragment.this.getActivity().getFragmentManager(), null);
                    }
                    else {
                        // Swaps the current tab's fragment for the profile screen.
                        PlaylistFragment.this.norratiaActivity.getTabFragmentManager().replaceCurrentFragment(targetFragment);
                    }
                }
            }
            return true;
        }
    }
}
