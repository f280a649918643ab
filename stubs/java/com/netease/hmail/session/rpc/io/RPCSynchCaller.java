/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here). Only the members the code calls; every call is answered in-process by
 * stub.TargetRpc over the target store (stub.TargetStore).
 */
package com.netease.hmail.session.rpc.io;

import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.server.utils.connect.SocketCachedConnection;
import com.netease.hmail.session.rpc.IRPCFactory;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;

import stub.TargetRpc;

/**
 * Sends requests and waits for their answers. initialize takes the configuration node the code
 * hands it (the root of conf/hmail_rpc.xml); its optional rpc-server names the server address
 * (default 127.0.0.1), which in-process only labels the lent connections.
 */
public class RPCSynchCaller {
    private final IRPCFactory factory;
    private String defaultServerAddress;

    public RPCSynchCaller(IRPCFactory factory) {
        this.factory = factory;
    }

    public void initialize(ConfigNode node) {
        if (!factory.isInitialized()) {
            throw new IllegalStateException("rpc factory not initialized");
        }
        defaultServerAddress = node == null ? "127.0.0.1" : node.getString("rpc-server", "127.0.0.1");
    }

    private void checkInitialized() {
        if (defaultServerAddress == null) {
            throw new IllegalStateException("rpc caller not initialized");
        }
    }

    public String getDefaultServerAddress() {
        return defaultServerAddress;
    }

    public RPCResponse callRequest(RPCRequest request) {
        checkInitialized();
        return TargetRpc.call(request, null);
    }

    /** A call on a lent connection: the segments of one multi-segment request. */
    public RPCResponse callRequest(RPCRequest request, SocketCachedConnection connection) {
        checkInitialized();
        if (connection.isClosed()) {
            throw new IllegalStateException("connection closed");
        }
        return TargetRpc.call(request, connection);
    }

    public SocketCachedConnection borrowSocket(String address) {
        checkInitialized();
        return new SocketCachedConnection(address);
    }

    public void returnSocket(SocketCachedConnection connection) {
        if (connection != null) {
            connection.reset();
        }
    }
}
