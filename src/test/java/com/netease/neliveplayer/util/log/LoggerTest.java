/*
 * Tests Logger end to end under Robolectric. Each message can reach three places: logcat (read
 * through ShadowLog), a log file under the folder given to Logger.init, and the listener
 * registered with LivePlayerManager in setUp. The file is written on a separate writer thread, so
 * the tests poll before asserting. They poll either logcat for a final "sync" message or the file
 * for an expected line. The level passed to init filters the file and the listener but not logcat,
 * and Logger.disable stops both.
 */
package com.netease.neliveplayer.util.log;

import static org.junit.Assert.*;

import android.util.Log;

import com.netease.neliveplayer.LivePlayerManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled by the listener set in setUp, one "priority tag msg" string per call, so tests can
     * compare whole lists in call order.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        LivePlayerManager.setLogListener((priority, tag, msg) -> heard.add(priority + " " + tag + " " + msg));
    }

    // the writer is one thread: once a message is in logcat, every earlier call is done
    private static void awaitLogcat(String tag, String message) throws InterruptedException {
        // Polls at most 200 times, 20 ms apart, about 4 s, and never fails by itself; a timeout
        // surfaces in the assertions that follow. Logcat entries end with "/" and the message, as
        // the check on "/low\n" below shows.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag(tag).stream().noneMatch(l -> l.msg.contains("/" + message)); i++) {
            Thread.sleep(20);
        }
    }

    private static List<String> fileLines() {
        File file = new File(Logger.getLogFilePath());
        try {
            // A file the writer has not created yet reads as an empty list, so the polling loop
            // can call this before the first write.
            return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void logReachesLogcatFileAndListener() throws Exception {
        Logger.init(folder.getRoot().getPath(), Log.DEBUG);
        Logger.info("Player", "started");
        // "sync" is logged only so that waiting for it in logcat proves "started" has already gone
        // through the writer.
        Logger.info("Player", "sync");
        awaitLogcat("Player", "sync");
        // The file name is a four-digit field followed by five dash-separated two-digit fields,
        // ending in ".log".
        assertTrue(new File(Logger.getLogFilePath()).getName().matches("\\d{4}(-\\d\\d){5}\\.log"));
        // Each file line is "MM-dd HH:mm:ss.SSS: tag: message"; the listener entry's priority is
        // the numeric Log.INFO.
        assertTrue(fileLines().get(0).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: Player: started"));
        assertEquals(Log.INFO + " Player started", heard.get(0));
    }

    @Test
    public void onlyCallsAtOrAboveLevelUntilDisabled() throws Exception {
        Logger.init(folder.getRoot().getPath(), Log.WARN);
        // Below the WARN level set in init: the assertions show it still reaches logcat, but it
        // reaches neither the file nor the listener.
        Logger.debug("T", "low");
        Logger.warn("T", "mid");
        // The throwable's text lands on its own file line after "high", which is why lines.get(2)
        // is checked for "boom".
        Logger.error("T", "high", new RuntimeException("boom"));
        // the writer reads the level when it runs: let it write "high" before disabling
        for (int i = 0; i < 200 && fileLines().stream().noneMatch(l -> l.contains("boom")); i++) {
            Thread.sleep(20);
        }
        Logger.disable();
        // After disable, "off" appears in neither the file nor the listener, while "sync" still
        // reaches logcat, which is what awaitLogcat waits for.
        Logger.error("T", "off");
        Logger.error("T", "sync");
        awaitLogcat("T", "sync");
        assertTrue(ShadowLog.getLogsForTag("T").get(0).msg.endsWith("/low\n"));
        List<String> lines = fileLines();
        assertTrue(lines.get(0).endsWith(": T: mid"));
        assertTrue(lines.get(1).endsWith(": T: high"));
        assertTrue(lines.get(2).contains("boom"));
        assertTrue(lines.stream().noneMatch(l -> l.contains("low") || l.contains("off")));
        // The listener heard exactly the two calls at or above WARN made before disable, in call
        // order.
        assertEquals(Arrays.asList(Log.WARN + " T mid", Log.ERROR + " T high"), heard);
    }
}
