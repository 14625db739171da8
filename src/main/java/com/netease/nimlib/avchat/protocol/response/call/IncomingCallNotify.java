/*
 * Holds every field the callee receives with an incoming call. All fields are set once in the
 * constructor and exposed through getters, and the map is kept by reference rather than copied.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

import java.util.Map;

/**
 * 被叫方收到的呼叫（命令 2）
 */
public class IncomingCallNotify extends Response {

    private final long chatId;
    private final int chatType;
    private final long channelId;
    private final String account;
    private final String extra;
    private final long uid;
    private final Map<String, Long> accountUidMap;
    private final long timeTag;
    private final String customParams;
    private final boolean offline;

    /**
     * Four parameters are long (chatId, channelId, uid, timeTag) and three are String (account,
     * extra, customParams). Swapping two of the same type compiles without error and silently
     * mixes up the fields, so callers must match the order exactly.
     */
    public IncomingCallNotify(long chatId, int chatType, long channelId, String account, String extra, long uid, Map<String, Long> accountUidMap, long timeTag, String customParams, boolean offline) {
        // Serial 0 and SUCCESS are fixed: this is a push, not a reply.
        super(2, 0, SUCCESS);
        this.chatId = chatId;
        this.chatType = chatType;
        this.channelId = channelId;
        this.account = account;
        this.extra = extra;
        this.uid = uid;
        this.accountUidMap = accountUidMap;
        this.timeTag = timeTag;
        this.customParams = customParams;
        this.offline = offline;
    }

    public long getChatId() {
        return chatId;
    }

    public int getChatType() {
        return chatType;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getAccount() {
        return account;
    }

    public String getExtra() {
        return extra;
    }

    public long getUid() {
        return uid;
    }

    public Map<String, Long> getAccountUidMap() {
        return accountUidMap;
    }

    public long getTimeTag() {
        return timeTag;
    }

    public String getCustomParams() {
        return customParams;
    }

    public boolean isOffline() {
        return offline;
    }
}
