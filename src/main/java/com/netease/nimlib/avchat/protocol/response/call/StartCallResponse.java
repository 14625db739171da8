/*
 * The reply to a one-to-one call request, matched to its pending request by serial. It carries the
 * chat and channel ids, a uid, the account-to-uid map, extra and custom params, and a time tag.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

import java.util.Map;

/**
 * 发起呼叫的应答（命令 1）
 */
public class StartCallResponse extends Response {

    private final long chatId;
    private final long channelId;
    private final long uid;
    private final String extra;
    private final Map<String, Long> accountUidMap;
    private final String customParams;
    private final long timeTag;

    /**
     * Four long parameters (chatId, channelId, uid, timeTag) and two String parameters (extra,
     * customParams) sit side by side, so a swap compiles silently; keep the order.
     */
    public StartCallResponse(int serial, int code, long chatId, long channelId, long uid, String extra, Map<String, Long> accountUidMap, String customParams, long timeTag) {
        super(1, serial, code);
        this.chatId = chatId;
        this.channelId = channelId;
        this.uid = uid;
        this.extra = extra;
        this.accountUidMap = accountUidMap;
        this.customParams = customParams;
        this.timeTag = timeTag;
    }

    public long getChatId() {
        return chatId;
    }

    public long getChannelId() {
        return channelId;
    }

    public long getUid() {
        return uid;
    }

    public String getExtra() {
        return extra;
    }

    public Map<String, Long> getAccountUidMap() {
        return accountUidMap;
    }

    public String getCustomParams() {
        return customParams;
    }

    public long getTimeTag() {
        return timeTag;
    }
}
