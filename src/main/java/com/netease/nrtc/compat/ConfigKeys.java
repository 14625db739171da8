/*
 * Declares every known compatibility key as a static ConfigKey, each annotated with ConfigMeta,
 * which gives its value type, an optional whitelist of allowed values and an element type for
 * array kinds. A static initializer reflects over these fields and builds a map from key string to
 * metadata. valueConverter then uses that map to coerce raw parsed values to the declared type and
 * to drop any value outside the whitelist. Static initialisation runs in text order, so all keys
 * exist before the map is filled. valueConverter is created before the map but reads it only when
 * convert is called.
 */
package com.netease.nrtc.compat;

import com.netease.nrtc.base.JsonUtils;
import com.netease.nrtc.compat.json.CompatParser;
import com.netease.nrtc.compat.manager.CompatValueFactory;
import com.netease.nrtc.compat.manager.ConfigSchema.ConfigMeta;
import com.netease.nrtc.compat.manager.ConfigSchema.ValueType;
import com.netease.nrtc.compat.manager.ItemConverter;
import com.netease.nrtc.compat.manager.ValueCaster;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class ConfigKeys {
    /**
     * 音频压缩编码器
     */
    @ConfigMeta(values = {"g711", "ilbc", "opus"})
    public final static ConfigKey audioCodec = new ConfigKey("audio.codec");
    /**
     * 视频编码器
     */
    @ConfigMeta(values = {"hw_h264", "i420", "openh264"})
    public final static ConfigKey videoEncoder = new ConfigKey("video.encoder");
    /**
     * 视频解码器
     */
    @ConfigMeta(values = {"ffmpeg", "hw_h264", "i420", "openh264"})
    public final static ConfigKey videoDecoder = new ConfigKey("video.decoder");
    /**
     * 下发服务器地址
     */
    @ConfigMeta
    public final static ConfigKey turnServer = new ConfigKey("net.server.turn");
    /**
     * 代理服务器
     */
    @ConfigMeta
    public final static ConfigKey proxyServer = new ConfigKey("net.server.proxy");
    /**
     * H264 硬编码器名称
     */
    @ConfigMeta
    public final static ConfigKey h264HwEncoderName = new ConfigKey("video.h264.hw_encoder.name");
    /**
     * H264 硬编码器 YUV 颜色格式
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey h264HwEncoderYuvColor = new ConfigKey("video.h264.hw_encoder.yuv.color");
    /**
     * Read through getInt like the YUV color key; having no values list, it accepts any integer.
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey h264HwEncoderSurfaceColor = new ConfigKey("video.h264.hw_encoder.surface.color");
    /**
     * JSON keys come back as a Map from valueConverter, or an empty map when the raw value is not
     * a JSON object.
     */
    @ConfigMeta(type = ValueType.JSON)
    public final static ConfigKey h264HwEncoderParams = new ConfigKey("video.h264.hw_encoder.params");
    /**
     * H265 硬编码器名称
     */
    @ConfigMeta
    public final static ConfigKey h265HwEncoderName = new ConfigKey("video.h265.hw_encoder.name");
    /**
     * H265 硬编码器颜色格式
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey h265HwEncoderColor = new ConfigKey("video.h265.hw_encoder.color");
    @ConfigMeta(type = ValueType.JSON)
    public final static ConfigKey h265HwEncoderParams = new ConfigKey("video.h265.hw_encoder.params");
    /**
     * H264 硬解码器名称
     */
    @ConfigMeta
    public final static ConfigKey h264HwDecoderName = new ConfigKey("video.h264.hw_decoder.name");
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey h264HwDecoderColor = new ConfigKey("video.h264.hw_decoder.color");
    /**
     * H265 硬解码器名称
     */
    @ConfigMeta
    public final static ConfigKey h265HwDecoderName = new ConfigKey("video.h265.hw_decoder.name");
    /**
     * An INT key with no whitelist; any parsed integer is accepted.
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey h265HwDecoderColor = new ConfigKey("video.h265.hw_decoder.color");
    /**
     * 取值示例 true or false
     */
    @ConfigMeta(type = ValueType.BOOL)
    public final static ConfigKey hwDecoderTexture = new ConfigKey("video.hw_decoder.texture");
    /**
     * 低延迟黑名单
     */
    @ConfigMeta(type = ValueType.BOOL)
    public final static ConfigKey lowLatencyBlacklist = new ConfigKey("audio.low_latency.blacklist");
    /**
     * 音频解码器 MIME 黑名单
     */
    @ConfigMeta(type = ValueType.MA, elementType = ValueType.STRING)
    public final static ConfigKey decoderMimeBlacklist = new ConfigKey("audio.decoder.mime.blacklist");
    /**
     * 硬件 AGC 黑名单
    */
    @ConfigMeta(type = ValueType.BOOL)
    public final static ConfigKey hwAgcBlacklist = new ConfigKey("audio.hw_agc.blacklist");
    /**
     * BOOL keys bypass any whitelist; valueConverter returns ValueCaster.toBoolean directly.
     */
    @ConfigMeta(type = ValueType.BOOL)
    public final static ConfigKey hwAecBlacklist = new ConfigKey("audio.hw_aec.blacklist");
    @ConfigMeta(type = ValueType.BOOL)
    public final static ConfigKey hwNsBlacklist = new ConfigKey("audio.hw_ns.blacklist");
    @ConfigMeta(type = ValueType.BOOL)
    public final static ConfigKey openslesBlacklist = new ConfigKey("audio.opensles.blacklist");
    /**
     * H264 硬编黑名单
     */
    @ConfigMeta(type = ValueType.BOOL)
    public final static ConfigKey hwEncoderH264Blacklist = new ConfigKey("video.hw_encoder.h264.blacklist");
    /**
     * H264 硬解黑名单
     */
    @ConfigMeta(type = ValueType.BOOL)
    public final static ConfigKey hwDecoderH264Blacklist = new ConfigKey("video.hw_decoder.h264.blacklist");
    /**
     * Android AudioSource
     */
    @ConfigMeta(type = ValueType.INT, values = {"0", "1", "3", "2", "4", "5", "6", "7", "8", "9"})
    public final static ConfigKey recorderSource = new ConfigKey("audio.recorder.source");
    /**
     * Android StreamType
     */
    @ConfigMeta(type = ValueType.INT, values = {"0", "1", "2", "3", "4", "5"})
    public final static ConfigKey playoutStreamType = new ConfigKey("audio.playout.streamtype");
    /**
     * 音频模式 取值范围: [-2,3]
     */
    @ConfigMeta(type = ValueType.INT, values = {"-2", "-1", "0", "1", "2", "3"})
    public final static ConfigKey audioMode = new ConfigKey("audio.mode");
    /**
     * 音乐场景音频配置
     */
    @ConfigMeta(type = ValueType.COLLECTION)
    public final static ConfigKey musicProfile = new ConfigKey("audio.profile.music", true);
    /**
     * Marked as a collection, so isEnabled, getBoolean, getInt, getFloat and getObject all ignore
     * it. CompatManager.load loads it by key when audioProfile is 0.
     */
    @ConfigMeta(type = ValueType.COLLECTION)
    public final static ConfigKey voipProfile = new ConfigKey("audio.profile.voip", true);
    /**
     * 降噪等级
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey nsLevel = new ConfigKey("audio.ns.level");
    /**
     * aec type
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey aecType = new ConfigKey("audio.aec.type");
    /**
     * aec delay
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey aecDelay = new ConfigKey("audio.aec.delay");
    /**
     * agc type
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey agcType = new ConfigKey("audio.agc.type");
    /**
     * ns type
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey nsType = new ConfigKey("audio.ns.type");
    /**
     * AEC 抑制强度
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey aecSuppression = new ConfigKey("audio.aec.suppression");
    /**
     * AEC 非线性抑制系数
     */
    @ConfigMeta(type = ValueType.FLOAT)
    public final static ConfigKey aecNonlinear = new ConfigKey("audio.aec.nonlinear");
    /**
     * APM固定增益
     */
    @ConfigMeta(type = ValueType.FLOAT)
    public final static ConfigKey apmFixGain1 = new ConfigKey("audio.apm.fixgain1");
    /**
     * APM固定增益
     */
    @ConfigMeta(type = ValueType.FLOAT)
    public final static ConfigKey apmFixGain2 = new ConfigKey("audio.apm.fixgain2");
    /**
     * jitter算法类型
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey jitterType = new ConfigKey("audio.jitter.type");
    /**
     * 视频关闭配置
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey videoTurnOff = new ConfigKey("video.turn.off");
    /**
     * 音频最小保持模式
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey minKeepMode = new ConfigKey("audio.min.keep.mode");
    /**
     * 视频初始编码码率
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey videoInitBitrate = new ConfigKey("video.init.bitrate");
    /**
     * 音乐场景 QoS
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey musicQos = new ConfigKey("audio.music.qos");
    /**
     * 视频直播HD音频开关
     */
    @ConfigMeta(type = ValueType.BOOL)
    public final static ConfigKey hdAudio60ms = new ConfigKey("live.hd.audio.60ms");
    /**
     * 软件实现的AEC filterlen
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey aecFilterLen = new ConfigKey("audio.aec.filterlen");
    /**
     * AEC 模式
     */
    @ConfigMeta(type = ValueType.INT)
    public final static ConfigKey aecMode = new ConfigKey("audio.aec.mode");

    /**
     * Returns null for keys without metadata, for a null value, and for numeric or string values
     * outside a non-empty whitelist. An empty whitelist accepts any value that casts. Example for
     * audioMode, whose values are -2 through 3: a cast result of 1 matches and is returned, while
     * 5 matches nothing and, because the list is non-empty, yields null.
     */
    public static final CompatParser.Converter valueConverter = new CompatParser.Converter() {
        @Override
        public Object convert(String key, Object value) {
            if (annotatedKeys.containsKey(key)){
                ConfigMeta meta = annotatedKeys.get(key);
                if (value == null || meta == null){
                    return null;
                }
                ValueType type = meta.type();
                ValueType eType = meta.elementType();
                String[] values = meta.values();
                switch (type){
                    case INT:
                        Integer ret = ValueCaster.toInteger(value);
                        if (ret != null){
                            // Membership is tested against every entry, so the order of values (as
                            // in recorderSource's 0, 1, 3, 2, ...) does not matter. The number is
                            // returned as the boxed type that the cast produced.
                            for (String v : values){
                                if (Integer.parseInt(v) == ret)
                                    return ret;
                            }
                            return values.length != 0 ? null : ret;
                        }
                        // A value that cannot be cast reaches the final return and becomes null,
                        // whatever the whitelist says.
                        break;
                    case LONG:
                        Long ll = ValueCaster.toLong(value);
                        if (ll != null){
                            for (String v : values){
                                if (Long.parseLong(v) == ll)
                                    return ll;
                            }
                            return values.length != 0 ? null : ll;
                        }
                        break;
                    case FLOAT:
                        Float f = ValueCaster.toFloat(value);
                        if (f != null){
                            // Whitelist entries are parsed and compared with exact equality, so a
                            // listed float must match the cast value exactly.
                            for (String v : values){
                                if (Float.parseFloat(v) == f)
                                    return f;
                            }
                            return values.length != 0 ? null : f;
                        }
                        break;
                    case DOUBLE:
                        Double dd = ValueCaster.toDouble(value);
                        if (dd != null){
                            for (String v : values){
                                if (Double.parseDouble(v) == dd)
                                    return dd;
                            }
                            return values.length != 0 ? null : dd;
                        }
                        break;
                    case BOOL:
                        return ValueCaster.toBoolean(value);
                    case STRING:
                        String str = ValueCaster.toStr(value);
                        if (str != null){
                            for (String v : values){
                                if (v.equals(str))
                                    return str;
                            }
                            return values.length != 0 ? null : str;
                        }
                        break;
                    // Both array kinds hand the element type's type to their converter and skip
                    // any whitelist.
                    case IMA:
                        return ItemConverter.convert(eType.type, value);
                    case MA:
                        return CompatValueFactory.convert(eType.type, value);
                    // A non-object value for a collection or JSON key yields an empty map rather
                    // than null.
                    case COLLECTION:
                    case JSON:
                        if (value instanceof JSONObject){
                            return JsonUtils.toMap((JSONObject) value);
                        }
                        return Collections.emptyMap();
                }
            }
            return null;
        }
    };

    /**
     * Static entry point to the same conversion that the shared parser in CompatManager uses.
     */
    public static Object convert(String key, Object value){
        return valueConverter.convert(key, value);
    }

    /**
     * Identifies a config entry by its dotted key string. The collection flag tells
     * CompatManager's scalar getters to skip the key.
     */
    public static class ConfigKey {
        public final String key;
        public final boolean collection;

        public ConfigKey(String key) {
            this(key, false);
        }

        public ConfigKey(String key, boolean collection) {
            // Rejects null and empty keys at construction, so every declared key has a usable
            // lookup string.
            if (key == null || key.length() == 0) {
                throw new IllegalArgumentException("Invalid key");
            }
            this.key = key;
            this.collection = collection;
        }

        /**
         * Two keys are equal when their strings match, even if their collection flags differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            return obj instanceof ConfigKey && key.equals(((ConfigKey) obj).key);
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * Filled once by the static block below. A key string declared twice would keep whichever
     * field was reflected last.
     */
    private static final HashMap<String, ConfigMeta> annotatedKeys = new HashMap<>();
    static {
        // Only static ConfigKey fields that carry ConfigMeta are indexed; field.get(null) works
        // because the fields are static. A field that fails to read is printed and skipped, so its
        // key converts to null.
        for (Field field : ConfigKeys.class.getDeclaredFields()){
            if (field.getType() == ConfigKey.class){
                ConfigMeta fieldMeta = field.getAnnotation(ConfigMeta.class);
                if (fieldMeta != null){
                    try {
                        field.setAccessible(true);
                        ConfigKey key = (ConfigKey) field.get(null);
                        annotatedKeys.put(key.key, fieldMeta);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
