/*
 * Moves surface encoding onto a worker thread. Each tick enqueues a draw job and then the frame's
 * timestamp. queueFrame stamps and submits the surface frame through encodeTimestamp. onStart
 * creates and starts the worker, and onStop ends and joins it.
 */
package com.norratia.android;

final class ThreadedSurfaceInput extends SurfaceInputBase {
  private InputThread inputThread;

  ThreadedSurfaceInput(TextureRenderer renderer, SurfaceSyncLock lock) {
    super(renderer, lock);
  }

  // Start the asynchronous handler.
  @Override
    final void onStart() {
      reset();
      Norratia.log.logVerbose("Starting codec input thread...");
      inputThread = new InputThread(this);
      inputThread.start();
      inputThread.awaitReady();
      inputThread.beginLoop();
      Norratia.log.logVerbose("...done starting input surface thread.");
    }

  // Shut down the asynchronous handler.
  @Override
    final void onStop() {
      // Stop request, then quit, then join; an interrupted join is logged and the method returns
      // without waiting.
      inputThread.requestStop();
      inputThread.quit();
      try {
        inputThread.join();
      } catch (InterruptedException ie) {
        Norratia.log.logError("Asynchronous codec input shutdown interrupted.");
        ie.printStackTrace();
      }
    }

  // ------------------------------------------------------------------------
  // ASYNCHRONOUS CODECINPUT CODE.
  // ------------------------------------------------------------------------

  @Override
  final boolean onTick(RenderTarget frame, long currentTimeNanos) {
    if (frame != null && isReady()) {
      // The draw job for this frame is enqueued before its timestamp; false is returned when there
      // is no frame or no surface yet.
      inputThread.enqueue(new EncodeJob(renderer, false, frame, this.frame));
      inputThread.enqueue(new TimestampedFrame(currentTimeNanos));
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final void queueFrame(TimestampedFrame frame) {
    encodeTimestamp(frame);
  }
}
