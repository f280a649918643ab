/*
 * Wraps the personal address book RPC service for one operator. Each method builds an RPCRequest
 * for the PAB service, tags it with the operator's uid for privilege, attaches a typed request
 * parameter and sends it through the inherited execute, which throws when the response is not
 * successful. List results are read from a ListResponseContent, with an empty list as the fallback
 * when the content is absent. destroyAllContacts chains getAllContacts and deleteConacts to remove
 * every contact by id. Failures are logged and rethrown unchanged.
 */
package com.netease.hmail.server.migrate.hmail;

import com.netease.hmail.session.rpc.RPCNameContants;
import com.netease.hmail.session.rpc.busi.ListResponseContent;
import com.netease.hmail.session.rpc.busi.pab.CreateContactsReqParam;
import com.netease.hmail.session.rpc.busi.pab.DeleteContactsReqParam;
import com.netease.hmail.session.rpc.busi.pab.GetAllContactsReqParam;
import com.netease.hmail.session.rpc.busi.pab.GetAllGroupsReqParam;
import com.netease.hmail.session.rpc.busi.pab.GroupsReqParam;
import com.netease.hmail.session.rpc.busi.pab.PabContactInfo;
import com.netease.hmail.session.rpc.busi.pab.PabGroupInfo;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMailPabRpcService extends HMailRpcService {
    private static final Logger LOG = LoggerFactory
            .getLogger(HMailPabRpcService.class);
    
    /**
     * Returns the operator's groups, and an empty list rather than null when either the content or
     * its item list is missing, so callers can iterate directly.
     */
    public List<PabGroupInfo> getAllGroups(HmailApiOperator op) throws Exception{
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_PAB, RPCNameContants.PAB_METHOD_GET_ALL_GROUPS);
        request.setUserForPrivilege(op.getUid());
        GetAllGroupsReqParam pm = new GetAllGroupsReqParam();
        request.setRequestParam(pm);
        try {
            RPCResponse resp = this.execute(request);
            // Only the raw ListResponseContent type is checked by this cast; the element type is
            // not.
            ListResponseContent<PabGroupInfo> infos = 
                    (ListResponseContent<PabGroupInfo>) resp.getResponseContent();
            if (infos != null && infos.getItems() != null) {
                return infos.getItems();
            } else {
                return new ArrayList<>(0);
            }
        } catch (Exception e) {
            LOG.error("getAllGroups failed, e=", e);
            throw e;
        }
    }

    /**
     * Sends all given groups in one create call and returns the items the service reports back. A
     * null or empty input returns null without any RPC, unlike the empty list returned when the
     * response has no content.
     */
    public List<PabGroupInfo> createGroups(HmailApiOperator op, List<PabGroupInfo> groups) throws Exception{
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_PAB, RPCNameContants.PAB_METHOD_CREATE_GROUPS);
        request.setUserForPrivilege(op.getUid());
        GroupsReqParam pm = new GroupsReqParam();
        request.setRequestParam(pm);
        pm.setGroups(groups);
        try {
            RPCResponse resp = this.execute(request);
            ListResponseContent<PabGroupInfo> infos = 
                    (ListResponseContent<PabGroupInfo>) resp.getResponseContent();
            if (infos != null) {
                // Unlike getAllGroups, the item list itself is not null-checked, so this returns
                // null when the content exists without items.
                return infos.getItems();
            } else {
                return new ArrayList<>(0);
            }
        } catch (Exception e) {
            LOG.error("getAllGroups failed, e=", e);
            throw e;
        }
    }    
    
    /**
     * Fetches every contact of the operator in one call; as in createGroups, the result may be
     * null when the content carries no items, which destroyAllContacts tolerates.
     */
    public List<PabContactInfo> getAllContacts(HmailApiOperator op) throws Exception {
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_PAB, RPCNameContants.PAB_METHOD_GET_ALL);
        request.setUserForPrivilege(op.getUid());
        GetAllContactsReqParam pm = new GetAllContactsReqParam();
        request.setRequestParam(pm);
        try {
            RPCResponse resp = this.execute(request);
            ListResponseContent<PabContactInfo> infos = 
                    (ListResponseContent<PabContactInfo>) resp.getResponseContent();
            if (infos != null) {
                return infos.getItems();
            } else {
                return new ArrayList<>(0);
            }
        } catch (Exception e) {
            LOG.error("getAllContacts failed, e=", e);
            throw e;
        }
        
    }
    
    /**
     * Deletes contacts by id in a single call, and a null or empty id list returns without calling
     * the service. The response body is not read; only the success check inside execute decides
     * whether this throws.
     */
    public void deleteConacts(HmailApiOperator op, List<Long> idList) throws Exception {
        if (idList == null || idList.isEmpty()) {
            return;
        }
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_PAB, RPCNameContants.PAB_METHOD_DELETE);
        request.setUserForPrivilege(op.getUid());
        DeleteContactsReqParam pm = new DeleteContactsReqParam();
        request.setRequestParam(pm);
        pm.setItems(idList);
        try {
            this.execute(request);
        } catch (Exception e) {
            LOG.error("deleteConacts failed, e=", e);
            throw e;
        }
    }

    /**
     * Takes two round trips: list all contacts, collect their ids, then delete them, stopping
     * after the first call if the listing is null or empty. Example: contacts with ids 5, 8 and 9
     * produce one delete request for [5, 8, 9].
     */
    public void destroyAllContacts(HmailApiOperator op) throws Exception {
        List<PabContactInfo> contacts = getAllContacts(op);
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(contacts.size());
        for (PabContactInfo contact : contacts) {
            ids.add(contact.getId());
        }
        deleteConacts(op, ids);
        
    }
    
    /**
     * Bulk-creates contacts and returns the items from the response. Unlike createGroups there is
     * no empty check, so a null or empty list is still sent to the service.
     */
    public List<PabContactInfo> createContacts(HmailApiOperator op, List<PabContactInfo> contacts) throws Exception {
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_PAB, RPCNameContants.PAB_METHOD_CREATE);
        request.setUserForPrivilege(op.getUid());
        CreateContactsReqParam pm = new CreateContactsReqParam();
        request.setRequestParam(pm);
        pm.setContacts(contacts);
        // The conflict key and the two "ignore" actions are sent as request options; what they do
        // is decided by the service.
        pm.setConflictKeys(Collections.singletonList("EMAIL;PREF"));
        pm.setEmailExistsAction("ignore");
        pm.setOverflowAction("ignore");
        try {
            RPCResponse resp = this.execute(request);
            ListResponseContent<PabContactInfo> infos = 
                    (ListResponseContent<PabContactInfo>) resp.getResponseContent();
            if (infos != null) {
                return infos.getItems();
            } else {
                return new ArrayList<>(0);
            }
        } catch (Exception e) {
            LOG.error("createContacts failed, e=", e);
            throw e;
        }
    }   
}
