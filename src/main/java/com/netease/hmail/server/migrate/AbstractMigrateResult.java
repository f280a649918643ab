package com.netease.hmail.server.migrate;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Common part of the migrate results: when the work started and ended, and what made it fail.
 */
public abstract class AbstractMigrateResult {
    private long startTime = 0;
    private long endTime = 0;
    private Throwable cause = null;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @JSONField(serialize = false)
    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    /** Successful while no cause is set. */
    public boolean isSuccess() {
        return cause == null;
    }

    protected void appendMigrateDetailMsg(StringBuilder sb) {
        sb.append("success=").append(isSuccess());
        sb.append(",start_time=").append(startTime);
        sb.append(",end_time=").append(endTime);
        sb.append(",cost=").append(endTime - startTime);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendMigrateDetailMsg(sb);
        return sb.toString();
    }
}
