package com.norratia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits in tests for work on real threads (AsyncTasks, uploads) that ends on the main looper. */
final class MainLooper {
	private MainLooper() {}

	/** Runs the main looper until the condition holds; fails after timeoutMillis. */
	static void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// Checked before idling, so a condition already true returns at once even with a zero
		// timeoutMillis.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs what worker threads posted to the main looper; the sleep gives them time
			// to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
