/*
 * A reply matched to a sent request by its serial, whose only payload is a file info string.
 */
package com.netease.nimlib.avchat.protocol.response.call;

import com.netease.nimlib.biz.response.Response;

/**
 * 文件分片的应答（命令 13）
 */
public class FileSliceResponse extends Response {

    private final String fileInfo;

    public FileSliceResponse(int serial, int code, String fileInfo) {
        super(13, serial, code);
        this.fileInfo = fileInfo;
    }

    public String getFileInfo() {
        return fileInfo;
    }
}
