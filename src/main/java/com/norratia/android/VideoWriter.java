/*
 * Encodes recorded frames to H.264 and, when an audio source and input are both usable, audio to
 * AAC using MediaCodec encoders. The encoded samples go to a Video output. initialize picks and
 * configures the codecs and setOutput names the destination. start launches the codecs, a
 * WriterThread and the input feeders, and encodeFrame and advanceAudio feed data while recording.
 * stop queues drain, stop and quit work on that thread and joins it, and release then frees the
 * codecs. The video codec object is the lock for timer and video-codec calls, while the audio
 * codec guards its own calls. The drain methods record the output formats and start the muxer once
 * the formats it needs are known.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class VideoWriter {
    AudioInput audioInput;
    AudioSource audioSource;
    MediaCodec videoCodec;
    MediaCodec audioCodec;
    ElapsedTimer timer;
    private Video output;
    /**
     * Volatile, so a change made in start, stop, pause or resume is seen at once by any other
     * thread reading it.
     */
    private volatile boolean running;
    private volatile boolean paused;
    private WriterThread outputThread;
    /**
     * Output formats reported by the codecs. The muxer starts only once the formats it needs are
     * set, and muxerStarted keeps it from starting twice. start resets all three.
     */
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private boolean muxerStarted;
    /**
     * Frames handed to the timer since the last start, counted whether or not onTick succeeded.
     */
    long frameCount;
    final Config config = new Config();

    /** Writer settings. */
    static final class Config {
        /** Seconds the muxing below API 18 may take before the video counts as failed. */
        int muxingTimeout = 10;

        int getMuxingTimeout() {
            return muxingTimeout;
        }
    }

    /**
     * Sets up the video encoder first. Audio is set up only when both source and input are given,
     * the source reports its sample rate and channel count without throwing, and an AAC encoder
     * configures. Every audio failure leaves audioInput null, so start never starts an audio input
     * thread.
     */
    final void initialize(ElapsedTimer elapsedTimer, Dimensions targetSize, AudioInput input, AudioSource source) {
        timer = elapsedTimer;
        audioInput = input;
        // This local CodecConfig hides the Config field of the same name for the rest of the
        // method. The video encoder must accept one of the timer's color formats. When none
        // configures, videoCodec stays null and the timer is not configured.
        CodecConfig config = createCodec("video/avc", false, 0, 0, timer.getColorFormats(), targetSize);
        if (config == null || config.codec == null || config.format == null) {
            System.out.println("Norratia: video codec unavailable.");
            videoCodec = null;
        } else {
            videoCodec = config.codec;
            timer.configure(config, targetSize);
        }
        if (source == null || input == null) {
            audioInput = null;
            Norratia.log.logWarning("Either audio source or input not provided.  Audio off.");
            return;
        }
        int sampleRate = 0;
        int channels = 0;
        Norratia.log.logVerbose("Audio source provided.  Initializing audio codec.");
        try {
            // An exception from the client source turns audio off for this recording instead of
            // failing initialize.
            sampleRate = source.getSampleRate();
            channels = source.getNumChannels();
        } catch (Exception e) {
            Norratia.log.logError("Client audio-source exception. Disabling Audio.");
            e.printStackTrace();
            audioCodec = null;
            audioSource = null;
            audioInput = null;
            return;
        }
        // The audio encoder uses the source's sample rate and channel count; color formats and
        // size do not apply.
        config = createCodec("audio/mp4a-latm", true, sampleRate, channels, null, null);
        if (config == null || config.codec == null || config.format == null) {
            Norratia.log.logError("Audio codec unavailable.  Cancelling audio for this recording.");
            audioCodec = null;
            audioSource = null;
            audioInput = null;
            return;
        }
        Norratia.log.logVerbose("Audio codec initialized.");
        audioCodec = config.codec;
        audioInput = input;
        // The audio input is initialized with the audio codec's config and the source before
        // audioSource is set.
        audioInput.initialize(config, source);
        audioSource = source;
    }

    /**
     * Linear scan: returns false for an empty array and throws on a null one.
     */
    static boolean contains(int target, int[] array) {
        for (int i : array) {
            if (target == i) {
                return true;
            }
        }
        return false;
    }

    final void setOutput(Video output) {
        this.output = output;
    }

    /**
     * Returns the first candidate that configures as an encoder,
     * or null when none does. For video, a candidate's colorFormat must appear in colorCompat.
     */
    private CodecConfig createCodec(String mime, boolean isAudio, int sampleRate, int channels, int[] colorCompat, Dimensions targetSize) {
        List<TrackInfo> infos = null;
        // Audio candidates are every audio type of every encoder, with no color format or size.
        // Only those whose type equals mime get a format below.
        if (isAudio) {
            List<TrackInfo> audioInfos = new ArrayList<>();
            for (MediaCodecInfo info : getEncoderInfos()) {
                if (info.isEncoder()) {
                    String name = info.getName();
                    String[] mimeTypes = info.getSupportedTypes();
                    for (String type : mimeTypes) {
                        if (type.startsWith("audio")) {
                            audioInfos.add(new TrackInfo(name, type, 0, null));
                        }
                    }
                }
            }
            infos = audioInfos;
        } else {
            // Video candidates come already expanded into one entry per encoder, type, color
            // format and size.
            infos = findCodecs(targetSize);
        }
        for (TrackInfo ci : infos) {
            MediaCodec mc = null;
            MediaFormat mf = null;
            // A candidate without a matching type, or for video without a matching color format,
            // leaves mf null and is skipped. For audio the !isAudio test short-circuits, so
            // colorCompat may be null.
            if (isAudio && mime.equals(ci.mimeType)) {
                mf = MediaFormat.createAudioFormat(ci.mimeType, sampleRate, channels);
                // 48 kbit/s AAC Low Complexity at the source's rate and channel count.
                mf.setInteger("bitrate", 48000);
                mf.setInteger("channel-count", channels);
                mf.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            } else if (!isAudio && mime.equals(ci.mimeType) && contains(ci.colorFormat, colorCompat)) {
                int w = ci.size.width;
                int h = ci.size.height;
                mf = MediaFormat.createVideoFormat(ci.mimeType, w, h);
                // Bit rate, frame rate and key-frame interval come from the global Norratia
                // settings.
                mf.setInteger("bitrate", Norratia.getVideoBitRate());
                mf.setFloat("frame-rate", Norratia.getVideoFrameRate());
                mf.setInteger("i-frame-interval", Norratia.getVideoFrameInterval());
                // This color format is overwritten below by ci.colorFormat.
                mf.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                int sliceWidth = w;
                int sliceHeight = h;
                // For encoders whose name starts with OMX.Nvidia., stride and slice height are
                // rounded up to a multiple of 16. A 1080x720 size gives a stride of 1088 and a
                // slice height of 720. Other encoders get the frame size as is.
                if (ci.name.startsWith("OMX.Nvidia.")) {
                    sliceWidth = ((w + 15) / 16) << 4;
                    sliceHeight = ((h + 15) / 16) << 4;
                }
                mf.setInteger("stride", sliceWidth);
                mf.setInteger("slice-height", sliceHeight);
                mf.setInteger("color-format", ci.colorFormat);
            }
            if (mf != null) {
                // The first candidate that both creates and configures as an encoder wins. Any
                // exception releases the partly built codec, and the loop moves on to the next
                // candidate.
                try {
                    mc = MediaCodec.createByCodecName(ci.name);
                    mc.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    if (!isAudio) {
                        Norratia.log.logVerbose("Created video codec with a resolution of " + ci.size.width + "x" + ci.size.height);
                    }
                    // The size returned is the candidate's, which can differ from the requested
                    // target, as with the width rounding in addResolutions.
                    return new CodecConfig(mc, mf, ci.size);
                } catch (RuntimeException e) {
                    if (mc != null) {
                        mc.release();
                    }
                } catch (Exception e) {
                    if (mc != null) {
                        mc.release();
                    }
                }
            }
        }
        // null when no candidate configured, including when the candidate list is empty.
        return null;
    }

    /**
     * Appends one copy of info per supported size, keeping the size order. For
     * OMX.TI.DUCATI1.VIDEO.H264E the width is rounded down to a multiple of 16 by masking with
     * -16, so 1080 becomes 1072 and 1280 stays 1280; the height is kept.
     */
    private static void addResolutions(TrackInfo info, List<Dimensions> supportedSizes, List<TrackInfo> outList) {
        for (Dimensions wh : supportedSizes) {
            TrackInfo toAdd = new TrackInfo(info);
            if (toAdd.name.equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
                Norratia.log.logVerbose("Codec OMX.TI.DUCATI1.VIDEO.H264E.  Rounding down width = " + wh.width);
                toAdd.size = new Dimensions(wh.width & -16, wh.height);
            } else {
                toAdd.size = wh;
            }
            outList.add(toAdd);
        }
    }

    /**
     * Lists video encoder candidates in the order they are tried. Returns an empty list if the size
     * lookup throws. When the registry has a detected codec, it is the only candidate. A null targetSize
     * gives an empty list, so no video codec is created.
     */
    private List<TrackInfo> findCodecs(Dimensions targetSize) {
        List<Dimensions> sizes = null;
        List<TrackInfo> result = new ArrayList<>();
        // sizes stays null for a null target, which makes every branch below add nothing.
        if (targetSize != null) {
            try {
                sizes = CodecRegistry.getInstance().getSupportedSizes(targetSize);
            } catch (RuntimeException e) {
                return result;
            } catch (Exception e) {
                return result;
            }
        }
        // A codec detected by the registry replaces the scan of the platform's encoders.
        TrackInfo detected = CodecRegistry.getInstance().getDetectedCodec();
        if (detected != null) {
            if (sizes != null) {
                addResolutions(detected, sizes, result);
            }
            return result;
        }
        // Otherwise every encoder is scanned in list order. Each non-audio type gives one
        // candidate per color format it reports, and each candidate is expanded over all sizes.
        for (MediaCodecInfo info : getEncoderInfos()) {
            if (info.isEncoder()) {
                String name = info.getName();
                String[] mimeTypes = info.getSupportedTypes();
                for (String mime : mimeTypes) {
                    if (!mime.startsWith("audio")) {
                        int[] colors;
                        try {
                            // A type whose capabilities cannot be read is skipped.
                            colors = info.getCapabilitiesForType(mime).colorFormats;
                        } catch (RuntimeException e) {
                            continue;
                        } catch (Exception e) {
                            continue;
                        }
                        if (sizes != null) {
                            for (int color : colors) {
                                addResolutions(new TrackInfo(name, mime, color, null), sizes, result);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does nothing when already recording. It needs a video codec from initialize, since it locks
     * on it. Codecs start before the writer thread and input feeders, and running is set last, so
     * encodeFrame and advanceAudio ignore input until everything is up.
     */
    final void start() {
        Norratia.log.logVerbose("Writer start recording.");
        synchronized (videoCodec) {
            if (!running) {
                Norratia.log.logVerbose("Starting video codec...");
                videoCodec.start();
                Norratia.log.logVerbose("...done starting video codec.");
            } else {
                return;
            }
        }
        if (audioCodec != null) {
            synchronized (audioCodec) {
                Norratia.log.logVerbose("Starting audio codec...");
                audioCodec.start();
                Norratia.log.logVerbose("...done starting audio codec.");
            }
        }
        // Formats and muxer state are cleared, so each recording waits for fresh output formats
        // before writing.
        videoFormat = null;
        audioFormat = null;
        muxerStarted = false;
        Norratia.log.logVerbose("Starting codec output thread...");
        // The enqueue calls made by encodeFrame and stop go to this thread.
        outputThread = new WriterThread(this);
        outputThread.start();
        outputThread.createHandler();
        Norratia.log.logVerbose("...done starting codec output thread.");
        synchronized (videoCodec) {
            Norratia.log.logVerbose("Starting video codec input...");
            // timer.onStart runs under the video lock, so it cannot overlap an encodeFrame tick.
            timer.onStart();
            Norratia.log.logVerbose("...done starting codec input.");
        }
        if (audioInput != null) {
            // initialize leaves audioInput non-null only together with audioCodec, so this lock
            // has an object.
            synchronized (audioCodec) {
                Norratia.log.logVerbose("Starting audio codec input...");
                audioInput.startThread();
                Norratia.log.logVerbose("...done starting audio codec input.");
            }
        }
        frameCount = 0;
        running = true;
        paused = false;
    }

    /**
     * Pauses the timer and audio input under the video lock, then sets paused so encodeFrame skips
     * frames until resume.
     */
    final void pause() {
        synchronized (videoCodec) {
            timer.pause();
            if (audioInput != null) {
                audioInput.pause();
            }
        }
        paused = true;
    }

    /**
     * Clears paused first, then resumes the timer and audio input under the video lock, which
     * keeps them from running alongside encodeFrame.
     */
    final void resume() {
        paused = false;
        synchronized (videoCodec) {
            timer.resume();
            if (audioInput != null) {
                audioInput.resume();
            }
        }
    }

    /**
     * Returns false when not recording. running is cleared first, so encodeFrame and advanceAudio
     * stop feeding. Then an optional last frame is queued, audio input stops and the timer is told
     * to stop. Drain, stop and quit are queued in that order before waiting for the writer thread
     * to end. An interrupted wait is logged, and stop still returns true.
     */
    final boolean stop(boolean shouldEnqueueFinalFrame) {
        if (!running) {
            return false;
        }
        running = false;
        if (shouldEnqueueFinalFrame) {
            outputThread.enqueueFrame();
        }
        output.recording = true;
        if (audioInput != null) {
            audioInput.stopThread();
        }
        timer.onStop();
        outputThread.enqueueDrain();
        outputThread.enqueueStop();
        outputThread.enqueueQuit();
        try {
            outputThread.join();
        } catch (InterruptedException e) {
            Norratia.log.logError(" Waiting for codec-worker-thread to join, got interrupted.");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Resets the timer, then stops and releases each codec under its own lock. A video failure is
     * printed and does not keep the audio codec from being released. Because stop joins the writer
     * thread, calling release after stop means no drain is still using the codecs.
     */
    final void release() {
        synchronized (videoCodec) {
            timer.onReset();
            try {
                Norratia.log.logVerbose("Stopping video codec...");
                videoCodec.stop();
                videoCodec.release();
                Norratia.log.logVerbose("Video codec stopped.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (audioCodec != null) {
            synchronized (audioCodec) {
                try {
                    Norratia.log.logVerbose("Stopping audio codec...");
                    audioCodec.stop();
                    audioCodec.release();
                    Norratia.log.logVerbose("Audio codec stopped.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    final void finishOutput() {
        // The timer's elapsed seconds become the video's duration before the output is stopped.
        output.duration = timer.getElapsedSeconds();
        output.stop();
    }

    /**
     * Walks the platform codec list twice: once to count encoders so the array is sized exactly,
     * then again to fill it in list order.
     */
    private static MediaCodecInfo[] getEncoderInfos() {
        int encoderCount = 0;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            if (MediaCodecList.getCodecInfoAt(i).isEncoder()) {
                encoderCount++;
            }
        }
        MediaCodecInfo[] retVal = new MediaCodecInfo[encoderCount];
        int retIndex = 0;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
            if (mci.isEncoder()) {
                retVal[retIndex] = mci;
                retIndex++;
            }
        }
        return retVal;
    }

    /**
     * Returns true only when recording, not paused, the timer is ready, the frame has a render
     * target and timer.onTick succeeds. A frame is queued on the writer thread before the target
     * check, so it is queued even for a frame without a target.
     */
    final boolean encodeFrame(Frame frame, long time) {
        synchronized (videoCodec) {
            boolean retVal = false;
            if (running && !paused && timer.isReady()) {
                outputThread.enqueueFrame();
                RenderTarget fb = frame.getTarget();
                if (fb == null) {
                    return false;
                }
                retVal = timer.onTick(fb, time);
                frameCount++;
            }
            return retVal;
        }
    }

    /**
     * 0 when there is no audio source or when it throws.
     */
    final int getChannelCount() {
        if (audioSource != null) {
            try {
                return audioSource.getNumChannels();
            } catch (Exception e) {
                Norratia.log.logError("Custom audio-source exception.");
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * While recording with full audio, the timestamp is queued for the audio input. Otherwise a
     * present source is told to skip instead.
     */
    final void advanceAudio(long time) {
        if (!running || audioSource == null || audioInput == null || audioCodec == null) {
            if (audioSource != null) {
                audioSource.skip();
                return;
            }
            return;
        }
        audioInput.queueTimestamp(time);
    }

    /**
     * Starts the muxer at most once. With no audio source the video format alone is enough;
     * otherwise both formats must be known.
     */
    private void startMuxerIfReady() {
        if (muxerStarted) {
            return;
        }
        if (audioSource == null) {
            if (videoFormat != null) {
                startMuxer(videoFormat, null);
            }
        } else if (videoFormat != null && audioFormat != null) {
            startMuxer(videoFormat, audioFormat);
        }
    }

    private void startMuxer(MediaFormat videoFormat, MediaFormat audioFormat) {
        output.start(videoFormat, audioFormat);
        muxerStarted = true;
    }

    /**
     * Moves encoded video from the codec to the output, then drains audio when an audio codec
     * exists.
     */
    final void drainVideo() {
        ByteBuffer[] buffers;
        // Where Video.supportsMuxer() is false, the output starts at once with no formats, so
        // samples are written without waiting for format events.
        if (!muxerStarted && !Video.supportsMuxer()) {
            startMuxer(null, null);
        }
        synchronized (videoCodec) {
            // Indexes from dequeueOutputBuffer point into this array, which is fetched again when
            // the codec reports that it changed.
            buffers = videoCodec.getOutputBuffers();
        }
        int count = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Handles at most 10 events per call, each waiting up to 1000 µs, so one call can block
        // for about 10 ms.
        while (count < 10) {
            synchronized (videoCodec) {
                // Once the format is known, output stays in the codec until the muxer has started, so
                // no buffer is taken that cannot be written.
                if (videoFormat != null && !muxerStarted) {
                    break;
                }
                int index = videoCodec.dequeueOutputBuffer(info, 1000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // A buffers-changed event counts toward the 10 events but writes nothing.
                    buffers = videoCodec.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A format change ends this call. The muxer starts now only if every needed
                    // format is known; otherwise the check at the top of the loop holds output
                    // back.
                    videoFormat = videoCodec.getOutputFormat();
                    startMuxerIfReady();
                    break;
                } else if (index >= 0) {
                    startMuxerIfReady();
                    if (!muxerStarted) {
                        break;
                    }
                    // Each sample is written before its buffer is released back to the codec,
                    // because release gives the buffer memory back.
                    output.writeVideoSample(buffers[index], info);
                    videoCodec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            count++;
        }
        if (audioCodec != null) {
            drainAudio();
        }
    }

    /**
     * Same steps as drainVideo, applied to the audio codec, with its own 10-event cap. Once the
     * audio format is known, audio output stays in the codec until the muxer has started.
     */
    private void drainAudio() {
        int index;
        ByteBuffer[] buffers;
        synchronized (audioCodec) {
            buffers = audioCodec.getOutputBuffers();
        }
        int count = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (count < 10) {
            synchronized (audioCodec) {
                if (audioFormat != null && !muxerStarted) {
                    break;
                }
                index = audioCodec.dequeueOutputBuffer(info, 1000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    buffers = audioCodec.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    audioFormat = audioCodec.getOutputFormat();
                    startMuxerIfReady();
                    break;
                } else if (index >= 0) {
                    startMuxerIfReady();
                    if (!muxerStarted) {
                        break;
                    }
                    output.writeAudioSample(buffers[index], info);
                    audioCodec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            count++;
        }
    }

    public final boolean isRunning() {
        return running;
    }
}
