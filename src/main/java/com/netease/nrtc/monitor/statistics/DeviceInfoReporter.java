/*
 * Writes a device and environment description into a JSON report object. Values fixed for the
 * device and session (the build display string, manufacturer and model, the app key and the compat
 * device-info text) are captured once in the constructor. The timestamp, network type and operator
 * name are read again on every appendTo call.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.Build;

import com.netease.nrtc.base.Checks;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.DeviceInfo;
import com.netease.nrtc.engine.impl.EngineState;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.utility.net.NetworkUtil;

import org.json.JSONObject;

/**
 * 设备信息上报
 */
public final class DeviceInfoReporter implements StatisticEntry {
    private final String display;
    private final String device;
    private final String appKey;
    private final String deviceDetail;

    public DeviceInfoReporter(String key) {
        this.appKey = key;
        this.display = Build.DISPLAY;
        this.device = StringUtils.join("#", Build.MANUFACTURER, Build.MODEL);
        DeviceInfo info = CompatManager.getDeviceInfo();
        // Without device info the literal text "null" is reported, so the device_detail_info key
        // is always present.
        deviceDetail = info != null ? info.toString() : "null";
    }

    @Override
    public final void appendTo(JSONObject target) {
        try {
            Checks.checkNotNull(target);
            // 系统版本信息
            target.put("system", display);
            // 设备型号
            target.put("device", device);
            // V2统计版本
            target.put("ver", 2);
            // 系统时间戳
            target.put("time", System.currentTimeMillis());
            // 网络类型
            target.put("net", NetworkUtil.getNetworkTypeName(NetworkUtil.getNetworkType(EngineState.appContext)).toLowerCase());
            // 系统分类/版本
            target.put("platform", "Android-" + Build.VERSION.RELEASE);
            // SDK版本
            target.put("sdk_ver", IRtcEngine.versionName());
            // appKey
            target.put("appkey", appKey);
            // 补充设备信息
            target.put("device_detail_info", deviceDetail);
            // 补充运营商信息
            String isp = NetworkUtil.getOperatorName(EngineState.appContext);
            // Operator name is optional: the isp key is left out when it is empty.
            if (StringUtils.isNotEmpty(isp)) {
                target.put("isp", isp);
            }
        } catch (Throwable thrown) {
            // sneakyThrow is declared to return RuntimeException so this throw statement compiles
            // as terminal, while the checked exception itself, such as JSONException from put,
            // propagates unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // 不包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
