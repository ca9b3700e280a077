package com.norratia.android;

/**
 * A width and height in pixels.
 */
final class Dimensions {
    final int width;
    final int height;

    Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
