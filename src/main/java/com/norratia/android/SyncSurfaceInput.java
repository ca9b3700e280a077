/*
 * Encodes on the calling thread: each tick saves the caller's EGL bindings, draws into the codec
 * surface, submits the frame and restores the bindings. onStart only calls reset, and onStop does
 * nothing.
 */
package com.norratia.android;

final class SyncSurfaceInput extends SurfaceInputBase {
  SyncSurfaceInput(TextureRenderer renderer, SurfaceSyncLock lock) {
    super(renderer, lock);
  }

  @Override
    public final void onStart() { reset(); }
  @Override
    public final void onStop() {}

  // ------------------------------------------------------------------------
  // SYNCHRONOUS CODECINPUT CODE.
  // ------------------------------------------------------------------------
  @Override
  public final boolean onTick(RenderTarget f, long currentTimeNanos) {
    if (f != null && isReady()) {
      saveRenderState();
      if (makeSurfaceCurrent()) {
        renderer.draw(true, false, f, frame);
        queueFrame(new TimestampedFrame(currentTimeNanos));
      }
      // Runs even when makeSurfaceCurrent failed, so the caller's EGL state is put back either
      // way.
      restoreRenderState();
    }
    return true;
  }

  @Override
  public final void queueFrame(TimestampedFrame frame) {
    if (makeSurfaceCurrent())
      encodeTimestamp(frame);
  }

  // ------------------------------------------------------------------------
  // EN-CODECINPUT-SYNCHRONY.
  // ------------------------------------------------------------------------
}
