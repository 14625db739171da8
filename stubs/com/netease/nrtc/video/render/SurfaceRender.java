// Stand-in for the NRTC internal GL renderer view (GL is not rebuilt): stores its settings, events sink and session.
package com.netease.nrtc.video.render;

import com.netease.nrtc.video.gl.EglBase;

public class SurfaceRender implements IVideoRender {
    private long session;
    EglBase.Context eglContext;
    RendererEvents events;
    boolean mirror;
    RenderCommon.ScalingType scalingType;

    public void init(EglBase.Context eglContext, RendererEvents events) {
        this.eglContext = eglContext;
        this.events = events;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RenderCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void refreshLayout() {
    }

    @Override
    public boolean isAttachedToSession() {
        return session != 0;
    }

    @Override
    public boolean attachToSession(long id) {
        session = id;
        return true;
    }

    @Override
    public long getAttachedSession() {
        return session;
    }

    @Override
    public boolean isExternalRender() {
        return false;
    }

    @Override
    public boolean initialize() {
        return true;
    }

    @Override
    public void release() {
        session = 0;
        events = null;
    }
}
