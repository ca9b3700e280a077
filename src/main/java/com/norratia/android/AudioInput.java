/*
 * Pulls PCM samples from a pluggable AudioSource into a MediaCodec's input buffers and stamps each
 * buffer with a time derived from the running sample count. initialize must succeed before the
 * other methods, since it stores the codec and the source and reads the sample format. startThread
 * creates a worker thread, queueTimestamp hands timestamps to it, and stopThread ends and joins
 * it. Errors from the source are logged and swallowed rather than passed on. While paused,
 * queueFrame discards ready samples instead of encoding them.
 */
package com.norratia.android;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

final class AudioInput implements InputSource {
  private int sampleRate;
  private int channelCount;
  private int bytesPerChannel;
  private int samplesQueued;
  private MediaCodec codec;
  private InputThread inputThread;
  private AudioSource audioSource;

  /**
   * Read by queueFrame and written by pause and resume; volatile so a change made on one thread is
   * seen on another.
   */
  private volatile boolean paused;

  /**
   * Returns false if the source throws while reporting its format; the codec and source are
   * already stored by then.
   */
  public final boolean initialize(CodecConfig inputConfig, AudioSource audioSource) {
    codec = inputConfig.codec;
    this.audioSource = audioSource;
    try {
      sampleRate = this.audioSource.getSampleRate();
      channelCount = this.audioSource.getNumChannels();
      bytesPerChannel = this.audioSource.getNumBytesPerChannel();
    } catch (RuntimeException ex) {
      Norratia.log.logError("Custom AudioSource runtime-exception on init.");
      ex.printStackTrace();
      return false;
    }
    catch (Exception ex) {
      Norratia.log.logError("Custom AudioSource exception on init.");
      ex.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  public final void startSource() {
    // Resetting the count makes presentation times begin again at zero on each start.
    samplesQueued = 0;
    try {
      audioSource.start();
    } catch (Throwable ex) {
      Norratia.log.logError("Custom AudioSource exception on start.");
      ex.printStackTrace();
    }
  }

  @Override
  public final void stopSource() {
    samplesQueued = 0;
    try {
      audioSource.stop();
    } catch (RuntimeException ex) {
      Norratia.log.logError("Custom AudioSource runtime-exception on stop.");
      ex.printStackTrace();
    }
    catch (Exception ex) {
      Norratia.log.logError("Custom AudioSource exception on stop.");
      ex.printStackTrace();
    }
  }
  
  /**
   * Writes zero bytes from the current position up to bufferSize, so a failed read still leaves
   * readBufBytes of data to queue; the position must not be past bufferSize.
   */
  private static void padBuffer(ByteBuffer buf, int bufferSize)
  {
    byte [] padding = new byte[bufferSize - buf.position()];
    buf.put(padding);
  }

  @Override
  public final void queueFrame( TimestampedFrame frame) {
    ByteBuffer[] buffers;
    // Every codec call here holds the codec's monitor, so other code locking the same codec object
    // cannot interleave with it.
    synchronized(codec) {
      buffers = codec.getInputBuffers();
    }
    
    int encodedSamples = 0;
    int dequeueAttempts = 0;
    int frameSize = channelCount * bytesPerChannel;

    int numAudioSamplesReady = 0;
    
    try {
      numAudioSamplesReady = audioSource.getNumAudioSamplesReady();
    } catch (RuntimeException ex) {
      Norratia.log.logError("Custom AudioSource runtime exception on start.");
      ex.printStackTrace();
      return;
    } catch (Exception ex) {
      Norratia.log.logError("Custom AudioSource exception on start.");
      ex.printStackTrace();
      return;
    }
    
    // The ready count is read before the pause check; while paused, the source is told to skip and
    // nothing is queued.
    if (paused)
    {
      audioSource.skip();
      return;
    }

    // At most 10 dequeue tries of up to 1000 microseconds each, so one call waits roughly 10 ms at
    // most; samples not encoded by then are not queued in this call.
    while (encodedSamples < numAudioSamplesReady && dequeueAttempts < 10) {
      synchronized(codec) {
        // Cap the waiting time before returning control to loop.
        int inputIndex = codec.dequeueInputBuffer(1000);
        if (inputIndex >= 0) {
          // Encode as many samples as are ready, bounded by buffer size.

          ByteBuffer buffer = buffers[inputIndex];

          // Amount of data to read this iteration.
          int maxBufferFrames = (numAudioSamplesReady - encodedSamples);
          int readBufBytes = maxBufferFrames * frameSize;
          int bufCapacityInBytes = buffer.capacity();

          // For stereo 16-bit audio frameSize is 4: 2000 ready samples ask for 8000 bytes, a
          // 4096-byte buffer caps this at 4096, which is 1024 frames.
          if(readBufBytes > bufCapacityInBytes)
            readBufBytes = bufCapacityInBytes;

          int readBufFrames = readBufBytes / frameSize;

          //Make sure to only read full frames.  We can assume that we're either reading
          //a round number of frames, or we're reading as much as we can fill the buffer.
          //(see above)
          readBufBytes = readBufFrames * frameSize;

          try {
            audioSource.obtainAudioSamples(buffer, readBufFrames);
          } catch (RuntimeException ex) {
            Norratia.log.logError("Custom AudioSource runtime exception while obtaining samples.");
            ex.printStackTrace();
            padBuffer(buffer, readBufBytes);
          } catch (Exception ex) {
            Norratia.log.logError("Custom AudioSource exception while obtaining samples.");
            ex.printStackTrace();
            padBuffer(buffer, readBufBytes);
          }
          // Time comes from the sample count, not the wall clock: 44100 samples at 44100 Hz is
          // 1000000 microseconds. A long holds it; an int would overflow after about 35 minutes.
          long presentationTimeUs = (long) ((1000000.0 * samplesQueued) / sampleRate);
          codec.queueInputBuffer(
              inputIndex, 0, readBufBytes, presentationTimeUs, 0);
          // Keep track of how many samples we've placed thus far.
          samplesQueued += readBufFrames;
          encodedSamples += readBufFrames;
        }
        dequeueAttempts++;
      }
    }
  }

  /**
   * Each call creates a new worker; queueTimestamp and stopThread use the last one created, so
   * startThread must come first.
   */
  public final void startThread() {
    Norratia.log.logVerbose("Starting audio input thread...");
    inputThread = new InputThread(this);
    inputThread.start();
    inputThread.awaitReady();
    inputThread.beginLoop();
    Norratia.log.logVerbose("...done starting audio input thread.");
  }

  public final void stopThread() {
    inputThread.requestStop();
    inputThread.quit();
    try {
      // Returns once the worker has ended; if interrupted, it logs and returns without waiting.
      inputThread.join();
    } catch (InterruptedException ie) {
      Norratia.log.logError("inputWorkerThread interrupted.");
      ie.printStackTrace();
    }
  }

  public final void pause() { paused = true; }
  public final void resume() { paused = false; }

  public final void queueTimestamp(long timestamp) {
    inputThread.enqueue(new TimestampedFrame(timestamp));
  }

}
