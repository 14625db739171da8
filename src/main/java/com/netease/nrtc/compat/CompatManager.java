/*
 * Works out which device-specific compatibility settings apply and answers config lookups from
 * them, using one lazily created instance that holds this device's info and a registry of config
 * sources. init must run first. It sets the shared parser's key filter from device tags, then
 * registers sources in a fixed order: the overwrite toggle, an optional local file, the official
 * remote URL when given, and finally the built-in source. load reloads the registry and pulls in
 * an audio profile collection. The typed getters read from the registry and fall back to the
 * caller's default when nothing is initialised or found. clear drops everything so init can run
 * again.
 */
package com.netease.nrtc.compat;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.codec.UrlEncoder;
import com.netease.nrtc.compat.ConfigKeys.ConfigKey;
import com.netease.nrtc.compat.builtin.BuiltinCompatItem;
import com.netease.nrtc.compat.builtin.CompatSource;
import com.netease.nrtc.compat.builtin.SourceFactory;
import com.netease.nrtc.compat.builtin.ToggleCompatItem;
import com.netease.nrtc.compat.json.JsonParser;
import com.netease.nrtc.compat.manager.CompatRegistry;
import com.netease.nrtc.engine.impl.EngineState;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcChannelProfile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public final class CompatManager {

    /**
     * One parser shared by the local, custom and official sources, converting raw values through
     * ConfigKeys.valueConverter. Its key filter is process-wide, so the tags set by the first init
     * apply to every source that uses it.
     */
    private final static JsonParser configStore = new JsonParser(ConfigKeys.valueConverter);

    private final static CompatSource overwriteSource = new CompatSource("overwrite", 0, null);
    private final static CompatSource localSource = new CompatSource("local", 1, configStore);
    private final static CompatSource customSource = new CompatSource("custom", 2, configStore);
    private final static CompatSource officialSource = new CompatSource("official", 3, configStore);
    private final static CompatSource sdkSource = new CompatSource("sdk", 4, null);

    /**
     * Null until init and again after clear; every public accessor checks it and returns its
     * default while it is null.
     */
    private static CompatManager instance = null;

    public static DeviceInfo getDeviceInfo() {
        return instance != null ? instance.deviceInfo : null;
    }

    /**
     * Does nothing while an instance exists, so a second call's url is ignored until clear runs.
     * The filter is set before any source is added. The local file is added only if
     * getLocalConfigFile finds it, and the official source only for a non-empty url.
     */
    public final synchronized static void init(Context context, String url) {
        if (instance == null) {
            final long initAt = SystemClock.elapsedRealtime();
            instance = new CompatManager(context);
            final CompatRegistry registry = instance.registry;
            DeviceInfo info = instance.deviceInfo;
            Trace.info("Compat", "UvcId -> " + info.getUvcId());
            configStore.setKeyFilter(getConfigTags(info));
            registry.addItem(new ToggleCompatItem(overwriteSource)); // 兼容配置覆盖
            final String configPath = getLocalConfigFile(context); // 使用外置配置
            if (!StringUtils.isEmpty(configPath)) {
                Trace.info("Compat", "register file compat from " + configPath);
                registry.addItem(SourceFactory.create(configPath, localSource));
            }
            if (!StringUtils.isEmpty(url)) {
                Trace.info("Compat", "register official compat");
                // The device query is appended after "?", so an official url U becomes U +
                // "?clientType=1&sdkVersion=..." and then the optional fields.
                registry.addItem(SourceFactory.create(url + "?" + buildQueryString(info), getConfigDir(context), officialSource));
            }
            Trace.info("Compat", "register builtin compat");
            registry.addItem(new BuiltinCompatItem(sdkSource));
            final long elapsedMs = SystemClock.elapsedRealtime() - initAt;
            Trace.info("Compat", "compat initialized used " + elapsedMs + " ms");
        }
    }

    /**
     * Each call reloads the registry. audioProfile 0 then loads the voip profile collection, 1
     * loads the music profile, and any other value loads no profile. Nothing happens before init.
     */
    public final synchronized static void load(boolean grayReleased, int audioProfile) {
        if (instance != null) {
            CompatRegistry registry = instance.registry;
            Trace.info("Compat", "load grayReleased:" + grayReleased + ", audioProfile:"
                    + RtcChannelProfile.toString(EngineState.channelProfile));
            registry.reload(grayReleased);
            switch (audioProfile) {
                case 0:
                    registry.loadByKey(ConfigKeys.voipProfile);
                    break;
                case 1:
                    registry.loadByKey(ConfigKeys.musicProfile);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The url must be non-empty and begin with "http", and init must already have run; otherwise
     * the call is silently dropped. The source's files go under getConfigDir.
     */
    public final synchronized static void addRemoteCompat(Context context, String url) {
        if (!TextUtils.isEmpty(url)
                && (url.startsWith("http") || url.startsWith("https"))
                && instance != null) {
            instance.registry.addItem(SourceFactory.create(url, getConfigDir(context), customSource));
        }
    }

    /**
     * Registers another file source under the "local" source, alongside any file that init found;
     * empty paths and calls before init are ignored.
     */
    public final synchronized static void addLocalCompat(String configPath) {
        if (!TextUtils.isEmpty(configPath) && instance != null) {
            instance.registry.addItem(SourceFactory.create(configPath, localSource));
        }
    }

    /**
     * Unlike the other entry points this is not synchronized. It only writes the mode of the
     * overwrite toggle, and does nothing if there is no instance or the registry has no override
     * item.
     */
    public static void setCompatLevel(int level) {
        if (instance != null) {
            ToggleCompatItem toggle = instance.registry.overrideItem;
            if (toggle != null) {
                toggle.state.mode = level;
            }
        }
    }

    /**
     * False for collection keys even when the registry holds them, and false before init.
     */
    public final synchronized static boolean isEnabled(ConfigKey key) {
        return instance != null && !key.collection && instance.registry.hasKey(key.key);
    }

    public final synchronized static boolean getBoolean(ConfigKey key) {
        return getOrDefault(key, false);
    }

    public final synchronized static int getInt(ConfigKey key, int defVal) {
        return getOrDefault(key, defVal);
    }

    public final synchronized static float getFloat(ConfigKey key, float defVal) {
        return getOrDefault(key, defVal);
    }

    /**
     * Collection keys always yield the default, as does a null lookup result or any exception
     * thrown by the registry. The cast is unchecked, so the stored value's type is not verified
     * here.
     */
    @SuppressWarnings("unchecked")
    private synchronized static <T> T getOrDefault(ConfigKey key, T defVal) {
        if (instance != null) {
            try {
                if (!key.collection) {
                    Object value = instance.registry.find(key.key);
                    if (value != null) {
                        defVal = (T) value;
                    }
                }
            } catch (Exception e) {
                // 查询失败时使用默认值
            }
        }
        return defVal;
    }

    /**
     * Returns null for collection keys or before init; the element type T is chosen by the caller
     * and not checked.
     */
    public final synchronized static <T> T getObject(ConfigKey key) {
        if (instance != null && !key.collection) {
            return instance.registry.find(key.key);
        }
        return null;
    }

    /**
     * Unlike getObject, this does not check the collection flag, so it also serves collection
     * keys; it returns null before init.
     */
    public final synchronized static <T> List<T> getList(ConfigKey key) {
        return instance != null ? instance.registry.findAll(key.key) : null;
    }

    /**
     * Takes the registry's own lock as well as the class lock while emptying its items and
     * dropping the override toggle. After this every getter returns its default until init runs
     * again.
     */
    public final synchronized static void clear() {
        if (instance != null) {
            CompatRegistry registry = instance.registry;
            synchronized (registry.lock) {
                registry.items.clear();
                registry.overrideItem = null;
            }
            instance = null;
        }
    }

    /**
     * Returns the path of nrtc_config/nrtc.cfg under the app's external files dir only when it
     * exists as a regular file. It returns null when external storage is unavailable or the file
     * is absent.
     */
    private final static String getLocalConfigFile(Context context) {
        File file = context.getExternalFilesDir("nrtc_config");
        if (file != null) {
            file = new File(file, "nrtc.cfg");
            if (file.exists() && file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Falls back to the app cache dir when external storage gives no directory, so the result is
     * never null.
     */
    private final static String getConfigDir(Context context) {
        File file = context.getExternalFilesDir("nrtc_config");
        if (file == null) {
            file = context.getCacheDir();
        }
        return file.getAbsolutePath();
    }

    /**
     * Builds the tags the parser filter matches against, from broad to specific. For manufacturer
     * M, model X, board B and no UVC id the list is common, M, X, B, M#X, M#B, B#X, M#B#X. A UVC
     * id U adds U after B and M#B#X#U at the end.
     */
    private static List<String> getConfigTags(DeviceInfo deviceInfo) {
        String manufacturer = DeviceInfo.getManufacturer();
        String board = DeviceInfo.getBoard();
        String model = DeviceInfo.getModel();
        String uvcId = deviceInfo.getUvcId();

        List<String> ret = new LinkedList<>();
        ret.add("common");
        ret.add(manufacturer);
        ret.add(model);
        ret.add(board);
        if (!StringUtils.isEmpty(uvcId)) {
            ret.add(uvcId);
        }
        ret.add(manufacturer + "#" + model);
        ret.add(manufacturer + "#" + board);
        ret.add(board + "#" + model);
        ret.add(manufacturer + "#" + board + "#" + model);
        if (!StringUtils.isEmpty(uvcId)) {
            ret.add(manufacturer + "#" + board + "#" + model + "#" + uvcId);  // match uvc device
        }
        return ret;
    }

    /**
     * Always starts with clientType and sdkVersion. Manufacturer, board, model, UVC id and app key
     * are URL-encoded and appended only when non-empty, and clientSubType 6 adds clientSubType=TV.
     */
    private static String buildQueryString(DeviceInfo info) {
        StringBuilder builder = new StringBuilder();
        builder.append("clientType=1");
        builder.append("&sdkVersion=").append(IRtcEngine.versionName());
        if (StringUtils.isNotEmpty(DeviceInfo.getManufacturer())) {
            builder.append("&manufacturer=").append(UrlEncoder.encode(DeviceInfo.getManufacturer()));
        }
        if (StringUtils.isNotEmpty(DeviceInfo.getBoard())) {
            builder.append("&board=").append(UrlEncoder.encode(DeviceInfo.getBoard()));
        }
        if (StringUtils.isNotEmpty(DeviceInfo.getModel())) {
            builder.append("&model=").append(UrlEncoder.encode(DeviceInfo.getModel()));
        }
        if (StringUtils.isNotEmpty(info.getUvcId())) {
            builder.append("&uvcId=").append(UrlEncoder.encode(info.getUvcId()));
        }
        if (StringUtils.isNotEmpty(EngineState.appKey)) {
            builder.append("&appKey=").append(UrlEncoder.encode(EngineState.appKey));
        }
        switch (EngineState.clientSubType) {
            case 6: builder.append("&clientSubType=TV"); break;
            default: break;
        }
        Trace.debug("Compat", "query string->" + builder.toString());
        return builder.toString();
    }

    /**
     * Probed once per instance; it is exposed through getDeviceInfo and feeds the tags and query
     * string.
     */
    private final DeviceInfo deviceInfo;
    private final CompatRegistry registry;

    private CompatManager(Context context) {
        deviceInfo = DeviceInfo.create(context);
        registry = new CompatRegistry();
    }

}
