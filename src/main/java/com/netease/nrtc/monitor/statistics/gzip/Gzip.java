/*
 * Stores a sequence of byte records in one in-memory gzip stream and replays them in write order.
 * Each write prefixes the record with its length. prepareRead finishes the stream and opens a
 * decompressing reader, and read returns records until the pending count reaches zero, at which
 * point the codec resets for a new write cycle.
 */
package com.netease.nrtc.monitor.statistics.gzip;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Gzip {

    // gzip读写结构
    public interface Codec {
        void write(byte[] bytes);

        ByteBuffer read();

        int prepareRead();

        boolean isEmpty();

        void reset();
    }

    // 基于GZip的读写实现
    public final static class GzipCodec implements Codec {
        // 最大字节数组大小
        private int maxSize = 0;
        /**
         * Allocated once per read cycle at maxSize, the largest written record, and reused for
         * every read.
         */
        private ByteBuffer readBuffer;
        private DataInputStream reader;
        private DataOutputStream writer;
        // 待读取记录数
        private int pending = 0;

        /**
         * Holds the compressed bytes; prepareRead reads its internal array in place.
         */
        private ExposedBuffer buffer = new ExposedBuffer();

        @Override
        public final void write(byte[] bytes) {
            try {
                maxSize = Math.max(bytes.length, maxSize);
                if (writer == null) {
                    // From KITKAT on, the syncFlush constructor is used so flush() pushes deflated
                    // data into buffer; the older constructor's flush does not force pending
                    // deflated data out.
                    writer = new DataOutputStream(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? new GZIPOutputStream(buffer, 256,
                        true) : new GZIPOutputStream(buffer, 256));
                }
                writer.writeInt(bytes.length);
                writer.write(bytes);
                pending++;
                // Flushes every sixth record, i.e. once per two samples of three records each.
                if ((pending % 6) == 0) {
                    writer.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("GzipImpl", e);
            }
        }

        @Override
        public final ByteBuffer read() {
            ByteBuffer result = null;
            try {
                if (isEmpty()) {
                    return null;
                }
                // Length prefix written by write().
                int size = reader.readInt();
                int off = 0;
                ((Buffer) readBuffer).clear();
                // GZIPInputStream may return fewer bytes than asked, so this loops until the whole
                // record is in; end of stream yields null.
                while (size - off > 0) {
                    int len = reader.read(readBuffer.array(), readBuffer.arrayOffset() + off, size - off);
                    if (len < 0) {
                        return null;
                    }
                    off += len;
                }
                ((Buffer) readBuffer).position(size);
                ((Buffer) readBuffer).flip();
                pending--;
                // Last record consumed: closes the reader and clears the compressed buffer, so the
                // next write starts a fresh gzip stream.
                if (pending == 0) {
                    reset();
                }
                // The same buffer object is returned each time, and the next read overwrites its
                // contents.
                result = readBuffer;
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("GzipImpl", e);
            }
            return result;
        }

        @Override
        public final int prepareRead() {
            int size = 0;
            if (!isEmpty()) {
                // Closing writes the gzip trailer, which the reader needs to see a complete
                // stream.
                closeWriter();
                size = buffer.size();
                readBuffer = ByteBuffer.allocate(maxSize);
                try {
                    // Reads only the first size bytes of the exposed array, which may be longer
                    // than the data.
                    reader = new DataInputStream(
                        new GZIPInputStream(new ByteArrayInputStream(buffer.getBuffer(), 0, size)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w("GzipImpl", e);
                }
            }
            return size;
        }

        @Override
        public final boolean isEmpty() {
            return pending == 0;
        }

        private void closeWriter() {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                    writer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("GzipImpl", e);
            }
        }

        @Override
        public final void reset() {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("GzipImpl", e);
            }
            try {
                closeWriter();
                buffer.reset();
            } finally {
                // Counters are cleared in finally so isEmpty reports true even if an exception
                // escapes the cleanup above.
                pending = 0;
                maxSize = 0;
            }
        }

    }

    // 裸露字节数组
    private static final class ExposedBuffer extends ByteArrayOutputStream {
        private ExposedBuffer() {
            super();
        }

        /**
         * Returns the backing array without copying; valid data ends at size().
         */
        public final byte[] getBuffer() {
            return buf;
        }
    }
}
