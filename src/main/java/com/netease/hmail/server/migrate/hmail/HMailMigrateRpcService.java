/*
 * Writes migration data into the mail store over the migrate RPC service. Delivery history,
 * scheduled tasks and message listings are single requests tagged with the operator's uid. addMail
 * streams a message body instead. It borrows one socket and sends the parameters in a silent,
 * unfinished first segment. It then pushes the body through UploadStream as segments on that same
 * socket and finally sends a finishing segment whose response carries the result.
 */
package com.netease.hmail.server.migrate.hmail;

import com.netease.hmail.server.utils.connect.SocketCachedConnection;
import com.netease.hmail.session.rpc.RPCNameContants;
import com.netease.hmail.session.rpc.busi.mbox.MessageMetaInfo;
import com.netease.hmail.session.rpc.busi.misc.ListMigratedMessagesReqParam;
import com.netease.hmail.session.rpc.busi.misc.ListMigratedMessagesRespContent;
import com.netease.hmail.session.rpc.busi.misc.MigrateDeliveryHistoryReqParam;
import com.netease.hmail.session.rpc.busi.misc.MigrateMailReqParam;
import com.netease.hmail.session.rpc.busi.misc.MigrateMailRespContent;
import com.netease.hmail.session.rpc.busi.misc.MigrateSchedTaskReqParam;
import com.netease.hmail.session.rpc.impl.RPCMultiSegmentRequest;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;
import com.netease.hmail.session.rpc.io.RPCSynchCaller;
import com.netease.hmail.web.common.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMailMigrateRpcService extends HMailRpcService {
    private static final Logger LOG = LoggerFactory.getLogger(HMailMigrateRpcService.class);

    public void addDeliveryHistory(HmailApiOperator op, MigrateDeliveryHistoryReqParam pm)
            throws Exception {
        RPCRequest req = new RPCRequest(RPCNameContants.SERVICE_NAME_MIGRATE,
                RPCNameContants.MIGRATE_METHOD_ADD_DELIVERY_HISTORY);

        req.setUserForPrivilege(op.getUid());
        req.setRequestParam(pm);

        try {
            // Nothing is returned, so a failure shows only as an exception from execute.
            execute(req);
        } catch (Exception e) {
            LOG.error("addDeliveryHistory failed, e=", e);
            throw e;
        }
    }

    public void addScheduledTask(HmailApiOperator op, MigrateSchedTaskReqParam pm) throws Exception {
        RPCRequest req = new RPCRequest(RPCNameContants.SERVICE_NAME_MIGRATE,
                RPCNameContants.MIGRATE_METHOD_ADD_SCHEDULED_TASK);

        req.setUserForPrivilege(op.getUid());
        req.setRequestParam(pm);

        try {
            execute(req);
        } catch (Exception e) {
            LOG.error("addScheduledTask failed, e=", e);
            throw e;
        }
    }

    public MigrateMailRespContent addMail(HmailApiOperator op, MessageMetaInfo metaInfo,
            String originMid, InputStream is) throws Exception {
        RPCRequest req = new RPCRequest(RPCNameContants.SERVICE_NAME_MIGRATE,
                RPCNameContants.MIGRATE_METHOD_ADD_MAIL);
        
        // Wrapping the request lets it be sent as several segments, with the silent and finish
        // flags set for each one.
        RPCMultiSegmentRequest multiReq = RPCMultiSegmentRequest.wrap(req);
        multiReq.setUserForPrivilege(op.getUid());
        
        MigrateMailReqParam pm = new MigrateMailReqParam();
        multiReq.setRequestParam(pm);

        pm.setOriginMailUniqueId(originMid);
        pm.setMetaInfo(metaInfo);
        
        // The read buffer matches UploadStream's 16384-byte buffer. A full read of 16384 bytes
        // therefore takes the direct-send path in UploadStream.write, while shorter reads are
        // buffered.
        byte[] data = new byte[16384];
        RPCSynchCaller rpcCaller = getRpcCaller();
        SocketCachedConnection socket = null;
        // The socket is borrowed outside the try, so a failed borrow skips both the close in the
        // catch and the return in finally.
        socket = rpcCaller.borrowSocket(rpcCaller.getDefaultServerAddress());
        try {
            // The first segment carries only the parameters; it is marked silent and unfinished,
            // and its return value is not used.
            multiReq.setSilent(true);
            multiReq.setFinish(false);
            rpcCaller.callRequest(multiReq, socket);            
            // The parameter is cleared so that later segments carry only binary data and not the
            // parameters again.
            multiReq.setRequestParam(null);
            
            OutputStream out = new UploadStream(multiReq, socket);

            int count = -1;
            try {
                while ((count = is.read(data)) != -1) {
                    out.write(data, 0, count);
                }
            } finally {
                // Both streams are closed even if reading fails, and closing out sends whatever is
                // still buffered as one more segment before the final one.
                IoUtils.close(is);
                IoUtils.close(out);
            }

            // 发送最后一个包，取回信件上传结果
            multiReq.setSilent(false);
            multiReq.setFinish(true);
            // The binary data is cleared so the last body chunk, which UploadStream has already
            // sent, does not travel again with the finishing segment.
            multiReq.setBinaryData(null);
            RPCResponse resp = rpcCaller.callRequest(multiReq, socket);

            // An unsuccessful reply becomes an IOException, which the catch below logs before
            // closing the socket.
            if (!resp.isSuccess()) {
                throw new IOException("upload mail rpc failed");
            }
            MigrateMailRespContent ct = (MigrateMailRespContent)resp.getResponseContent();
            return ct;
        } catch (Exception e) {
            LOG.error("upload mail data failed", e);
            // On any failure the socket is closed, and it is still handed back to the caller in
            // finally.
            socket.close();
            throw e;
        } finally {
            rpcCaller.returnSocket(socket);
        }
    }

    /**
     * An OutputStream that turns written bytes into silent, unfinished segments of one request on
     * one connection. Small writes are collected in a 16384-byte buffer and sent when it fills or
     * when the stream is flushed or closed.
     */
    public static class UploadStream extends OutputStream {
        /**
         * Holds bytes not yet sent; it is written in put mode and flipped only inside flushBuffer.
         */
        ByteBuffer bb = ByteBuffer.allocate(16384);
        final RPCRequest rpcRequest;
        final SocketCachedConnection connection;

        /**
         * True while the buffer holds unsent bytes, and flush, close and flushBuffer send only
         * then.
         */
        boolean writeable = false;

        /**
         * Counts every byte passed in, whether buffered or sent directly, for the debug line
         * logged at close.
         */
        int realSendSize;

        UploadStream(RPCRequest rpcRequest, SocketCachedConnection connection) {
            this.rpcRequest = rpcRequest;
            this.connection = connection;
        }

        @Override
        public void write(int b) throws IOException {
            // A full buffer is sent before this byte is stored, so no byte is lost.
            if (!bb.hasRemaining()) {
                flushBuffer();
            }
            bb.put((byte) b);
            writeable = true;
            realSendSize++;
        }

        @Override
        public void flush() throws IOException {
            if (writeable) {
                flushBuffer();
            }
            super.flush();
        }

        @Override
        public void close() throws IOException {
            if (writeable) {
                flushBuffer();
            }
            super.close();
            LOG.debug("UploadStream send completed,request={},realSendSize={}",
                    rpcRequest.toString(), realSendSize);
        }

        /**
         * Sends the buffered bytes as one segment by flipping, sending and then clearing the
         * buffer. On failure the buffer is also cleared and the error is rethrown as an
         * IOException, so those bytes are dropped.
         */
        private void flushBuffer() throws IOException {
            if (writeable) {
                rpcRequest.setSilent(true);
                rpcRequest.setFinish(false);
                bb.flip();
                rpcRequest.setBinaryData(bb);
                try {
                    long start = System.currentTimeMillis();
                    getRpcCaller().callRequest(rpcRequest, connection);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("write mail date success, optime={}",
                                (System.currentTimeMillis() - start));
                    }
                } catch (Exception e) {
                    LOG.error("upload mail failed, e=", e);
                    bb.clear();
                    throw new IOException("upload fail");
                }
                writeable = false;
                bb.clear();
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            realSendSize += len;
            // A write of at least the buffer's capacity bypasses the buffer. Any buffered bytes
            // are sent first to keep the order, and then the caller's range is wrapped and sent as
            // its own segment. For example, a 16384-byte write with 100 bytes pending sends 100
            // bytes, then 16384.
            if (len >= bb.capacity()) {
                // 缓存装不下了
                flushBuffer();
                // 直接写出去
                rpcRequest.setSilent(true);
                rpcRequest.setFinish(false);
                rpcRequest.setBinaryData(ByteBuffer.wrap(b, off, len));
                try {
                    long start = System.currentTimeMillis();
                    getRpcCaller().callRequest(rpcRequest, connection);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("write mail date success, optime={}",
                                (System.currentTimeMillis() - start));
                    }
                } catch (Exception e) {
                    LOG.error("upload mail failed, e=", e);
                    bb.clear();
                    throw new IOException("upload fail");
                }
            } else {
                // A smaller write that does not fit flushes the buffer first, so a write is never
                // split. For example, 10000 buffered bytes plus an 8000-byte write sends the 10000
                // and buffers the 8000.
                if (len > bb.remaining()) {
                    flushBuffer();
                }
                bb.put(b, off, len);
                writeable = true;
            }
        }

    }

    /**
     * Returns the metadata of migrated messages selected by the caller's parameter, and the RPC
     * method name is passed as a literal here.
     */
    public List<MessageMetaInfo> listMessages(HmailApiOperator op, ListMigratedMessagesReqParam pm)
            throws Exception {
        
        RPCRequest req = new RPCRequest(RPCNameContants.SERVICE_NAME_MIGRATE, "listMigratedMessages");

        req.setUserForPrivilege(op.getUid());
        req.setRequestParam(pm);

        try {
            RPCResponse resp = execute(req);
            ListMigratedMessagesRespContent ct = (ListMigratedMessagesRespContent)resp.getResponseContent();
            // A null content or a null list is returned as an empty list.
            if (ct != null && ct.getMessageMetaInfos() != null) {
                return ct.getMessageMetaInfos();
            } else {
                return new ArrayList<MessageMetaInfo>(0);
            }
            
        } catch (Exception e) {
            LOG.error("addScheduledTask failed, e=", e);
            throw e;
        }
    }
}
