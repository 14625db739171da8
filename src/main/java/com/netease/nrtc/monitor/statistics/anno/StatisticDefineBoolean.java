/*
 * An annotation kept at runtime that marks a method as defining a boolean statistic by its key.
 * The default value is false unless it is set.
 */
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 统计指标定义, 运行时由 StatisticModel 扫描
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StatisticDefineBoolean {
    String key();

    boolean defaultValue() default false;
}
