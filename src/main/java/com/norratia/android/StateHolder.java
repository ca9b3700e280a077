package com.norratia.android;

final class StateHolder {
    int count;
    boolean flag;
}
