package com.norratia.android;

/**
 * A mutable holder for an int value.
 */
final class Counter {
	int count;
}
