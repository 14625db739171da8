/*
 * A server push that maps each account to its uid; the map is held by reference and returned as
 * is.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

import java.util.Map;

/**
 * 账号与 uid 的对应（命令 15）
 */
public class AccountUidMapResponse extends Response {

    private final Map<String, Long> accountUidMap;

    public AccountUidMapResponse(Map<String, Long> accountUidMap) {
        // Serial 0 and code SUCCESS are fixed, so isSuccess is always true for this push.
        super(15, 0, SUCCESS);
        this.accountUidMap = accountUidMap;
    }

    public Map<String, Long> getAccountUidMap() {
        return accountUidMap;
    }
}
