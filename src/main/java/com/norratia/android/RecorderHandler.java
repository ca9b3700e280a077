/*
 * Turns messages posted to the given looper into calls on the RecordingThread, so each recording
 * action runs on that looper's thread, one at a time and in the order the messages were sent; any
 * code outside 1 to 6 falls through the switch and does nothing.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the recording messages on the RecordingThread: 1 start, 2 stop, 3 pause, 4 resume, 5 show
 * view, 6 open editor.
 */
final class RecorderHandler extends Handler {
    /**
     * The target of every dispatched call, fixed at construction.
     */
    private final RecordingThread thread;

    RecorderHandler(Looper looper, RecordingThread thread) {
        super(looper);
        this.thread = thread;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Only msg.what is read; arg1, arg2 and obj of the message are ignored.
        switch (msg.what) {
            case 1:
                thread.startRecording();
                break;
            case 2:
                thread.stopRecording(true);
                break;
            case 3:
                thread.pauseRecording();
                break;
            case 4:
                thread.resumeRecording();
                break;
            case 5:
                thread.showView();
                break;
            case 6:
                thread.openVideoEditor();
                break;
        }
    }
}
