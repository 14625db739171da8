/*
 * Checks, through one shared instance, that the folder holding the Logger's log file exists or can
 * be made, and is writable.
 */
package com.netease.neliveplayer.util.storage;

import com.netease.neliveplayer.util.log.Logger;

import java.io.File;

/**
 * 日志存储管理
 */
public final class StorageManager {

    private static final StorageManager instance = new StorageManager();

    public static StorageManager getInstance() {
        return instance;
    }

    /**
     * 写日志前确认日志目录存在且可写
     */
    public boolean checkStorage() {
        File dir = new File(Logger.getLogFilePath()).getParentFile();
        // mkdirs runs only when the folder is missing. The log file path must have a parent, since
        // getParentFile returns null otherwise.
        return (dir.exists() || dir.mkdirs()) && dir.canWrite();
    }
}
