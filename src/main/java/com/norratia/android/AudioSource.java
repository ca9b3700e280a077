package com.norratia.android;

import java.nio.ByteBuffer;

/**
 * The game's audio, handed to Norratia.setAudioSource: interleaved PCM that the recording pulls
 * while it records.
 */
public interface AudioSource {
    int getSampleRate();

    int getNumChannels();

    int getNumBytesPerChannel();

    /** Called on the audio input thread when a recording starts. */
    void start();

    /** Called on the audio input thread when a recording stops. */
    void stop();

    /** The number of sample frames (one sample per channel) ready to be obtained. */
    int getNumAudioSamplesReady();

    /** Writes numSamples sample frames into buffer at its position. */
    void obtainAudioSamples(ByteBuffer buffer, int numSamples);

    /** Drops the samples that are ready, while the recording is paused or has no audio. */
    void skip();
}
