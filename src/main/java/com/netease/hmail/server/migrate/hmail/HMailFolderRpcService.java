/*
 * Reads and creates mail folders for one operator through the folder RPC service, tagging each
 * request with the operator's uid. getAllFolders asks for the full folder list of the operator's
 * own account. createFolder sends a single FolderInfo and returns the id found in the first
 * element of the reply list. Errors are logged and rethrown to the caller.
 */
package com.netease.hmail.server.migrate.hmail;

import com.netease.hmail.session.rpc.RPCNameContants;
import com.netease.hmail.session.rpc.busi.ListResponseContent;
import com.netease.hmail.session.rpc.busi.folder.FolderInfo;
import com.netease.hmail.session.rpc.busi.folder.FolderRequestParam;
import com.netease.hmail.session.rpc.busi.folder.GetFoldersRequestParam;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMailFolderRpcService extends HMailRpcService {
    private static final Logger LOG = LoggerFactory.getLogger(HMailFolderRpcService.class);
    public List<FolderInfo> getAllFolders(HmailApiOperator op) throws Exception {
  
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_FOLDER,
                RPCNameContants.FOLDER_METHOD_GET_ALL);
        request.setUserForPrivilege(op.getUid());
        
        GetFoldersRequestParam pm = new GetFoldersRequestParam();
        pm.setFlush(true);
        // The account name is set to the operator's uid, so the listing is for the same user the
        // privilege check runs as.
        pm.setAccountName(op.getUid());
        pm.setStats(false);
        
        request.setRequestParam(pm);
        try {
            RPCResponse resp = execute(request);
            
            @SuppressWarnings("unchecked")
            ListResponseContent<FolderInfo> ct = (ListResponseContent<FolderInfo>)resp
                    .getResponseContent();
            // Unlike the agent service, a null item list is returned as is, so callers must handle
            // null.
            return ct.getItems();
        } catch (Exception e) {
            LOG.error("getAllFolders failed, e=", e);
            throw e;
        }
    }

    //返回新建的folderId
    public Integer createFolder(HmailApiOperator op, String fileName,int parentId) throws Exception {
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_FOLDER,
                RPCNameContants.FOLDER_METHOD_CREATE);
        request.setUserForPrivilege(op.getUid());
        
        FolderRequestParam pm = new FolderRequestParam();
        // Although the request takes a list, exactly one folder is sent, with parentId naming the
        // folder it is created under. That is why the first item of the reply is taken as the new
        // folder's id.
        List<FolderInfo> infoList = new ArrayList<FolderInfo>(1);
        FolderInfo info = new FolderInfo();
        info.setName(fileName);
        info.setParent(parentId);
        infoList.add(info);
        pm.setFolderInfos(infoList);
        request.setRequestParam(pm);
        try {
            RPCResponse resp = execute(request);
            
            @SuppressWarnings("unchecked")
            ListResponseContent<Integer> ct = (ListResponseContent<Integer>)resp
                    .getResponseContent();
            // If the reply list is empty, get(0) throws; the catch below logs that exception and
            // rethrows it.
            return ct.getItems().get(0);            
        } catch (Exception e) {
            // The log line names both the folder and the user, so a failed create can be traced to
            // one account.
            LOG.error("createFolder failed, foldername:" + fileName + ", user:" + op.getUid(), e);
            throw e;
        }      
      
    }

}
