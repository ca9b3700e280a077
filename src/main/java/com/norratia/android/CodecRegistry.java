package com.norratia.android;

import java.util.ArrayList;
import java.util.List;

/**
 * What VideoWriter knows about the device's video encoders: the frame sizes to try and the encoder
 * known to work, if any.
 */
final class CodecRegistry {
    private static final CodecRegistry instance = new CodecRegistry();

    /** Longer sides of the smaller sizes tried when an encoder refuses the target size. */
    private static final int[] FALLBACK_LONG_SIDES = { 1280, 960, 640, 320 };

    static CodecRegistry getInstance() {
        return instance;
    }

    /**
     * The target first, then smaller sizes of the same aspect ratio with both sides a multiple of
     * 16, largest first.
     */
    List<Dimensions> getSupportedSizes(Dimensions target) {
        List<Dimensions> sizes = new ArrayList<Dimensions>();
        sizes.add(target);
        int longSide = Math.max(target.width, target.height);
        for (int side : FALLBACK_LONG_SIDES) {
            if (side >= longSide)
                continue;
            int w = (int) ((long) target.width * side / longSide) & -16;
            int h = (int) ((long) target.height * side / longSide) & -16;
            if (w > 0 && h > 0)
                sizes.add(new Dimensions(w, h));
        }
        return sizes;
    }

    /**
     * The encoder known to work on this device. None is known in advance, so this is null and
     * VideoWriter tries every encoder.
     */
    TrackInfo getDetectedCodec() {
        return null;
    }
}
