/*
 * The common event plus the answering client's type as a raw int.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.avchat.AVChatInfo;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * 被叫方另一在线客户端的应答通知，带客户端类型
 */
public class AVChatOnlineAckEvent extends AVChatCommonEvent {

    private final int clientType;

    public AVChatOnlineAckEvent(AVChatEventType eventType, AVChatInfo chatInfo, int clientType) {
        super(eventType, chatInfo);
        this.clientType = clientType;
    }

    public int getClientType() {
        return clientType;
    }
}
