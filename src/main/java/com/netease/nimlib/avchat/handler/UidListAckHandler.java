/*
 * Imports a list of call records from a successful response and then requests the accounts behind
 * their uids. Each property yields one record, parsed from tag 10 and inserted, and one uid from
 * tag 12. The collected uids go out in a single UidToAccountRequest sent with the query policy.
 */
package com.netease.nimlib.avchat.handler;

import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordHelper;
import com.netease.nimlib.avchat.protocol.response.call.CallRecordListResponse;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.request.query.UidToAccountRequest;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.send.SendPolicy;
import com.netease.nimlib.network.packet.property.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * 响应uid列表
 */
public final class UidListAckHandler extends ResponseHandler {
    @Override
    public final void onResponse(Response response) {
        if(response.isSuccess()) {
            CallRecordListResponse resp = (CallRecordListResponse) response;
            // Sized to the property count, since each property contributes exactly one uid.
            List<Long> uidList = new ArrayList<>(resp.getProperties().size());
            for(Property property : resp.getProperties()) {
                CallRecord callRecord = CallRecord.parse(property.getString(10));
                CallRecordHelper.insertRecord(callRecord);
                uidList.add(property.getLong(12));
            }
            // An empty property list sends no request.
            if(!uidList.isEmpty()) {
                UidToAccountRequest uidToUserAccount = new UidToAccountRequest();
                uidToUserAccount.setServiceId((byte) 9);
                uidToUserAccount.setCommandId((byte) 11);
                uidToUserAccount.setUids(uidList);
                RequestSender.getInstance().send(uidToUserAccount, SendPolicy.QUERY);
            }
        }
    }
}
