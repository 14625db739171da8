/*
 * The common event plus the raw control command byte, stored as given and returned unchanged.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.avchat.AVChatInfo;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * 音视频控制通知，带控制命令
 */
public class AVChatControlEvent extends AVChatCommonEvent {

    private final byte controlCommand;

    public AVChatControlEvent(AVChatEventType eventType, AVChatInfo chatInfo, byte controlCommand) {
        super(eventType, chatInfo);
        this.controlCommand = controlCommand;
    }

    public byte getControlCommand() {
        return controlCommand;
    }
}
