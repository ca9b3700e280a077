/*
 * Mutable holder for one int and one boolean, package-visible, with no methods.
 */
package com.norratia.android;

final class StateHolder {
    int arrayBuffer;
    boolean enabled;
}
