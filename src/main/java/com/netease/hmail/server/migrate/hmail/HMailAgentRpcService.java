/*
 * Wraps the agent RPC service for one operator. Each method builds an RPCRequest naming the agent
 * service and one of its methods, and tags it with the operator's uid for privilege checks. It
 * then attaches a request parameter and sends it through the inherited execute. Create and update
 * send the caller's AgentAccountInfo list, while get sends an empty GetAgentAccountsReqParam. Any
 * exception is logged and rethrown unchanged, so callers see the original type.
 */
package com.netease.hmail.server.migrate.hmail;

import com.netease.hmail.session.rpc.RPCNameContants;
import com.netease.hmail.session.rpc.busi.ListResponseContent;
import com.netease.hmail.session.rpc.busi.agent.AgentAccountInfo;
import com.netease.hmail.session.rpc.busi.agent.AgentAccountReqParam;
import com.netease.hmail.session.rpc.busi.agent.GetAgentAccountsReqParam;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMailAgentRpcService extends HMailRpcService {
    private static final Logger LOG = LoggerFactory.getLogger(HMailAgentRpcService.class);
    
    public List<Long> createAgentAccounts(HmailApiOperator op,
            List<AgentAccountInfo> infos) throws Exception {
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_AGENT,
                RPCNameContants.AGENT_METHOD_CREATE);
        // The uid comes from the operator that HMailLoginService.loginWithoutAuth fills in, and it
        // decides whose privileges the call runs under.
        request.setUserForPrivilege(op.getUid());
        
        AgentAccountReqParam pm = new AgentAccountReqParam();
        pm.setItems(infos);
        request.setRequestParam(pm);
        try {
            RPCResponse resp = execute(request);
            
            // The cast is unchecked because of generic erasure; an element that is not a Long
            // would only fail when a caller reads it.
            @SuppressWarnings("unchecked")
            ListResponseContent<Long> ct = (ListResponseContent<Long>)resp
                    .getResponseContent();
            // A null item list is turned into an empty one, so callers can iterate without a null
            // check; a reply with no created ids yields a list of size 0.
            if (ct.getItems() != null) {
                return ct.getItems();
            } else {
                return new ArrayList<Long>(0);
            }
        } catch (Exception e) {
            LOG.error("createAgentAccounts failed, e=", e);
            throw e;
        }
      
    }

    /**
     * Lists the operator's agent accounts; the request parameter carries no fields of its own
     * here.
     */
    public List<AgentAccountInfo> getPopAccounts(HmailApiOperator op) throws Exception {
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_AGENT,
                RPCNameContants.AGENT_METHOD_GET);
        request.setUserForPrivilege(op.getUid());
        
        GetAgentAccountsReqParam pm = new GetAgentAccountsReqParam();
        request.setRequestParam(pm);
        try {
            RPCResponse resp = execute(request);
            
            @SuppressWarnings("unchecked")
            ListResponseContent<AgentAccountInfo> ct = (ListResponseContent<AgentAccountInfo>)resp
                    .getResponseContent();
            // This follows the same null-to-empty rule as createAgentAccounts.
            if (ct.getItems() != null) {
                return ct.getItems();
            } else {
                return new ArrayList<AgentAccountInfo>(0);
            }
        } catch (Exception e) {
            LOG.error("getPopAccounts failed, e=", e);
            throw e;
        }
    }

    public void updatePopAccounts(HmailApiOperator op,
            List<AgentAccountInfo> infos) throws Exception {
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_AGENT,
                RPCNameContants.AGENT_METHOD_UPDATE);
        request.setUserForPrivilege(op.getUid());
        
        AgentAccountReqParam pm = new AgentAccountReqParam();
        pm.setItems(infos);
        request.setRequestParam(pm);
        try {
            // The response is not inspected, so in this method a failure shows up only as an
            // exception from execute.
            execute(request);            
        } catch (Exception e) {
            LOG.error("updatePopAccounts failed, e=", e);
            throw e;
        }
    }
}
