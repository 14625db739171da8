/*
 * A statistic model whose metrics are defined by AudioSummaryStatistics, which it hands to the
 * base class as its model class.
 */
package com.netease.nrtc.monitor.statistics.model;

import com.netease.nrtc.monitor.statistics.model.metrics.AudioSummaryStatistics;

/**
 * 音频汇总指标, 写入报告顶层
 */
public final class AudioModel extends StatisticModel<AudioSummaryStatistics> {
    @Override
    protected final Class<AudioSummaryStatistics> getModelClass() {
        return AudioSummaryStatistics.class;
    }
}
