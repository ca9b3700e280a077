package com.norratia.android;

/**
 * The GL state GlRenderer.saveState read, for restoreState to put back.
 */
final class GlState {
    int framebuffer;
    int[] viewport = new int[4];
    int program;
    int activeTexture;
    int texture;
    int elementArrayBuffer;
    boolean blend;
    boolean depthTest;
    boolean scissorTest;
    boolean stencilTest;
    boolean cullFace;
}
