package com.netease.nrtc.monitor.statistics.metrics;

import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInts;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;

/**
 * 发送端统计信息
 */
public interface NetworkStatistics {
    /**
     * 音频发送码率
     */
    @StatisticDefineLong(key = "real_a_kbps", defaultValue = 0)
    @Keep
    NetworkStatistics audioEncoderRate(long se);

    /**
     * 音频Network发送码率
     */
    @StatisticDefineLong(key = "real_a_kbps_n", defaultValue = 0)
    @Keep
    NetworkStatistics audioNetworkRate(long sn);

    /**
     * 音频繁忙等级k
     */
    @StatisticDefineLong(key = "a_k", defaultValue = 0)
    @Keep
    NetworkStatistics audioK(long ak);

    /**
     * 音频繁忙等级n
     */
    @StatisticDefineLong(key = "a_n", defaultValue = 0)
    @Keep
    NetworkStatistics audioN(long an);

    /**
     * 音频设置: 音量
     */
    @StatisticDefineInt(key = "a_volume", defaultValue = 0)
    @Keep
    NetworkStatistics audioVolume(int av);

    /**
     * 音频设置: 采集声音
     */
    @StatisticDefineInt(key = "a_cap_volume", defaultValue = 0)
    @Keep
    NetworkStatistics audioCaptureVolume(int av);

    /**
     * RED模式发送提升率
     */
    @StatisticDefineInt(key = "arr", defaultValue = 0)
    @Keep
    NetworkStatistics audioRedRate(int arr);

    /**
     * 客户端设置的视频码率
     */
    @StatisticDefineLong(key = "set_v_kbps", defaultValue = 0)
    @Keep
    NetworkStatistics videoClientSetRate(long kbps);

    /**
     * 视频发送码率
     */
    @StatisticDefineLong(key = "real_v_kbps", defaultValue = 0)
    @Keep
    NetworkStatistics videoEncoderRate(long ve);

    /**
     * 发送的视频分辨率
     */
    @StatisticDefineString(key = "real_v_res", defaultValue = "")
    @Keep
    NetworkStatistics videoSenderResolution(String resolution);

    /**
     * 客户端设置的视频帧率
     */
    @StatisticDefineInt(key = "set_v_fps", defaultValue = 0)
    @Keep
    NetworkStatistics videoClientSetFps(int fps);

    /**
     * 视频Network发送码率kbps
     */
    @StatisticDefineLong(key = "real_v_kbps_n", defaultValue = 0)
    @Keep
    NetworkStatistics videoNetworkRate(long ne);

    /**
     * I帧繁忙等级k
     */
    @StatisticDefineLong(key = "v_i_k", defaultValue = 0)
    @Keep
    NetworkStatistics videoIFrameK(long vik);

    /**
     * I帧繁忙等级n
     */
    @StatisticDefineLong(key = "v_i_n", defaultValue = 0)
    @Keep
    NetworkStatistics videoIFrameN(long vin);

    /**
     * P帧繁忙等级k
     */
    @StatisticDefineLong(key = "v_p_k", defaultValue = 0)
    @Keep
    NetworkStatistics videoPFrameK(long vpk);

    /**
     * P帧繁忙等级n
     */
    @StatisticDefineLong(key = "v_p_n", defaultValue = 0)
    @Keep
    NetworkStatistics videoPFrameN(long vpn);


    /**
     * audio: 发送端发送rtt
     */
    @StatisticDefineInt(key = "rtt", defaultValue = 0)
    @Keep
    NetworkStatistics setTxRtt(int rtt);

    /**
     * audio: 发送端Jitter
     */
    @StatisticDefineInt(key = "rtt_mdev", defaultValue = 0)
    @Keep
    NetworkStatistics setTxJitter(int jitter);

    /**
     * audio: 发送端每秒发送包数
     */
    @StatisticDefineInt(key = "a_fps", defaultValue = 0)
    @Keep
    NetworkStatistics setTxAudioPacketsPerSecond(int pps);

    /**
     * audio: 发送端发送丢包率
     */
    @StatisticDefineInt(key = "a_lost", defaultValue = 0)
    @Keep
    NetworkStatistics setTxAudioLostRate(int audioLossRate);

    /**
     * video: 发送端每秒发送包数
     */
    @StatisticDefineInt(key = "v_fps", defaultValue = 0)
    @Keep
    NetworkStatistics setTxVideoPacketsPerSecond(int pps);

    /**
     * video: 发送端发送丢包率
     */
    @StatisticDefineInt(key = "v_lost", defaultValue = 0)
    @Keep
    NetworkStatistics setTxVideoLostRate(int videoLossRate);

    /**
     * 上行带宽
     */
    @StatisticDefineInt(key = "tx_bw_kbps", defaultValue = 0)
    @Keep
    NetworkStatistics upstreamBandwidth(int us);

    /**
     * 视频冗余率
     */
    @StatisticDefineInt(key = "vrr", defaultValue = 0)
    @Keep
    NetworkStatistics videoRedundancyRate(int videoRedundancyRate);

    /**
     * 如果丢包率不为0，丢几个包以后能正常恢复一帧
     */
    @StatisticDefineInt(key = "vfkm", defaultValue = 0)
    @Keep
    NetworkStatistics videoFrameKMin(int videoFrameKMin);

    /**
     * 视频编码丢帧数目
     */
    @StatisticDefineInt(key = "vdfn", defaultValue = 0)
    @Keep
    NetworkStatistics videoDropFrameNum(int vdfn);

    /**
     * 关键帧次数
     */
    @StatisticDefineInt(key = "vin", defaultValue = 0)
    @Keep
    NetworkStatistics videoIframeNum(int vin);

    /**
     * 具体丢失状况
     */
    @StatisticDefineInts(key = "ld", defaultValue = 1)
    @Keep
    NetworkStatistics lostDistribution(int[] ld);

    /**
     * 出现长跳帧
     */
    @StatisticDefineInt(key = "vljf", defaultValue = 0)
    @Keep
    NetworkStatistics longJumpFrameFlag(int vljf);

    /**
     * 通过延时计算得出的码率
     */
    @StatisticDefineInt(key = "vd_kbps", defaultValue = 0)
    @Keep
    NetworkStatistics videoDelayNewBitrate(int vdn);

    /**
     * 通过rtt、丢包计算得出的码率
     */
    @StatisticDefineInt(key = "vrl_kbps", defaultValue = 0)
    @Keep
    NetworkStatistics videoRttAndLostNewBitrate(int vrln);

    /**
     * 带宽估计网络延时最小值
     */
    @StatisticDefineInt(key = "bndmin", defaultValue = 0)
    @Keep
    NetworkStatistics bweNetDelayMin(int bndmin);

    /**
     * 带宽估计网络延时最大值
     */
    @StatisticDefineInt(key = "bndmax", defaultValue = 0)
    @Keep
    NetworkStatistics bweNetDelayMax(int bndmax);

    /**
     * 阈值调节最小值
     */
    @StatisticDefineInt(key = "btamin", defaultValue = 0)
    @Keep
    NetworkStatistics bweThresholdAdjustMin(int btamin);

    /**
     * 阈值调节最大值
     */
    @StatisticDefineInt(key = "btamax", defaultValue = 0)
    @Keep
    NetworkStatistics bweThresholdAdjustMax(int btamax);

    /**
     * 使用的其他NetLibVersion
     */
    @StatisticDefineInt(key = "ov", defaultValue = 0)
    @Keep
    NetworkStatistics otherNetLibVersion(int ov);

    /**
     * 客户端设置的视频质量
     */
    @StatisticDefineInt(key = "set_v_quality", defaultValue = 0)
    @Keep
    NetworkStatistics videoClientSetQuality(int vcsq);

    /**
     * 摄像头采集帧率
     */
    @StatisticDefineInt(key = "v_cap_fps", defaultValue = 0)
    @Keep
    NetworkStatistics videoCaptureFps(int vcf);

    /**
     * 填充发送码率
     */
    @StatisticDefineInt(key = "pad_kbps", defaultValue = 0)
    @Keep
    NetworkStatistics paddingSendBitrate(int kbps);

    /**
     * QoS设置的视频码率
     */
    @StatisticDefineLong(key = "qos_v_kbps", defaultValue = 0)
    @Keep
    NetworkStatistics videoQosSetRate(long kbps);

    /**
     * QoS设置的视频帧率
     */
    @StatisticDefineInt(key = "qos_v_fps", defaultValue = 0)
    @Keep
    NetworkStatistics videoQosSetFps(int fps);
}
