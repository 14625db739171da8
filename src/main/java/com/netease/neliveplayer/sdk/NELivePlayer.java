/*
 * Groups two callback interfaces: one reports library loading for each architecture, the other
 * receives log lines.
 */
package com.netease.neliveplayer.sdk;

/**
 * 直播播放器的回调类型
 */
public interface NELivePlayer {

    /**
     * 动态加载结果：某一架构的库是否加载成功
     */
    interface OnDynamicLoadingListener {
        void onDynamicLoading(NEDynamicLoadingConfig.ArchitectureType type, boolean isCompleted);
    }

    /**
     * 日志回调，priority 为 android.util.Log 的级别
     */
    interface OnLogListener {
        void onLog(int priority, String tag, String msg);
    }
}
