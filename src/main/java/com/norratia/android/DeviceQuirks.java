/*
 * Decides whether the running device is allowed by checking rules newest first, so a later rule
 * overrides an earlier one for the same device.
 */
package com.norratia.android;

import android.os.Build;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;

final class DeviceQuirks {
  private Deque<DeviceQuirk> entries;

  DeviceQuirks() {
    entries = new LinkedList<DeviceQuirk>();
  }

  final void allowDevice(String model) {
    entries.addFirst(new DeviceQuirk("", model, -1, true));
  }

  final void denyDevice(String model) {
    entries.addFirst(new DeviceQuirk("", model, -1, false));
  }

  final void allowBoard(String board) {
    entries.addFirst(new DeviceQuirk(board, "", -1, true));
  }

  final void allowDeviceSdk(String model, int sdk) {
    entries.addFirst(new DeviceQuirk("", model, sdk, true));
  }

  final void denyDeviceSdk(String model, int sdk) {
    entries.addFirst(new DeviceQuirk("", model, sdk, false));
  }

  final void allowBoardSdk(String board, int sdk) {
    entries.addFirst(new DeviceQuirk(board, "", sdk, true));
  }

  final boolean isCurrentDeviceAllowed() {
    String board = Build.BOARD.toLowerCase(Locale.ENGLISH);
    String model = Build.DEVICE;
    int sdk = Build.VERSION.SDK_INT;

    // A rule matches on equal lowercased board or equal device name, and on equal SDK unless its
    // SDK is negative. After allowDevice("x") then denyDeviceSdk("x", 19), SDK 19 gives false and
    // SDK 21 gives true.
    for (DeviceQuirk entry : entries) {
      if ((board.equals(entry.board) || model.equals(entry.device))
          && (entry.sdkVersion < 0 || sdk == entry.sdkVersion)) {
        return entry.allowed;
      }
    }

    // With no matching rule the device is not allowed.
    return false;
  }
}
