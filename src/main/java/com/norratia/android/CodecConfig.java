package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;

/**
 * A configured encoder with the format it was configured with and its frame size (null for audio).
 */
final class CodecConfig {
    final MediaCodec codec;
    final MediaFormat format;
    final Dimensions size;

    CodecConfig(MediaCodec codec, MediaFormat format, Dimensions size) {
        this.codec = codec;
        this.format = format;
        this.size = size;
    }
}
