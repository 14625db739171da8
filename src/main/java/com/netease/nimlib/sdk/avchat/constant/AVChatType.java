/*
 * Each type carries the integer used for it, and typeOfValue maps that integer back to the type.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * 通话类型
 */
public enum AVChatType {
    UNKNOWN(-1),
    AUDIO(1),
    VIDEO(2);

    private int value = 0;

    private AVChatType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Scans the values in order; any unmatched number, such as 3, gives UNKNOWN.
     */
    public static AVChatType typeOfValue(int value) {
        for (AVChatType e : values()) {
            if (e.getValue() == value) {
                return e;
            }
        }
        return UNKNOWN;
    }
}
