/*
 * Plain holder of a track's name, MIME type, color format and size, with a constructor that copies
 * another track's fields.
 */
package com.norratia.android;

/**
 * Track description; the copy constructor shares the same Dimensions object.
 */
final class TrackInfo {
  String name;
  String mimeType;
  int colorFormat;
  Dimensions size;

  TrackInfo(TrackInfo other) {
    name = other.name;
    mimeType = other.mimeType;
    colorFormat = other.colorFormat;
    size = other.size;
  }

  TrackInfo(String name, String mimeType, int colorFormat, Dimensions size) {
    this.name = name;
    this.mimeType = mimeType;
    this.colorFormat = colorFormat;
    this.size = size;
  }
}
