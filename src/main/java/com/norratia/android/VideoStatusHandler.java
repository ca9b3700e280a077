/*
 * Delivers video status updates to a listener on the thread of the given Looper: each Message's
 * what code selects one listener callback, and obj is cast to Video.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class VideoStatusHandler extends Handler {
    private VideoStatusListener listener;
    
    VideoStatusHandler(Looper looper, VideoStatusListener listener) {
        super(looper);
        
        this.listener = listener;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        // Codes 1 to 5 map, in order, to local ready, local failed, id ready, uploaded and upload
        // failed, and any other code is ignored. A non-null obj that is not a Video makes the cast
        // throw ClassCastException.
        switch (msg.what) {
        case 1:
            listener.localVideoReady((Video) msg.obj);
            break;
            
        case 2:
            listener.localVideoFailed((Video) msg.obj);
            break;
            
        case 3:
            listener.videoIdReady((Video) msg.obj);
            break;
            
        case 4:
            listener.uploaded((Video) msg.obj);
            break;
            
        case 5:
            listener.uploadFailed((Video) msg.obj);
            break;
        }
    }
}
