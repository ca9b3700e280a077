/*
 * Hosts a video in a fragment: it parses the "jsonString" argument into jsonData, builds a
 * VideoControllerView and a MediaPlayerController, asks the initPlayerAndIntermediateBottom hook
 * to pick the current video, then sets the data source and prepares it asynchronously. Preparing
 * alone does not start playback. PlayerHandler starts it only after it has received both a
 * prepared signal (sendPreparedMsg) and a surface-ready signal (surfaceCreated, or
 * createSurfaceView reusing a surface with the same aspect ratio). resetStartHandler clears both
 * signals. Touches on the video toggle the controller, onPause pauses the player, and onDetach
 * resets and releases it.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends Fragment implements SurfaceHolder.Callback
{
    protected VideoControllerView controllerView;
    protected MediaPlayerController player;
    protected ClickCorrectWebView intermediateBottom;
    protected View rootView;
    /**
     * Parsed fragment arguments. When parsing fails this is replaced by an empty object, so
     * subclasses can still call has() on it.
     */
    protected JSONObject jsonData;
    /**
     * Current video state. A subclass fills it in from its initPlayerAndIntermediateBottom, before
     * the data source is set from currVideoUrl.
     */
    protected int currVideoIndex;
    protected int numVideosInPlaylist;
    protected String currVideoTitle;
    protected String currVideoId;
    protected String currVideoUrl;
    /**
     * Receives the start-sequencing messages 0, 1 and 2. It is created in the constructor, so it
     * exists before any surface or player callback arrives.
     */
    private Handler handler;
    private AspectRatioSurfaceView videoSurface;
    private FrameLayout videoSurfaceContainer;
    
    public PlayerFragment() {
        this.handler = new PlayerHandler(this);
    }
    
    /**
     * Each failure path returns the inflated root early, so the layout still appears with an error
     * dialog over it but without a prepared player.
     */
    @SuppressLint({ "SetJavaScriptEnabled" })
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = layoutInflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_player"), viewGroup, false);
        final Bundle arguments = this.getArguments();
        try {
            this.jsonData = new JSONObject(arguments.getString("jsonString", ""));
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            this.jsonData = new JSONObject();
            new ErrorDialogFragment(Norratia.getString("norratiaNoVideoAvailable"), Norratia.getString("norratiaCantBeLoaded")).show(this.getActivity().getSupportFragmentManager(), "");
            return this.rootView;
        }
        this.videoSurfaceContainer = (FrameLayout)this.rootView.findViewById(Norratia.getResourceId("id", "videoSurfaceContainer"));
        this.intermediateBottom = (ClickCorrectWebView)this.rootView.findViewById(Norratia.getResourceId("id", "intermediateBottom"));
        // The controller and player are built before the hook runs because subclasses configure
        // both inside it.
        this.controllerView = new VideoControllerView(this.getActivity());
        this.player = new MediaPlayerController(this);
        // The base hook returns false, so a plain PlayerFragment stops here and never sets a data
        // source. Subclasses override it and return true once currVideoUrl is set.
        if (!this.initPlayerAndIntermediateBottom()) {
            return this.rootView;
        }
        this.videoSurfaceContainer.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                // On each press, a visible controller is hidden. Otherwise it is shown, with 0
                // passed to show when the player is not playing.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (PlayerFragment.this.controllerView.isShowing()) {
                        PlayerFragment.this.controllerView.hide();
                    }
                    else if (PlayerFragment.this.player.isPlaying()) {
                        PlayerFragment.this.controllerView.show();
                    }
                    else {
                        PlayerFragment.this.controllerView.show(0);
                    }
                }
                return true;
            }
        });
        // Returning true consumes every touch that reaches the root, so it does not pass on to the
        // parent view.
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                return true;
            }
        });
        // Registers this fragment with a ReplayActivity host; other hosts get no such call.
        if (this.getActivity() instanceof ReplayActivity) {
            ((ReplayActivity)this.getActivity()).setFragment(this);
        }
        try {
            this.player.setDataSource(this.currVideoUrl);
            // prepareAsync returns at once. Playback begins later, once PlayerHandler has seen
            // both the prepared and surface-ready signals.
            this.player.prepareAsync();
        }
        catch (IllegalStateException ex) {
            Norratia.log.logError("Media player source could not be set.");
            ex.printStackTrace();
            new ErrorDialogFragment(Norratia.getString("norratiaNoVideoAvailable"), Norratia.getString("norratiaCantBeLoaded")).show(this.getActivity().getSupportFragmentManager(), "");
        }
        catch (IOException ex) {
            Norratia.log.logError("Video data could not be read.");
            ex.printStackTrace();
            new ErrorDialogFragment(Norratia.getString("norratiaNoVideoAvailable"), Norratia.getString("norratiaCantBeLoaded")).show(this.getActivity().getSupportFragmentManager(), "");
        }
        return this.rootView;
    }
    
    /**
     * No-op hook; PlaylistFragment overrides it to rearrange the layout for full screen.
     */
    protected void setFullScreen(final boolean fullScreen) {
    }
    
    protected void handleVideoCompletion() {
    }
    
    protected boolean initPlayerAndIntermediateBottom() {
        return false;
    }
    
    /**
     * Builds a surface sized for a width x height video, or keeps the current one if the aspect
     * ratio matches. For 1920 x 1080 the ratio is 1920/1080 ≈ 1.778, and a height of 0 or less
     * gives -1. The comparison is exact, so only an identical quotient reuses the surface.
     */
    public void createSurfaceView(final int width, final int height) {
        double aspectRatio;
        if (height > 0) {
            aspectRatio = width / (double)height;
        }
        else {
            aspectRatio = -1.0;
        }
        if (this.videoSurface != null && this.videoSurface.getAspectRatio() == aspectRatio) {
            // A reused surface produces no new surfaceCreated callback, so the surface-ready
            // signal is sent here instead.
            this.handler.sendEmptyMessage(2);
            return;
        }
        Norratia.log.logVerbose("Creating new SurfaceView...");
        if (this.videoSurface != null) {
            Norratia.log.logVerbose("New aspect ratio: " + aspectRatio + ", old aspect ratio: " + this.videoSurface.getAspectRatio());
        }
        this.videoSurface = new AspectRatioSurfaceView(this.getActivity(), width, height);
        this.videoSurface.getHolder().addCallback(this);
        // The fixed id lets the next call find and remove this surface before adding its
        // replacement.
        this.videoSurface.setId(123456);
        final View oldSurface = this.videoSurfaceContainer.findViewById(123456);
        if (oldSurface != null) {
            this.videoSurfaceContainer.removeView(oldSurface);
        }
        // Index 0 places the surface beneath the container's other children, so they draw over the
        // video.
        this.videoSurfaceContainer.addView(this.videoSurface, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }
    
    /**
     * Requires createSurfaceView to have run first, because videoSurface is null until then.
     */
    public void setVideoDims(final int width, final int height) {
        this.videoSurface.setAspectRatio(width, height);
    }
    
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
    }
    
    /**
     * Posts the surface-ready signal. The holder is attached to the player only when the handler
     * processes that signal.
     */
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        this.handler.sendEmptyMessage(2);
    }
    
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
    }
    
    public void pausePlayer() {
        this.player.pause();
    }
    
    /**
     * Visibility matters to PlayerHandler, which attaches the display only while the surface is
     * VISIBLE.
     */
    public void onHiddenChanged(final boolean hidden) {
        if (this.videoSurface != null) {
            if (hidden) {
                this.videoSurface.setVisibility(View.INVISIBLE);
            }
            else {
                this.videoSurface.setVisibility(View.VISIBLE);
            }
        }
        super.onHiddenChanged(hidden);
    }
    
    public void onPause() {
        super.onPause();
        // Null-checked because onCreateView returns before creating the player when the arguments
        // fail to parse.
        if (this.player != null && this.player.canPause()) {
            this.player.pause();
        }
    }
    
    public void onDetach() {
        super.onDetach();
        if (this.controllerView != null) {
            // Controller messages are removed first; then the player is reset and released.
            this.controllerView.removeHandlerMessages();
        }
        if (this.player != null) {
            this.player.reset();
            this.player.release();
        }
    }
    
    public FrameLayout getVideoSurfaceContainer() {
        return this.videoSurfaceContainer;
    }
    
    public AspectRatioSurfaceView getVideoSurface() {
        return this.videoSurface;
    }
    
    public VideoControllerView getControllerView() {
        return this.controllerView;
    }
    
    /**
     * Clears both start bits, so the next start needs fresh prepared and surface-ready signals.
     */
    public void resetStartHandler() {
        this.handler.sendEmptyMessage(0);
    }
    
    /**
     * Sets the prepared bit. If the surface bit is already set, this starts playback.
     */
    public void sendPreparedMsg() {
        this.handler.sendEmptyMessage(1);
    }
    
    /**
     * Holds the fragment through a WeakReference so that queued messages do not keep it reachable.
     */
    static final class PlayerHandler extends Handler
    {
        private final WeakReference<PlayerFragment> fragmentRef;
        // Bit 1: player prepared, bit 2: surface ready; playback starts once both are set
        private int handlerState;
        
        PlayerHandler(final PlayerFragment playerFragment) {
            super();
            this.fragmentRef = new WeakReference<PlayerFragment>(playerFragment);
            this.handlerState = 0;
        }
        
        public final void handleMessage(final Message message) {
            Norratia.log.logVerbose("handleMessage with msg.what: " + message.what);
            final PlayerFragment playerFragment = this.fragmentRef.get();
            switch (message.what) {
                // 0 resets the state, 1 marks the player prepared, and 2 marks the surface ready.
                // The bits accumulate with OR, so the two signals can arrive in either order.
                case 0:
                    this.handlerState = 0;
                    break;
                case 1:
                    this.handlerState |= 0x1;
                    break;
                case 2:
                    this.handlerState |= 0x2;
                    // The surface bit is set even while the surface is hidden, but the holder is
                    // attached to the player only when it is visible.
                    if (playerFragment.videoSurface.getVisibility() == View.VISIBLE) {
                        playerFragment.player.setDisplay(playerFragment.videoSurface.getHolder());
                        break;
                    }
                    break;
            }
            Norratia.log.logVerbose("handler state is now " + this.handlerState);
            // Example: message 1 followed by message 2 gives 1 | 2 = 3, which starts playback. A
            // repeated 1 leaves the state at 1.
            if (this.handlerState == 3) {
                Norratia.log.logVerbose("handler starting player");
                playerFragment.player.start();
                final FragmentActivity activity = playerFragment.getActivity();
                if (activity instanceof NorratiaActivity) {
                    final NorratiaActivity norratiaActivity = (NorratiaActivity)activity;
                    // On a NorratiaActivity whose current tab is neither the watch tab nor the
                    // profile tab, playback is started and then paused at once.
                    if (!norratiaActivity.getTabFragmentManager().getCurrentTab().getText().equals(NorratiaActivity.watchKey) && !norratiaActivity.getTabFragmentManager().getCurrentTab().getText().equals(NorratiaActivity.profileKey)) {
                        playerFragment.player.pause();
                    }
                }
                // Cleared after each start, so the next start needs both signals again.
                this.handlerState = 0;
            }
        }
    }
}
