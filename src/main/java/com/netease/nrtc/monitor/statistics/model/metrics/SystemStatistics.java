package com.netease.nrtc.monitor.statistics.model.metrics;

/**
 * 系统统计信息 (尚无指标)
 */
public interface SystemStatistics {
}
