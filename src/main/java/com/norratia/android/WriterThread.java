/*
 * Runs a looper thread and posts numbered messages to a WriterMessageHandler, so the writer's
 * drain, finish and quit steps run in posting order on that thread. The thread must be started
 * before createHandler, and createHandler must run before any enqueue call.
 */
package com.norratia.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

final class WriterThread extends HandlerThread {
  private VideoWriter writer;
  private Handler handler;
  private long lastAffinityNanos = 0;

  WriterThread(VideoWriter writer) {
    super("Codec-to-muxer");
    this.writer = writer;
  }

  /**
   * getLooper blocks until the started thread has a looper; before start it returns null.
   */
  public final synchronized void createHandler() {
    handler = new WriterMessageHandler(getLooper(), writer);
  }

  final void enqueueFrame() {
    /* Reapply the thread affinity at most every ten seconds. */
    long t = System.nanoTime();
    if (t - lastAffinityNanos > 10000000000L /*ten seconds*/) {
      // Applied on whichever thread calls enqueueFrame, not necessarily the writer thread.
      Norratia.setThreadAffinity(2);
      lastAffinityNanos = t;
    }
    handler.sendMessage(Message.obtain(handler, 1));
  }

  final void enqueueDrain() {
    handler.sendMessage(Message.obtain(handler, 2));
  }
  final void enqueueStop() {
    handler.sendMessage(Message.obtain(handler, 3));
  }
  final void enqueueQuit() {
    handler.sendMessage(Message.obtain(handler, 4));
  }
}
