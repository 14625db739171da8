/*
 * Mutable data holder for one audio/video call. It covers chat id, account, type, uid, channel id,
 * extra text, an account-to-uid map and flags for incoming and multi-party calls, each with a
 * plain getter and setter. No setter checks its input and nothing ties the fields together, so a
 * caller filling one in must set every field it later reads.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;

import java.util.Map;

/**
 * 一次音视频通话的信息
 */
public class AVChatInfo {

    private long chatId;
    private String account;
    private AVChatType chatType;
    private long timeTag;
    private long uid;
    private long channelId;
    private String extra;
    private Map<String, Long> accountUidMap;
    private String customParams;
    private boolean incoming;
    private boolean multiCall;
    private String multiCallInfo;

    /**
     * Leaves every field at its default: 0 for numbers, null for references, false for flags.
     */
    public AVChatInfo() {
    }

    /**
     * Shorthand that sets timeTag to 0; uid, channelId and the rest stay at their defaults.
     */
    public AVChatInfo(long chatId, String account, AVChatType chatType) {
        this(chatId, account, chatType, 0);
    }

    public AVChatInfo(long chatId, String account, AVChatType chatType, long timeTag) {
        this.chatId = chatId;
        this.account = account;
        this.chatType = chatType;
        this.timeTag = timeTag;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public AVChatType getChatType() {
        return chatType;
    }

    public void setChatType(AVChatType chatType) {
        this.chatType = chatType;
    }

    public long getTimeTag() {
        return timeTag;
    }

    public void setTimeTag(long timeTag) {
        this.timeTag = timeTag;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public Map<String, Long> getAccountUidMap() {
        return accountUidMap;
    }

    /**
     * Keeps the map passed in rather than a copy, so later changes to that map show through
     * getAccountUidMap.
     */
    public void setAccountUidMap(Map<String, Long> accountUidMap) {
        this.accountUidMap = accountUidMap;
    }

    public String getCustomParams() {
        return customParams;
    }

    public void setCustomParams(String customParams) {
        this.customParams = customParams;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isMultiCall() {
        return multiCall;
    }

    public void setMultiCall(boolean multiCall) {
        this.multiCall = multiCall;
    }

    public String getMultiCallInfo() {
        return multiCallInfo;
    }

    public void setMultiCallInfo(String multiCallInfo) {
        this.multiCallInfo = multiCallInfo;
    }
}
