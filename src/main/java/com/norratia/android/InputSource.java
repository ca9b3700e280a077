package com.norratia.android;

/**
 * Work an InputThread runs on its own thread: start, one call per queued frame, stop.
 */
interface InputSource {
    void startSource();

    void stopSource();

    void queueFrame(TimestampedFrame frame);
}
