/*
 * Sends peer-state commands (mute, camera, mode, key-frame requests) to peers as small JSON
 * strings through the listener, and applies incoming ones to a table of per-user state. The entry
 * methods are synchronized, check started, and hand the real work to one single-thread executor.
 * After construction, serial, channelStates, pendingPackets and listener are therefore only
 * touched on that thread, in submission order. A packet whose command has a timeout is held in
 * pendingPackets and resent from a Timer until every target acks or its retries run out; the timer
 * thread only posts back to the executor. start must run first, since send and onCommand return -1
 * until it has.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges status sync commands with peers, acknowledging received packets
 * and retrying sent ones until they are acknowledged.
 */
public final class RtcSignalling {
    /**
     * Changed only inside synchronized methods; it reflects what has been queued, which can run
     * ahead of what the executor has done.
     */
    private boolean started;
    /**
     * Next outgoing serial; it is incremented only on the executor thread, so two sends never
     * share a value.
     */
    long serial;
    /**
     * Maps a serial to the RetryTask currently scheduled for that packet. The entry is replaced on
     * each retry and removed once all targets ack or the retries are used up.
     */
    ConcurrentHashMap<Long, RetryTask> pendingPackets;
    /**
     * Latest known state per remote user id; a plain HashMap is enough because only the executor
     * thread reads or writes it.
     */
    Map<Long, ChannelState> channelStates;
    final Executor executor;
    /**
     * Created by start's executor task and cancelled by shutdown's, so each start gets a new
     * timer.
     */
    Timer timer;
    /**
     * Active listener; shutdown sets it to null so later tasks emit nothing, and start restores it
     * from signallingListener.
     */
    SignallingListener listener;
    private final SignallingListener signallingListener;

    public RtcSignalling(SignallingListener listener) {
        this.started = false;
        this.serial = 0L;
        this.pendingPackets = new ConcurrentHashMap<>();
        this.channelStates = new HashMap<>();
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable r) {
                return new Thread(r, "nrtc_signalling");
            }
        });
        this.listener = listener;
        this.signallingListener = listener;
    }

    /**
     * Builds {"c": command, "v": {"serial": ..., fields}}. The three single-field sync commands
     * write their field from the payload, SYNC_ALL_STATUS writes only its non-null fields, and ACK
     * and key-frame packets carry only the serial. Returns null if building the JSON fails.
     */
    private static String serialize(RtcSignalling.SignallingPacket packet) {
        try {
            JSONObject object = new JSONObject();
            object.put("c", packet.command);
            JSONObject value = new JSONObject();
            value.put("serial", packet.serial);
            if (packet.command == RtcSignalling.SignallingCommand.SYNC_AUDIO_MUTE.mTag) {
                value.put("mute", packet.payload.mute);
            }

            if (packet.command == RtcSignalling.SignallingCommand.SYNC_VIDEO_CAMERA.mTag) {
                value.put("camera", packet.payload.camera);
            }

            if (packet.command == RtcSignalling.SignallingCommand.SYNC_MODE.mTag) {
                value.put("mode", packet.payload.mode);
            }

            if (packet.command == RtcSignalling.SignallingCommand.SYNC_ALL_STATUS.mTag) {
                if (packet.payload.mute != null) {
                    value.put("mute", packet.payload.mute);
                }

                if (packet.payload.camera != null) {
                    value.put("camera", packet.payload.camera);
                }

                if (packet.payload.mode != null) {
                    value.put("mode", packet.payload.mode);
                }

                if (packet.payload.record != null) {
                    value.put("record", packet.payload.record);
                }
            }

            object.put("v", value);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inverse of serialize. Returns null when the text is not JSON, lacks "c", or has a missing or
     * null "v", and also when a single-field command lacks its field. For SYNC_ALL_STATUS a
     * missing field is only logged and left null. A "v" without "serial" yields serial 0.
     */
    static RtcSignalling.SignallingPacket parse(String data) {
        RtcSignalling.SignallingPacket packet = new SignallingPacket();
        try {
            JSONObject object = new JSONObject(data);
            int command = object.getInt("c");
            packet.command = command;
            if (!object.isNull("v")) {
                RtcSignalling.ChannelState payload = new RtcSignalling.ChannelState();
                JSONObject value = object.getJSONObject("v");

                long serial = 0L;
                if (!value.isNull("serial")) {
                    serial = value.getLong("serial");
                }
                if (command == RtcSignalling.SignallingCommand.SYNC_AUDIO_MUTE.mTag) {
                    payload.mute = value.getBoolean("mute");
                }

                if (command == RtcSignalling.SignallingCommand.SYNC_VIDEO_CAMERA.mTag) {
                    payload.camera = value.getBoolean("camera");
                }

                if (command == RtcSignalling.SignallingCommand.SYNC_MODE.mTag) {
                    payload.mode = value.getInt("mode");
                }

                if (command == RtcSignalling.SignallingCommand.SYNC_ALL_STATUS.mTag) {
                    try {
                        payload.mute = value.getBoolean("mute");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        payload.camera = value.getBoolean("camera");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        payload.mode = value.getInt("mode");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        payload.record = value.getBoolean("record");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                packet.serial = serial;
                packet.payload = payload;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return packet;
    }


    /**
     * The reset is queued before started is set, so any send or onCommand accepted afterwards runs
     * after the timer exists and the tables are empty. A call while already started only logs.
     */
    public synchronized void start() {
        Trace.info("RtcSignalling", "start");
        if (!this.started) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    RtcSignalling.this.timer = new Timer("nrtc_signalling_timer");
                    // Brings back the listener that an earlier shutdown set to null.
                    RtcSignalling.this.listener = RtcSignalling.this.signallingListener;
                    RtcSignalling.this.pendingPackets.clear();
                    RtcSignalling.this.channelStates.clear();
                }
            });
            this.started = true;
        }

    }

    /**
     * Returns once the cleanup is queued, not once it has run, so "shutdown done" is logged before
     * the executor has cancelled the timer. A later start can queue work on the same executor
     * again.
     */
    public synchronized void shutdown() {
        Trace.info("RtcSignalling", "shutdown start");
        if (this.started) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // Cancelling drops every scheduled RetryTask. Any task that had already posted
                    // to the executor then finds pendingPackets cleared and stops.
                    RtcSignalling.this.timer.cancel();
                    RtcSignalling.this.pendingPackets.clear();
                    RtcSignalling.this.channelStates.clear();
                    RtcSignalling.this.listener = null;
                }
            });
            this.started = false;
            Trace.info("RtcSignalling", "shutdown done");
        } else {
            Trace.info("RtcSignalling", "shutdown no start");
        }

    }

    /**
     * Returns 0 when the packet was queued, or -1 when command is null, targets is empty or
     * signalling is not started. Assigning the serial and sending both happen later on the
     * executor.
     */
    public synchronized int send(final RtcSignalling.SignallingCommand command, final RtcSignalling.ChannelState payload, final List<Long> targets) {
        int code = 0;
        if (command == null || targets.size() == 0 || !this.started) {
            code = -1;
        }

        if (code == 0) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    RtcSignalling.SignallingPacket packet = new RtcSignalling.SignallingPacket();
                    // Serials are taken on the executor, so they follow the order in which send
                    // calls were accepted.
                    packet.serial = RtcSignalling.this.serial++;
                    packet.command = command.mTag;
                    packet.broadcast = command.mBroadcast;
                    packet.retry = command.mRetry;
                    // Acks later remove user ids from this same list.
                    packet.targets = targets;
                    packet.timeout = command.mTimeout;
                    packet.payload = payload;
                    packet.stateful = command.mStateful;
                    RtcSignalling.this.dispatch(packet);
                }
            });
        }

        return code;
    }

    /**
     * Returns -1 without parsing when not started. Otherwise it returns 0, even if the data later
     * fails to parse and is dropped.
     */
    public synchronized int onCommand(final String data, final long userId) {
        int code = 0;
        if (!this.started) {
            code = -1;
        } else {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    RtcSignalling.SignallingPacket packet = RtcSignalling.parse(data);
                    if (packet == null) {
                        return;
                    }
                    if (packet.command == RtcSignalling.SignallingCommand.ACK.mTag) {
                        // the peer acknowledged: stop waiting for it, drop the packet once nobody is left
                        RtcSignalling.RetryTask task = RtcSignalling.this.pendingPackets.get(packet.serial);
                        if (task != null) {
                            RtcSignalling.SignallingPacket pending = task.packet;
                            // The key is the sender's user id; an ack from a user who is not in
                            // the list changes nothing.
                            pending.targets.remove(Long.valueOf(userId));
                            if (pending.targets.size() == 0) {
                                RtcSignalling.this.pendingPackets.remove(packet.serial);
                            }
                        }
                    } else {
                        // Every parsed packet except an ACK or a key-frame request is acked to its
                        // sender, stale or duplicate ones included, so the sender stops retrying
                        // even when the state is not applied.
                        if (packet.serial >= 0L && packet.command != RtcSignalling.SignallingCommand.REQ_VIDEO_KEY_FRAME.mTag) {
                            RtcSignalling.SignallingPacket ack = new RtcSignalling.SignallingPacket();
                            ack.command = RtcSignalling.SignallingCommand.ACK.mTag;
                            ack.serial = packet.serial;
                            ack.broadcast = false;
                            ack.timeout = 0;
                            ack.retry = 0;
                            ack.stateful = false;
                            List<Long> ackTargets = new ArrayList<>();
                            ackTargets.add(userId);
                            ack.targets = ackTargets;
                            RtcSignalling.this.dispatch(ack);
                        }

                        if (packet.command == RtcSignalling.SignallingCommand.REQ_VIDEO_KEY_FRAME.mTag) {
                            if (RtcSignalling.this.listener != null) {
                                RtcSignalling.this.listener.onKeyFrameRequested(userId);
                            }
                        } else if (packet.command == RtcSignalling.SignallingCommand.SYNC_AUDIO_MUTE.mTag) {
                            // A user without an entry starts from a fresh ChannelState whose
                            // serials are -1, so that user's first packet is always applied and
                            // reported.
                            RtcSignalling.ChannelState state = RtcSignalling.this.channelStates.get(userId);
                            if (state == null) {
                                state = new RtcSignalling.ChannelState();
                            }

                            // Only a newer serial is applied, so retries and reordered packets are
                            // ignored: after serial 9 has been applied, a late serial 7 leaves the
                            // state alone. The listener hears only a real change or the first
                            // value.
                            if (packet.serial > state.muteSerial) {
                                boolean changed = false;
                                if (state.muteSerial < 0L || state.mute != packet.payload.mute) {
                                    changed = true;
                                }

                                state.muteSerial = packet.serial;
                                state.mute = packet.payload.mute;
                                RtcSignalling.this.channelStates.put(userId, state);
                                if (RtcSignalling.this.listener != null && changed) {
                                    RtcSignalling.this.listener.onMuteChanged(userId, state.mute);
                                }
                            }
                        } else if (packet.command == RtcSignalling.SignallingCommand.SYNC_VIDEO_CAMERA.mTag) {
                            RtcSignalling.ChannelState state = RtcSignalling.this.channelStates.get(userId);
                            if (state == null) {
                                state = new RtcSignalling.ChannelState();
                            }

                            if (packet.serial > state.cameraSerial) {
                                boolean changed = false;
                                if (state.cameraSerial < 0L || state.camera != packet.payload.camera) {
                                    changed = true;
                                }

                                state.cameraSerial = packet.serial;
                                state.camera = packet.payload.camera;
                                RtcSignalling.this.channelStates.put(userId, state);
                                if (RtcSignalling.this.listener != null && changed) {
                                    RtcSignalling.this.listener.onCameraChanged(userId, state.camera);
                                }
                            }
                        } else if (packet.command == RtcSignalling.SignallingCommand.SYNC_MODE.mTag) {
                            RtcSignalling.ChannelState state = RtcSignalling.this.channelStates.get(userId);
                            if (state == null) {
                                state = new RtcSignalling.ChannelState();
                            }

                            if (packet.serial > state.modeSerial) {
                                boolean changed = false;
                                // The serial check runs first, so state.mode, which is null until
                                // the first mode arrives, is not dereferenced in that case.
                                if (state.modeSerial < 0L || !state.mode.equals(packet.payload.mode)) {
                                    changed = true;
                                }

                                state.modeSerial = packet.serial;
                                state.mode = packet.payload.mode;
                                RtcSignalling.this.channelStates.put(userId, state);
                                if (RtcSignalling.this.listener != null && changed) {
                                    RtcSignalling.this.listener.onModeChanged(userId, state.mode);
                                }
                            }
                        } else if (packet.command == RtcSignalling.SignallingCommand.SYNC_ALL_STATUS.mTag) {
                            // One SYNC_ALL_STATUS serial is compared with each field's own serial.
                            // With modeSerial 12, cameraSerial 3 and packet serial 8, the camera
                            // is updated and the mode is left as it is. Fields absent from the
                            // packet keep both their value and their serial.
                            RtcSignalling.ChannelState state = RtcSignalling.this.channelStates.get(userId);
                            if (state == null) {
                                state = new RtcSignalling.ChannelState();
                            }

                            if (packet.payload.mode != null && packet.serial > state.modeSerial) {
                                boolean changed = false;
                                if (state.modeSerial < 0L || !state.mode.equals(packet.payload.mode)) {
                                    changed = true;
                                }

                                state.modeSerial = packet.serial;
                                state.mode = packet.payload.mode;
                                if (RtcSignalling.this.listener != null && changed) {
                                    RtcSignalling.this.listener.onModeChanged(userId, state.mode);
                                }
                            }

                            if (packet.payload.camera != null && packet.serial > state.cameraSerial) {
                                boolean changed = false;
                                if (state.cameraSerial < 0L || !state.camera.equals(packet.payload.camera)) {
                                    changed = true;
                                }

                                state.cameraSerial = packet.serial;
                                state.camera = packet.payload.camera;
                                if (RtcSignalling.this.listener != null && changed) {
                                    RtcSignalling.this.listener.onCameraChanged(userId, state.camera);
                                }
                            }

                            if (packet.payload.mute != null && packet.serial > state.muteSerial) {
                                boolean changed = false;
                                if (state.muteSerial < 0L || !state.mute.equals(packet.payload.mute)) {
                                    changed = true;
                                }

                                state.muteSerial = packet.serial;
                                state.mute = packet.payload.mute;
                                if (RtcSignalling.this.listener != null && changed) {
                                    RtcSignalling.this.listener.onMuteChanged(userId, state.mute);
                                }
                            }

                            // Stored once after all three fields, whereas the single-field
                            // branches store inside their serial check.
                            RtcSignalling.this.channelStates.put(userId, state);
                        } else {
                            Trace.info("RtcSignalling", "unsupported command ->" + packet.command);
                        }
                    }

                }
            });
        }

        return code;
    }

    /**
     * Removing the entry makes that user's next packet count as the first again. It runs on the
     * executor like every other table change, and does nothing when not started.
     */
    final synchronized void removeChannelState(final long userId) {
        if (this.started) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    RtcSignalling.this.channelStates.remove(userId);
                }
            });
        }

    }

    /**
     * Runs on the executor thread. The listener receives the JSON text and a destination: 0 for a
     * broadcast command, otherwise only the first target.
     */
    final void dispatch(RtcSignalling.SignallingPacket packet) {
        if (this.listener != null) {
            this.listener.onCommand(serialize(packet), packet.broadcast ? 0L : packet.targets.get(0));
        }

        // Commands with a positive timeout (the three single-field syncs and SYNC_ALL_STATUS) are
        // tracked for retry; ACK and key-frame requests are sent once.
        if (packet.timeout > 0) {
            try {
                RtcSignalling.RetryTask task = new RtcSignalling.RetryTask(packet);
                this.timer.schedule(task, task.packet.timeout);
                // The put comes after schedule, so if schedule throws, as a cancelled Timer does,
                // the packet is not tracked. Putting a new task under the same serial makes the
                // earlier RetryTask stale.
                this.pendingPackets.put(packet.serial, task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fires once per schedule on the timer thread and hands the decision to the executor, so it
     * reads pendingPackets in order with incoming acks.
     */
    final class RetryTask extends TimerTask {
        RtcSignalling.SignallingPacket packet;

        RetryTask(RtcSignalling.SignallingPacket packet) {
            this.packet = packet;
        }

        @Override
        public final void run() {
            final RtcSignalling.SignallingPacket packet = this.packet;
            RtcSignalling.this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // only a packet still waiting for acknowledgement is sent again
                    if (RtcSignalling.this.pendingPackets.get(packet.serial) != RetryTask.this) {
                        return;
                    }

                    // Each retry resends the packet and schedules a new task. SYNC_AUDIO_MUTE,
                    // with timeout 300 and retry 5, is therefore sent up to six times about 300 ms
                    // apart, and its entry is removed at the sixth timer firing.
                    if (packet.retry > 0) {
                        packet.retry--;
                        RtcSignalling.this.dispatch(packet);
                    } else {
                        RtcSignalling.this.pendingPackets.remove(packet.serial);
                    }
                }
            });
        }
    }

    /**
     * Describes one outgoing or parsed packet; for a parsed packet only serial, command and
     * payload are set.
     */
    static final class SignallingPacket {
        long serial;
        int command;
        boolean broadcast;
        /**
         * Resends left; RetryTask decrements it each time it resends.
         */
        int retry;
        int timeout;
        /**
         * Acks remove ids from this list; a non-broadcast packet is addressed only to its first
         * entry.
         */
        List<Long> targets;
        ChannelState payload;
        boolean stateful;
    }

    /**
     * Serves both as a packet payload, using only the value fields, and as stored per-user state,
     * using the values together with their serials.
     */
    static final class ChannelState {
        Integer mode;
        Boolean mute;
        Boolean camera;
        Boolean record;
        /**
         * -1 marks a field never received from that user, so any serial of 0 or more counts as
         * newer.
         */
        long muteSerial = -1L;
        long cameraSerial = -1L;
        long modeSerial = -1L;
        long recordSerial = -1L;

        ChannelState(boolean mute, boolean camera, int mode) {
            this.mode = mode;
            this.mute = mute;
            this.camera = camera;
            this.record = false;
        }

        ChannelState() {
        }
    }

    /**
     * Every callback is made on the signalling executor thread; in onCommand, a userId of 0 means
     * broadcast.
     */
    public interface SignallingListener {
        void onCommand(String data, long userId);

        void onKeyFrameRequested(long userId);

        void onMuteChanged(long userId, boolean mute);

        void onCameraChanged(long userId, boolean camera);

        void onModeChanged(long userId, int mode);
    }

    /**
     * Each command holds its wire tag, its retry interval in milliseconds, its number of resends,
     * whether it is broadcast, and a stateful flag that is copied onto the packet.
     */
    public enum SignallingCommand {
        REQ_VIDEO_KEY_FRAME(1, 0, 0, false, false),
        SYNC_AUDIO_MUTE(2, 300, 5, true, true),
        SYNC_VIDEO_CAMERA(3, 300, 10, true, true),
        SYNC_MODE(4, 300, 10, true, true),
        SYNC_ALL_STATUS(10, 300, 10, false, true),
        /**
         * An ACK carries the serial of the packet it acknowledges rather than taking a new one.
         */
        ACK(100, 0, 0, false, false);

        public int mTag;
        public int mTimeout;
        public int mRetry;
        public boolean mBroadcast;
        public boolean mStateful;

        private SignallingCommand(int tag, int timeout, int retry, boolean broadcast, boolean stateful) {
            this.mTag = tag;
            this.mTimeout = timeout;
            this.mRetry = retry;
            this.mBroadcast = broadcast;
            this.mStateful = stateful;
        }
    }
}
