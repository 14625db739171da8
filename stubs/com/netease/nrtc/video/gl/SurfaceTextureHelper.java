// Stand-in for NRTC's GL SurfaceTextureHelper (no EGL/GL here): it keeps the real HandlerThread that is the camera thread;
// no texture is created (surfaceTexture stays null) and the texture listening calls do nothing.
package com.netease.nrtc.video.gl;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public final class SurfaceTextureHelper {
    public final Handler handler;
    public final SurfaceTexture surfaceTexture = null;

    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int textureId, float[] transformMatrix);
    }

    private SurfaceTextureHelper(Handler handler) {
        this.handler = handler;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(new Handler(thread.getLooper()));
    }

    public void startListening(OnTextureFrameAvailableListener listener) {
    }

    public void stopListening() {
    }

    public void returnTextureFrame() {
    }
}
