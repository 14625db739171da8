/*
 * An immutable pair of event type and chat info; subclasses may add a field, such as a control
 * byte or a client type.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.avchat.AVChatInfo;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * 音视频通话事件：类型与通话信息
 */
public class AVChatCommonEvent {

    private final AVChatEventType eventType;
    private final AVChatInfo chatInfo;

    public AVChatCommonEvent(AVChatEventType eventType, AVChatInfo chatInfo) {
        this.eventType = eventType;
        this.chatInfo = chatInfo;
    }

    public AVChatEventType getEventType() {
        return eventType;
    }

    public AVChatInfo getChatInfo() {
        return chatInfo;
    }
}
