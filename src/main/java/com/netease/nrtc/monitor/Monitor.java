/*
 * Collects feature flags such as CUSTOM_CAPTURER into one bitmask. record ORs a flag in, so
 * recording the same flag again changes nothing.
 */
package com.netease.nrtc.monitor;

/**
 * 功能使用标记, 供统计上报
 */
public final class Monitor {

    public static final int CUSTOM_CAPTURER = 1;

    static volatile int features;

    public static void record(int feature) {
        features |= feature;
    }
}
