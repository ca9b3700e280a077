/*
 * Puts a centered spinner, inside a full-size FrameLayout, on top of a view group and takes it off
 * again, finding it by a fixed view id. insertInto adds nothing when a bar is already there or the
 * device is offline, and removeFrom does nothing when none is found.
 */
package com.norratia.android;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Handles adding and removing the waiting progress bar to and from some view.
 */
public class WaitingProgressBarMarshal {
    public static void insertInto(ViewGroup target) {
        if (target.findViewById(KID_WAITING_PROGRESS_BAR) != null) {
            // Bar is already present.
            return;
        }
        if (!Connectivity.isConnected(target.getContext())) {
            return;
        }

        ProgressBar bar = new ProgressBar(target.getContext());
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        bar.setLayoutParams(barParams);

        // The full-size container carries the id, not the bar, so removeFrom takes the whole
        // overlay away.
        FrameLayout layout = new FrameLayout(target.getContext());
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(bar);

        layout.setId(KID_WAITING_PROGRESS_BAR);
        target.addView(layout);
    }

    public static void removeFrom(ViewGroup target) {
        View view = target.findViewById(KID_WAITING_PROGRESS_BAR);
        if (view != null) {
            target.removeView(view);
        }
    }

    // ID used to find the progress bar container.
    private static final int KID_WAITING_PROGRESS_BAR = 31415926;
}
