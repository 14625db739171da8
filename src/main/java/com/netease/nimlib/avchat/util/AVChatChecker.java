/*
 * Gates calls on the device's Android API level, compared against a minimum that the caller
 * chooses.
 */
package com.netease.nimlib.avchat.util;

import android.os.Build;

/**
 * 本机能否进行音视频通话
 */
public final class AVChatChecker {

    /**
     * 系统版本不低于 minSdkVersion 时可以通话（check(14)：Android 4.0 及以上）
     */
    public static boolean check(int minSdkVersion) {
        return Build.VERSION.SDK_INT >= minSdkVersion;
    }
}
