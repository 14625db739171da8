/*
 * Two ways to find an external video device and report its USB vendor and product ids: one asks
 * the Android USB service, the other walks the video4linux sysfs tree. Each returns the first
 * match or null, and status records only whether ContextProbe hit an exception.
 */
package com.netease.nrtc.compat.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 探测外接的 UVC 视频设备
 */
public abstract class DeviceIdProbe {
    /**
     * 0: 已探测（可能没有找到），其他: 探测出错
     */
    protected int status;

    /**
     * @return 找到的设备标识，没有时为 null
     */
    public abstract DeviceId probe();

    public int getStatus() {
        return status;
    }

    /**
     * 通过 UsbManager 查找带视频接口的设备
     */
    public static final class ContextProbe extends DeviceIdProbe {
        private final Context context;

        public ContextProbe(Context context) {
            this.context = context;
        }

        @Override
        public DeviceId probe() {
            try {
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // Returns null without touching status when the USB service is unavailable.
                if (manager == null) {
                    return null;
                }
                // The first device with any video-class interface wins; later devices are not
                // checked.
                for (UsbDevice device : manager.getDeviceList().values()) {
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                            // Ids print as at least four lowercase hex digits, so 255 becomes
                            // 00ff.
                            return new DeviceId(String.format("%04x", device.getVendorId()),
                                    String.format("%04x", device.getProductId()));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, even partway through the loop, sets status to -1 and returns null.
                status = -1;
            }
            return null;
        }
    }

    /**
     * 读取 /sys/class/video4linux 下视频设备的 idVendor/idProduct
     */
    public static final class DefaultProbe extends DeviceIdProbe {

        @Override
        public DeviceId probe() {
            // listFiles returns null when the directory is missing or unreadable.
            File[] devices = new File("/sys/class/video4linux").listFiles();
            if (devices == null) {
                return null;
            }
            for (File device : devices) {
                // The parent of each node's device entry is where the idVendor and idProduct files
                // are read from.
                File usb = new File(device, "device/..");
                try {
                    String vendor = readLine(new File(usb, "idVendor"));
                    String product = readLine(new File(usb, "idProduct"));
                    // A node with an empty attribute file reads as null and is skipped; this probe
                    // never sets status.
                    if (vendor != null && product != null) {
                        return new DeviceId(vendor, product);
                    }
                } catch (IOException e) {
                    // 不是 USB 设备
                }
            }
            return null;
        }

        private static String readLine(File file) throws IOException {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                // Only the first line is read, and it is trimmed.
                return line != null ? line.trim() : null;
            }
        }
    }
}
