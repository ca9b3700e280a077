package com.norratia.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Handler thread for all of the work on the video recording path. Recordings are started and stopped on this thread. When video is recording, the Video object
 * is created here.
 */
final class RecordingThread extends HandlerThread
{
    /**
     * Message codes: 1 start, 2 stop, 3 pause, 4 resume, 5 show view, 6 open editor. They must
     * match what RecorderHandler dispatches.
     */
    private RecorderHandler recordingHandler;
    private Activity activity;
    private GpuSync gpuSync;
    private Counter viewSync;

    private VideoWriter videoWriter;
    private Video currentVideo;
    private Video lastVideo;

    RecordingThread(Activity activity, GpuSync gpuSync, Counter viewSync)
    {
        super("norratia-worker");
        this.activity = activity;
        this.gpuSync = gpuSync;
        this.viewSync = viewSync;
    }

    /**
     * Creates the handler on this thread's looper.
     */
    public final synchronized void createHandler()
    {
        recordingHandler = new RecorderHandler(getLooper(), this);
    }

    final void sendStartRecording()
    {
        recordingHandler.sendMessage(Message.obtain(recordingHandler, 1));
    }
    
    final void sendResumeRecording()
    {
        recordingHandler.sendMessage(Message.obtain(recordingHandler, 4));
    }

    final void sendStopRecording()
    {
        recordingHandler.sendMessage(Message.obtain(recordingHandler, 2));
    }
    
    final void sendPauseRecording()
    {
        recordingHandler.sendMessage(Message.obtain(recordingHandler, 3));
    }

    final void sendShowView()
    {
        recordingHandler.sendMessage(Message.obtain(recordingHandler, 5));
    }

    final void sendOpenEditor()
    {
        recordingHandler.sendMessage(Message.obtain(recordingHandler, 6));
    }

    final void startRecording()
    {
    	Norratia.track("startRecording", null, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_RECORDING);
        Norratia.log.logVerbose("startRecording called.");

        // Does nothing if a video is already in progress, so repeated start messages do not create
        // a second Video.
        if (currentVideo == null)
        {
            synchronized (gpuSync)
            {
                // Raises the signal and waits on gpuSync. The GPU thread is expected to set
                // videoWriter and clientListener and then call notify. Both fields are read and
                // cleared here so each one is used for only a single video.
                gpuSync.signal = true;
                try
                {
                	gpuSync.wait();

                   	Norratia.log.logVerbose("Creating new Video object.");

                    videoWriter = gpuSync.videoWriter;
                    gpuSync.videoWriter = null;
                    currentVideo = new Video(videoWriter);
                    currentVideo.setListener(gpuSync.clientListener);
                    gpuSync.clientListener = null;
                    videoWriter.start();

                    if (currentVideo == null)
                       	Norratia.log.logVerbose("Video object null.");
                    else
                       	Norratia.log.logVerbose("Video object created.");
                }
                catch (InterruptedException e1)
                {
                   	Norratia.log.logVerbose("Norratia-worker-thread communication with GPU thread interrupted.");
                    e1.printStackTrace();
                }
            }
        }

        Norratia.log.logVerbose("...done restarting recording.");
    }

    final void stopRecording(boolean deletePreviousVideo)
    {
        Norratia.log.logVerbose("stopRecording called.");

        // Stopping when nothing is recording is harmless. The finished Video is handed to Norratia
        // and kept as lastVideo for showView.
        // The writer is released here, off the GL thread, once its recording has ended.
        if (videoWriter != null && videoWriter.isRunning())
        {
            videoWriter.stop(deletePreviousVideo);
            videoWriter.release();
        }

        if (currentVideo != null)
        {
            Norratia.setVideo(currentVideo);
            lastVideo = currentVideo;
            currentVideo = null;
        }
    }
    
    final void pauseRecording()
    {
        if (currentVideo != null)
        	videoWriter.pause();
    }
    
    final void resumeRecording()
    {
        if (currentVideo != null)
        	videoWriter.resume();
    }

    final void showView()
    {
        Video video = lastVideo;

        Norratia.notifyViewDidAppear();
        synchronized (viewSync)
        {
            // Setting the count to 1 asks the GPU thread to act. This thread then blocks until the
            // GPU thread notifies viewSync.
            viewSync.count = 1; // Signal the GPU thread and wait for it.
            try
            {
                viewSync.wait();
            }
            catch (InterruptedException e1)
            {
            	Norratia.log.logVerbose("Norratia-worker-thread communication with GPU thread interrupted durring showView.");
            	Norratia.notifyViewDidDisappear();
                e1.printStackTrace();
            }
        }

        // Open the view, or show error message if no video was
        // detected
        if (video != null && video.recording && !videoWriter.isRunning())
        {
            Intent intent = new Intent(activity, NorratiaActivity.class);
            // mode 0 opens the video view. openVideoEditor passes mode 1 to open the editor.
            intent.putExtra("mode", 0);
            activity.startActivity(intent);
        }
        else
        {
        	Norratia.notifyViewDidDisappear();

            String errorString = activity.getString(Norratia.getResourceId("string", "norratiaNoCompleteVideoAvailable"));
            DialogFragment errorDialog = new NoVideoDialog(errorString);
            errorDialog.show(activity.getFragmentManager(), errorString);
        }
    }

    final void openVideoEditor()
    {
        Intent intent = new Intent(activity, NorratiaActivity.class);
        intent.putExtra("mode", 1);
        activity.startActivity(intent);
    }
}
