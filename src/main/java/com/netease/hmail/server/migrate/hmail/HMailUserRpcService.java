/*
 * Wraps the user and misc services of the HMail RPC layer for migration: each method builds an
 * RPCRequest naming a service and method, attaches a parameter object, runs it through the
 * inherited execute call and casts the response content. Calls are made on behalf of one mailbox,
 * set with setUserForPrivilege from the account name or the operator's uid. login and getUser each
 * return a new HmailApiOperator: login fills uid and sid, and getUser fills uid, accountId and
 * mailBoxId. The signature, attribute and history methods read only the operator's uid. Failures
 * are logged and rethrown.
 */
package com.netease.hmail.server.migrate.hmail;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.dao.account.enums.AccountType;
import com.netease.hmail.session.rpc.RPCNameContants;
import com.netease.hmail.session.rpc.busi.ListResponseContent;
import com.netease.hmail.session.rpc.busi.misc.LoginReqParam;
import com.netease.hmail.session.rpc.busi.misc.LoginRespContent;
import com.netease.hmail.session.rpc.busi.user.AccountInfo;
import com.netease.hmail.session.rpc.busi.user.GetAccountReqParam;
import com.netease.hmail.session.rpc.busi.user.ListMailOpHistoryReqParam;
import com.netease.hmail.session.rpc.busi.user.MailDeliveryHistoryRecord;
import com.netease.hmail.session.rpc.busi.user.MailHistoryRespContent;
import com.netease.hmail.session.rpc.busi.user.SetAttrsReqParam;
import com.netease.hmail.session.rpc.busi.user.SignatureItem;
import com.netease.hmail.session.rpc.busi.user.SignaturesReqParam;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMailUserRpcService extends HMailRpcService
{
	private static final Logger LOG = LoggerFactory.getLogger(HMailUserRpcService.class);

	public HMailUserRpcService()
	{

    }

    // 登录，获取操作sid
    public HmailApiOperator login(String acName) {
        RPCRequest request = new RPCRequest(
                RPCNameContants.SERVICE_NAME_MISC,
                RPCNameContants.MISC_METHOD_LOGIN);
        request.setUserForPrivilege(acName);
        LoginReqParam pm = new LoginReqParam();
        request.setRequestParam(pm);
        pm.setAuthType("NOPASS");
        pm.setUid(acName);

        HmailApiOperator op = null;
        try{
            RPCResponse resp = this.execute(request);
            LoginRespContent loginRespContent = (LoginRespContent)resp.getResponseContent();
            op = new HmailApiOperator();
            op.setUid(acName);
            // The operator built here carries only uid and sid; accountId and mailBoxId are not
            // set by login.
            op.setSid(loginRespContent.getSid());
        } catch (Exception e) {
            LOG.error("login failed, e=", e);
            // The other methods rethrow the original exception, but login wraps every failure in
            // an unchecked IllegalStateException that carries the account name. This includes a
            // failed cast of the response.
            throw new IllegalStateException("login failed: " + acName, e);
        }
        return op;
    }

    // 获取用户信息 accountId mailBoxId
    public HmailApiOperator getUser(String acName) throws Exception {
        RPCRequest req = new RPCRequest(
                RPCNameContants.SERVICE_NAME_USER,
                RPCNameContants.USER_METHOD_GET);
        req.setUserForPrivilege(acName);
        GetAccountReqParam pm = new GetAccountReqParam();
        pm.setNameAtDomain(acName);
        // Basic info and name are requested because the checks below read the returned account's
        // name and type.
        pm.setReturnBasicInfo(true);
        pm.setReturnName(true);
        req.setRequestParam(pm);

        try{
            RPCResponse resp = this.execute(req);
            ListResponseContent<AccountInfo> ct = (ListResponseContent<AccountInfo>)resp.getResponseContent();
            // A null content or an empty item list is treated as an unknown account; when there
            // are several items, only the first is used.
            if(ct == null || ct.getItems() == null || ct.getItems().isEmpty()) {
                throw new IOException("get acctount failed: " + acName);
            }
            AccountInfo acinfo = ct.getItems().get(0);

            LOG.info("result={}", JSON.toJSONString(acinfo));

            int pos = acName.indexOf('@');
            if(!acinfo.getName().equalsIgnoreCase(acName.substring(0, pos))) {
                throw new IOException("name is not the same, acinfo.name=" + acinfo.getName()
                    + ", acname=" + acName);
            }

            // Only normal accounts pass; any other type value aborts with an IOException.
            if(acinfo.getType() != AccountType.NORMAL_ACCOUNT.getValue()) {
                throw new IOException("account type is not normail, type=" + acinfo.getType());
            }

            HmailApiOperator op = new HmailApiOperator();
            op.setUid(acName);
            op.setAccountId(acinfo.getId());
            // mailBoxId is taken from the account's mainAccountId, not from its id.
            op.setMailBoxId(acinfo.getMainAccountId());
            return op;

        } catch (Exception e) {
            LOG.error("getUser failed, e=", e);
            throw e;
        }
    }

    // 批量设置用户属性
    public void setAttrs(final HmailApiOperator op, final Map<String, Object> attrs) throws Exception {
        RPCRequest req = new RPCRequest(RPCNameContants.SERVICE_NAME_USER, RPCNameContants.USER_METHOD_SET_ATTRS);
        req.setUserForPrivilege(op.getUid());

        SetAttrsReqParam pm = new SetAttrsReqParam();
        // All attributes go in one request and the response is ignored, so success means only that
        // execute did not throw.
        pm.setAttrs(attrs);
        req.setRequestParam(pm);

        try {
            this.execute(req);
        } catch (Exception e) {
            LOG.error("setAttrs failed, e=", e);
            throw e;
        }
    }

    // 获取用户所有签名信息
    public List<SignatureItem> getAllSignatures(final HmailApiOperator op) throws Exception {
        RPCRequest req = new RPCRequest(RPCNameContants.SERVICE_NAME_USER, RPCNameContants.USER_METHOD_GET_SIGNATURES);
        req.setUserForPrivilege(op.getUid());

        SignaturesReqParam pm = new SignaturesReqParam();
        req.setRequestParam(pm);

        try {
            RPCResponse resp = this.execute(req);
            ListResponseContent<SignatureItem> ct = (ListResponseContent<SignatureItem>)resp.getResponseContent();
            // A missing item list yields a new empty list rather than null.
            if(ct.getItems() != null) {
                return ct.getItems();
            }
            return new ArrayList<SignatureItem>(0);
        } catch (Exception e) {
            LOG.error("getAllSignatures failed, e=", e);
            throw e;
        }
    }

    // 删除用户的所有签名
    public void destroyAllSignatures(final HmailApiOperator op) throws Exception {
        // Deletion takes two calls. The current signatures are fetched first to collect their
        // signIds, then one delete request is sent with those ids. When the fetch returns no item
        // list, no delete is sent.
        RPCRequest req = new RPCRequest(RPCNameContants.SERVICE_NAME_USER, RPCNameContants.USER_METHOD_GET_SIGNATURES);
        req.setUserForPrivilege(op.getUid());

        SignaturesReqParam pm = new SignaturesReqParam();
        req.setRequestParam(pm);

        try {
            RPCResponse resp = this.execute(req);
            ListResponseContent<SignatureItem> ct = (ListResponseContent<SignatureItem>)resp.getResponseContent();
            if(ct.getItems() != null) {
                List<Long> idList = new ArrayList<Long>(ct.getItems().size());
                for(SignatureItem item : ct.getItems())
                {
                    idList.add(item.getSignId());
                }
                // The delete uses a new request and a new parameter object, set to the same
                // privileged user as the fetch.
                req = new RPCRequest(RPCNameContants.SERVICE_NAME_USER, RPCNameContants.USER_METHOD_DELETE_SIGNATURES);
                req.setUserForPrivilege(op.getUid());
                pm = new SignaturesReqParam();
                pm.setSignIds(idList);
                req.setRequestParam(pm);
                this.execute(req);
            }
        } catch (Exception e) {
            LOG.error("getAllSignatures failed, e=", e);
            throw e;
        }
    }

    // 删除用户指定签名
    public void delSignatures(final HmailApiOperator op, final List<Long> idList) throws Exception {
        // A null or empty id list returns without any RPC call.
        if(idList == null || idList.isEmpty()) {
            return;
        }
        RPCRequest req = new RPCRequest(RPCNameContants.SERVICE_NAME_USER, RPCNameContants.USER_METHOD_DELETE_SIGNATURES);
        req.setUserForPrivilege(op.getUid());

        SignaturesReqParam pm = new SignaturesReqParam();
        pm.setSignIds(idList);
        req.setRequestParam(pm);

        try {
            this.execute(req);
        } catch (Exception e) {
            LOG.error("delSignatures failed, e=", e);
            throw e;
        }
    }

    // 创建用户指定签名
    public List<SignatureItem> createSignatures(final HmailApiOperator op, final List<SignatureItem> itemList) throws Exception {
        RPCRequest req = new RPCRequest(RPCNameContants.SERVICE_NAME_USER, RPCNameContants.USER_METHOD_CREATE_SIGNATURES);
        req.setUserForPrivilege(op.getUid());

        SignaturesReqParam pm = new SignaturesReqParam();
        pm.setSignatures(itemList);
        req.setRequestParam(pm);

        try {
            RPCResponse resp = this.execute(req);
            ListResponseContent<SignatureItem> ct = (ListResponseContent<SignatureItem>)resp.getResponseContent();
            // Returns the signatures as the service reports them after creation. The item list is
            // returned as is, so it is null when the response has none.
            return ct.getItems();
        } catch (Exception e) {
            LOG.error("createSignatures failed, e=", e);
            throw e;
        }
    }

    /**
     * Lists delivery history records for the operator's own mailbox, passing the uid both as the
     * privileged user and as the queried name. A null content or a null item list becomes an empty
     * list.
     */
    public List<MailDeliveryHistoryRecord> listDeliveryHistory(final HmailApiOperator op) throws Exception {
        RPCRequest request = new RPCRequest(
                RPCNameContants.SERVICE_NAME_USER,
                RPCNameContants.USER_METHOD_LIST_DELIVERY_HISTORY);
        request.setUserForPrivilege(op.getUid());
        ListMailOpHistoryReqParam pm = new ListMailOpHistoryReqParam();
        pm.setUserNameWithDomain(op.getUid());
        request.setRequestParam(pm);

        try{
            RPCResponse resp = this.execute(request);
            MailHistoryRespContent<MailDeliveryHistoryRecord> ct = (MailHistoryRespContent<MailDeliveryHistoryRecord>)resp.getResponseContent();
            if(ct == null || ct.getItems() == null) {
                return new ArrayList<MailDeliveryHistoryRecord>(0);
            }

            return ct.getItems();
        } catch (Exception e) {
            LOG.error("listDeliveryHistory failed, e=", e);
            throw e;
        }
    }
}
