/*
 * Dispatches audio/video call protocol messages by command id. Server responses become results for
 * the pending request, and server notifications become observer events keyed
 * "AVChatObserver/<method>". Responses (commands 1, 3, 4, 6, 8, 10, 13, 14) go through
 * notifyResult with a payload or null; notifications (2, 5, 7, 9, 12, 15) go through
 * ObserverNotifier. Local call records are kept through CallRecordHelper and CallRecordCache: a
 * Missed record is saved when a call is started or received, and later acks and hang-ups look it
 * up by chat id to set state, start time and duration. Unlisted command ids are ignored.
 */
package com.netease.nimlib.avchat.handler;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.SDKCache;
import com.netease.nimlib.avchat.AVChatInfo;
import com.netease.nimlib.avchat.AVChatObserver;
import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordCache;
import com.netease.nimlib.avchat.CallRecordHelper;
import com.netease.nimlib.avchat.CallResult;
import com.netease.nimlib.avchat.FileSliceResult;
import com.netease.nimlib.avchat.protocol.request.call.CallRejectRequest;
import com.netease.nimlib.avchat.protocol.request.call.MultiCallRequest;
import com.netease.nimlib.avchat.protocol.request.call.StartCallRequest;
import com.netease.nimlib.avchat.protocol.response.call.AVChatCommonResponse;
import com.netease.nimlib.avchat.protocol.response.call.AccountUidMapResponse;
import com.netease.nimlib.avchat.protocol.response.call.CallEndResponse;
import com.netease.nimlib.avchat.protocol.response.call.CalleeAckNotify;
import com.netease.nimlib.avchat.protocol.response.call.ControlNotify;
import com.netease.nimlib.avchat.protocol.response.call.FileSliceResponse;
import com.netease.nimlib.avchat.protocol.response.call.HangUpNotify;
import com.netease.nimlib.avchat.protocol.response.call.IncomingCallNotify;
import com.netease.nimlib.avchat.protocol.response.call.MultiCallResponse;
import com.netease.nimlib.avchat.protocol.response.call.OnlineAckNotify;
import com.netease.nimlib.avchat.protocol.response.call.StartCallResponse;
import com.netease.nimlib.avchat.util.AVChatChecker;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 响应音视频网络通话操作
 */

public final class AVChatResponseHandler extends ResponseHandler {

    @Override
    public final void onResponse(Response msg) {
        // Stays null unless a start or multi call succeeds and was not cancelled, or an incoming
        // call passes the check; in the response cases notifyResult then receives null.
        AVChatInfo info = null;
        switch (msg.getCommandId()) {

            case 1:
                // 发起呼叫的响应，先在本地记录一条未接通的通话记录
                StartCallResponse startResponse = (StartCallResponse) msg;
                // getRequest returns the request this response answers; its chat type and callee
                // accounts seed the record.
                StartCallRequest start = (StartCallRequest) getRequest(startResponse);
                // The record is built before the outcome is known, so a Missed record with a
                // local-clock chat id is saved even when the start fails.
                CallRecord calleeCallRecord = new CallRecord();
                calleeCallRecord.setChatType(AVChatType.typeOfValue(start.getChatType()));
                List<String> calleeUserAccount = new ArrayList<>();
                // Own account first, then the callees, so the list reads caller then callees.
                calleeUserAccount.add(SDKCache.getAccount());
                calleeUserAccount.addAll(start.getAccounts());
                calleeCallRecord.setAccounts(calleeUserAccount);
                calleeCallRecord.setChatId(System.currentTimeMillis());
                calleeCallRecord.setState(AVChatRecordState.Missed);

                if (startResponse.isSuccess()) {
                    // If the caller cancelled while the start was in flight, the channel is
                    // rejected on the server and info stays null, so the caller gets no call info.
                    if (start.isCanceled()) {
                        CallRejectRequest rejectRequest = new CallRejectRequest(startResponse.getChannelId());
                        RequestSender.getInstance().send(rejectRequest);
                    } else {
                        info = new AVChatInfo();
                        info.setChatId(startResponse.getChatId());
                        info.setUid(startResponse.getUid());
                        info.setChannelId(startResponse.getChannelId());
                        info.setExtra(startResponse.getExtra());
                        info.setAccountUidMap(startResponse.getAccountUidMap());
                        info.setCustomParams(startResponse.getCustomParams());
                        info.setTimeTag(startResponse.getTimeTag());
                        info.setIncoming(false);
                        info.setMultiCall(false);
                        //最后更新掉通话记录
                        calleeCallRecord.setChatId(startResponse.getChatId());
                        calleeCallRecord.setChannelId(startResponse.getChannelId());
                    }
                }

                // notifyResult runs before the record is saved; the record is saved on every path
                // of this case.
                notifyResult(startResponse,info);
                CallRecordHelper.saveRecord(calleeCallRecord);
                break;
            case 2: // 被叫方收到的主叫方呼叫请求
                IncomingCallNotify incomingNotify = (IncomingCallNotify) msg;
                // When AVChatChecker.check fails for ICE_CREAM_SANDWICH, the incoming call is
                // rejected on the server, and no observer event or record is produced.
                if (!AVChatChecker.check(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                    CallRejectRequest rejectRequest = new CallRejectRequest(incomingNotify.getChannelId());
                    RequestSender.getInstance().send(rejectRequest);
                } else {
                    // 通知上层
                    info = new AVChatInfo();
                    info.setChatId(incomingNotify.getChatId()); //chatId
                    info.setChatType(AVChatType.typeOfValue(incomingNotify.getChatType()));
                    info.setChannelId(incomingNotify.getChannelId());
                    info.setAccount(incomingNotify.getAccount());
                    info.setExtra(incomingNotify.getExtra());
                    info.setUid(incomingNotify.getUid());
                    info.setAccountUidMap(incomingNotify.getAccountUidMap());
                    info.setTimeTag(incomingNotify.getTimeTag());
                    info.setCustomParams(incomingNotify.getCustomParams());
                    info.setIncoming(true);
                    info.setMultiCall(false);

                    // Only online notifications reach observers; offline ones still produce the
                    // missed-call record below.
                    if (!incomingNotify.isOffline()) {
                        final AVChatInfo data = info;
                        // Posted to the main looper, so incoming-call observers run on the UI
                        // thread; the other notifications here are published on the current
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ObserverNotifier.notifyObservers(AVChatObserver.class.getSimpleName() + "/" + "observeIncomingCall", data);
                            }
                        });
                        NimLog.info("AVChatResponseHandler", "receive an online incoming call");
                    }
                    // 本地添加一条未接来电记录
                    CallRecord remoteCallRecord = new CallRecord();
                    remoteCallRecord.setState(AVChatRecordState.Missed);
                    remoteCallRecord.setChatType(AVChatType.typeOfValue(incomingNotify.getChatType()));
                    remoteCallRecord.setChannelId(incomingNotify.getChannelId());
                    remoteCallRecord.setChatId(incomingNotify.getChatId());
                    List<String> remoteUserAccount = new ArrayList<>();
                    // Caller first, then own account, the same order used for outgoing records.
                    remoteUserAccount.add(incomingNotify.getAccount());
                    remoteUserAccount.add(SDKCache.getAccount());
                    remoteCallRecord.setAccounts(remoteUserAccount);
                    CallRecordHelper.saveRecord(remoteCallRecord);
                }
                break;
            case 3:
                CallEndResponse rejectChat = (CallEndResponse) msg;
                // A CallResult carrying the code is passed only on success; failures pass null.
                notifyResult(rejectChat, rejectChat.isSuccess() ? new CallResult(rejectChat.getCode()) : null);
                break;
            case 4:
            case 6:
            case 8:
            case 10:
                // These responses carry no payload; only success or failure reaches the caller.
                notifyResult((AVChatCommonResponse) msg, null);
                break;
            case 5: {
                // 主叫收到的被叫方接收(拒绝)呼叫的通知
                CalleeAckNotify calleeAckNotice = (CalleeAckNotify) msg;

                // The event type follows isAgree; the info carries the chat id, the peer account
                // and the chat type.
                AVChatCalleeAckEvent calleeAckEvent = new AVChatCalleeAckEvent(
                        calleeAckNotice.isAgree() ? AVChatEventType.CALLEE_ACK_AGREE : AVChatEventType.CALLEE_ACK_REJECT,
                        new AVChatInfo(calleeAckNotice.getChatId(), calleeAckNotice.getAccount(), AVChatType.typeOfValue(calleeAckNotice.getChatType())));
                ObserverNotifier.notifyObservers(AVChatObserver.class.getSimpleName() + "/" + "observeCalleeAckNotification", calleeAckEvent);

                // If no record is cached for this chat id, the ack only notifies observers.
                CallRecord chat = CallRecordCache.find(calleeAckNotice.getChatId());
                if (chat != null) {
                    if (calleeAckNotice.isAgree()) {
                        chat.setState(AVChatRecordState.Success);
                        // Start time is the local time at which the agreement arrived; the hang-up
                        // case later subtracts it from the peer's timestamp.
                        chat.setStartTime(System.currentTimeMillis());
                    } else {
                        chat.setState(AVChatRecordState.Rejected);
                    }
                    CallRecordHelper.saveRecord(chat);
                }
            }
            break;
            case 7: {
                // 收到对方挂断的通知消息
                HangUpNotify hangUpInfo = (HangUpNotify) msg;
                AVChatCommonEvent hangUpEvent = new AVChatCommonEvent(AVChatEventType.PEER_HANG_UP,
                        new AVChatInfo(hangUpInfo.getChatId(), hangUpInfo.getAccount(), AVChatType.UNKNOWN, hangUpInfo.getTimestamp()));
                ObserverNotifier.notifyObservers(AVChatObserver.class.getSimpleName() + "/" + "observeHangUpNotification", hangUpEvent);

                CallRecord localCall = CallRecordCache.find(hangUpInfo.getChatId());
                // A non-zero duration means the call was already closed, so a repeated hang-up for
                // the same chat leaves the record as it is.
                if (localCall != null && localCall.getDuration() == 0) {
                    if (!localCall.isCanceled() && localCall.getStartTime() > 0) {
                        // 针对已经接通的通话更新通话时间
                        localCall.setDuration((int) ((hangUpInfo.getTimestamp() - localCall.getStartTime()) / 1000));
                    }
                    // 更新通话记录数据
                    CallRecordHelper.saveRecord(localCall);

                    // 单人通话时更新通话结束时间
                    CallRecordHelper.finishRecord(localCall);
                }
            }
            break;
            case 9: // 音视频控制协议
            {
                // 音视频控制通知
                ControlNotify aVChatControlMsg = (ControlNotify) msg;
                // A control notification carries no chat type, so UNKNOWN is used; the control
                // command is passed through unchanged.
                AVChatControlEvent notification = new AVChatControlEvent(AVChatEventType.CONTROL_NOTIFICATION,
                        new AVChatInfo(aVChatControlMsg.getChatId(),
                                aVChatControlMsg.getAccount(),
                                AVChatType.UNKNOWN), aVChatControlMsg.getControlCommand());
                ObserverNotifier.notifyObservers(AVChatObserver.class.getSimpleName() + "/" + "observeControlNotification", notification);
                break;
            }
            case 12: {
                // 主叫收到的被叫方在线客户端应答通知
                OnlineAckNotify onlineAckNotice = (OnlineAckNotify) msg;

                // Works like the callee ack, but the info has no account and the event carries the
                // answering client type.
                AVChatOnlineAckEvent onlineAckEvent = new AVChatOnlineAckEvent(
                        onlineAckNotice.isAgree() ? AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE : AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT,
                        new AVChatInfo(onlineAckNotice.getChatId(), null, AVChatType.typeOfValue(onlineAckNotice.getChatType()), onlineAckNotice.getTimestamp()),
                        onlineAckNotice.getClientType());
                ObserverNotifier.notifyObservers(AVChatObserver.class.getSimpleName() + "/" + "observeOnlineAckNotification", onlineAckEvent);

                // Same record update as the callee ack: Success with the local start time on
                // agreement, Rejected otherwise, then saved.
                CallRecord chat = CallRecordCache.find(onlineAckNotice.getChatId());
                if (chat != null) {
                    if (onlineAckNotice.isAgree()) {
                        chat.setState(AVChatRecordState.Success);
                        chat.setStartTime(System.currentTimeMillis());
                    } else {
                        chat.setState(AVChatRecordState.Rejected);
                    }
                    CallRecordHelper.saveRecord(chat);
                }
            }
            break;
            case 13:
            {
                FileSliceResponse fileSlice = (FileSliceResponse) msg;
                // The slice info is wrapped in a FileSliceResult so the pending request receives
                // it as its result.
                FileSliceResult fileInfo = new FileSliceResult();
                fileInfo.setFileInfo(fileSlice.getFileInfo());
                notifyResult(fileSlice, fileInfo);
                break;
            }
            case 14: {
                // 主叫多人操作协议
                MultiCallResponse multi = (MultiCallResponse) msg;
                // Unlike the single call, no call record is saved here, and a cancelled request
                // sends no reject; info simply stays null.
                MultiCallRequest multiRequest = (MultiCallRequest) getRequest(multi);

                if (multi.isSuccess()) {
                    if (!multiRequest.isCanceled()) {
                        info = new AVChatInfo();
                        info.setChatId(multi.getChatId());
                        // The own uid is looked up in the response's account-to-uid map by the
                        // logged-in account.
                        info.setUid(multi.getAccountUidMap().get(SDKCache.getAccount()));
                        info.setChannelId(multi.getChannelId());
                        info.setExtra(multi.getExtra());
                        info.setAccountUidMap(multi.getAccountUidMap());
                        info.setTimeTag(multi.getTimeTag());
                        info.setMultiCallInfo(multi.getMultiCallInfo());
                        info.setIncoming(false);
                        info.setMultiCall(true);
                    }
                }
                notifyResult(multi, info);
                break;
            }
            case 15: {
                AccountUidMapResponse userAccountUidMapMessage = (AccountUidMapResponse) msg;
                Map<String, Long> userAccountUidMap = userAccountUidMapMessage.getAccountUidMap();
                // The account-to-uid map is forwarded as it is to observers of uid mapping.
                ObserverNotifier.notifyObservers(AVChatObserver.class.getSimpleName()+"/"+"observeUserAccountUidMappingNotification",userAccountUidMap);
                break;
            }
        }
    }
}
