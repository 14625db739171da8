/*
 * Describes the running device for compatibility matching. Manufacturer, board and model are read
 * once from Build when the class loads and shared by all instances. Each instance probes a vendor
 * and product id, first through a context-based probe and then, in one case, through a default
 * probe. Together these form a UVC id "vendor:product" that CompatManager uses in its tags and
 * query string.
 */
package com.netease.nrtc.compat;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.compat.device.DeviceId;
import com.netease.nrtc.compat.device.DeviceIdProbe;

public final class DeviceInfo {
    private final static String manufacturer;
    private final static String model;
    private final static String board;

    private String vendorId;
    private String productId;

    public static DeviceInfo create(Context context) {
        return new DeviceInfo(context);
    }

    public static String getManufacturer() {
        return manufacturer;
    }

    public static String getBoard() {
        return board;
    }

    public static String getModel() {
        return model;
    }

    /**
     * Returns null unless both ids are non-empty, so a missing probe result gives no UVC id.
     */
    public final String getUvcId() {
        if (!TextUtils.isEmpty(vendorId) && !TextUtils.isEmpty(productId)) {
            return vendorId + ":" + productId;
        }
        return null;
    }

    @Override
    public final String toString() {
        // Same joining as CompatManager's most specific tag, for example M#B#X or
        // M#B#X#vendor:product.
        String base = manufacturer + "#" + board + "#" + model;
        String uvcId = getUvcId();
        if (!StringUtils.isEmpty(uvcId)) {
            base += ("#" + uvcId);
        }
        return base;
    }

    /**
     * The default probe runs only when the context probe returns null and reports status 0. With
     * no result at all both ids become empty strings, so getUvcId returns null.
     */
    private DeviceInfo(Context ctx) {
        DeviceIdProbe probe = new DeviceIdProbe.ContextProbe(ctx);
        DeviceId id = probe.probe();
        if (id == null && probe.getStatus() == 0) {
            id = new DeviceIdProbe.DefaultProbe().probe();
        }
        vendorId = id != null ? id.vendor : "";
        productId = id != null ? id.product : "";
    }

    static {
        manufacturer = Build.MANUFACTURER;
        board = Build.BOARD;
        model = Build.MODEL;
    }


}
