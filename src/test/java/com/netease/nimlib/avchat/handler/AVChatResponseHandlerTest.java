/*
 * Drives AVChatResponseHandler with server responses and notifications and checks the effects.
 * Results go to request callbacks through the shared result array, and events go to observers
 * registered by name. Call records go to CallRecordCache, and follow-up requests are read back
 * from ImLink. A request is first sent with send so that it holds a serial. The handler's response
 * then carries that serial, which ties it back to the request's callback.
 */
package com.netease.nimlib.avchat.handler;

import static org.junit.Assert.*;

import android.os.Build;

import com.netease.nimlib.SDKCache;
import com.netease.nimlib.avchat.AVChatInfo;
import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordCache;
import com.netease.nimlib.avchat.CallRecordHelper;
import com.netease.nimlib.avchat.CallResult;
import com.netease.nimlib.avchat.protocol.request.call.*;
import com.netease.nimlib.avchat.protocol.response.call.*;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.network.ImLink;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AVChatResponseHandlerTest {
    private final AVChatResponseHandler handler = new AVChatResponseHandler();
    /**
     * Index 0 holds the callback's code and index 1 its payload; each callback overwrites both, so
     * checks read them right after the response they belong to.
     */
    private final Object[] result = new Object[2];

    /**
     * Installs the result-capturing callback before sending, so the handler can complete this
     * request when a response with its serial arrives.
     */
    private <T extends Request> T send(T request) {
        request.setCallback((code, r) -> { result[0] = code; result[1] = r; });
        RequestSender.getInstance().send(request);
        return request;
    }

    /**
     * Observers are registered under "AVChatObserver/" plus the observer method name; the returned
     * list gathers every event delivered there.
     */
    private static List<Object> observe(String method) {
        List<Object> events = new ArrayList<>();
        ObserverNotifier.registerObserver("AVChatObserver/" + method, events::add);
        return events;
    }

    /**
     * Most recent request recorded by ImLink, used to see which request the handler itself sent in
     * reply.
     */
    private static Request lastSent() {
        return ImLink.getSent().get(ImLink.getSent().size() - 1);
    }

    @Test
    public void startCallThenCalleeAckThenHangUp() {
        SDKCache.setAccount("me");
        List<Object> acks = observe("observeCalleeAckNotification"), hangUps = observe("observeHangUpNotification");
        StartCallRequest request = send(new StartCallRequest(2, Arrays.asList("bob")));
        // A successful start gives the caller code 200 and an outgoing AVChatInfo with chat id
        // 101, channel 201 and uid 7. It also creates a Missed record whose accounts are the
        // caller "me" followed by the callee.
        handler.onResponse(new StartCallResponse(request.getSerial(), 200, 101, 201, 7, "x", null, "p", 9));
        AVChatInfo info = (AVChatInfo) result[1];
        assertEquals(Arrays.asList(200, 101L, 201L, 7L, false), Arrays.asList(result[0], info.getChatId(), info.getChannelId(), info.getUid(), info.isIncoming()));
        CallRecord record = CallRecordCache.find(101);
        assertEquals(AVChatRecordState.Missed, record.getState());
        assertEquals(Arrays.asList("me", "bob"), record.getAccounts());

        // An agreeing callee ack raises CALLEE_ACK_AGREE, turns the record to Success and stamps
        // its start time.
        handler.onResponse(new CalleeAckNotify(101, "bob", 2, true));
        assertEquals(AVChatEventType.CALLEE_ACK_AGREE, ((AVChatCommonEvent) acks.get(0)).getEventType());
        assertEquals(AVChatRecordState.Success, record.getState());
        assertTrue(record.getStartTime() > 0);

        // Ending 65000 ms after the start time gives a duration of 65, so duration is in whole
        // seconds; the end time is set too.
        handler.onResponse(new HangUpNotify(101, "bob", record.getStartTime() + 65000));
        assertEquals(1, hangUps.size());
        assertEquals(65, record.getDuration());
        assertTrue(record.getEndTime() > 0);
    }

    @Test
    public void cancelledCallSendsRejectInsteadOfResult() {
        StartCallRequest request = new StartCallRequest(1, Arrays.asList("bob"));
        // Cancelled before the answer: the handler replies with a CallRejectRequest for the new
        // channel 202 and never hands the caller an AVChatInfo.
        request.setCanceled(true);
        send(request);
        handler.onResponse(new StartCallResponse(request.getSerial(), 200, 102, 202, 8, null, null, null, 0));
        assertEquals(202, ((CallRejectRequest) lastSent()).getChannelId());
        assertNull(result[1]);
    }

    @Test
    public void refusedIncomingCallIsRejectedAcceptedOneIsObserved() {
        List<Object> calls = observe("observeIncomingCall");
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT forced to 13 the incoming call is refused: a reject is sent for channel 203
        // and no record is kept. The finally block restores the real value so that later calls and
        // tests see the original.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        try {
            handler.onResponse(new IncomingCallNotify(103, 1, 203, "bob", null, 3, null, 0, null, false));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(203, ((CallRejectRequest) lastSent()).getChannelId());
        assertNull(CallRecordCache.find(103));

        handler.onResponse(new IncomingCallNotify(104, 1, 204, "bob", null, 3, null, 0, null, false));
        // The accepted incoming call is delivered through the main looper, so the looper is
        // drained before the observer list is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls.size());
        assertEquals(204, ((AVChatInfo) calls.get(0)).getChannelId());
        assertEquals(AVChatRecordState.Missed, CallRecordCache.find(104).getState());
    }

    @Test
    public void otherCommands() {
        SDKCache.setAccount("me");
        List<Object> controls = observe("observeControlNotification"), maps = observe("observeUserAccountUidMappingNotification");
        Map<String, Long> uids = Collections.singletonMap("me", 9L);
        send(new CallRejectRequest(205));
        handler.onResponse(new CallEndResponse(lastSent().getSerial(), 200));
        assertEquals(200, ((CallResult) result[1]).getCode());
        MultiCallRequest multi = send(new MultiCallRequest());
        // The uid reported for a multi-call is looked up in the uid map under the own account
        // "me", which gives 9 in this trace.
        handler.onResponse(new MultiCallResponse(multi.getSerial(), 200, 106, 206, null, uids, 0, "m"));
        assertEquals(Arrays.asList(9L, true), Arrays.asList(((AVChatInfo) result[1]).getUid(), ((AVChatInfo) result[1]).isMultiCall()));
        send(new CallRejectRequest(207));
        // An error code of 408 reaches the callback with a null payload.
        handler.onResponse(new AVChatCommonResponse(4, lastSent().getSerial(), 408));
        assertEquals(Arrays.asList(408, null), Arrays.asList(result));
        handler.onResponse(new ControlNotify(106, "bob", (byte) 3));
        assertEquals(3, ((AVChatControlEvent) controls.get(0)).getControlCommand());
        handler.onResponse(new AccountUidMapResponse(uids));
        // The account-uid map is passed to observers as the very same instance, not a copy.
        assertSame(uids, maps.get(0));
        CallRecord record = new CallRecord();
        record.setChatId(107);
        CallRecordHelper.saveRecord(record);
        // An online ack for the saved chat 107 marks that record Rejected.
        handler.onResponse(new OnlineAckNotify(107, 1, false, 2, 0));
        assertEquals(AVChatRecordState.Rejected, record.getState());
    }
}
