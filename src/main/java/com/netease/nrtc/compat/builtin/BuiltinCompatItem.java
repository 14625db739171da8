/*
 * Builds the fixed, per-device compatibility defaults for the running phone from its manufacturer,
 * board and model, then hands them to the base item. The constructor fills one flat map with
 * blacklist flags, decoder MIME exclusions and a nested VoIP profile map of audio mode and
 * recorder source. Manufacturer-wide rules are written first and model-specific rules after them,
 * so a later put on the same key wins. Every entry is then checked with ConfigKeys.convert, and
 * any entry it rejects is logged and dropped. The survivors are passed to load with false.
 */
package com.netease.nrtc.compat.builtin;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.compat.manager.CompatValueFactory;
import com.netease.nrtc.base.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 内置机型兼容配置
 */
public final class BuiltinCompatItem extends CompatItem {
    /**
     * 设备标识：厂商#主板#型号
     */
    private final static String deviceKey = Build.MANUFACTURER + "#" + Build.BOARD + "#" + Build.MODEL;

    /**
     * 内置兼容构造器，将根据信息添加不同的内置策略
     *
     * @param source 兼容配置来源
     */
    public BuiltinCompatItem(CompatSource source) {
        super(source);
        Map<String, Object> builtin = new HashMap<>(16);

        // A Java string switch uses case-sensitive equals, so only the exact manufacturer
        // "samsung" gets false here; every other manufacturer, including "Samsung", starts out
        // blacklisted.
        switch (Build.MANUFACTURER) {
            case "samsung":
                builtin.put(ConfigKeys.hwAecBlacklist.key, false);
                break;
            default:
                builtin.put(ConfigKeys.hwAecBlacklist.key, true);
                break;
        }

        // This runs after the manufacturer default so it can override it. A device reporting model
        // "ONE A2005" ends up true whatever its manufacturer.
        switch (Build.MODEL) {
            case "D6503":
            case "ONE A2005":
            case "MotoG3":
            case "Lenovo S860e":
                builtin.put(ConfigKeys.hwAecBlacklist.key, true);
                break;
            default:
                break;
        }

        switch (Build.MANUFACTURER) {
            case "samsung":
                builtin.put(ConfigKeys.hwNsBlacklist.key, false);
                break;
            default:
                builtin.put(ConfigKeys.hwNsBlacklist.key, true);
                break;
        }

        // These model rules likewise override the manufacturer default above and only ever force
        // the flag to true.
        switch (Build.MODEL) {
            case "Nexus 10":
            case "Nexus 9":
            case "ONE A2005":
            case "Lenovo S860e":
                builtin.put(ConfigKeys.hwNsBlacklist.key, true);
                break;
            default:
                break;
        }

        builtin.put(ConfigKeys.hwAgcBlacklist.key, false);

        // The H264 encoder and decoder flags each start false for every device and are turned on
        // only for the exact models listed below.
        builtin.put(ConfigKeys.hwEncoderH264Blacklist.key, false);
        switch (Build.MODEL) {
            case "Nexus 7": 
            case "Nexus 4": 
            case "MI 2S":
            case "SAMSUNG-SGH-I337": 
                builtin.put(ConfigKeys.hwEncoderH264Blacklist.key, true);
                break;
            default:
                break;
        }

        builtin.put(ConfigKeys.hwDecoderH264Blacklist.key, false);
        switch (Build.MODEL) {
            case "HTC 802t": 
                builtin.put(ConfigKeys.hwDecoderH264Blacklist.key, true);
                break;
            default:
                break;
        }

        // The opensles flag is always false. The model switch that follows writes a different key,
        // the decoder MIME blacklist, holding an includes array with no excludes.
        builtin.put(ConfigKeys.openslesBlacklist.key, false);
        switch (Build.MODEL) {
            case "vivo X5V": 
                builtin.put(ConfigKeys.decoderMimeBlacklist.key, CompatValueFactory.create(new String[] {"audio/x-ms-wma"}, null, String.class));
                break;
            default:
                break;
        }

        // Matching on the combined key needs manufacturer, board and model all to agree, e.g.
        // HUAWEI, EVA-AL00 and EVA-AL00.
        switch (deviceKey) {
            case "HUAWEI#EVA-AL00#EVA-AL00": 
                builtin.put(ConfigKeys.decoderMimeBlacklist.key, CompatValueFactory.create(new String[] {"audio/flac"}, null, String.class));
                break;
            default:
                break;
        }
        // Profile settings are collected in their own map and stored under the single voipProfile
        // key, so they are validated as one value rather than key by key.
        Map<String, Object> profile = new HashMap<>();
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            if (Build.MODEL.equalsIgnoreCase("MI 3C")) {
                profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
            } else if (Build.MODEL.equalsIgnoreCase("MI 5")) {
                profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
            }
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            if (Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010")) {
                profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
            } else if (Build.MODEL.equalsIgnoreCase("HUAWEI A199")) {
                profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
            }
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) {
            if (Build.MODEL.equalsIgnoreCase("Lenovo K910e")) {
                profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
            } else if (Build.MODEL.equalsIgnoreCase("Lenovo S860e")) {
                profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
            } else if (Build.MODEL.equalsIgnoreCase("Lenovo A750e")) {
                profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
            }
        }
        // In this else-if chain only the first matching branch runs, but each branch writes the
        // same mode. The "SM701" test is case-sensitive, while the other model tests here ignore
        // case.
        if (Build.MANUFACTURER.equalsIgnoreCase("YuLong") && Build.MODEL.equals("9070")) {
            profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
        } else if (Build.MODEL.equals("SM701")) { 
            profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
        } else if (Build.MODEL.equalsIgnoreCase("A0001")) { 
            profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
        } else if (Build.MODEL.equalsIgnoreCase("XT1058")
                || Build.MODEL.equalsIgnoreCase("XT1053")
                || Build.MODEL.equalsIgnoreCase("XT1060")) { 
            profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Sony") && Build.MODEL.equalsIgnoreCase("L39h")) {
            profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Meizu") && Build.MODEL.equalsIgnoreCase("MX4 Pro")) {
            profile.put(ConfigKeys.audioMode.key, AudioManager.MODE_IN_CALL);
        }
        // This sets the recorder source, not the audio mode, so a device can receive both entries
        // in the profile.
        if (Build.MODEL.equals("ROB6_QW")) {
            profile.put(ConfigKeys.recorderSource.key, MediaRecorder.AudioSource.DEFAULT);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.MODEL.equalsIgnoreCase("HTC_D820u")) {
            profile.put(ConfigKeys.recorderSource.key, MediaRecorder.AudioSource.DEFAULT);
        }
        // The profile is stored even when no rule matched, in which case it is an empty map.
        builtin.put(ConfigKeys.voipProfile.key, profile);
        Iterator<Map.Entry<String, Object>> iterator = builtin.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            // A null from convert means the value failed validation for that key. It is removed
            // through the iterator so that deleting during the walk does not throw
            // ConcurrentModificationException.
            if (ConfigKeys.convert(entry.getKey(), entry.getValue()) == null) {
                Trace.warn("BuiltinCompatItem", "verify fails, discard by key -> " + entry.getKey());
                iterator.remove();
            }
        }
        load(builtin, false);
    }
}
