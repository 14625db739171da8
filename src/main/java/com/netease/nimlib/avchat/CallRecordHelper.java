/*
 * Routes every save through CallRecordCache.put, so new, inserted and finished records all replace
 * any earlier one with the same chatId.
 */
package com.netease.nimlib.avchat;

/**
 * 保存和更新通话记录
 */
public final class CallRecordHelper {

    /**
     * 按 chatId 保存（已有则覆盖）
     */
    public static void saveRecord(CallRecord record) {
        CallRecordCache.put(record);
    }

    /**
     * 服务器下发的历史记录，与 saveRecord 存在同一处
     */
    public static void insertRecord(CallRecord record) {
        saveRecord(record);
    }

    /**
     * 通话结束：记下结束时间并保存
     */
    public static void finishRecord(CallRecord record) {
        // The end time is the device clock in milliseconds at the moment of this call, not a time
        // from the server.
        record.setEndTime(System.currentTimeMillis());
        saveRecord(record);
    }
}
