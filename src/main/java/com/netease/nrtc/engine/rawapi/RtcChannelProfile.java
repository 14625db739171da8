/*
 * Defines the channel profile codes and turns a code into its name. An unknown code becomes
 * UNKNOWN(n), for example 5 gives UNKNOWN(5).
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcChannelProfile {

    int DEFAULT = 0;
    int HIGH_QUALITY = 1;

    static String toString(int profile) {
        switch (profile) {
            case DEFAULT:
                return "DEFAULT";
            case HIGH_QUALITY:
                return "HIGH_QUALITY";
            default:
                return "UNKNOWN(" + profile + ")";
        }
    }
}
