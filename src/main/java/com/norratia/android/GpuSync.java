/*
 * Groups a signal flag with a VideoWriter and the client's VideoStatusListener.
 */
package com.norratia.android;

final class GpuSync {
    boolean signal;
    VideoWriter videoWriter;
    VideoStatusListener clientListener;
}
