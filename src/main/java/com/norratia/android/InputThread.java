package com.norratia.android;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs an InputSource on its own looper thread: startSource, then queueFrame for each queued frame
 * and the queued draw jobs in order, then stopSource.
 */
final class InputThread extends HandlerThread {
    private final InputSource source;
    private Handler handler;

    InputThread(InputSource source) {
        super("Codec-input");
        this.source = source;
    }

    /** Blocks until the thread's looper exists, then makes the handler the enqueue calls use. */
    final synchronized void awaitReady() {
        handler = new Handler(getLooper());
    }

    final void beginLoop() {
        handler.post(new Runnable() {
            public void run() { source.startSource(); }
        });
    }

    final void enqueue(final TimestampedFrame frame) {
        handler.post(new Runnable() {
            public void run() { source.queueFrame(frame); }
        });
    }

    final void enqueue(EncodeJob job) {
        handler.post(job);
    }

    final void requestStop() {
        handler.post(new Runnable() {
            public void run() { source.stopSource(); }
        });
    }

    /** Ends the thread after the work already queued, so a stop request just before is not dropped. */
    @Override
    public boolean quit() {
        return quitSafely();
    }
}
