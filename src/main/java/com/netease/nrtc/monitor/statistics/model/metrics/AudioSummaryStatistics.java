package com.netease.nrtc.monitor.statistics.model.metrics;

/**
 * 音频汇总统计信息 (尚无指标)
 */
public interface AudioSummaryStatistics {
}
