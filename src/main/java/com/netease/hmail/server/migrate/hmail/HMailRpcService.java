/*
 * Holds one RPCSynchCaller shared by every subclass and gives them execute helpers that time each
 * call at debug level. The caller is built lazily under lock, from the configuration passed to
 * init if init ran first, otherwise from MigrateService.parseConfig on first use. execute turns an
 * unsuccessful response into a RuntimeException carrying the error code, while executeWithoutCheck
 * returns the raw response so callers can branch on specific codes.
 */
package com.netease.hmail.server.migrate.hmail;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.remote.MigrateService;
import com.netease.hmail.session.rpc.IRPCFactory;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;
import com.netease.hmail.session.rpc.io.RPCSynchCaller;
import com.netease.hmail.session.rpc.protobuf.RPCProtobufFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HMailRpcService {
    private static final Logger LOG = LoggerFactory
            .getLogger(HMailRpcService.class);
    /**
     * volatile so the unsynchronized first null check in getRpcCaller sees a caller fully built by
     * another thread.
     */
    private static volatile RPCSynchCaller rpcCaller;
    private static Object lock = new Object();
    
    public static RPCSynchCaller getRpcCaller() {
        if (rpcCaller == null) {
            synchronized(lock) {
                if (rpcCaller == null) {
                    rpcCaller = initIRPCFactory(MigrateService.parseConfig(StringUtils.EMPTY));
                }
            }
        }
        return rpcCaller;
    }
    
    /**
     * Takes effect only before the first request or an earlier init; afterward the existing caller
     * is kept and conf is ignored.
     */
    public static void init(Configuration conf){
        synchronized(lock) {
            if (rpcCaller == null) {
                rpcCaller = initIRPCFactory(conf);
            }
        }
    }
    
    private static RPCSynchCaller initIRPCFactory(Configuration conf) {
        IRPCFactory factory = new RPCProtobufFactory();
        factory.initialize();
        RPCSynchCaller rpcCaller = new RPCSynchCaller(factory);
        rpcCaller = new RPCSynchCaller(factory);
        rpcCaller.initialize(conf.getRootNode());
        return rpcCaller;
    }
    
    protected RPCResponse execute(RPCRequest rpcRequest) throws Exception {
        // start stays 0 when debug is off, and the elapsed time is computed only under the same
        // debug check, so that zero never reaches the log.
        long start = 0;
        if (LOG.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }
        RPCResponse resp = getRpcCaller().callRequest(rpcRequest);
        if (LOG.isDebugEnabled()) {
            LOG.debug("call rpc={},opTime={}", rpcRequest.getRequestName(),
                    System.currentTimeMillis() - start);
        }

        if (!resp.isSuccess()) {
            throw new RuntimeException("call rpc failed, code ="
                    + resp.getErrorCode());
        }
        return resp;
    }
    
    protected RPCResponse executeWithoutCheck(RPCRequest rpcRequest) throws Exception {
        long start = 0;
        if (LOG.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }
        RPCResponse resp = getRpcCaller().callRequest(rpcRequest);
        if (LOG.isDebugEnabled()) {
            LOG.debug("call rpc={},opTime={}", rpcRequest.getRequestName(),
                    System.currentTimeMillis() - start);
        }

        return resp;
    }
}
