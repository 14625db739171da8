/*
 * Exposes the SDK version string both as a constant and through a static accessor.
 */
package com.netease.nrtc.engine.rawapi;

public interface IRtcEngine {

    String VERSION_NAME = "1.0.0";

    static String versionName() {
        return VERSION_NAME;
    }
}
