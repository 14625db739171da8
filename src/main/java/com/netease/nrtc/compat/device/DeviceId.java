package com.netease.nrtc.compat.device;

/**
 * USB 视频设备标识（十六进制的 vendor id 与 product id）
 */
public final class DeviceId {
    public final String vendor;
    public final String product;

    public DeviceId(String vendor, String product) {
        this.vendor = vendor;
        this.product = product;
    }
}
