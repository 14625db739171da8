package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;

/**
 * 视频接收统计
 */
public interface VideoStatistics {

    /**
     * 视频码率kbps
     */
    @StatisticDefineLong(key = "bn", defaultValue = 0)
    @Keep
    VideoStatistics videoBitrate(long videoBitrate);

    /**
     * 设置当前视频的uid
     */
    @StatisticDefineLong(key = "u", defaultValue = 0)
    @Keep
    VideoStatistics setUid(long uid);

    /**
     * 视频帧间隔
     */
    @StatisticDefineInt(key = "i", defaultValue = 0)
    @Keep
    VideoStatistics videoFrameInterval(int frameInterval);

    /**
     * 视频分辨率:视频宽x高
     */
    @StatisticDefineString(key = "r", defaultValue = "")
    @Keep
    VideoStatistics videoResolution(String videoResolution);

    /**
     * 视频帧率:fps
     */
    @StatisticDefineInt(key = "f", defaultValue = 0)
    @Keep
    VideoStatistics videoFps(int videoFps);

    /**
     * 视频丢包率
     */
    @StatisticDefineInt(key = "vlr", defaultValue = 0)
    @Keep
    VideoStatistics videoLostRate(int videoLossRate);

    /**
     * 冗余率
     */
    @StatisticDefineInt(key = "vrr", defaultValue = 0)
    @Keep
    VideoStatistics videoRedundancyRate(int videoRedundancyRate);

    /**
     * 恢复成功前关键帧的最大值
     */
    @StatisticDefineInt(key = "vIbrsm", defaultValue = 0)
    @Keep
    VideoStatistics videoIframeBeforeRecoverSuccessMax(int iframeBeforeRecoverSuccessMax);

    /**
     * 渲染时间差超过低阈值的比例
     */
    @StatisticDefineInt(key = "vrdolr", defaultValue = 0)
    @Keep
    VideoStatistics videoRenderDiftimeOverLowlevelRatio(int videoRenderDiftimeOverLowlevelRatio);

    /**
     * 渲染时间差超过高阈值的比例
     */
    @StatisticDefineInt(key = "vrdohr", defaultValue = 0)
    @Keep
    VideoStatistics videoRenderDiftimeOverHighlevelRatio(int videoRenderDiftimeOverHighlevelRatio);

    /**
     * 无法恢复的最大间隔
     */
    @StatisticDefineInt(key = "vnrgm", defaultValue = 0)
    @Keep
    VideoStatistics videoNotRecoverGapMax(int videoNotRecoverGapMax);

    /**
     * jitterbuffer最小延时
     */
    @StatisticDefineInt(key = "vJBbdmin", defaultValue = 0)
    @Keep
    VideoStatistics videoJBBufferDelayMin(int videoJBBufferDelayMin);

    /**
     * jitterbuffer最大延时
     */
    @StatisticDefineInt(key = "vJBbdmax", defaultValue = 0)
    @Keep
    VideoStatistics videoJBBufferDelayMax(int videoJBBufferDelayMax);

    /**
     * 帧网络延时最小值
     */
    @StatisticDefineInt(key = "vfndmin", defaultValue = 0)
    @Keep
    VideoStatistics videoFrameNetDelayMin(int videoFrameNetDelayMin);

    /**
     * 帧网络延时最大值
     */
    @StatisticDefineInt(key = "vfndmax", defaultValue = 0)
    @Keep
    VideoStatistics videoFrameNetDelayMax(int videoFrameNetDelayMax);

    /**
     * 如果丢包率不为0，丢几个包以后能正常恢复一帧
     */
    @StatisticDefineInt(key = "vfkm", defaultValue = 0)
    @Keep
    VideoStatistics videoFrameKMin(int videoFrameKMin);

    /**
     * 帧恢复比例
     */
    @StatisticDefineInt(key = "vfrr", defaultValue = 0)
    @Keep
    VideoStatistics videoFrameRecoverRatio(int videoFrameRecoverRatio);

    /**
     * 解码码率kbps
     */
    @StatisticDefineLong(key = "bc", defaultValue = 0)
    @Keep
    VideoStatistics videoDecoderBitrate(long decoderBitRate);
}
