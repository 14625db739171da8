/*
 * Binds the SystemStatistics interface to a StatisticModel, whose fields SessionStatistic writes
 * as top-level report keys.
 */
package com.netease.nrtc.monitor.statistics.model;

import com.netease.nrtc.monitor.statistics.model.metrics.SystemStatistics;

/**
 * 系统指标
 */
public final class SystemStatistic extends StatisticModel<SystemStatistics> {
    @Override
    protected final Class<SystemStatistics> getModelClass() {
        return SystemStatistics.class;
    }
}
