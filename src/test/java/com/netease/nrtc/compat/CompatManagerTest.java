/*
 * Tests how CompatManager builds a device config from up to five kinds of source and reads typed
 * values from it. Those are built-in rules, local .cfg files, the official server config, custom
 * remote configs and an "extra" section. Each test fakes the device as Xiaomi/msm/"MI 5" and
 * starts a local ConfigServer. Server configs are downloaded in the background and cached as
 * files, so tests wait for the cache file before calling load, which puts them into effect.
 * Priority is local over custom over official. tearDown clears the manager and stops the server so
 * tests start empty.
 */
package com.netease.nrtc.compat;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import com.netease.nrtc.engine.impl.EngineState;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.server.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CompatManagerTest {
    /**
     * Server document: only the "default"/"common" values apply to this device, so "Apple"'s aec
     * delay of 99 is ignored. The "extra" section counts only after load(true, ...).
     */
    private static final String SERVER_DOC = "{'default':{'common':{'audio.aec.delay':60,'audio.aec.type':5,"
            + "'audio.decoder.mime.blacklist':['a','b'],'audio.profile.voip':{'audio.recorder.source':7}},"
            + "'Apple':{'audio.aec.delay':99}},'extra':{'common':{'audio.ns.level':2}}}";
    /**
     * Local config for model "MI 5", with values the converter must cast ("3" to 3) or drop
     * ("mp3", mode 9, "yes"). It also holds a list that adds "c" to and removes "b" from the
     * server's list.
     */
    private static final String LOCAL_CFG = "{'default':{'MI 5':{'audio.aec.type':'3','audio.codec':'mp3','audio.mode':9,"
            + "'audio.apm.fixgain1':2.5,'video.hw_decoder.texture':'yes','audio.decoder.mime.blacklist':{'include':['c'],'exclude':['b']}}}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private String url;

    @Before
    public void setUp() throws Exception {
        // This identity selects the "MI 5" local section and yields the device info string
        // "Xiaomi#msm#MI 5".
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("MI 5");
        ShadowBuild.setBoard("msm");
        ConfigServer.setDocument(SERVER_DOC);
        // Port 0 lets the server choose a free port; the returned url is what init and
        // addRemoteCompat are given.
        url = ConfigServer.start(0);
    }

    @After
    public void tearDown() {
        CompatManager.clear();
        ConfigServer.stop();
    }

    private File write(String name, String json) throws Exception {
        File file = new File(context.getExternalFilesDir("nrtc_config"), name);
        try (FileWriter writer = new FileWriter(file)) {
            // The configs are written with single quotes for readability and turned into valid
            // JSON here.
            writer.write(json.replace('\'', '"'));
        }
        return file;
    }

    /** init with a local nrtc.cfg and the server, and wait until the server's config is cached */
    private void initAll() throws Exception {
        write("nrtc.cfg", LOCAL_CFG);
        CompatManager.init(context, url);
        // The official download is cached as a file named "official_...cfg"; waiting for it
        // ensures a later load finds the server values.
        awaitCache("official_");
    }

    private void awaitCache(String prefix) throws Exception {
        // Waits up to 100 × 50 ms = 5 s before failing.
        for (int i = 0; i < 100; i++) {
            for (String name : context.getExternalFilesDir("nrtc_config").list()) {
                if (name.startsWith(prefix) && name.endsWith(".cfg")) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no " + prefix + " cache");
    }

    @Test
    public void initAndLoadMergeBuiltinLocalFileAndServer() throws Exception {
        initAll();
        assertTrue(CompatManager.getBoolean(ConfigKeys.hwAecBlacklist)); // built-in, not samsung
        // The downloaded server values only take effect after load, so the default 0 comes back
        // here.
        assertEquals(0, CompatManager.getInt(ConfigKeys.aecDelay, 0)); // downloaded, not used before load

        CompatManager.load(false, 0);
        // The aec delay is 60 from "common", not 99 from the "Apple" section, because the
        // manufacturer is Xiaomi.
        assertEquals(60, CompatManager.getInt(ConfigKeys.aecDelay, 0)); // server "common", not "Apple"
        assertEquals(3, CompatManager.getInt(ConfigKeys.aecType, 0)); // local file beats server
        assertEquals(7, CompatManager.getInt(ConfigKeys.recorderSource, 0)); // server voip profile
        assertEquals(AudioManager.MODE_IN_CALL, CompatManager.getInt(ConfigKeys.audioMode, 0)); // built-in voip profile
        assertEquals("Xiaomi#msm#MI 5", CompatManager.getDeviceInfo().toString());
        Map<String, String> query = ConfigServer.lastQuery();
        assertEquals("MI 5", query.get("model"));
        assertEquals("Xiaomi", query.get("manufacturer"));
        assertEquals(IRtcEngine.versionName(), query.get("sdkVersion"));
    }

    @Test
    public void queryValuesReachTheServerWhole() throws Exception {
        // join stores the app key in EngineState off the calling thread, so the loop waits up to 1
        // s before the config request is made. The key contains "&model=x", and the server must
        // still see it whole with model "MI 5", so query values are encoded.
        new RtcEngineImpl(context, new NetEngine()).join(1L, "tok", 2L, "key&model=x", 1, "1.0", "");
        for (int i = 0; i < 100 && !"key&model=x".equals(EngineState.appKey); i++) {
            Thread.sleep(10);
        }
        initAll();
        assertEquals("key&model=x", ConfigServer.lastQuery().get("appKey"));
        assertEquals("MI 5", ConfigServer.lastQuery().get("model"));
    }

    @Test
    public void converterCastsAndDropsValues() throws Exception {
        write("nrtc.cfg", LOCAL_CFG);
        CompatManager.init(context, null);
        // The string "3" from the local file is stored as Integer 3.
        assertEquals(Integer.valueOf(3), CompatManager.getObject(ConfigKeys.aecType)); // "3" cast to int
        assertEquals(2.5f, CompatManager.getFloat(ConfigKeys.apmFixGain1, 0f), 0f);
        // The values listed below are each dropped when they fall outside what the key accepts, so
        // reads give null or false.
        assertNull(CompatManager.getObject(ConfigKeys.audioCodec)); // not in its values
        assertNull(CompatManager.getObject(ConfigKeys.audioMode)); // 9 out of range
        assertFalse(CompatManager.isEnabled(ConfigKeys.hwDecoderTexture)); // "yes" is no boolean
    }

    @Test
    public void laterSourcesReplaceEarlierOfSameSourceAndKeepPriority() throws Exception {
        initAll();
        // A second local file replaces the init-time nrtc.cfg instead of adding to it, which is
        // why apmFixGain1 from nrtc.cfg disappears.
        CompatManager.addLocalCompat(write("other.cfg", "{'default':{'common':{'audio.aec.type':1}}}").getPath());
        assertEquals(1, CompatManager.getInt(ConfigKeys.aecType, 0)); // replaces the init-time nrtc.cfg
        assertEquals(0f, CompatManager.getFloat(ConfigKeys.apmFixGain1, 0f), 0f);

        ConfigServer.setDocument("{'default':{'common':{'audio.aec.delay':70,'audio.aec.type':2}}}".replace('\'', '"'));
        // A custom remote source is cached as "custom_...cfg" and, after load, outranks official
        // but not local.
        CompatManager.addRemoteCompat(context, url + "?custom");
        awaitCache("custom_");
        CompatManager.load(false, 1);
        assertEquals(70, CompatManager.getInt(ConfigKeys.aecDelay, 0)); // custom beats official
        assertEquals(1, CompatManager.getInt(ConfigKeys.aecType, 0)); // local beats custom
    }

    @Test
    public void serverConfigIsUsedFromCacheWhenServerIsDown() throws Exception {
        initAll();
        // After clear, with the server down, init still gets the server values from the cached
        // file once load runs.
        CompatManager.clear();
        ConfigServer.stop();
        CompatManager.init(context, url);
        CompatManager.load(false, 0);
        assertEquals(60, CompatManager.getInt(ConfigKeys.aecDelay, 0));
    }

    @Test
    public void extraAndCompatLevelToggle() throws Exception {
        initAll();
        CompatManager.load(false, 0);
        // Without the extra flag the "extra" section's ns level is absent; load(true, 0) brings in
        // its value 2.
        assertEquals(-1, CompatManager.getInt(ConfigKeys.nsLevel, -1));
        CompatManager.load(true, 0);
        assertEquals(2, CompatManager.getInt(ConfigKeys.nsLevel, -1));

        // Compat level 1 makes both gains read 1.0 whatever the configs say; level 0 restores the
        // configured 2.5.
        CompatManager.setCompatLevel(1);
        assertEquals(1.0f, CompatManager.getFloat(ConfigKeys.apmFixGain1, 0f), 0f);
        assertEquals(1.0f, CompatManager.getFloat(ConfigKeys.apmFixGain2, 0f), 0f);
        CompatManager.setCompatLevel(0);
        assertEquals(2.5f, CompatManager.getFloat(ConfigKeys.apmFixGain1, 0f), 0f);
    }

    @Test
    public void getListIsIncludesLessExcludesAndClearEmptiesAll() throws Exception {
        initAll();
        CompatManager.load(false, 0);
        // The server gives [a, b]; the local include adds c and its exclude removes b, giving [a,
        // c].
        assertEquals(Arrays.asList("a", "c"), CompatManager.getList(ConfigKeys.decoderMimeBlacklist));

        CompatManager.clear();
        // clear empties every source and the device info, so reads return null or the caller's
        // default.
        assertNull(CompatManager.getList(ConfigKeys.decoderMimeBlacklist));
        assertEquals(0, CompatManager.getInt(ConfigKeys.aecType, 0));
        assertNull(CompatManager.getDeviceInfo());
    }
}
