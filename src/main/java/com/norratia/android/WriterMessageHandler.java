/*
 * Runs writer work on the looper it is built with. Codes 1 and 2 both drain encoded video, 3
 * finishes the output, and 4 quits the looper; other codes are ignored.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class WriterMessageHandler extends Handler {
  private VideoWriter writer;
  private Looper looper;

  WriterMessageHandler(Looper looper, VideoWriter writer) {
    super(looper);
    this.looper = looper;
    this.writer = writer;
  }

  @Override
    public final void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          writer.drainVideo();
          break;

        case 2:
          writer.drainVideo();
          break;

        case 3:
          writer.finishOutput();
          break;

        case 4:
          // Quitting the looper ends its thread's message loop, so later messages are not handled.
          looper.quit();
          break;
      }
    }
}
