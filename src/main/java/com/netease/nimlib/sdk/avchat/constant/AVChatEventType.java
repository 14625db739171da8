/*
 * Event kinds used to tag AVChatCommonEvent and its subclasses.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * 音视频通话事件类型
 */
public enum AVChatEventType {
    CALLEE_ACK_AGREE,
    CALLEE_ACK_REJECT,
    PEER_HANG_UP,
    CONTROL_NOTIFICATION,
    CALLEE_ONLINE_CLIENT_ACK_AGREE,
    CALLEE_ONLINE_CLIENT_ACK_REJECT
}
