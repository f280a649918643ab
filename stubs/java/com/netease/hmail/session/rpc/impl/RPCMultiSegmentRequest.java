/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here). Only the members the code calls; every call is answered in-process by
 * stub.TargetRpc over the target store (stub.TargetStore).
 */
package com.netease.hmail.session.rpc.impl;

/** A request sent in segments on one connection: the parameters first, then the data, then the end. */
public class RPCMultiSegmentRequest extends RPCRequest {

    public RPCMultiSegmentRequest(String serviceName, String methodName) {
        super(serviceName, methodName);
    }

    public static RPCMultiSegmentRequest wrap(RPCRequest request) {
        RPCMultiSegmentRequest multi = new RPCMultiSegmentRequest(request.getServiceName(), request.getMethodName());
        multi.setUserForPrivilege(request.getUserForPrivilege());
        multi.setSid(request.getSid());
        multi.setRequestParam(request.getRequestParam());
        return multi;
    }
}
