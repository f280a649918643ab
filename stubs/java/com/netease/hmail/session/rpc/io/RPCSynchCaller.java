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

import java.io.IOException;

import stub.TargetRpc;
import stub.TargetStore;

/**
 * Sends requests and waits for their answers. initialize takes the configuration node the code
 * hands it (the root of conf/hmail_rpc.xml); its optional rpc-server names the server address
 * (default 127.0.0.1), which in-process only labels the lent connections. The server side then
 * holds the accounts the target store's accounts.txt lists (stub.TargetStore).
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
        try {
            TargetStore.createListedAccounts();
        } catch (IOException e) {
            throw new IllegalStateException("target store not readable", e);
        }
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
