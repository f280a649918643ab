/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here). Only the members the code calls; every call is answered in-process by
 * stub.TargetRpc over the target store (stub.TargetStore).
 */
package com.netease.hmail.session.rpc.protobuf;

import com.netease.hmail.session.rpc.IRPCFactory;

/** The factory the callers are built on; in-process there is no wire codec to set up. */
public class RPCProtobufFactory implements IRPCFactory {
    private boolean initialized;

    @Override
    public void initialize() {
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }
}
