/*
 * A VideoCodecInput that renders on the calling thread but passes each frame's timestamp to a
 * worker InputThread instead of queueing it directly. onStart creates and starts that worker, and
 * onStop ends and joins it.
 */
package com.norratia.android;

import android.opengl.GLES20;

final class SurfaceCodecInput extends VideoCodecInput {
  private InputThread inputThread;

  SurfaceCodecInput(TextureRenderer renderer) {
    super(renderer);
  }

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

  @Override
    final void onStop() {
      // Stop request, then quit, then join, so when this returns the worker has ended unless the
      // join was interrupted.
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
  public final boolean onTick(RenderTarget frame, long currentTimeNanos) {
    renderer.draw(true, true, frame, frameBuffer);
    // glFinish makes sure the frame buffer is fully drawn before the worker thread can read it.
    GLES20.glFinish();
    inputThread.enqueue(new TimestampedFrame(currentTimeNanos));
    return true;
  }

  // ------------------------------------------------------------------------
  // EN-CODECINPUT-ASYNCHRONY.
  // ------------------------------------------------------------------------
}
