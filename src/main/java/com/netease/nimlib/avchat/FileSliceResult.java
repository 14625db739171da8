/*
 * Mutable holder for one file-info string, null until set.
 */
package com.netease.nimlib.avchat;

/**
 * 文件分片的结果
 */
public class FileSliceResult {

    private String fileInfo;

    public String getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }
}
