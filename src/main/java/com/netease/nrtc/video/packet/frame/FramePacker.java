/*
 * Serializes a frame into a byte array through a ByteBuffer. Call wrap on the target array before
 * any put. Each put appends big-endian at the current position, and writeTo copies everything
 * written since the last wrap. A put past the array's end throws BufferOverflowException, and
 * buffer starts with length 0.
 */
package com.netease.nrtc.video.packet.frame;

import java.nio.ByteBuffer;

/**
 * 编码帧打包: writer 把帧头和数据依次写入 buffer (网络字节序, 大端)
 */
public final class FramePacker {
    public byte[] buffer = new byte[0];
    public final Writer writer = new Writer();

    public static final class Writer {
        private ByteBuffer out;

        public void wrap(byte[] buffer) {
            out = ByteBuffer.wrap(buffer);
        }

        /**
         * The put widths are int 4 bytes, long 8, short 2 and byte 1.
         */
        public Writer put(int value) {
            out.putInt(value);
            return this;
        }

        public Writer put(long value) {
            out.putLong(value);
            return this;
        }

        public Writer put(short value) {
            out.putShort(value);
            return this;
        }

        public Writer put(byte value) {
            out.put(value);
            return this;
        }

        public Writer put(byte[] data, int len) {
            out.put(data, 0, len);
            return this;
        }

        /**
         * 把已写入的内容复制到 output, 返回长度
         */
        public int writeTo(byte[] output) {
            // The position equals the bytes written since wrap: one int, one long and one short
            // give 14, and output needs at least that much room.
            int len = out.position();
            System.arraycopy(out.array(), 0, output, 0, len);
            return len;
        }
    }
}
