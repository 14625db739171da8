/*
 * Process-wide map from chatId to CallRecord. Anyone can read it through find, but only this
 * package writes it through put.
 */
package com.netease.nimlib.avchat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通话记录的存储，按 chatId 查找
 */
public final class CallRecordCache {

    private static final Map<Long, CallRecord> records = new ConcurrentHashMap<>();

    public static CallRecord find(long chatId) {
        return records.get(chatId);
    }

    static void put(CallRecord record) {
        // A second record with the same chatId replaces the first. The record is stored as is, so
        // later setter calls on it show in find.
        records.put(record.getChatId(), record);
    }
}
