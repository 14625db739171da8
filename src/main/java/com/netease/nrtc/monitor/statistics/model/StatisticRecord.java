/*
 * Holds one uid's three statistic models (transport, net and audio), each included only while its
 * has-flag is set. writeModel encodes a model as a length prefix plus marshalled bytes, or 0 when
 * absent. parseBuffer reverses the per-uid block written by SessionStatistic.sample, reusing one
 * scratch record held in a RecordHolder and collecting values into JSON groups. Transport values
 * land in the "net" group, NetStatistic values in "audio" and AudioStatistic values in "video".
 */
package com.netease.nrtc.monitor.statistics.model;

import android.os.Parcel;

import com.netease.nrtc.monitor.statistics.metrics.AudioStatistics;
import com.netease.nrtc.monitor.statistics.model.metrics.TransportStatistics;
import com.netease.nrtc.monitor.statistics.metrics.VideoStatistics;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 统计记录：目标为序列化每组统计节点到指定的Buffer处理内存处理
 */
public final class StatisticRecord {
    public long timestamp;
    public long txBytes;
    public long rxBytes;
    public boolean hasNet, hasAudio, hasTransport;
    private TransportStatistic transport = new TransportStatistic();
    private NetStatistic net = new NetStatistic();
    private AudioStatistic audio = new AudioStatistic();

    /**
     * Returns the proxy of the NetStatistic model, which implements AudioStatistics.
     */
    public final AudioStatistics getNet() {
        return net.proxy;
    }

    /**
     * Proxy of the AudioStatistic model, typed VideoStatistics.
     */
    public final VideoStatistics getAudio() {
        return audio.proxy;
    }

    public final TransportStatistics getTransport() {
        return transport.proxy;
    }

    /**
     * A null return makes writeModel write only a 0 for this model.
     */
    public final NetStatistic getNetIfEnabled() {
        return hasNet ? net : null;
    }

    public final AudioStatistic getAudioIfEnabled() {
        return hasAudio ? audio : null;
    }

    public final TransportStatistic getTransportIfEnabled() {
        return hasTransport ? transport : null;
    }

    /**
     * Clears all three flags and returns every model to its defaults.
     */
    public final void reset() {
        hasNet = false;
        hasAudio = false;
        hasTransport = false;
        if (transport != null) {
            transport.commit();
        }
        if (net != null) {
            net.commit();
        }
        if (audio != null) {
            audio.commit();
        }
    }

    /**
     * A present model is written as its byte length followed by writeByteArray's own encoding,
     * which readRecord reads back with createByteArray.
     */
    public static void writeModel(Parcel parcel, StatisticModel model) {
        if (model == null) {
            parcel.writeInt(0);
        } else {
            byte[] bytes = StatisticModel.marshall(model.annotations.values());
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes);
        }
    }

    private static void readRecord(RecordHolder tracker, Parcel parcel, JSONObject tj, JSONObject nj,
                                   JSONObject aj) {
        // One scratch record is reused across all uids and samples; reset clears its flags and
        // values before each entry.
        if (tracker.record == null) {
            tracker.record = new StatisticRecord();
        }
        StatisticRecord record = tracker.record;
        record.reset();
        // Entries are read in the order sample wrote them: transport, net, audio; a 0 means the
        // model was absent and nothing else follows for it.
        if (parcel.readInt() != 0) {
            record.hasTransport = true;
            byte[] array = parcel.createByteArray();
            TransportStatistic model = record.getTransportIfEnabled();
            // Decodes with the scratch model's field collection, which must iterate in the same
            // order as the writer's.
            StatisticModel.unmarshall(tj, model.getFields(), array, 0, array.length);
        }
        if (parcel.readInt() != 0) {
            record.hasNet = true;
            byte[] array = parcel.createByteArray();
            NetStatistic net = record.getNetIfEnabled();
            StatisticModel.unmarshall(nj, net.getFields(), array, 0, array.length);
        }
        if (parcel.readInt() != 0) {
            record.hasAudio = true;
            byte[] array = parcel.createByteArray();
            AudioStatistic audio = record.getAudioIfEnabled();
            StatisticModel.unmarshall(aj, audio.getFields(), array, 0, array.length);
        }
    }

    private static void appendObject(String key, JSONObject target, JSONObject source) {
        try {
            // Empty groups are not added, so a sample with no enabled models of a kind adds
            // nothing under that key.
            if (source.length() > 0) {
                JSONArray array = target.optJSONArray(key);
                if (array == null) {
                    array = new JSONArray();
                    target.put(key, array);
                }
                // Each call adds one object, so one parseBuffer call, i.e. one sample, yields at
                // most one entry per group.
                array.put(source);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void parseBuffer(JSONObject target, RecordHolder tracker, ByteBuffer buffer,
                                   int transportInterval) {
        JSONObject nj = new JSONObject();
        JSONObject aj = new JSONObject();
        JSONObject vj = new JSONObject();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(buffer.array(), buffer.arrayOffset(), buffer.remaining());
        parcel.setDataPosition(0);
        int count = parcel.readInt();
        for (int i = 0; i < count; i++) {
            // readRecord's first object receives transport values, so transport goes to nj,
            // NetStatistic to aj and AudioStatistic to vj.
            readRecord(tracker, parcel, nj, aj, vj);
        }
        parcel.recycle();
        // transportInterval is a sample count; 0 drops the transport group.
        if (transportInterval > 0) {
            appendObject("net", target, nj);
        }
        appendObject("audio", target, aj);
        appendObject("video", target, vj);
    }

    // 不包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // 写入 video 分组的采样指标
    public final static class AudioStatistic
        extends StatisticModel<VideoStatistics> {
        private AudioStatistic() {
        }

        @Override
        protected final Class<VideoStatistics> getModelClass() {
            return VideoStatistics.class;
        }
    }

    // 写入 audio 分组的采样指标
    public final static class NetStatistic
        extends StatisticModel<AudioStatistics> {
        private NetStatistic() {
        }

        @Override
        protected final Class<AudioStatistics> getModelClass() {
            return AudioStatistics.class;
        }
    }

    // 写入 net 分组的采样指标
    public final static class TransportStatistic
        extends StatisticModel<TransportStatistics> {
        private TransportStatistic() {
        }

        @Override
        protected final Class<TransportStatistics> getModelClass() {
            return TransportStatistics.class;
        }
    }

}
