/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here). Only the members the code calls; every call is answered in-process by
 * stub.TargetRpc over the target store (stub.TargetStore).
 */
package com.netease.hmail.session.rpc.impl;

/** The answer to a call: success (code S_OK) with its content, or an error code. */
public class RPCResponse {
    public static final String S_OK = "S_OK";
    private final String errorCode;
    private final Object responseContent;

    public RPCResponse(String errorCode, Object responseContent) {
        this.errorCode = errorCode;
        this.responseContent = responseContent;
    }

    public boolean isSuccess() {
        return S_OK.equals(errorCode);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getResponseContent() {
        return responseContent;
    }
}
