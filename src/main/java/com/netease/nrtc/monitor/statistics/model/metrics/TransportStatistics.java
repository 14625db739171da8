package com.netease.nrtc.monitor.statistics.model.metrics;

import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInts;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;

/**
 * 接收端传输统计信息
 */
public interface TransportStatistics {

    /**
     * 设置当前传输的uid
     */
    @StatisticDefineLong(key = "u", defaultValue = 0)
    @Keep
    TransportStatistics setUid(long uid);

    /**
     * 接收分布
     */
    @StatisticDefineInts(key = "rd")
    @Keep
    TransportStatistics recorderDistribution(int[] distribution);
}
