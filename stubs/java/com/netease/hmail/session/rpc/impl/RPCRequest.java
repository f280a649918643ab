/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here). Only the members the code calls; every call is answered in-process by
 * stub.TargetRpc over the target store (stub.TargetStore).
 */
package com.netease.hmail.session.rpc.impl;

import java.nio.ByteBuffer;

/**
 * One call: service and method name, the account it acts for (user for privilege, or the
 * session of sid), its parameter bean and, for a multi-segment upload, the segment's data.
 */
public class RPCRequest {
    private final String serviceName;
    private final String methodName;
    private String userForPrivilege;
    private String sid;
    private Object requestParam;
    private boolean silent;
    private boolean finish = true;
    private ByteBuffer binaryData;

    public RPCRequest(String serviceName, String methodName) {
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getRequestName() {
        return serviceName + "." + methodName;
    }

    public String getUserForPrivilege() {
        return userForPrivilege;
    }

    public void setUserForPrivilege(String userForPrivilege) {
        this.userForPrivilege = userForPrivilege;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public Object getRequestParam() {
        return requestParam;
    }

    public void setRequestParam(Object requestParam) {
        this.requestParam = requestParam;
    }

    /** A silent segment gets no answer of its own. */
    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The last segment of a request. */
    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public ByteBuffer getBinaryData() {
        return binaryData;
    }

    public void setBinaryData(ByteBuffer binaryData) {
        this.binaryData = binaryData;
    }

    @Override
    public String toString() {
        return "RPCRequest[" + getRequestName() + ", user=" + userForPrivilege + "]";
    }
}
