/*
 * Feeds an encoder through the codec's own input Surface rather than byte buffers. configure
 * creates that surface between saving and restoring the caller's EGL bindings, and encodeTimestamp
 * stamps the surface and swaps it to submit a frame. A shared SurfaceSyncLock coordinates access:
 * before making the surface current, releasing it or destroying it, a thread marks the lock ready
 * and blocks until notified. The lock's GL thread skips that wait when making the surface current.
 * Subclasses decide which thread draws and when encodeTimestamp runs.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

abstract class SurfaceInputBase extends ElapsedTimer implements InputSource {
  protected TextureRenderer renderer;
  protected RenderTarget frame;

  private InputSurface inputSurface;

  private MediaCodec codec;

  // EGL state saved before and restored after touching the input surface.
  private EGLDisplay display;
  private EGLSurface drawSurface;
  private EGLSurface readSurface;
  private EGLContext eglContext;

  private SurfaceSyncLock lock;

  SurfaceInputBase(TextureRenderer renderer, SurfaceSyncLock lock) {
    this.renderer = renderer;
    this.lock = lock;
  }

  @Override
    public final int[] getColorFormats() {
      return new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface };
    }

  @Override
    public final boolean configure(CodecConfig inputConfig, Dimensions frameSize) {
      codec = inputConfig.codec;

      Norratia.log.logVerbose("Initializing codec input.  Saving render state.");
      // Saved first so the bindings active before surface creation can be put back on both the
      // success and failure paths.
      saveRenderState();
      Norratia.log.logVerbose("...done saving render state.");

      if (inputSurface != null){
        Norratia.log.logWarning("Input surface already exists, initialized twice?");
      }

      try {
        Norratia.log.logVerbose("Creating video codec input surface.");
        inputSurface = new InputSurface(codec.createInputSurface());
        Norratia.log.logVerbose("...done creating video codec input surface.");
      } catch(Exception e)
      {
        Norratia.log.logError("Codec-input initialization exception: " + e);

        // On failure the surface is still null, so onReset only clears it; the saved EGL state is
        // restored as on success.
        onReset();
        restoreRenderState();
        return false;
      }
      Norratia.log.logVerbose("Restoring render state.");
      restoreRenderState();
      Norratia.log.logVerbose("...done restring render state.");
      // Covers the codec's full input size at offset zero; subclasses use it as their draw target.
      frame = new RenderTarget();
      frame.width = inputConfig.size.width;
      frame.height = inputConfig.size.height;
      frame.offsetX = 0;
      frame.offsetY = 0;
      return true;
    }

  @Override
    public final void onReset() {
      if(inputSurface != null)
      {
        // Wait on the lock before releasing the surface.
        synchronized (lock)
        {
          // Marks the lock ready and waits for a notify before releasing; an interrupt is only
          // printed, and the surface is released anyway.
          lock.ready = true;
          try {
            lock.wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          inputSurface.release();
        }
      }
      // Cleared on every path, so isReady turns false after a reset.
      inputSurface = null;
    }

  protected final void saveRenderState() {
    display = EGL14.eglGetCurrentDisplay();
    drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
    readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
    eglContext = EGL14.eglGetCurrentContext();
  }

  protected final void restoreRenderState() {
    // Nothing was current when the state was saved, so there is nothing to rebind.
    if (display == EGL14.EGL_NO_DISPLAY) {
      return;
    }
    // A failed rebind throws rather than leaving the caller bound to the wrong surface.
    if (!EGL14.eglMakeCurrent(display, drawSurface, readSurface, eglContext)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
  }

  // Waits on the lock, then makes the input surface current.
  protected final boolean makeSurfaceCurrent() {

    try {
      System.out.println("rightbefore sunc makeSurfaceCurrent " + lock);

      synchronized(lock)
      {
        // The same wait handshake as onReset: this side blocks until notified, and returns false
        // if the wait or makeCurrent throws.
        // SyncSurfaceInput gets here on the GL thread, which answers this hand-off: it does not
        // wait on itself.
        if (Thread.currentThread() != lock.glThread) {
          lock.ready = true;
          lock.wait();
        }
        inputSurface.makeCurrent();
      }

      return true;
    } catch (final Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Sets ready, waits for a notify, then detaches the surface; any exception, an interrupt
   * included, yields false.
   */
  private boolean releaseSurfaceCurrent() {
    boolean succeeded = true;
    try {
      synchronized(lock)
      {
        lock.ready = true;
        lock.wait();
        inputSurface.releaseCurrent();
      }
    } catch(Exception e) {
      succeeded = false;
    }

    return succeeded;
  }

  // ------------------------------------------------------------------------
  // SYNCHRONOUS CODECINPUT CODE.
  // ------------------------------------------------------------------------

  protected final void encodeTimestamp(TimestampedFrame frame) {
    // The codec's monitor is held across stamping and swapping, so other users of the same codec
    // object cannot run between them.
    long presentationTimeNs = updateElapsed(frame.timestamp);
    synchronized (codec) {
      inputSurface.setPresentationTime(presentationTimeNs);
      inputSurface.swapBuffers();
    }
  }

  // ------------------------------------------------------------------------
  // EN-CODECINPUT-SYNCHRONY.
  // ------------------------------------------------------------------------

  @Override
  public final boolean isReady() {
    return inputSurface != null;
  }

  @Override
  public final void startSource() {
      makeSurfaceCurrent();
  }

  @Override
  public final void stopSource() {
      releaseSurfaceCurrent();
  }

}
