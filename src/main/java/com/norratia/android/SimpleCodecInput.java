/*
 * Renders each tick into the frame buffer and waits on glFinish so drawing is complete. It then
 * queues the frame to the encoder on the same thread.
 */
package com.norratia.android;

import android.opengl.GLES20;

final class SimpleCodecInput extends VideoCodecInput {
  SimpleCodecInput(TextureRenderer renderer) {
    super(renderer);
  }

  @Override
  public final boolean onTick(RenderTarget frame, long currentTimeNanos) {
    renderer.draw(true, true, frame, frameBuffer);
    GLES20.glFinish();
    queueFrame(new TimestampedFrame(currentTimeNanos));
    return true;
  }
}
