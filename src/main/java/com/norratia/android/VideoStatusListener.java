package com.norratia.android;

import android.os.Looper;

/**
 * Hears a video's status. Video and Uploader call the on... methods from worker threads; each one
 * posts its message (the codes in VideoStatusHandler) to a handler on the main looper, which calls
 * the matching protected method on the UI thread.
 */
abstract class VideoStatusListener {
    /**
     * Bound to the main looper, so the protected methods always run on the UI thread, whatever
     * thread calls the on... methods.
     */
    private final VideoStatusHandler handler = new VideoStatusHandler(Looper.getMainLooper(), this);

    void onVideoFinished(Video video) {
        // Codes 1 to 5 must agree with the cases in VideoStatusHandler, and each message carries
        // the video as its obj.
        handler.obtainMessage(1, video).sendToTarget();
    }

    void onVideoFailed(Video video) {
        handler.obtainMessage(2, video).sendToTarget();
    }

    void onVideoIdReceived(Video video) {
        handler.obtainMessage(3, video).sendToTarget();
    }

    void onUploadCompleted(Video video) {
        handler.obtainMessage(4, video).sendToTarget();
    }

    void onUploadFailed(Video video) {
        handler.obtainMessage(5, video).sendToTarget();
    }

    protected abstract void localVideoReady(Video video);

    protected abstract void localVideoFailed(Video video);

    protected abstract void videoIdReady(Video video);

    protected abstract void uploaded(Video video);

    protected abstract void uploadFailed(Video video);
}
