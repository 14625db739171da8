/*
 * Tests how SessionStatistic turns repeated samples into a report. Each sample() call takes the
 * current transport values, distribution arrays and flagged per-uid records as one entry and
 * clears the per-sample state. appendTo writes the interval and sample-count settings, a tx object
 * of arrays with one slot per sample, and an rx object holding per-sample net, audio and video
 * entries. The tests check series order, the defaults left after clearing, a report with no
 * samples, and a full 30-sample window.
 */
package com.netease.nrtc.monitor.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.netease.nrtc.monitor.statistics.model.StatisticRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStatisticTest {

    @Test
    public void samplesComeOutAsSeriesPerGroupAndStateIsCleared() throws Exception {
        SessionStatistic stat = new SessionStatistic();
        SessionStatistic.SessionState state = stat.state;
        // Three samples with values scaled by i, so each series must read back in order: rtt
        // 10,20,30 and resolutions 640x1 to 640x3.
        for (int i = 1; i <= 3; i++) {
            state.getTransportData().setTxRtt(10 * i).videoSenderResolution("640x" + i);
            // The lost distribution comes back in tx as ld [[1],[2],[3]]. The uid distribution
            // goes into rx net entries as u [7] and rd [[i,i+1]].
            stat.distributionBuilder.setUidDistribution(7, new int[] {i, i + 1})
                .setLostDistribution(new int[] {i});
            StatisticRecord record = state.getOrCreateUid(7);
            record.hasNet = true; // getNet() is the audio group
            record.getNet().voiceCount(i);
            record.hasAudio = true; // getAudio() is the video group
            record.getAudio().videoFps(20 + i);
            // Each sample() records this round and resets the state, so the next loop pass starts
            // from defaults.
            stat.sample();
        }
        JSONObject report = new JSONObject();
        stat.appendTo(report);

        // interval 60 and samples 30 are fixed settings: they read the same here after three
        // samples and in the empty report.
        assertEquals(60, report.getInt("interval"));
        assertEquals(30, report.getInt("samples"));
        JSONObject tx = report.getJSONObject("tx");
        assertEquals("[10,20,30]", tx.getJSONArray("rtt").toString());
        assertEquals("[\"640x1\",\"640x2\",\"640x3\"]", tx.getJSONArray("real_v_res").toString());
        assertEquals("[[1],[2],[3]]", tx.getJSONArray("ld").toString());
        // a_fps is never set, so each of the three samples contributes the default 0.
        assertEquals("[0,0,0]", tx.getJSONArray("a_fps").toString());
        JSONObject rx = report.getJSONObject("rx");
        JSONArray net = rx.getJSONArray("net");
        JSONArray audio = rx.getJSONArray("audio");
        JSONArray video = rx.getJSONArray("video");
        assertEquals(3, net.length());
        assertEquals(3, audio.length());
        assertEquals(3, video.length());
        for (int i = 0; i < 3; i++) {
            assertEquals("[7]", net.getJSONObject(i).getJSONArray("u").toString());
            // For i = 0 this expects rd [[1,2]], which is the first loop pass's {1, 2}.
            assertEquals("[[" + (i + 1) + "," + (i + 2) + "]]", net.getJSONObject(i).getJSONArray("rd").toString());
            assertEquals("[" + (i + 1) + "]", audio.getJSONObject(i).getJSONArray("c").toString());
            // The video fps was set to 20 + i with i from 1, so the entries read 21, 22 and 23.
            assertEquals("[" + (21 + i) + "]", video.getJSONObject(i).getJSONArray("f").toString());
        }
        assertEquals(4, report.length()); // interval, samples, tx, rx

        // cleared: the next sample carries defaults and no uid group
        assertFalse(state.getOrCreateUid(7).hasNet);
        stat.sample();
        JSONObject next = new JSONObject();
        stat.appendTo(next);
        // The first appendTo emptied the series, so this report holds only the one new sample: rtt
        // falls back to 0 while ld reads [[1]].
        assertEquals("[0]", next.getJSONObject("tx").getJSONArray("rtt").toString());
        assertEquals("[[1]]", next.getJSONObject("tx").getJSONArray("ld").toString());
        // No uid record is flagged, so rx is left out entirely.
        assertFalse(next.has("rx"));
    }

    @Test
    public void fullWindowKeepsNetAndEmptyReportHasOnlyIntervalAndSamples() throws Exception {
        SessionStatistic stat = new SessionStatistic();
        JSONObject empty = new JSONObject();
        stat.appendTo(empty);
        // With no samples, only interval and samples are written; tx and rx are both absent.
        assertEquals(2, empty.length());
        assertEquals(60, empty.getInt("interval"));
        assertEquals(30, empty.getInt("samples"));

        // Thirty samples exactly fill the window, with rd set to i each time; entry 29 must
        // therefore hold [[29]].
        for (int i = 0; i < 30; i++) {
            stat.distributionBuilder.setUidDistribution(9, new int[] {i});
            stat.sample();
        }
        assertEquals(30, stat.state.sampleCount);
        JSONObject report = new JSONObject();
        stat.appendTo(report);
        JSONArray net = report.getJSONObject("rx").getJSONArray("net");
        assertEquals(30, net.length());
        assertEquals("[[29]]", net.getJSONObject(29).getJSONArray("rd").toString());
    }
}
