/*
 * Opens a session for a user without a password. It sends a login request with auth type NOPASS
 * and an empty password through the misc RPC service. The user, the IP and the returned session
 * data are packed into an HmailApiOperator, which the other RPC services take as their first
 * argument.
 */
package com.netease.hmail.server.migrate.hmail;

import com.netease.hmail.session.rpc.RPCNameContants;
import com.netease.hmail.session.rpc.busi.misc.LoginReqParam;
import com.netease.hmail.session.rpc.busi.misc.LoginRespContent;
import com.netease.hmail.session.rpc.busi.misc.SessionDetail;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMailLoginService extends HMailRpcService {
    private static final Logger LOG = LoggerFactory.getLogger(HMailLoginService.class);

    public HmailApiOperator loginWithoutAuth(String uid, String userIp) throws Exception {
        RPCRequest rpcRequest = new RPCRequest(
                RPCNameContants.SERVICE_NAME_MISC, RPCNameContants.MISC_METHOD_LOGIN);
        
        LoginReqParam pm = new LoginReqParam();
        
        rpcRequest.setRequestParam(pm);
        pm.setAuthType("NOPASS");
        pm.setUid(uid);
        pm.setPassword("");
        pm.setUserIp(userIp);
        // The session detail read below supplies the account, rule and mailbox ids that are copied
        // into the operator.
        pm.setNeedDetail(true);
        
        HmailApiOperator op = new HmailApiOperator();

        try {
            RPCResponse resp = execute(rpcRequest);
            
            // The uid and IP are set as soon as execute returns, whether or not the login reports
            // success.
            op.setUid(uid);
            op.setUserIp(userIp);
            
            // If the call returns without success, the operator still carries the uid and IP but
            // no sid, cookie or ids, and it is returned without an exception.
            if (resp.isSuccess()) {
                LoginRespContent ct = (LoginRespContent)resp.getResponseContent();
                op.setSid(ct.getSid());
                op.setCookie(ct.getCookie());
                SessionDetail sd = ct.getSessionDetail();
                op.setAccountId(sd.getAccountId());
                op.setRuleId(sd.getRuleId());
                op.setMailBoxId(sd.getMailboxId());
            }          
        } catch (Exception e) {
            LOG.error("login without auth failed, e=", e);
            throw e;
        }  
        
        return op;
    }
}
