/*
 * Builds a statistics model from an interface whose methods carry define annotations. Each
 * annotated method gets a typed StatisticField holding key, default and current value, and a
 * dynamic proxy of the interface is created over this model. Fields are serialized to and from
 * Parcel bytes, decoded values are appended to per-key JSON arrays, and commit() returns every
 * field to its default between reports.
 */
package com.netease.nrtc.monitor.statistics.model;

import android.os.Parcel;

import com.netease.nrtc.monitor.statistics.anno.BooleanField;
import com.netease.nrtc.monitor.statistics.anno.FloatField;
import com.netease.nrtc.monitor.statistics.anno.IntArrayField;
import com.netease.nrtc.monitor.statistics.anno.IntField;
import com.netease.nrtc.monitor.statistics.anno.LongField;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineBoolean;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineFloat;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInts;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;
import com.netease.nrtc.monitor.statistics.anno.StatisticField;
import com.netease.nrtc.monitor.statistics.anno.StringField;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基于注解实现的统计模型: 目的为实现一套通用的统计模型维护基于注解的序列化和反序列化.
 */
public abstract class StatisticModel<T> {
    public T proxy;
    public Map<java.lang.reflect.Method, StatisticField> annotations = new HashMap<>();

    /**
     * Runs during construction, before subclass fields are set, so getModelClass must not depend
     * on subclass instance state.
     */
    StatisticModel() {
        scanAnnotations();
    }

    /**
     * 扫描注解并创建采样指标代理
     */
    private void scanAnnotations() {
        // getMethods covers public methods, including those inherited from super-interfaces;
        // methods without a recognised annotation stay out of the map.
        for (java.lang.reflect.Method method : getModelClass().getMethods()) {
            StatisticField field = null;
            // Only the first recognised annotation on a method is used; the break stops at it.
            for (Annotation annotation : method.getDeclaredAnnotations()) {
                if (annotation instanceof StatisticDefineInt) {
                    StatisticDefineInt define = (StatisticDefineInt) annotation;
                    field = new IntField(define.key(), define.defaultValue());
                } else if (annotation instanceof StatisticDefineBoolean) {
                    StatisticDefineBoolean define = (StatisticDefineBoolean) annotation;
                    field = new BooleanField(define.key(), define.defaultValue());
                } else if (annotation instanceof StatisticDefineLong) {
                    StatisticDefineLong define = (StatisticDefineLong) annotation;
                    field = new LongField(define.key(), define.defaultValue());
                } else if (annotation instanceof StatisticDefineString) {
                    StatisticDefineString define = (StatisticDefineString) annotation;
                    field = new StringField(define.key(), define.defaultValue());
                } else if (annotation instanceof StatisticDefineFloat) {
                    StatisticDefineFloat define = (StatisticDefineFloat) annotation;
                    field = new FloatField(define.key(), define.defaultValue());
                } else if (annotation instanceof StatisticDefineInts) {
                    StatisticDefineInts define = (StatisticDefineInts) annotation;
                    field = new IntArrayField(define.key(), define.defaultValue());
                }
                if (field != null) {
                    break;
                }
            }
            if (field != null) {
                annotations.put(method, field);
            }
        }
        // 创建代理调用处理器
        InvocationHandler handler = new StatisticInvocationHandler(this);
        // 初始化proxy
        proxy = (T) Proxy.newProxyInstance(getModelClass().getClassLoader(),
            new Class[] { getModelClass() }, handler);
    }

    /**
     * 重置代理字段状态
     */
    public final void commit() {
        // Restores each field's value to its default.
        for (StatisticField field : annotations.values()) {
            field.value = field.defaultValue;
        }
    }

    /**
     * 获取统计字段
     */
    public final Collection<StatisticField> getFields() {
        // Live view of the map's values; its iteration order is the order marshall writes and
        // unmarshall reads, so both sides must use collections that iterate identically.
        return annotations.values();
    }

    /**
     * 使用Parcel序列化统计字段
     */
    public static byte[] marshall(Collection<StatisticField> fields) {
        // Fields write themselves in collection order with no keys or count, so the bytes are only
        // readable with a matching collection.
        Parcel parcel = Parcel.obtain();
        for (StatisticField field : fields) {
            field.writeToParcel(parcel);
        }
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * 使用Parcel反序列化统计字段
     */
    public static void unmarshall(JSONObject target, Collection<StatisticField> fields, byte[] bytes, int offset,
                                  int length) {
        try {
            Parcel parcel = Parcel.obtain();
            // Copies the byte range into the parcel; the position is then rewound to 0 before
            // reading.
            parcel.unmarshall(bytes, offset, length);
            parcel.setDataPosition(0);
            for (StatisticField field : fields) {
                // Reuses an existing array under the key, so repeated calls against the same
                // target accumulate one entry per call in the same array.
                JSONArray array = target.optJSONArray(field.key);
                if (array == null) {
                    array = new JSONArray();
                    target.put(field.key, array);
                }
                field.readFromParcel(array, parcel);
            }
            parcel.recycle();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Interface that the proxy implements and whose methods are scanned; called from the
     * constructor.
     */
    protected abstract Class<T> getModelClass();

    // 不包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
