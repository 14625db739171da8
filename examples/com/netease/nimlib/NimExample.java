/*
 * Plays an AV call through from the caller's side and prints each stage. An account is set, two
 * observers are registered under "AVChatObserver/" keys, and a video call request is sent. The
 * server's replies are then fed straight into the response handlers in order: start-call response,
 * callee ack, hang-up, a pushed record and a record list. After each reply printRecord reads the
 * record back from CallRecordCache by chatId. At the end the requests the link recorded are
 * listed.
 */
package com.netease.nimlib;

import com.netease.nimlib.avchat.AVChatInfo;
import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordCache;
import com.netease.nimlib.avchat.handler.AVChatResponseHandler;
import com.netease.nimlib.avchat.handler.CallRecordResponseHandler;
import com.netease.nimlib.avchat.handler.UidListAckHandler;
import com.netease.nimlib.avchat.protocol.request.call.StartCallRequest;
import com.netease.nimlib.avchat.protocol.response.call.CallRecordListResponse;
import com.netease.nimlib.avchat.protocol.response.call.CallRecordNotifyResponse;
import com.netease.nimlib.avchat.protocol.response.call.CalleeAckNotify;
import com.netease.nimlib.avchat.protocol.response.call.HangUpNotify;
import com.netease.nimlib.avchat.protocol.response.call.StartCallResponse;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.request.query.UidToAccountRequest;
import com.netease.nimlib.network.ImLink;
import com.netease.nimlib.network.packet.property.Property;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the caller's part of the NIM AV-call code: logs in an account, registers observers, places a call through
 * RequestSender, then hands the IM server's answers to the handlers as the link would and prints what each step gave.
 */
@RunWith(RobolectricTestRunner.class)
public class NimExample {

    @Test
    public void run() {
        SDKCache.setAccount("alice");
        System.out.println("== logged in as " + SDKCache.getAccount());
        // Each of the two method names becomes its own observer key, such as
        // "AVChatObserver/observeHangUpNotification". The lambda captures the name, so each
        // printed line says which observer fired.
        for (String method : Arrays.asList("observeCalleeAckNotification", "observeHangUpNotification")) {
            ObserverNotifier.registerObserver("AVChatObserver/" + method, event -> {
                // The cast assumes the notifier hands these keys AVChatCommonEvent instances; any
                // other event type would throw ClassCastException here.
                AVChatCommonEvent e = (AVChatCommonEvent) event;
                System.out.println("event " + method + ": " + e.getEventType() + " chatId=" + e.getChatInfo().getChatId()
                        + " account=" + e.getChatInfo().getAccount());
            });
        }

        System.out.println("== video call to bob");
        StartCallRequest call = new StartCallRequest(AVChatType.VIDEO.getValue(), Arrays.asList("bob"));
        // The callback casts its result to AVChatInfo and prints the ids, uid, account-to-uid map
        // and extra it carries.
        call.setCallback((code, result) -> {
            AVChatInfo info = (AVChatInfo) result;
            System.out.println("call result: code=" + code + " chatId=" + info.getChatId() + " channelId=" + info.getChannelId()
                    + " uid=" + info.getUid() + " uids=" + info.getAccountUidMap() + " extra=" + info.getExtra());
        });
        RequestSender.getInstance().send(call);

        Map<String, Long> uids = new HashMap<>();
        uids.put("alice", 1001L);
        uids.put("bob", 1002L);
        AVChatResponseHandler avChat = new AVChatResponseHandler();
        // The response carries call.getSerial(), the serial of the request sent above. The same
        // 5001 is then used as the chatId for the cache look-ups and the notifies that follow.
        avChat.onResponse(new StartCallResponse(call.getSerial(), 200, 5001, 7001, 1001, "hello", uids, null, System.currentTimeMillis()));
        printRecord("after start call", 5001);
        avChat.onResponse(new CalleeAckNotify(5001, "bob", AVChatType.VIDEO.getValue(), true));
        printRecord("after callee ack", 5001);
        // The hang-up time is taken from the stored start, so the call ends 42000 ms (42 seconds)
        // after it began, whatever the clock reads.
        long start = CallRecordCache.find(5001).getStartTime();
        avChat.onResponse(new HangUpNotify(5001, "bob", start + 42000));
        printRecord("after hang-up", 5001);

        System.out.println("== call-record push");
        Property pushed = new Property();
        // Tag 10 holds a JSON record string in the format CallRecord.parse reads. This one has no
        // state, startTime or duration, so parsed it gives no state and 0 for start and duration.
        pushed.put(10, "{\"chatId\":5002,\"channelId\":7002,\"chatType\":1,\"accounts\":[\"carol\",\"alice\"]}");
        new CallRecordResponseHandler().onResponse(new CallRecordNotifyResponse(200, pushed));
        printRecord("pushed", 5002);

        System.out.println("== call-record list");
        Property first = new Property();
        // The first listed record has every key: state Success, a start in milliseconds and a
        // duration of 95 seconds. The second has no startTime or duration, which parse turns into
        // 0.
        first.put(10, "{\"chatId\":4001,\"channelId\":6001,\"chatType\":2,\"accounts\":[\"alice\",\"dave\"],"
                + "\"state\":\"Success\",\"startTime\":1700000000000,\"duration\":95}");
        first.put(12, "1004");
        Property second = new Property();
        second.put(10, "{\"chatId\":4002,\"channelId\":6002,\"chatType\":1,\"accounts\":[\"erin\",\"alice\"],\"state\":\"Rejected\"}");
        second.put(12, "1005");
        new UidListAckHandler().onResponse(new CallRecordListResponse(200, Arrays.asList(first, second)));
        printRecord("listed", 4001);
        printRecord("listed", 4002);

        System.out.println("== requests sent");
        // Prints each request the link recorded as sent; UidToAccountRequest entries also print
        // the uids they ask about.
        for (Request request : ImLink.getSent()) {
            System.out.println(request.getClass().getSimpleName() + " serial=" + request.getSerial()
                    + " service=" + request.getServiceId() + " command=" + request.getCommandId()
                    + (request instanceof UidToAccountRequest ? " uids=" + ((UidToAccountRequest) request).getUids() : ""));
        }
    }

    /**
     * Expects the record to be stored. CallRecordCache.find returns null for a chatId never put,
     * and r.getChatId() would then throw NullPointerException.
     */
    private static void printRecord(String step, long chatId) {
        CallRecord r = CallRecordCache.find(chatId);
        System.out.println("record " + step + ": chatId=" + r.getChatId() + " channelId=" + r.getChannelId() + " type=" + r.getChatType()
                + " accounts=" + r.getAccounts() + " state=" + r.getState() + " start=" + r.getStartTime()
                + " duration=" + r.getDuration() + "s end=" + r.getEndTime());
    }
}
