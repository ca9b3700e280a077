/*
 * Abstract encoder description: MIME type, track info, enabled and running flags, and track sizes
 * planned from a video size.
 */
package com.norratia.android;

import java.util.List;

abstract class EncoderSpec {
  abstract List<Dimensions> planTracks(Dimensions videoSize);
  abstract String getMimeType();
  abstract TrackInfo getTrackInfo();
  abstract boolean isEnabled();
  abstract boolean isRunning();
}
