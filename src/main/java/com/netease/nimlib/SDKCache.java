/*
 * Static holder for the logged-in account; null until setAccount is called.
 */
package com.netease.nimlib;

/**
 * SDK 全局数据：当前登录的账号
 */
public final class SDKCache {

    private static String account;

    /**
     * 登录成功后记下账号
     */
    public static void setAccount(String account) {
        SDKCache.account = account;
    }

    public static String getAccount() {
        return account;
    }
}
