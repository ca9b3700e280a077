/*
 * Creates an OpenGL ES 2.0 offscreen target: a framebuffer with an RGBA texture as its colour
 * attachment and, optionally, a 16-bit depth renderbuffer. configure computes an aspect-fitted
 * viewport (offset and size) for content inside the target, allocates and clears the GL objects,
 * and restores the framebuffer binding and active texture unit it found. release deletes the
 * objects and zeroes their ids. Both calls issue GL commands, so they need a current GL context on
 * the calling thread, and configure must run before the ids are used.
 */
package com.norratia.android;

import android.opengl.GLES20;

class RenderTarget {
    /**
     * Viewport inside the target where content is drawn. Without content dimensions it covers the
     * whole target.
     */
    int offsetX;
    int offsetY;
    int width;
    int height;
    /**
     * GL object names; 0 means not yet created or already released.
     */
    int framebufferId;
    int textureId;
    private int renderbufferId;
    /**
     * Scratch array shared by every query and generate call, so each result is copied into a local
     * or field before the next call overwrites it.
     */
    private int[] tmpIds;

    RenderTarget() {
        super();
        this.tmpIds = new int[1];
    }

    /**
     * The texture and depth buffer always use the full dimensions; only the viewport fields are
     * fitted to the content.
     */
    final void configure(final Dimensions dimensions, final Dimensions contentDimensions, final boolean withDepth) {
        final int width = dimensions.width;
        final int height = dimensions.height;
        if (contentDimensions == null) {
            this.offsetX = 0;
            this.offsetY = 0;
            this.width = width;
            this.height = height;
        }
        else {
            // Fit the content's aspect ratio inside the target, centred with bars on the remaining sides
            final double heightRatio = height / (double)contentDimensions.height;
            final double widthRatio = width / (double)contentDimensions.width;
            // Example: a 1920 x 1080 target with 1280 x 960 content gives heightRatio 1.125 and
            // widthRatio 1.5. The else branch then sets width 1920 * 1.125 / 1.5 = 1440, height
            // 1080, and offsetX (1920 - 1440) / 2 = 240.
            if (heightRatio > widthRatio) {
                this.width = dimensions.width;
                // Here the height shrinks by widthRatio / heightRatio and offsetY centres it
                // vertically; the int casts truncate.
                this.height = (int)(dimensions.height * widthRatio / heightRatio);
                this.offsetX = 0;
                this.offsetY = (dimensions.height - this.height) / 2;
            }
            else {
                this.width = (int)(dimensions.width * heightRatio / widthRatio);
                this.height = dimensions.height;
                this.offsetX = (dimensions.width - this.width) / 2;
                this.offsetY = 0;
            }
        }
        // The current framebuffer and active texture unit are saved here and restored at the end,
        // so the caller's bindings survive.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.tmpIds, 0);
        final int previousFramebuffer = this.tmpIds[0];
        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, this.tmpIds, 0);
        final int previousActiveTexture = this.tmpIds[0];
        GLES20.glGenFramebuffers(1, this.tmpIds, 0);
        this.framebufferId = this.tmpIds[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // createTexture leaves unit 0 unbound, so the new texture is bound again below.
        this.textureId = this.createTexture(width, height);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureId, 0);
        // An incomplete framebuffer is only logged; configure carries on.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Norratia.log.logError("OpenGL framebuffer generation failed\n");
        }
        if (withDepth) {
            GLES20.glGenRenderbuffers(1, this.tmpIds, 0);
            this.renderbufferId = this.tmpIds[0];
            final int renderbuffer = this.renderbufferId;
            // The renderbuffer binding is saved and restored around the depth setup.
            final int[] boundRenderbuffer = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, boundRenderbuffer, 0);
            final int previousRenderbuffer = boundRenderbuffer[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, previousRenderbuffer);
        }
        // Clearing gives the new texture and depth buffer defined contents, since their storage
        // was allocated without data.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        if (withDepth) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
        else {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // glGetError reports a single pending error flag, which may come from any earlier GL call.
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Norratia.log.logError("Creating framebuffer: glError = " + error);
        }
        GLES20.glActiveTexture(previousActiveTexture);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer);
    }

    /**
     * Allocates a width x height RGBA texture with no initial data. Linear filtering without
     * mipmaps and clamp-to-edge wrapping make a single-level texture complete in ES 2.0, including
     * for non-power-of-two sizes.
     */
    protected int createTexture(final int width, final int height) {
        GLES20.glGenTextures(1, this.tmpIds, 0);
        final int texture = this.tmpIds[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        final int[] minFilter = new int[1];
        final int[] magFilter = new int[1];
        final int[] wrapS = new int[1];
        final int[] wrapT = new int[1];
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter, 0);
        if (minFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter, 0);
        if (magFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS, 0);
        if (wrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT, 0);
        if (wrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (wrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT[0]);
        }
        if (wrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS[0]);
        }
        if (magFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter[0]);
        }
        if (minFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter[0]);
        }
        return texture;
    }

    final void release() {
        // Each id is zeroed after deletion, so a second release, or one before configure, deletes
        // nothing.
        if (this.framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] { this.framebufferId }, 0);
            this.framebufferId = 0;
        }
        if (this.renderbufferId != 0) {
            GLES20.glDeleteRenderbuffers(1, new int[] { this.renderbufferId }, 0);
            this.renderbufferId = 0;
        }
        if (this.textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] { this.textureId }, 0);
            this.textureId = 0;
        }
    }
}
