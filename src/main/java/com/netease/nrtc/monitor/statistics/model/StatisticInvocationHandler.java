/*
 * Backs a dynamic proxy of a model's metric interface. Object methods get identity-based answers.
 * Any other call stores its first argument in the StatisticField that the model's annotations map
 * holds for that method.
 */
package com.netease.nrtc.monitor.statistics.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticField;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 采样指标代理: 调用指标方法即记录其参数, 返回代理本身以便链式调用
 */
final class StatisticInvocationHandler implements InvocationHandler {
    private final StatisticModel model;

    StatisticInvocationHandler(StatisticModel model) {
        this.model = model;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    // Identity equality and the identity hash keep each proxy distinct. toString
                    // and any other Object method return the model's class name followed by
                    // .proxy.
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return model.getClass().getName() + ".proxy";
            }
        }
        StatisticField field = (StatisticField) model.annotations.get(method);
        if (field != null) {
            // A registered method must take an argument, because args is null for a call with no
            // arguments. A method without a field is ignored but still returns the proxy.
            field.value = args[0];
        }
        return proxy;
    }
}
