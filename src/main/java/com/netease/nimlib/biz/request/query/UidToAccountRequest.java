/*
 * A request that carries the uid list to resolve; the list is set after construction and kept by
 * reference.
 */
package com.netease.nimlib.biz.request.query;

import com.netease.nimlib.biz.request.Request;

import java.util.List;

/**
 * 查询 uid 对应的账号
 */
public class UidToAccountRequest extends Request {

    private List<Long> uids;

    public List<Long> getUids() {
        return uids;
    }

    public void setUids(List<Long> uids) {
        this.uids = uids;
    }
}
