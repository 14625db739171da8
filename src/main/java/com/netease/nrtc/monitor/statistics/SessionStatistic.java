/*
 * Collects per-session statistics and turns them into a JSON report. sample() snapshots the audio
 * summary model, the transport model and every per-uid record as three gzip-compressed records.
 * appendTo later decodes those triples in the same order, writing audio values as top-level
 * arrays, transport values under "tx" and per-uid groups under "rx", then resets the models.
 * DistributionBuilder feeds distribution arrays into the shared SessionState, which owns the
 * models, the per-uid map and the codec; without a prior sample() only system fields are reported.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.Parcel;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.base.Checks;
import com.netease.nrtc.monitor.statistics.anno.StatisticField;
import com.netease.nrtc.monitor.statistics.gzip.Gzip;
import com.netease.nrtc.monitor.statistics.model.AudioModel;
import com.netease.nrtc.monitor.statistics.model.RecordHolder;
import com.netease.nrtc.monitor.statistics.model.StatisticModel;
import com.netease.nrtc.monitor.statistics.model.StatisticRecord;
import com.netease.nrtc.monitor.statistics.model.SystemStatistic;
import com.netease.nrtc.monitor.statistics.model.TransportModel;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public final class SessionStatistic implements StatisticEntry {
    public final StatisticBucket netStat = new StatisticBucket();
    public final StatisticBucket transportStat = new StatisticBucket();
    public final StatisticBucket audioStat = new StatisticBucket();
    public final StatisticBucket videoStat = new StatisticBucket();
    public final LongSparseArray<StatisticBucket> netByUid = new LongSparseArray<>();
    public final LongSparseArray<StatisticBucket> transportByUid = new LongSparseArray<>();
    /**
     * Written verbatim as the "interval" key; sample() itself does not read it.
     */
    private final int sampleInterval = 60;
    public final DistributionBuilder distributionBuilder = new DistributionBuilder();
    public SessionState state = new SessionState();
    public long lastUpdate;
    public long startTime;
    public long endTime;
    public long lastSample;

    public final class DistributionBuilder {

        public long uid;

        DistributionBuilder() {
        }

        /**
         * Marks the uid's record as carrying transport data so sample() serializes it, and stores
         * the uid and a copy of the array (null stays null); the record is created on first use.
         */
        public final DistributionBuilder setUidDistribution(long uid, int[] distribution) {
            state.getOrCreateUid(uid).hasTransport = true;
            state.getOrCreateUid(uid).getTransport().setUid(uid);
            state.getOrCreateUid(uid).getTransport()
                .recorderDistribution(distribution != null ? distribution.clone() : null);
            return this;
        }

        /**
         * Stores a copy of the lost distribution on the session-level transport proxy, which
         * sample() marshals and appendTo reports under tx.
         */
        public final DistributionBuilder setLostDistribution(int[] distribution) {
            state.getTransportData()
                .lostDistribution(distribution != null ? distribution.clone() : null);
            return this;
        }

    }

    /**
     * 采样: 按 appendTo 的读取顺序写入一组 音频汇总/发送端/各uid记录
     */
    public final void sample() {
        // The order of these three writes defines the record triple that appendTo reads back:
        // audio, transport, per-uid block.
        state.codec.write(StatisticModel.marshall(state.audio.getFields()));
        state.codec.write(StatisticModel.marshall(state.transport.getFields()));
        Parcel parcel = Parcel.obtain();
        // The count prefix tells parseBuffer how many per-uid entries follow; each entry holds
        // transport, net and audio, each written as 0 or as a length plus bytes.
        parcel.writeInt(state.byUid.size());
        for (int i = 0; i < state.byUid.size(); i++) {
            StatisticRecord record = state.byUid.valueAt(i);
            StatisticRecord.writeModel(parcel, record.getTransportIfEnabled());
            StatisticRecord.writeModel(parcel, record.getNetIfEnabled());
            StatisticRecord.writeModel(parcel, record.getAudioIfEnabled());
        }
        state.codec.write(parcel.marshall());
        parcel.recycle();
        // sampleCount drives countSampleSize in appendTo; clearAll does not clear it.
        state.sampleCount++;
    }

    @Override
    public final void appendTo(JSONObject target) {
        try {
            Checks.checkNotNull(target);
            target.put("interval", sampleInterval);
            final int sampleSize = 30;
            target.put("samples", sampleSize);
            // Remainder within a 30-sample window, with full multiples counted as 30: 45 samples
            // give 15, 60 give 30, none give 0.
            int countSampleSize = state.sampleCount > 0 ? state.sampleCount % sampleSize : 0;
            if (countSampleSize == 0 && state.sampleCount > 0) {
                countSampleSize = sampleSize;
            }
            // Only non-empty system fields are written, each straight onto target under its own
            // key.
            for (StatisticField field : state.system.getFields()) {
                if (!field.isEmpty()) {
                    target.put(field.key, field.toJsonValue());
                }
            }
            // Closes the gzip writer and opens a reader, returning the compressed byte count for
            // the log; it returns 0 when nothing was sampled, and the loop below is then skipped.
            int memorySize = state.codec.prepareRead();
            JSONObject tx = new JSONObject();
            JSONObject rx = new JSONObject();
            Log.d("SessionStatistic", "buildRxJson countSampleSize:" + countSampleSize);
            Log.d("SessionStatistic", "memorySize:" + memorySize);
            // Each pass consumes one sample's triple. The codec hands back the same buffer on
            // every read, so each buffer is decoded before the next read.
            while (!state.codec.isEmpty()) {
                ByteBuffer audioBuffer = state.codec.read();
                if (audioBuffer != null && audioBuffer.remaining() > 0) {
                    // Audio values go directly on target, one array per field key, growing by one
                    // entry per sample.
                    StatisticModel.unmarshall(target, state.audio.getFields(), audioBuffer.array(),
                        audioBuffer.arrayOffset(),
                        audioBuffer.remaining());
                }
                ByteBuffer txBuffer = state.codec.read();
                if (txBuffer != null && txBuffer.remaining() > 0) {
                    StatisticModel.unmarshall(tx, state.transport.getFields(), txBuffer.array(),
                        txBuffer.arrayOffset(),
                        txBuffer.remaining());
                }
                ByteBuffer rxBuffer = state.codec.read();
                if (rxBuffer != null && rxBuffer.remaining() > 0) {
                    // countSampleSize is passed as transportInterval; when it is 0 the per-uid
                    // "net" group is dropped.
                    StatisticRecord.parseBuffer(rx, state.tracker, rxBuffer, countSampleSize);
                }
            }
            if (tx.length() > 0) {
                target.put("tx", tx);
            }
            if (rx.length() > 0) {
                target.put("rx", rx);
            }
            // Resets models to defaults after reporting; the codec has already reset itself when
            // its last pending record was read.
            state.clearAll();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // 不包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Shared by sample, appendTo and DistributionBuilder; tracker is a reusable scratch record for
     * decoding per-uid entries.
     */
    public static final class SessionState {
        RecordHolder tracker = new RecordHolder();

        public TransportModel transport = new TransportModel();
        public AudioModel audio = new AudioModel();

        public LongSparseArray<StatisticRecord> byUid = new LongSparseArray<>();
        public SystemStatistic system = new SystemStatistic();
        public Gzip.Codec codec = new Gzip.GzipCodec();
        public int sampleCount = 0;

        private SessionState() {
        }

        /**
         * Per-uid records stay in byUid but lose their enabled flags, so sample() writes empty
         * entries for them until they are flagged again.
         */
        public final void clearAll() {
            system.commit();
            transport.commit();
            audio.commit();
            for (int i = 0; i < byUid.size(); i++) {
                StatisticRecord record = byUid.valueAt(i);
                record.reset();
            }
        }

        public final com.netease.nrtc.monitor.statistics.model.metrics.AudioSummaryStatistics getAudioData() {
            return audio.proxy;
        }

        public final com.netease.nrtc.monitor.statistics.metrics.NetworkStatistics getTransportData() {
            return transport.proxy;
        }

        /**
         * Lazily creates the record for a uid; nothing here removes uids.
         */
        public final StatisticRecord getOrCreateUid(long uid) {
            StatisticRecord record = byUid.get(uid);
            if (record == null) {
                record = new StatisticRecord();
                byUid.put(uid, record);
            }
            return record;
        }
    }
}
