/*
 * A statistic model whose metrics are defined by NetworkStatistics, which it hands to the base
 * class as its model class.
 */
package com.netease.nrtc.monitor.statistics.model;

import com.netease.nrtc.monitor.statistics.metrics.NetworkStatistics;

/**
 * 发送端指标, 写入 tx 分组
 */
public final class TransportModel extends StatisticModel<NetworkStatistics> {
    @Override
    protected final Class<NetworkStatistics> getModelClass() {
        return NetworkStatistics.class;
    }
}
