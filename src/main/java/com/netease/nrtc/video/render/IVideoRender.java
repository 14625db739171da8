/*
 * Contract for a video renderer that attaches to a session by long id, reports that id, and is
 * initialised and released around its use.
 */
package com.netease.nrtc.video.render;

/**
 * 视频渲染器
 */
public interface IVideoRender {
    boolean isAttachedToSession();

    boolean attachToSession(long id);

    long getAttachedSession();

    /**
     * true 为外部渲染器, false 为内部的 SurfaceRender
     */
    boolean isExternalRender();

    boolean initialize();

    void release();
}
