/*
 * The three outcomes a call record can have, declared without extra data.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * 通话记录状态
 */
public enum AVChatRecordState {
    Missed,
    Success,
    Rejected
}
