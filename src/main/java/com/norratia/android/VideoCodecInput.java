/*
 * Copies rendered frames into a byte-buffer MediaCodec input. A subclass draws into an EGL-image
 * texture, and queueFrame copies that texture through native code into a dequeued codec buffer in
 * YUV 4:2:0 layout, then queues it with a presentation time. configure sizes the texture and
 * measures the graphic buffer stride once. Board-specific stride and copy behaviour is decided
 * from the board name and cached in static fields shared by all instances.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

abstract class VideoCodecInput extends ElapsedTimer implements InputSource {
  private MediaCodec codec;
  private MediaFormat format;
  private int width;
  private int height;

  TextureRenderer renderer;
  protected EglImageTextureCreator frameBuffer;

  /* Stride handling */
  private static boolean legacyStride;
  /**
   * Set together with legacyStride, so isLegacyBoard reads the board name only once per process.
   */
  private static boolean boardChecked;

  private static boolean flagsInitialized = false;
  private static int copyFlags = 0;

  VideoCodecInput(TextureRenderer renderer) {
    this.renderer = renderer;
    frameBuffer = new EglImageTextureCreator();
  }

  @Override
    public final int[] getColorFormats() {
      return new int[] {
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, // i420
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, // nv12
      };
    }

  @Override
    public final boolean configure(CodecConfig inputConfig, Dimensions frameSize) {
      codec = inputConfig.codec;
      format = inputConfig.format;
      width = inputConfig.size.width;
      height = inputConfig.size.height;
      frameBuffer.configure(inputConfig.size, frameSize, false);
      measureStride(frameBuffer, inputConfig.size);
      return true;
    }

  // Clears the frame buffer once and lets the native side compute the
  // graphic buffer stride for this size, then restores the GL state.
  private static void measureStride(EglImageTextureCreator frameBuffer, Dimensions size) {
    GlState savedState = GlRenderer.saveState(0);
    float[] clearColor = new float[4];
    // The current clear color is read before the temporary colors are set, and it is put back
    // last.
    GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, clearColor, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.framebufferId);
    GLES20.glClearColor(1.0f, 0.5f, 0.5f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glFinish();
    Norratia.computeGraphicBufferStride(frameBuffer.textureId, size.width, size.height, isLegacyBoard());
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GlRenderer.restoreState(savedState, false);
    GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
  }

  @Override
    public final void onReset() {
      // Releases the texture created for frame copying.
      frameBuffer.release();
    }

  @Override
    public final boolean isReady() {
      // Needs no codec surface, so it reports ready at once.
      return true;
    }

  @Override
    void onStart() {
      reset();
    }

  @Override
    void onStop() {}

  @Override
    public final void startSource() {}
  @Override
    public final void stopSource() {}

  static boolean isLegacyBoard() {
    if (!boardChecked) {
      String board = Norratia.getBoard();
      // Exact, case-sensitive matches against the board name.
      legacyStride = (board.equals("occam")
          || board.equals("mako")
          || board.equals("hammerhead")
          || board.equals("manta")
          || board.equals("mantaray")
          );
      boardChecked = true;
    }

    return legacyStride;
  }

  // ------------------------------------------------------------------------
  // SYNCHRONOUS CODECINPUT CODE.
  // ------------------------------------------------------------------------
  @Override
  public final void queueFrame(TimestampedFrame frame) {
    int frameBufferSize = 0;
    switch (format.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
      // All 420's
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
        // Luma plus half as much chroma, rounded up: 1280 by 720 gives 1382400 bytes, and 3 by 3
        // gives 13 plus 1, so 14.
        frameBufferSize = (width * height) * 3 / 2 + ((width * height) % 2);
        break;
      default:
        // frameBufferSize stays 0 for any other format, so the buffer is queued with zero bytes.
        Norratia.log.logWarning("Video codec input given unsupported color format.");
        break;
    }

    synchronized (codec) {
      ByteBuffer[] buffers = codec.getInputBuffers();
      // Waits up to 1000 microseconds; when no buffer is free, this frame is not queued.
      int inputIndex = codec.dequeueInputBuffer(1000);

      if (inputIndex >= 0) {
        ByteBuffer buffer = buffers[inputIndex];
        Norratia.copyTextureToBuffer(frameBuffer.textureId, buffer, width, height, format.getInteger(MediaFormat.KEY_COLOR_FORMAT), isLegacyBoard(), getCopyFlags());

        // Divided by 1000 below because queueInputBuffer takes microseconds.
        long presentationTimeNs = updateElapsed(frame.timestamp);
        codec.queueInputBuffer(inputIndex, 0, frameBufferSize,
            presentationTimeNs / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
      }
    }
  }

  private int getCopyFlags() {
    // Computed once per process: one bit per board group, plus one bit set on every board.
    if (!flagsInitialized) {
      String board = Norratia.getBoard();
      if(board.equals("grouper") || board.equals("tilapia")) { copyFlags |= 1; }
      if(board.equals("occam") || board.equals("mako")) { copyFlags |= 2; }
      copyFlags |= 4;
      flagsInitialized = true;
    }
    return copyFlags;
  }

  // ------------------------------------------------------------------------
  // EN-CODECINPUT-SYNCHRONY.
  // ------------------------------------------------------------------------
}
