/*
 * Holds options for loading the player's native libraries: a flag for dynamic versus offline
 * loading, one flag per ABI, and a listener. The enum maps integer codes -1 to 3 to ABI constants.
 */
package com.netease.neliveplayer.sdk;

/**
 * 直播播放器动态加载优化配置
 */
public class NEDynamicLoadingConfig {

    public enum ArchitectureType {
        NELP_ARCHITECTURE_INVALID(-1),
        NELP_ARCHITECTURE_ARMEABI(0),
        NELP_ARCHITECTURE_ARMEABIV7A(1),
        NELP_ARCHITECTURE_ARMEABIV8A(2),
        NELP_ARCHITECTURE_X86(3);

        private int value = 0;

        private ArchitectureType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Scans the constants in order and returns INVALID for any unmatched value, such as 7, so
         * it never returns null.
         */
        public static ArchitectureType typeOfValue(int value) {
            for (ArchitectureType e : values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return NELP_ARCHITECTURE_INVALID;
        }
    }

    /**
     * 加载类型，动态加载或者离线加载
     */
    public boolean isDynamicLoading = false;
    public boolean isArmeabi = false;
    public boolean isArmeabiv7a = false;
    public boolean isArmeabiv8a = false;
    public boolean isX86 = false;
    public NELivePlayer.OnDynamicLoadingListener onDynamicLoadingListener;
}
