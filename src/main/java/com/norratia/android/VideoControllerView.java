/*
 * Draws playback controls over an anchor container and keeps them in step with a
 * MediaPlayerControl. setAnchorView inflates and wires the buttons and seek bar, and show does
 * nothing until it has set the anchor. Setters for title, prev/next and full screen store their
 * values and apply them at once if the views exist, or later in setAnchorView, so they may be
 * called in either order. A weakly held handler runs two messages: FADE_OUT hides the controls
 * after a timeout, and SHOW_PROGRESS refreshes the seek bar and times, then reschedules itself
 * about once a second while the controls are showing, the player is playing and no drag is in
 * progress. The seek bar runs on a 0 to 1000 scale mapped onto the player's duration.
 */
package com.norratia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The player's controls, shown over the video container: play/pause, a seek bar with current and
 * total time, previous/next when listeners are set, full screen unless disabled, and the title
 * when included.
 */
final class VideoControllerView extends FrameLayout {

    /**
     * What the controls drive; MediaPlayerController implements it.
     */
    interface MediaPlayerControl {
        void start();
        void pause();
        /**
         * Durations and positions are in milliseconds, as stringForTime and the seek math treat
         * them; getBufferPercentage is taken as 0 to 100 and scaled by 10 onto the seek bar.
         */
        int getDuration();
        int getCurrentPosition();
        void seekTo(int msec);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        boolean isFullScreen();
        void toggleFullScreen();
    }

    /**
     * Milliseconds the controls stay up after show() before FADE_OUT hides them.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    private MediaPlayerControl player;
    private ViewGroup anchor;
    /**
     * True while this view is attached to the anchor; show checks it so the view is never added to
     * the anchor a second time.
     */
    private boolean showing;
    /**
     * True between the start and end of a touch on the seek bar; setProgress then does nothing and
     * the refresh loop stops, so the thumb is not moved under the finger.
     */
    private boolean dragging;
    private boolean includeTitle = true;
    private boolean fullScreenEnabled = true;
    private String videoTitle = "";
    private View.OnClickListener prevListener;
    private View.OnClickListener nextListener;
    /**
     * A Handler built with no looper uses the looper of the thread that constructs this view.
     */
    private final Handler handler = new MessageHandler(this);

    private TextView title;
    private Button pauseButton;
    private Button prevButton;
    private Button nextButton;
    private Button fullScreenButton;
    private SeekBar progress;
    private TextView currentTime;
    private TextView endTime;

    public VideoControllerView(Context context) {
        super(context);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
        updateFullScreen();
    }

    /**
     * Builds the controls and sets the container they are shown over.
     */
    public void setAnchorView(ViewGroup view) {
        anchor = view;
        // Clears earlier children so a second call replaces the controls instead of stacking a
        // copy.
        removeAllViews();
        View root = LayoutInflater.from(getContext()).inflate(Norratia.getResourceId("layout", "z_norratia_video_controller"), this, false);
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        title = (TextView)root.findViewById(Norratia.getResourceId("id", "controllerTitle"));
        pauseButton = (Button)root.findViewById(Norratia.getResourceId("id", "controllerPause"));
        prevButton = (Button)root.findViewById(Norratia.getResourceId("id", "controllerPrev"));
        nextButton = (Button)root.findViewById(Norratia.getResourceId("id", "controllerNext"));
        fullScreenButton = (Button)root.findViewById(Norratia.getResourceId("id", "controllerFullScreen"));
        progress = (SeekBar)root.findViewById(Norratia.getResourceId("id", "controllerProgress"));
        currentTime = (TextView)root.findViewById(Norratia.getResourceId("id", "controllerTimeCurrent"));
        endTime = (TextView)root.findViewById(Norratia.getResourceId("id", "controllerTimeTotal"));

        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                updatePausePlay();
            }
        });
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (player != null) {
                    player.toggleFullScreen();
                    updateFullScreen();
                }
            }
        });
        // A value of 250 with a 200000 ms duration seeks to 200000 * 250 / 1000 = 50000 ms.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the controls up for an hour while dragging; onStopTrackingTouch brings
                // back the default timeout.
                show(3600000);
                dragging = true;
                handler.removeMessages(SHOW_PROGRESS);
            }

            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // setProgress also moves the bar, with fromUser false, so such moves do not seek.
                if (player == null || !fromUser) {
                    return;
                }
                // Done in long because duration * 1000 passes the int range once the duration
                // exceeds about 2147483 ms.
                long position = (long)player.getDuration() * value / 1000L;
                player.seekTo((int)position);
                currentTime.setText(stringForTime((int)position));
            }

            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                // Runs after dragging is cleared, since setProgress skips while dragging; the bar
                // then snaps to where the player actually is.
                setProgress();
                show(DEFAULT_TIMEOUT);
            }
        });
        // Applies settings that may have been stored before any views existed.
        applyTitle();
        applyPrevNext();
        updatePausePlay();
        updateFullScreen();
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls over the anchor; they hide after timeout milliseconds, or stay when it is 0.
     */
    public void show(int timeout) {
        // Only the first show attaches the view; later calls just refresh the labels and restart
        // the timers.
        if (!showing && anchor != null) {
            setProgress();
            anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
        }
        updatePausePlay();
        updateFullScreen();
        handler.sendEmptyMessage(SHOW_PROGRESS);
        // Cancels any pending hide so the timeout counts from this call; a timeout of 0 leaves the
        // controls up until hide is called.
        handler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            handler.sendEmptyMessageDelayed(FADE_OUT, timeout);
        }
    }

    public void hide() {
        if (anchor == null) {
            return;
        }
        anchor.removeView(this);
        handler.removeMessages(SHOW_PROGRESS);
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Moves the seek bar and times to the player's position; returns that position.
     */
    public int setProgress() {
        // Returns 0 with no change before setAnchorView, with no player, or while dragging.
        if (player == null || dragging || progress == null) {
            return 0;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // Guards against dividing by zero; position 45000 with duration 180000 gives 1000 * 45000
        // / 180000 = 250.
        if (duration > 0) {
            progress.setProgress((int)(1000L * position / duration));
        }
        // The buffer percentage times 10 fits the 0 to 1000 scale, so 40 percent becomes 400.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        endTime.setText(stringForTime(duration));
        currentTime.setText(stringForTime(position));
        return position;
    }

    /**
     * Cancels both a pending hide and the refresh loop, so neither runs later on this view.
     */
    public void removeHandlerMessages() {
        handler.removeMessages(FADE_OUT);
        handler.removeMessages(SHOW_PROGRESS);
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
        applyTitle();
    }

    public void setIncludeTitle(boolean includeTitle) {
        this.includeTitle = includeTitle;
        applyTitle();
    }

    public void setPrevNextListeners(View.OnClickListener prev, View.OnClickListener next) {
        prevListener = prev;
        nextListener = next;
        applyPrevNext();
    }

    public void disableToggleFullscreen() {
        fullScreenEnabled = false;
        updateFullScreen();
    }

    /**
     * Does nothing until setAnchorView has found the title view; the stored text and flag are
     * applied there.
     */
    private void applyTitle() {
        if (title != null) {
            title.setText(videoTitle);
            title.setVisibility(includeTitle ? View.VISIBLE : View.GONE);
        }
    }

    private void applyPrevNext() {
        if (prevButton != null) {
            prevButton.setOnClickListener(prevListener);
            // A null listener hides its button, so prev and next show only when a listener was
            // set.
            prevButton.setVisibility(prevListener != null ? View.VISIBLE : View.GONE);
            nextButton.setOnClickListener(nextListener);
            nextButton.setVisibility(nextListener != null ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePausePlay() {
        if (pauseButton == null || player == null) {
            return;
        }
        pauseButton.setText(Norratia.getString(player.isPlaying() ? "norratiaPlayerPause" : "norratiaPlayerPlay"));
    }

    private void updateFullScreen() {
        if (fullScreenButton == null) {
            return;
        }
        // The button is hidden when disabled, but its label is still kept in step with the player.
        fullScreenButton.setVisibility(fullScreenEnabled ? View.VISIBLE : View.GONE);
        if (player != null) {
            fullScreenButton.setText(Norratia.getString(player.isFullScreen() ? "norratiaPlayerExitFullScreen" : "norratiaPlayerFullScreen"));
        }
    }

    private static String stringForTime(int timeMs) {
        // Negative times count as 0; 3725000 ms gives 3725 s, shown as "1:02:05", while 65000 ms
        // gives "01:05".
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (totalSeconds / 60) % 60, totalSeconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", (totalSeconds / 60) % 60, totalSeconds % 60);
    }

    /**
     * Holds the view only weakly, so pending delayed messages do not keep a dropped view alive;
     * once it is collected, messages are ignored.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<VideoControllerView> viewRef;

        MessageHandler(VideoControllerView view) {
            viewRef = new WeakReference<VideoControllerView>(view);
        }

        public void handleMessage(Message msg) {
            VideoControllerView view = viewRef.get();
            if (view == null) {
                return;
            }
            switch (msg.what) {
                case FADE_OUT:
                    view.hide();
                    break;
                case SHOW_PROGRESS:
                    int position = view.setProgress();
                    if (!view.dragging && view.showing && view.player != null && view.player.isPlaying()) {
                        // Waits until the next whole second of playback: at position 12300 the
                        // delay is 1000 - 300 = 700 ms. When playback pauses, a drag begins or the
                        // view hides, the loop stops, and the next show starts it again.
                        sendEmptyMessageDelayed(SHOW_PROGRESS, 1000 - (position % 1000));
                    }
                    break;
            }
        }
    }
}
