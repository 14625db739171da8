/*
 * Guards that throw a plain NullPointerException or IllegalArgumentException, with no message, on
 * a null reference or false condition.
 */
package com.netease.nrtc.base;

public final class Checks {

    /**
     * Returns the reference unchanged, so the check can sit inline in an assignment.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
