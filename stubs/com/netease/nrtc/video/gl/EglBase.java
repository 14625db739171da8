// Stand-in for the NRTC EGL wrapper (GL is not rebuilt): holds a context object and makes no EGL calls.
package com.netease.nrtc.video.gl;

public abstract class EglBase {
    public static final int[] CONFIG_DEFAULT = new int[0];

    public interface Context {
    }

    public abstract Context getEglBaseContext();

    public abstract void release();
}
