/*
 * When run, installs the sender's textureHelper on its native video object, reading the field at
 * that moment rather than at creation.
 */
package com.netease.nrtc.video.receiver;

final class TextureHelperTask implements Runnable {
    private final VideoSender sender;

    @Override
    public final void run() {
        this.sender.videoNative.setTextureHelper(this.sender.textureHelper);
    }

    TextureHelperTask(VideoSender sender) {
        this.sender = sender;
    }
}
