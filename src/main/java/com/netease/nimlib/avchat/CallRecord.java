/*
 * Call-record value, built either through setters or from a JSON string by parse. parse fills chat
 * id, channel id, type, accounts, state, start time and duration; endTime is only set through
 * setEndTime. Records are stored by chatId in CallRecordCache, so chatId should be set before
 * saving.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录
 */
public class CallRecord {

    private long chatId;
    private long channelId;
    private AVChatType chatType;
    private List<String> accounts;
    private AVChatRecordState state;
    private long startTime;
    private long endTime;
    private int duration;
    private boolean canceled;

    /**
     * 解析属性 tag 10 中的记录串。格式为一个 JSON 对象，各键均可缺省：
     * {"chatId": long, "channelId": long, "chatType": int, "accounts": ["账号", ...],
     *  "state": "Missed" | "Success" | "Rejected", "startTime": long（毫秒）, "duration": int（秒）}。
     * 不是 JSON 对象时返回 null
     */
    public static CallRecord parse(String record) {
        try {
            JSONObject json = new JSONObject(record);
            CallRecord callRecord = new CallRecord();
            // optLong gives 0 when chatId or channelId is absent or not a number.
            callRecord.setChatId(json.optLong("chatId"));
            callRecord.setChannelId(json.optLong("channelId"));
            // A missing chatType is passed on as -1, so whatever typeOfValue returns for -1 is
            // stored.
            callRecord.setChatType(AVChatType.typeOfValue(json.optInt("chatType", -1)));
            // accounts is never null after parse; without the key the list is empty.
            List<String> accounts = new ArrayList<>();
            JSONArray array = json.optJSONArray("accounts");
            for (int i = 0; array != null && i < array.length(); i++) {
                accounts.add(array.getString(i));
            }
            callRecord.setAccounts(accounts);
            // state is set only when present and otherwise stays null. The name must match an
            // AVChatRecordState constant exactly, such as "Rejected". valueOf throws
            // IllegalArgumentException otherwise, and only JSONException is caught here.
            if (json.has("state")) {
                callRecord.setState(AVChatRecordState.valueOf(json.getString("state")));
            }
            // Missing startTime and duration give 0. For example,
            // {"chatId":4002,...,"state":"Rejected"} parses to start 0 and duration 0 with state
            // Rejected.
            callRecord.setStartTime(json.optLong("startTime"));
            callRecord.setDuration(json.optInt("duration"));
            return callRecord;
        } catch (JSONException e) {
            // Text that is not a JSON object, such as "[]" or "abc", throws JSONException in the
            // constructor and gives null.
            return null;
        }
    }

    /**
     * Overwrites whatever state was set before, including one from parse.
     */
    public void markMissed() {
        setState(AVChatRecordState.Missed);
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public AVChatType getChatType() {
        return chatType;
    }

    public void setChatType(AVChatType chatType) {
        this.chatType = chatType;
    }

    public List<String> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<String> accounts) {
        this.accounts = accounts;
    }

    public AVChatRecordState getState() {
        return state;
    }

    public void setState(AVChatRecordState state) {
        this.state = state;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
