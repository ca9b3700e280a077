package com.norratia.android;

/**
 * Track description; the copy constructor shares the same Dimensions object.
 */
final class TrackInfo {
  String name;
  String mimeType;
  int trackId;
  Dimensions format;

  TrackInfo(TrackInfo other) {
    name = other.name;
    mimeType = other.mimeType;
    trackId = other.trackId;
    format = other.format;
  }

  TrackInfo(String name, String mimeType, int trackId, Dimensions format) {
    this.name = name;
    this.mimeType = mimeType;
    this.trackId = trackId;
    this.format = format;
  }
}
