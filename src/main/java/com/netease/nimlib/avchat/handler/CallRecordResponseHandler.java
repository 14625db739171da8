/*
 * Stores a call record pushed by the server: on success the record text under property tag 10 is
 * parsed, marked missed and saved; failed responses are ignored.
 */
package com.netease.nimlib.avchat.handler;

import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordHelper;
import com.netease.nimlib.avchat.protocol.response.call.CallRecordNotifyResponse;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;

/**
 * 响应通话记录通知
 */
public final class CallRecordResponseHandler extends ResponseHandler {

    @Override
    public final void onResponse(Response baseMessage) {
        if (!baseMessage.isSuccess()) {
            return;
        }
        CallRecordNotifyResponse ack = (CallRecordNotifyResponse) baseMessage;
        CallRecord callRecord = CallRecord.parse(ack.getProperty().getString(10));
        callRecord.markMissed();
        CallRecordHelper.saveRecord(callRecord);
    }
}
