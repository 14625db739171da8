/*
 * An entry that writes its own data into the JSON object it is given.
 */
package com.netease.nrtc.monitor.statistics;

import org.json.JSONObject;

/**
 * 统计上报条目
 */
public interface StatisticEntry {
    void appendTo(JSONObject target);
}
