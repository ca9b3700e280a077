package com.norratia.android;

/**
 * Draws source into destination; queued to an InputThread, so it runs on that thread.
 */
final class EncodeJob implements Runnable {
    private final TextureRenderer renderer;
    private final boolean saveState;
    private final RenderTarget source;
    private final RenderTarget destination;

    EncodeJob(TextureRenderer renderer, boolean saveState, RenderTarget source, RenderTarget destination) {
        this.renderer = renderer;
        this.saveState = saveState;
        this.source = source;
        this.destination = destination;
    }

    @Override
    public void run() {
        renderer.draw(saveState, false, source, destination);
    }
}
