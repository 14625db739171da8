package com.netease.nrtc.utility;

import com.netease.nrtc.engine.impl.EngineState;
import com.netease.nrtc.utility.net.NetworkUtil;

/**
 * 设备和网络状态
 */
public final class SystemInfo {

    /**
     * 设备等级: CPU 核数 (最多 10), 7 及以上为高端机
     */
    public static int getDeviceLevel() {
        return Math.min(Runtime.getRuntime().availableProcessors(), 10);
    }

    /**
     * 当前网络类型, 取值见 NetworkUtil (1 WIFI, 2 2G, 3 3G, 4 4G ...)
     */
    public static int getNetworkType() {
        return EngineState.appContext == null ? NetworkUtil.NETWORK_NONE : NetworkUtil.getNetworkType(EngineState.appContext);
    }
}
