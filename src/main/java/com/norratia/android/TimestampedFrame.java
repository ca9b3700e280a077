/*
 * Holds a single long timestamp, set by the constructor.
 */
package com.norratia.android;

final class TimestampedFrame {
    long timestamp;

    TimestampedFrame(long timestamp) {
        this.timestamp = timestamp;
    }
}
