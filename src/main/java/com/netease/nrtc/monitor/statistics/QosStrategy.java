/*
 * Writes the qosStrategy value under the "qos_strategy" key of a JSON report; QosExtra is an empty
 * inner class.
 */
package com.netease.nrtc.monitor.statistics;

import org.json.JSONObject;

/**
 * QOS策略标识
 */
public final class QosStrategy implements StatisticEntry {
    /**
     * Public and written directly; appendTo copies whatever value it holds at call time, 0 by
     * default.
     */
    public int qosStrategy;

    @Override
    public final void appendTo(JSONObject target) {
        try {
            target.put("qos_strategy", qosStrategy);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // 不包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final class QosExtra {

    }
}
