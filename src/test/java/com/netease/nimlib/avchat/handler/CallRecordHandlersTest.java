/*
 * Checks the two call-record handlers. Each record arrives as a Property whose tag 10 carries the
 * record as JSON and whose tag 12 carries a uid. A single pushed record is stored as Missed
 * whatever state the JSON gives. A record list is stored with its own states, and all its uids are
 * gathered into one UidToAccountRequest.
 */
package com.netease.nimlib.avchat.handler;

import static org.junit.Assert.*;

import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordCache;
import com.netease.nimlib.avchat.protocol.response.call.CallRecordListResponse;
import com.netease.nimlib.avchat.protocol.response.call.CallRecordNotifyResponse;
import com.netease.nimlib.biz.request.query.UidToAccountRequest;
import com.netease.nimlib.network.ImLink;
import com.netease.nimlib.network.packet.property.Property;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallRecordHandlersTest {

    private static Property record(long chatId, long uid) {
        Property property = new Property();
        // chatType 1 is read as AVChatType.AUDIO, and the accounts keep their JSON order.
        property.put(10, "{\"chatId\":" + chatId + ",\"channelId\":401,\"chatType\":1,\"accounts\":[\"bob\",\"me\"],\"state\":\"Success\"}");
        property.put(12, String.valueOf(uid));
        return property;
    }

    @Test
    public void pushedRecordIsSavedAsMissed() {
        // The JSON says Success, but a pushed record is saved as Missed.
        new CallRecordResponseHandler().onResponse(new CallRecordNotifyResponse(200, record(301, 0)));
        CallRecord saved = CallRecordCache.find(301);
        assertEquals(AVChatRecordState.Missed, saved.getState());
        assertEquals(AVChatType.AUDIO, saved.getChatType());
        assertEquals(Arrays.asList("bob", "me"), saved.getAccounts());

        // A non-200 push stores nothing.
        new CallRecordResponseHandler().onResponse(new CallRecordNotifyResponse(500, record(302, 0)));
        assertNull(CallRecordCache.find(302));
    }

    @Test
    public void recordListSavesEachRecordAndAsksAccountsForUids() {
        // Records 303 and 304 carry uids 12 and 13, and both uids go into a single account query.
        new UidListAckHandler().onResponse(new CallRecordListResponse(200, Arrays.asList(record(303, 12), record(304, 13))));
        assertEquals(AVChatRecordState.Success, CallRecordCache.find(303).getState());
        assertEquals(401, CallRecordCache.find(304).getChannelId());
        UidToAccountRequest query = (UidToAccountRequest) ImLink.getSent().get(ImLink.getSent().size() - 1);
        // The query is service 9, command 11, with the uids in record order.
        assertEquals(Arrays.asList(9, 11, Arrays.asList(12L, 13L)), Arrays.asList((int) query.getServiceId(), (int) query.getCommandId(), query.getUids()));
    }
}
