package com.norratia.android;

/**
 * Render target whose texture comes from Norratia.newEGLImageTexture at the requested size.
 */
final class EglImageTextureCreator extends RenderTarget {
	@Override
	protected final int createTexture(int width, int height) {
			return Norratia.newEGLImageTexture(width, height);
	}
}
