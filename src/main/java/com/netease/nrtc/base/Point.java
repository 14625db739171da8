/*
 * A mutable pair of ints whose text form joins them with "x", so (640, 480) prints as 640x480.
 */
package com.netease.nrtc.base;

public final class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return x + "x" + y;
    }
}
