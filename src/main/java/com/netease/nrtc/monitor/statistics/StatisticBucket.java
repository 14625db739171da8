package com.netease.nrtc.monitor.statistics;

/**
 * 统计分桶 (尚无成员)
 */
public final class StatisticBucket {
}
