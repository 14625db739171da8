/*
 * A static registry that keeps a list of observers per key and calls them synchronously, in
 * registration order, on the thread that notifies.
 */
package com.netease.nimlib.observer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按键向观察者投递事件。音视频事件的键为 "AVChatObserver/" + 方法名（见 AVChatObserver）
 */
public final class ObserverNotifier {

    /**
     * 观察者，事件的类型由键决定
     */
    public interface Observer {
        void onEvent(Object event);
    }

    private static final Map<String, List<Observer>> observers = new ConcurrentHashMap<>();

    public static void registerObserver(String key, Observer observer) {
        // computeIfAbsent creates each list only once, even under concurrent registration; an
        // observer registered twice is called twice.
        observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
    }

    public static void notifyObservers(String key, Object event) {
        // A key with no observers is ignored, and the copy-on-write list lets registration run
        // during delivery.
        List<Observer> list = observers.get(key);
        if (list != null) {
            for (Observer observer : list) {
                observer.onEvent(event);
            }
        }
    }
}
