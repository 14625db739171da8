package com.netease.nimlib.avchat;

/**
 * 音视频通话的观察者。事件经 ObserverNotifier 投递，键为 "AVChatObserver/" + 下列方法名（括号内为事件类型）：
 * observeIncomingCall (AVChatInfo), observeCalleeAckNotification (AVChatCalleeAckEvent),
 * observeHangUpNotification (AVChatCommonEvent), observeControlNotification (AVChatControlEvent),
 * observeOnlineAckNotification (AVChatOnlineAckEvent), observeUserAccountUidMappingNotification (Map&lt;String, Long&gt;)
 */
public interface AVChatObserver {
}
