package com.norratia.android;

/**
 * The game's frame as handed to VideoWriter.encodeFrame.
 */
final class Frame {
    private final RenderTarget target;

    Frame(RenderTarget target) {
        this.target = target;
    }

    /** The render target holding the drawn frame, or null when there is none. */
    RenderTarget getTarget() {
        return target;
    }
}
