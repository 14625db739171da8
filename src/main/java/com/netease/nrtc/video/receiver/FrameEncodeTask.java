/*
 * Runnable that copies one encoded frame into the sender's reused frame buffer and fills the
 * sender's shared FrameRecord. While the sender is sending, it also packs the frame behind a
 * header whose layout depends on the protocol version, writes it into the sender's packet buffer
 * and hands it to the session. It mutates sender fields without locking, so it relies on the
 * thread check to run on the sender's single thread. The constructor only captures the frame
 * values; all the work happens in run.
 */
package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.FrameRecord;
import com.netease.nrtc.video.packet.frame.FramePacker;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class FrameEncodeTask implements Runnable {
    private final VideoSender sender;
    private final int dataLen;
    private final ByteBuffer buffer;
    private final int width;
    private final int height;
    private final byte frameType;
    private final byte layerId;
    private final long timestamp;
    private final int rotation;

    @Override
    public final void run() {
        // The buffers, record and counters used below are shared by every task of this sender and
        // are not locked, so this must run on the sender's checked thread.
        sender.threadChecker.checkIsOnValidThread();
        // The frame buffer only grows, so it may be longer than the frame; record.dataLen marks
        // how many bytes are valid.
        if (sender.frameBuffer == null || sender.frameBuffer.length < dataLen) {
            sender.frameBuffer = new byte[dataLen];
        }

        ((Buffer) buffer).rewind();
        ((Buffer) buffer).limit(dataLen);
        // Reading restarts at position 0 whatever was read before; limit(dataLen) fails if dataLen
        // exceeds the ByteBuffer's capacity.
        buffer.get(sender.frameBuffer, 0, dataLen);
        sender.frameRecord.width = width;
        sender.frameRecord.height = height;
        sender.frameRecord.dataLen = dataLen;
        sender.frameRecord.data = sender.frameBuffer;
        sender.frameRecord.frameType = frameType;
        sender.frameRecord.layerId = layerId;
        sender.frameRecord.timestamp = timestamp;
        sender.frameRecord.rotation = rotation;


        if (sender.isSending()) {
            int packed = -1;
            // frameType 1 opens a new group: gopIndex steps up and wraps at 127 back to 0, so it
            // stays in 0 to 126 (126 becomes 127 and then resets to 0).
            if (sender.frameRecord.frameType == 1) {
                ++sender.gopIndex;
                if (sender.gopIndex == 127) {
                    sender.gopIndex = 0;
                }
            }

            sender.frameRecord.gopIndex = sender.gopIndex;
            sender.frameRecord.flags = sender.frameFlags;
            sender.frameRecord.keyFrame = false;
            // A frame is key if its type is 1, or if protocol is above 0, flag bit 0 is set and
            // the layer is 0 or 1; e.g. protocol 2, flags 3, layer 1, type 0 gives true.
            if (sender.frameRecord.frameType == 1 || sender.protocolVersion > 0 && (sender.frameFlags & 1) != 0 && (sender.frameRecord.layerId == 0 || sender.frameRecord.layerId == 1)) {
                sender.frameRecord.keyFrame = true;
            }

            // Sized for the larger header, 24 bytes, so one buffer fits every version.
            if (sender.packetBuffer == null || sender.packetBuffer.length < sender.frameRecord.dataLen + 24) {
                sender.packetBuffer = new byte[sender.frameRecord.dataLen + 24];
            }

            FramePacker packer = sender.framePacker;
            FrameRecord  record = sender.frameRecord;
            byte[] output = sender.packetBuffer;
            switch (sender.protocolVersion) {
                case 0:
                    // Version 0 header is data length, timestamp, width and height, with 20 bytes
                    // reserved ahead of the payload.
                    int needed = record.dataLen + 20;
                    if (packer.buffer.length < needed) {
                        packer.buffer = new byte[needed];
                    }

                    packer.writer.wrap(packer.buffer);
                    packer.writer.put(record.dataLen).put(record.timestamp);
                    packer.writer.put(record.width).put(record.height);
                    packer.writer.put(record.data, record.dataLen);
                    packed = packer.writer.writeTo(output);
                    break;
                case 1:
                    // Version 1 writes header length 24, timestamp, width and height cast to short
                    // (they must fit 16 bits), gop index, frame type, layer, a zero byte and
                    // flags.
                    needed = record.dataLen + 24;
                    if (packer.buffer.length < needed) {
                        packer.buffer = new byte[needed];
                    }

                    packer.writer.wrap(packer.buffer);
                    packer.writer.put(24).put(record.timestamp);
                    packer.writer.put((short) record.width).put((short) record.height);
                    packer.writer.put(record.gopIndex).put(record.frameType);
                    packer.writer.put(record.layerId).put((byte) 0);
                    packer.writer.put(record.flags);
                    packer.writer.put(record.data, record.dataLen);
                    packed = packer.writer.writeTo(output);
                    break;
                case 2:
                    // Version 2 has the same layout as version 1, except the zero byte carries a
                    // rotation code.
                    needed = record.dataLen + 24;
                    if (packer.buffer.length < needed) {
                        packer.buffer = new byte[needed];
                    }

                    packer.writer.wrap(packer.buffer);
                    packer.writer.put(24).put(record.timestamp);
                    packer.writer.put((short) record.width).put((short) record.height);
                    packer.writer.put(record.gopIndex).put(record.frameType);
                    packer.writer.put(record.layerId);
                    byte rotationCode;
                    // Degrees map to quarter turns: 90 gives 1, 180 gives 2, 270 gives 3; 0, 360
                    // and any other value, e.g. 45, give 0.
                    switch (record.rotation) {
                        case 0:
                        case 360:
                        default:
                            rotationCode = 0;
                            break;
                        case 90:
                            rotationCode = 1;
                            break;
                        case 180:
                            rotationCode = 2;
                            break;
                        case 270:
                            rotationCode = 3;
                    }

                    packer.writer.put(rotationCode);
                    packer.writer.put(record.flags);
                    packer.writer.put(record.data, record.dataLen);
                    packed = packer.writer.writeTo(output);
            }


            // Frames are counted only when a session exists; the third argument is 2 for key
            // frames and 0 otherwise.
            if (sender.session != null) {
                sender.session.send(sender.packetBuffer, packed, record.keyFrame ? 2 : 0);
                ++sender.sentFrames;
            }

        }
    }

    FrameEncodeTask(VideoSender sender, int dataLen, ByteBuffer buffer, int width, int height, byte frameType, byte layerId, long timestamp, int rotation) {
        this.sender = sender;
        this.dataLen = dataLen;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.frameType = frameType;
        this.layerId = layerId;
        this.timestamp = timestamp;
        this.rotation = rotation;
    }
}
