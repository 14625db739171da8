// Stand-in for the NRTC EGL factory (GL is not rebuilt): returns an EglBase with a plain context object.
package com.netease.nrtc.video.gl;

public final class EglBaseFactory {

    public static EglBase create(final EglBase.Context sharedContext, int[] config) {
        final EglBase.Context context = new EglBase.Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }
}
