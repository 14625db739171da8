/*
 * Adds nothing to the common event; its class alone marks it as a callee answer.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.avchat.AVChatInfo;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * 被叫方同意或拒绝的通知
 */
public class AVChatCalleeAckEvent extends AVChatCommonEvent {

    public AVChatCalleeAckEvent(AVChatEventType eventType, AVChatInfo chatInfo) {
        super(eventType, chatInfo);
    }
}
