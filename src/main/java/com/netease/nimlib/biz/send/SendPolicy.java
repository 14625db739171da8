/*
 * The delivery mode passed with each request to the IM link; DEFAULT applies when none is given.
 */
package com.netease.nimlib.biz.send;

/**
 * 请求的发送方式
 */
public enum SendPolicy {
    DEFAULT,
    QUERY
}
