/*
 * A synchronized free list that hands out reused objects first and creates new ones only when the
 * list is empty.
 */
package com.netease.nrtc.base.pool;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.function.IntFunction;

/**
 * 对象池: 网络线程取, 工作线程还
 */
public final class ObjectPool<T> {
    private final ArrayDeque<T> free = new ArrayDeque<>();
    private final IntFunction<T> factory;
    private final int capacity;

    /**
     * @param capacity 最多保留的空闲对象数
     * @param factory  池空时按大小提示创建新对象
     */
    public ObjectPool(int capacity, IntFunction<T> factory) {
        this.capacity = capacity;
        this.factory = factory;
    }

    public synchronized T obtain(int sizeHint) {
        T object = free.pollFirst();
        // A reused object is returned regardless of sizeHint, so callers must check its size
        // themselves.
        return object != null ? object : factory.apply(sizeHint);
    }

    public synchronized void recycle(T object) {
        // Null is ignored, and objects beyond capacity are dropped for garbage collection.
        if (object != null && free.size() < capacity) {
            // Added at the front, so the most recently recycled object is handed out next.
            free.addFirst(object);
        }
    }

    public synchronized void recycleAll(Collection<T> objects) {
        for (T object : objects) {
            recycle(object);
        }
    }
}
