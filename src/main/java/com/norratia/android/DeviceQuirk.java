/*
 * One allow or deny rule for a board or device name, at one SDK level or, with -1, any level.
 */
package com.norratia.android;

import java.util.Locale;

final class DeviceQuirk {
  String board;
  String device;
  int sdkVersion;
  boolean allowed;

  DeviceQuirk(String board, String device, int sdkVersion, boolean allowed) {
    this.board = board.toLowerCase(Locale.ENGLISH);
    this.device = device;
    this.sdkVersion = sdkVersion;
    this.allowed = allowed;
  }
}
