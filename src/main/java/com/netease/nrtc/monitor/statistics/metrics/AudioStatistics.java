package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;

/**
 * 音频接收统计信息
 */
public interface AudioStatistics {

    /**
     * 声音计数
     */
    @StatisticDefineInt(key = "c", defaultValue = 0)
    @Keep
    AudioStatistics voiceCount(int count);

    /**
     * 声音间隔
     */
    @StatisticDefineInt(key = "g", defaultValue = 0)
    @Keep
    AudioStatistics voiceGap(int gap);

    /**
     * 音频码率kbps
     */
    @StatisticDefineLong(key = "bn", defaultValue = 0)
    @Keep
    AudioStatistics audioBitrate(long audioBitrate);
    
    /**
     * 解码码率kbps
     */
    @StatisticDefineLong(key = "bc", defaultValue = 0)
    @Keep
    AudioStatistics audioDecoderBitrate(long audioBitrate);

    /**
     * 设置当前语音的uid
     */
    @StatisticDefineLong(key = "u", defaultValue = 0)
    @Keep
    AudioStatistics setUid(long uid);

    /**
     * 音频丢包率
     */
    @StatisticDefineInt(key = "alr", defaultValue = 0)
    @Keep
    AudioStatistics audioLostRate(int audioLossRate);

    /**
     * 抖动缓冲: 空帧数
     */
    @StatisticDefineInt(key = "jbB", defaultValue = 0)
    @Keep
    AudioStatistics audiojbBlank(int num);

    /**
     * 抖动缓冲: CNG
     */
    @StatisticDefineInt(key = "jbC", defaultValue = 0)
    @Keep
    AudioStatistics audiojbCng(int cng);

    /**
     * 抖动缓冲: 延迟
     */
    @StatisticDefineInt(key = "jbD", defaultValue = 0)
    @Keep
    AudioStatistics audiojbDelay(int delay);

    /**
     * 抖动缓冲: 效果因子
     */
    @StatisticDefineInt(key = "jbEL", defaultValue = 0)
    @Keep
    AudioStatistics audiojbEffLevel(int effLevel);

    /**
     * 抖动缓冲: FEC包个数
     */
    @StatisticDefineInt(key = "jbF", defaultValue = 0)
    @Keep
    AudioStatistics audiojbFec(int fecNum);

    /**
     * 抖动缓冲: FrameList的有效大小
     */
    @StatisticDefineInt(key = "jbFES", defaultValue = 0)
    @Keep
    AudioStatistics audiojbFramelistEffSize(int size);

    /**
     * 抖动缓冲: FrameList的大小
     */
    @StatisticDefineInt(key = "jbFS", defaultValue = 0)
    @Keep
    AudioStatistics audiojbFramelistSize(int size);

    /**
     * 抖动缓冲: Miss帧数
     */
    @StatisticDefineInt(key = "jbM", defaultValue = 0)
    @Keep
    AudioStatistics audiojbMiss(int missframe);

    /**
     * 抖动缓冲: normal帧数
     */
    @StatisticDefineInt(key = "jbN", defaultValue = 0)
    @Keep
    AudioStatistics audiojbNormal(int nframe);

    /**
     * 抖动缓冲: PLC帧数
     */
    @StatisticDefineInt(key = "jbP", defaultValue = 0)
    @Keep
    AudioStatistics audiojbPlc(int plcNum);
}
