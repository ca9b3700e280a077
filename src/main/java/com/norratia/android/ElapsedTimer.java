/*
 * Abstract base for a timed component: subclasses provide the hooks for configuring, starting,
 * stopping, resetting and per-tick work against a RenderTarget, and the base keeps a nanosecond
 * clock. Call reset first to set the clock, then updateElapsed on each tick.
 */
package com.norratia.android;

abstract class ElapsedTimer {
    private long accumulatedNanos;
    private boolean paused;
    private long startOffsetNanos;
    private long lastTickNanos;

    abstract int[] getColorFormats();

    abstract boolean isReady();

    abstract void onReset();

    abstract boolean configure(CodecConfig inputConfig, Dimensions frameSize);

    abstract boolean onTick(RenderTarget renderTarget, long currentTimeNanos);

    abstract void onStart();

    abstract void onStop();

    protected final void reset() {
        paused = false;
        accumulatedNanos = 0;
        startOffsetNanos = 0;
        lastTickNanos = System.nanoTime();
    }

    /**
     * Adds the gap since the last tick to the running total and keeps the first total as an
     * offset, so the first call returns 0. For example, reset at 100 and ticks at 150 and 180 give
     * totals of 50 and 80 and return 0 and 30.
     */
    protected final long updateElapsed(long currentTimeNanos) {
        final long timeSinceLastTickNanos = currentTimeNanos - lastTickNanos;
        final long accumulatedNowNanos = accumulatedNanos + timeSinceLastTickNanos;

        if (startOffsetNanos == 0) {
            startOffsetNanos = accumulatedNowNanos;
        }

        lastTickNanos = currentTimeNanos;
        accumulatedNanos = accumulatedNowNanos;

        return accumulatedNowNanos - startOffsetNanos;
    }

    final double getElapsedSeconds() {
        return 0.000000001 * accumulatedNanos;
    }

    final void pause() {
        paused = true;
    }

    /**
     * Moving lastTickNanos to now keeps the paused interval out of the next updateElapsed total.
     */
    final void resume() {
        if (paused) {
            paused = false;
            lastTickNanos = System.nanoTime();
        }
    }
}
