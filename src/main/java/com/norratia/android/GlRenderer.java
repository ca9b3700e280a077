package com.norratia.android;

import android.opengl.GLES20;

/**
 * Saves and restores the game's GL state around the SDK's own drawing, and turns off the tests
 * that would clip or blend a full-screen copy.
 */
final class GlRenderer {
    private GlRenderer() {}

    /**
     * Reads the framebuffer, viewport, program, active texture unit, element array buffer and the
     * blend, depth, scissor, stencil and cull switches, then turns those switches off. When the
     * caller will sample a texture (texture != 0), the texture bound on unit 0 is saved too.
     */
    static GlState saveState(int texture) {
        GlState state = new GlState();
        int[] value = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, value, 0);
        state.framebuffer = value[0];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, state.viewport, 0);
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, value, 0);
        state.program = value[0];
        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, value, 0);
        state.activeTexture = value[0];
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, value, 0);
        state.elementArrayBuffer = value[0];
        if (texture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, value, 0);
            state.texture = value[0];
        }
        state.blend = switchOff(GLES20.GL_BLEND);
        state.depthTest = switchOff(GLES20.GL_DEPTH_TEST);
        state.scissorTest = switchOff(GLES20.GL_SCISSOR_TEST);
        state.stencilTest = switchOff(GLES20.GL_STENCIL_TEST);
        state.cullFace = switchOff(GLES20.GL_CULL_FACE);
        return state;
    }

    /**
     * Puts back the framebuffer and the switches; after a draw (drew), also the viewport, program,
     * element array buffer and texture bindings the draw changed.
     */
    static void restoreState(GlState state, boolean drew) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, state.framebuffer);
        switchBack(GLES20.GL_BLEND, state.blend);
        switchBack(GLES20.GL_DEPTH_TEST, state.depthTest);
        switchBack(GLES20.GL_SCISSOR_TEST, state.scissorTest);
        switchBack(GLES20.GL_STENCIL_TEST, state.stencilTest);
        switchBack(GLES20.GL_CULL_FACE, state.cullFace);
        if (drew) {
            GLES20.glViewport(state.viewport[0], state.viewport[1], state.viewport[2], state.viewport[3]);
            GLES20.glUseProgram(state.program);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, state.elementArrayBuffer);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state.texture);
        }
        GLES20.glActiveTexture(state.activeTexture);
    }

    private static boolean switchOff(int capability) {
        boolean on = GLES20.glIsEnabled(capability);
        if (on)
            GLES20.glDisable(capability);
        return on;
    }

    private static void switchBack(int capability, boolean on) {
        if (on)
            GLES20.glEnable(capability);
    }
}
