/*
 * The reply to a multi-party call request, matched to its pending request by serial. Besides the
 * chat and channel ids, it carries extra data, the account-to-uid map, a time tag and a multi-call
 * info string.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

import java.util.Map;

/**
 * 发起多人呼叫的应答（命令 14），accountUidMap 含本人账号
 */
public class MultiCallResponse extends Response {

    private final long chatId;
    private final long channelId;
    private final String extra;
    private final Map<String, Long> accountUidMap;
    private final long timeTag;
    private final String multiCallInfo;

    /**
     * chatId, channelId and timeTag are all long, and extra and multiCallInfo are both String, so
     * a swapped argument still compiles; keep the order exactly.
     */
    public MultiCallResponse(int serial, int code, long chatId, long channelId, String extra, Map<String, Long> accountUidMap, long timeTag, String multiCallInfo) {
        super(14, serial, code);
        this.chatId = chatId;
        this.channelId = channelId;
        this.extra = extra;
        this.accountUidMap = accountUidMap;
        this.timeTag = timeTag;
        this.multiCallInfo = multiCallInfo;
    }

    public long getChatId() {
        return chatId;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getExtra() {
        return extra;
    }

    public Map<String, Long> getAccountUidMap() {
        return accountUidMap;
    }

    public long getTimeTag() {
        return timeTag;
    }

    public String getMultiCallInfo() {
        return multiCallInfo;
    }
}
