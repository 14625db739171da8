/*
 * A mutable box for one StatisticRecord, which code in this package can set and read.
 */
package com.netease.nrtc.monitor.statistics.model;

/**
 * 解析采样记录时复用的记录
 */
public final class RecordHolder {
    StatisticRecord record;
}
