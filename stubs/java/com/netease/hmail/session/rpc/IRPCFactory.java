/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here). Only the members the code calls; every call is answered in-process by
 * stub.TargetRpc over the target store (stub.TargetStore).
 */
package com.netease.hmail.session.rpc;

/** Makes the RPC codec; initialize before a caller is built on it. */
public interface IRPCFactory {
    void initialize();

    boolean isInitialized();
}
