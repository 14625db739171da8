/*
 * Builds compat items from either a local file or a remote URL. The file path is parsed once, and
 * any failure returns null. The URL path returns at once with whatever the local cache held, then
 * downloads in the background, replaces the item's default and extra maps in place and rewrites
 * the cache file. Parsed data is expected to hold maps under the keys default and extra.
 */
package com.netease.nrtc.compat.builtin;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * 从本地文件或远程地址创建兼容子项
 */
public final class SourceFactory {

    /**
     * 从本地配置文件创建子项，读取或解析失败时返回 null
     */
    public static CompatItem create(String path, CompatSource source) {
        try {
            CompatItem item = new ConfigItem(source);
            // Any exception ends in the catch and yields null, including a cast failure for a
            // section that is not a map.
            apply(item, source.parser.parseFile(path));
            return item;
        } catch (Exception e) {
            Trace.error("Compat", "load " + path + " failed: " + e);
            return null;
        }
    }

    /**
     * 从远程地址创建子项：先使用配置目录内的缓存，同时在后台下载并更新缓存，下次 load 时生效
     */
    public static CompatItem create(final String url, String cacheDir, final CompatSource source) {
        final CompatItem item = new ConfigItem(source);
        // The cache name is the source name plus the hex URL hash; for example, name dev with hash
        // 255 gives dev_ff.cfg. A negative hash prints as eight hex digits.
        final File cache = new File(cacheDir, source.name + "_" + Integer.toHexString(url.hashCode()) + ".cfg");
        if (cache.isFile()) {
            try {
                // If the extra section fails after default has loaded, the defaults stay applied
                // and the item is still returned.
                apply(item, source.parser.parseFile(cache.getAbsolutePath()));
                Trace.info("Compat", "use cached " + source.name + " compat");
            } catch (Exception e) {
                Trace.error("Compat", "read cache " + cache + " failed: " + e);
            }
        }
        HttpRequest.get(url, new HttpRequest.Callback() {
            @Override
            public void onFailure(int code, String msg) {
                Trace.warn("Compat", "download " + source.name + " compat failed: " + code + " " + msg);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(String body) {
                try {
                    byte[] data = body.getBytes(StandardCharsets.UTF_8);
                    Map<String, Object> map = source.parser.parseStream(new ByteArrayInputStream(data));
                    // An empty download leaves both the cache file and the current in-memory maps
                    // untouched.
                    if (map.isEmpty()) {
                        Trace.warn("Compat", "empty " + source.name + " compat, keep cache");
                        return;
                    }
                    // 只替换 default/extra，下次 load 时生效
                    replace(item.builtin, (Map<String, Object>) map.get("default"));
                    replace(item.override, (Map<String, Object>) map.get("extra"));
                    // Written to a temp file and then renamed, so a partial write does not
                    // overwrite the cache; memory was already updated, so a failed rename is only
                    // logged.
                    File temp = new File(cache.getPath() + ".tmp");
                    try (OutputStream out = new FileOutputStream(temp)) {
                        out.write(data);
                    }
                    if (!temp.renameTo(cache)) {
                        Trace.warn("Compat", "write cache " + cache + " failed");
                    }
                    Trace.info("Compat", "downloaded " + source.name + " compat");
                } catch (Exception e) {
                    Trace.error("Compat", "update " + source.name + " compat failed: " + e);
                }
            }
        });
        // Returned before the download finishes; the callback changes this same item later.
        return item;
    }

    @SuppressWarnings("unchecked")
    private static void apply(CompatItem item, Map<String, Object> data) {
        Map<String, Object> map = (Map<String, Object>) data.get("default");
        if (map != null) {
            item.load(map, false);
        }
        map = (Map<String, Object>) data.get("extra");
        if (map != null) {
            item.load(map, true);
        }
    }

    private static void replace(Map<String, Object> target, Map<String, Object> map) {
        if (map == null) {
            map = Collections.emptyMap();
        }
        // Put then retain, rather than clear: with target {a=1,b=2} and map {b=3,c=4}, putAll
        // gives {a=1,b=3,c=4} and retain leaves {b=3,c=4}, so b is never absent in between. A null
        // map clears the target.
        target.putAll(map);
        target.keySet().retainAll(map.keySet());
    }

    private static final class ConfigItem extends CompatItem {
        ConfigItem(CompatSource source) {
            super(source);
        }
    }
}
