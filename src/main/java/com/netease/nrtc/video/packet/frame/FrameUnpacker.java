/*
 * Decodes a packed video frame from the start of a byte array into a reusable FrameRecord.
 * unpackV0 reads a fixed header, while unpackV1 and unpackV2 share unpack and differ only in
 * whether the rotation byte is kept. Both paths validate the declared lengths before reading and
 * end in readPayload, which copies the payload into the record.
 */
package com.netease.nrtc.video.packet.frame;

import com.netease.nrtc.video.FrameRecord;

import java.nio.ByteBuffer;

/**
 * 拆包: FrameEncodeTask 打包格式的逆过程.
 * V0: int dataLen, long timestamp, int width, int height, 数据 (头 20 字节).
 * V1/V2: int 头长度(24), long timestamp, short width, short height, byte gopIndex, byte frameType, byte layerId,
 * byte 0 (V2 为旋转 0/1/2/3), int flags, 数据.
 * 返回数据长度, 失败返回 -1.
 */
public final class FrameUnpacker {

    public int unpackV0(byte[] data, int len, FrameRecord record) {
        if (len < 20) {
            return -1;
        }
        // len must not exceed data.length. Reading starts at index 0 in the buffer's default
        // big-endian order.
        ByteBuffer in = ByteBuffer.wrap(data, 0, len);
        int dataLen = in.getInt();
        // With len 120, dataLen may be 1 to 100; any bytes after header plus dataLen are ignored.
        if (dataLen <= 0 || dataLen > len - 20) {
            return -1;
        }
        record.timestamp = in.getLong();
        record.width = in.getInt();
        record.height = in.getInt();
        // Zeroes the fields V0 lacks, so values from an earlier frame in a reused record don't
        // survive.
        record.gopIndex = 0;
        record.frameType = 0;
        record.layerId = 0;
        record.rotation = 0;
        record.flags = 0;
        return readPayload(in, dataLen, record);
    }

    public int unpackV1(byte[] data, int len, FrameRecord record) {
        return unpack(data, len, record, false);
    }

    public int unpackV2(byte[] data, int len, FrameRecord record) {
        return unpack(data, len, record, true);
    }

    private static int unpack(byte[] data, int len, FrameRecord record, boolean withRotation) {
        // At least one payload byte must follow the 24-byte header.
        if (len <= 24) {
            return -1;
        }
        ByteBuffer in = ByteBuffer.wrap(data, 0, len);
        int headerLen = in.getInt();
        // headerLen may exceed 24. For example, len 1024 with headerLen 32 skips 8 extra header
        // bytes and yields 992 payload bytes.
        if (headerLen < 24 || headerLen >= len) {
            return -1;
        }
        record.timestamp = in.getLong();
        // Masking reads the shorts as unsigned, so a stored 0xFFFF gives 65535, not -1.
        record.width = in.getShort() & 0xFFFF;
        record.height = in.getShort() & 0xFFFF;
        record.gopIndex = in.get();
        record.frameType = in.get();
        record.layerId = in.get();
        byte rotation = in.get();
        // Only the low two bits count, so a stored 5 gives 1, or 90 degrees; V1 reads the byte but
        // reports 0.
        record.rotation = withRotation ? (rotation & 3) * 90 : 0;
        record.flags = in.getInt();
        in.position(headerLen);
        return readPayload(in, len - headerLen, record);
    }

    private static int readPayload(ByteBuffer in, int dataLen, FrameRecord record) {
        // Reuses the record's array when it is large enough, so data.length may exceed dataLen;
        // only the first dataLen bytes are valid.
        if (record.data == null || record.data.length < dataLen) {
            record.data = new byte[dataLen];
        }
        in.get(record.data, 0, dataLen);
        record.dataLen = dataLen;
        return dataLen;
    }
}
