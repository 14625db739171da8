/*
 * Lists the value types a configuration key may have, each tied to the Java class its converted
 * value takes. It also declares a field annotation, kept at runtime, that carries a key's type,
 * element type and allowed values.
 */
package com.netease.nrtc.compat.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

/**
 * 配置项的值类型与元数据
 */
public final class ConfigSchema {

    public enum ValueType {
        INT(Integer.class),
        LONG(Long.class),
        FLOAT(Float.class),
        DOUBLE(Double.class),
        BOOL(Boolean.class),
        STRING(String.class),
        /** 包含列表 */
        IMA(CompatIncludes.class),
        /** 包含列表与排除列表 */
        MA(CompatValueFactory.class),
        /**
         * COLLECTION and JSON share Map.class, so the type field alone cannot tell them apart.
         */
        COLLECTION(Map.class),
        JSON(Map.class);

        public final Class<?> type;

        ValueType(Class<?> type) {
            this.type = type;
        }
    }

    /**
     * 配置键的元数据，运行时通过反射读取
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ConfigMeta {
        /**
         * Attributes that are not set default to STRING.
         */
        ValueType type() default ValueType.STRING;

        ValueType elementType() default ValueType.STRING;

        /** 取值范围，为空表示不限 */
        String[] values() default {};
    }
}
