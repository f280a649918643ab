/*
 * Stand-in for the target mail server's connection pool entry (its library cannot be had here):
 * the connection the RPC caller (com.netease.hmail.session.rpc.io.RPCSynchCaller) lends for a
 * multi-segment request. In-process it keeps what the segments sent so far carry.
 */
package com.netease.hmail.server.utils.connect;

import java.io.ByteArrayOutputStream;

public class SocketCachedConnection {
    private final String address;
    private boolean closed;
    private Object pendingParam;
    private ByteArrayOutputStream pendingData = new ByteArrayOutputStream();

    public SocketCachedConnection(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Drops what the unfinished request sent; the connection takes no more calls. */
    public void close() {
        closed = true;
        reset();
    }

    public Object getPendingParam() {
        return pendingParam;
    }

    public void setPendingParam(Object pendingParam) {
        this.pendingParam = pendingParam;
    }

    public ByteArrayOutputStream getPendingData() {
        return pendingData;
    }

    public void reset() {
        pendingParam = null;
        pendingData = new ByteArrayOutputStream();
    }
}
