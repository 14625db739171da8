/*
 * build joins the fields as semicolon-separated key=value pairs, with highProfile written as 1 or
 * 0, e.g. mode=0;fps=15;temporal_layers=1;high_profile=1.
 */
package com.netease.nrtc.video.codec;

/**
 * 注册编码器时的附加参数, build() 得到交给 native 编码器的配置串
 */
public final class CodecConfig {
    public int mode;
    public int frameRate;
    public int temporalLayers;
    public boolean highProfile;

    public String build() {
        return "mode=" + mode + ";fps=" + frameRate + ";temporal_layers=" + temporalLayers + ";high_profile=" + (highProfile ? 1 : 0);
    }
}
