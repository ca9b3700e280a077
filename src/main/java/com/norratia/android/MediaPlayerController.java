/*
 * Keeps a copy of the MediaPlayer lifecycle in PlayerState and allows each player call only from
 * the states listed for it. The expected order is setDataSource from IDLE, then prepareAsync; the
 * onPrepared callback moves to PREPARED and binds the fragment's controller view to this object,
 * after which start, pause, seekTo and stop apply. A call from a state not on its list sets ERROR
 * instead of calling the player. Only reset brings the state back to IDLE. The PlayerFragment
 * supplies the controller view and the surface container, and it handles completion.
 */
package com.norratia.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/*
 * Wraps a MediaPlayer, tracks its state and drives the player fragment's controls.
 */

final class MediaPlayerController implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, VideoControllerView.MediaPlayerControl {

    private MediaPlayer mediaPlayer;
    private PlayerFragment fragment;
    /**
     * The last percent reported by onBufferingUpdate; it stays 0 until the first report.
     */
    private int bufferPercentage = 0;

    /**
     * Mirrors the MediaPlayer lifecycle states. The player itself is never queried for its state,
     * so this copy stays accurate only while every player call goes through this class.
     */
    enum PlayerState {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED, ERROR, END
    }

    private PlayerState state = PlayerState.IDLE;

    public MediaPlayerController(PlayerFragment fragment) {
        this.fragment = fragment;
        // Every listener is this object, so the player's callbacks below are what move the state
        // to PREPARED or COMPLETED.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    // MediaPlayerControl methods

    public synchronized void start() {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.start()");
        // Starting from COMPLETED is allowed, so a finished video can be played again without
        // preparing it first.
        if(state == PlayerState.PREPARED || state == PlayerState.STARTED
                || state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
            state = PlayerState.STARTED;
            mediaPlayer.start();
            fragment.getControllerView().show();
        } else {
            // A start in any other state, for example IDLE before setDataSource or PREPARING
            // before onPrepared, sets ERROR and leaves the player untouched.
            state = PlayerState.ERROR;
            Norratia.NorratiaLog.logWarning("PlayerFragmentMediaPlayer: could not start playback!");
        }
    }

    public synchronized void pause() {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.pause()");
        if(state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
            state = PlayerState.PAUSED;
            fragment.getControllerView().show(0);
            mediaPlayer.pause();
        } else {
            state = PlayerState.ERROR;
            Norratia.NorratiaLog.logWarning("PlayerFragmentMediaPlayer: could not pause playback!");
        }
    }

    public synchronized void stop() {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.stop()");
        if (state == PlayerState.PREPARED || state == PlayerState.STARTED
                || state == PlayerState.STOPPED || state == PlayerState.PAUSED
                || state == PlayerState.COMPLETED) {
            // STOPPED is on the accepted list, so a second stop is not an error; to play again,
            // call prepareAsync, which accepts STOPPED.
            state = PlayerState.STOPPED;
            mediaPlayer.stop();
        } else {
            state = PlayerState.ERROR;
            Norratia.NorratiaLog.logWarning("PlayerFragmentMediaPlayer: could not stop playback!");
        }
    }

    public synchronized int getDuration() {
        // Returns -1 when the state does not allow a duration. The state then becomes ERROR, so a
        // later start also fails until reset is called.
        int dur = -1;
        if(state == PlayerState.PREPARED || state == PlayerState.STARTED
                || state == PlayerState.PAUSED || state == PlayerState.STOPPED
                || state == PlayerState.COMPLETED) {
                dur = mediaPlayer.getDuration();
        } else {
            Norratia.NorratiaLog.logWarning("PlayerFragmentMediaPlayer: could not get duration in state " + state + "!");
            state = PlayerState.ERROR;
        }
        return dur;
    }

    public int getCurrentPosition() {
        if(state != PlayerState.ERROR) {
            // Only ERROR gives -1 here; every other state calls the player directly.
            return mediaPlayer.getCurrentPosition();
        } else {
            Norratia.NorratiaLog.logWarning("PlayerFragmentMediaPlayer: could not get current position!");
            return -1;
        }
    }

    public synchronized void seekTo(int msec) {
        if(state == PlayerState.PREPARED || state == PlayerState.STARTED
                || state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
            // A seek leaves the state unchanged; onSeekComplete later refreshes the controller's
            // progress display.
            mediaPlayer.seekTo(msec);
        } else {
            state = PlayerState.ERROR;
            Norratia.NorratiaLog.logWarning("PlayerFragmentMediaPlayer: could not seek!");
        }
    }

    public boolean isPlaying() {
        // Based only on the tracked state, so this is true from start until pause, stop,
        // completion or an error.
        if(state == PlayerState.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCompleted() {
        if(state == PlayerState.COMPLETED) {
            return true;
        } else {
            return false;
        }
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    public boolean canPause() {
        // Allowed in the same states that pause accepts, so the pause control is offered exactly
        // when pause will succeed.
        if(state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.COMPLETED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canSeekBackward() {
        // Returns true in every state, including before preparation, when seekTo would set ERROR
        // instead.
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    /**
     * Starts as true; toggleFullScreen flips it and passes the new value to the fragment.
     */
    private boolean fullScreen = true;

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void toggleFullScreen() {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.toggleFullscreen()");
        fullScreen = !fullScreen;
        fragment.setFullScreen(fullScreen);
    }

    public final void disableFullScreen(boolean disable) {
        fullScreen = false;
    }

    // OnBufferingUpdateListener methods

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.onBufferingUpdate(..., " + percent + ")");
        bufferPercentage = percent;
    }

    // OnCompletionListener methods

    public synchronized void onCompletion(MediaPlayer mp) {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.onCompletion()");
        // COMPLETED still allows start, pause, seekTo and stop. The fragment resets its start
        // handler before it handles completion.
        state = PlayerState.COMPLETED;
        fragment.resetStartHandler();
        fragment.handleVideoCompletion();
    }

    // OnPreparedListener methods

    public synchronized void onPrepared(MediaPlayer mp) {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.onPrepared()");
        // The controller view is bound and anchored only once the player is prepared. The waiting
        // spinner that prepareAsync inserted is removed here before the fragment is notified.
        state = PlayerState.PREPARED;
        fragment.getControllerView().setMediaPlayer(this);
        fragment.getControllerView().setAnchorView(fragment.getVideoSurfaceContainer());
        WaitingProgressBarMarshal.removeFrom(fragment.getVideoSurfaceContainer());
        fragment.sendPreparedMsg();
    }

    // OnSeekCompleteListener methods

    public void onSeekComplete(MediaPlayer mp) {
        fragment.getControllerView().setProgress();
    }

    // OnVideoSizeChangedListener methods

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.onVideoSizeChanged(..., " + width + ", " + height + ")");
        // The fragment rebuilds the video surface for the new width and height.
        fragment.createSurfaceView(width, height);
    }

    // Other methods

    public void setDisplay(SurfaceHolder sh) {
        mediaPlayer.setDisplay(sh);
    }

    public synchronized void setDataSource(String path) throws IOException {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.setDataSource(" + path + ")");
        // A source is accepted only in IDLE, so loading a second source requires reset first.
        if(state == PlayerState.IDLE) {
            state = PlayerState.INITIALIZED;
            mediaPlayer.setDataSource(path);
        } else {
            state = PlayerState.ERROR;
            Norratia.NorratiaLog.logWarning("PlayerFragmentMediaPlayer: could not set data source!");
        }
    }

    public synchronized void prepareAsync() {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.prepareAsync()");
        // STOPPED is accepted so that a stopped player can be prepared again. The waiting spinner
        // stays in the surface container until onPrepared removes it.
        if (state == PlayerState.INITIALIZED || state == PlayerState.STOPPED) {
            state = PlayerState.PREPARING;
            WaitingProgressBarMarshal.insertInto(fragment.getVideoSurfaceContainer());
            mediaPlayer.prepareAsync();
        } else {
            state = PlayerState.ERROR;
            Norratia.NorratiaLog.logWarning("PlayerFragmentMediaPlayer: could not call prepareAsync()!");
        }
    }

    public synchronized void release() {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.release()");
        // END appears on no playback method's accepted list, so playback calls made after release
        // set ERROR.
        state = PlayerState.END;
        mediaPlayer.release();
    }

    public synchronized void reset() {
        Norratia.NorratiaLog.logVerbose("MediaPlayerController.reset()");
        // The only path back to IDLE, from ERROR or any other state, after which setDataSource is
        // accepted again.
        state = PlayerState.IDLE;
        mediaPlayer.reset();
    }
    
}
