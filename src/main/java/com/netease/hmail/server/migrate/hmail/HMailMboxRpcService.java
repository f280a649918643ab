/*
 * Offers a full-text message search and a folder create on behalf of an operator. searchMessages
 * sends the session id together with the uid and searches the keyword across five fields with
 * recursion on. It returns the unique ids of the matching messages. createFolder works like the
 * one in HMailFolderRpcService: it creates one folder under a parent and takes the id from the
 * first reply item. Failures are logged and rethrown.
 */
package com.netease.hmail.server.migrate.hmail;

import com.netease.hmail.session.rpc.RPCNameContants;
import com.netease.hmail.session.rpc.busi.ListResponseContent;
import com.netease.hmail.session.rpc.busi.folder.FolderInfo;
import com.netease.hmail.session.rpc.busi.folder.FolderRequestParam;
import com.netease.hmail.session.rpc.busi.mbox.SearchMessagesReqParam;
import com.netease.hmail.session.rpc.busi.mbox.SearchMessagesRespContent;
import com.netease.hmail.session.rpc.impl.RPCRequest;
import com.netease.hmail.session.rpc.impl.RPCResponse;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMailMboxRpcService extends HMailRpcService {
    private static final Logger LOG = LoggerFactory.getLogger(HMailMboxRpcService.class);
    public List<String> searchMessages(HmailApiOperator op, String keyWord) throws Exception {
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_MBOX,
                RPCNameContants.MBOX_SEARCH_MESSAGES);
        
        request.setUserForPrivilege(op.getUid());
        // The sid copied from the login response is sent with this request, in addition to the uid
        // used for privileges.
        request.setSid(op.getSid());
        
        SearchMessagesReqParam searchMessagesRequestParam = new SearchMessagesReqParam();
        
        searchMessagesRequestParam.setPattern(keyWord);
        // Full-text matching is switched on, and the keyword pattern is matched against the five
        // field names set just below.
        searchMessagesRequestParam.setFtsExt(true);
        List<String> asList = new ArrayList<String>();
        asList.add("from");
        asList.add("to");
        asList.add("subj");
        asList.add("cont");
        asList.add("aname");
        searchMessagesRequestParam.setFtsFields(asList);
        
        List<String> groupings = new ArrayList<String>();
        groupings.add("fromAddress");
        groupings.add("fid");
        groupings.add("sentDate");
        groupings.add("flags.attached");
        groupings.add("flags.read");
        searchMessagesRequestParam.setRecursive(true);
        
        request.setRequestParam(searchMessagesRequestParam);
        
        try {
            RPCResponse resp = execute(request);
            
            // The content is cast to the search response type without a null check.
            SearchMessagesRespContent ct = (SearchMessagesRespContent)resp
                    .getResponseContent();
            // The result is the list of mail unique ids from the response, returned as the
            // response holds it, with no null-to-empty conversion.
            return ct.getMailUniqueIds();
        } catch (Exception e) {
            LOG.error("getAllFolders failed, e=", e);
            throw e;
        }
    }
    
    public Integer createFolder(HmailApiOperator op, String fileName,int parentId) throws Exception {
        RPCRequest request = new RPCRequest(RPCNameContants.SERVICE_NAME_FOLDER,
                RPCNameContants.FOLDER_METHOD_CREATE);
        request.setUserForPrivilege(op.getUid());
        
        FolderRequestParam pm = new FolderRequestParam();
        // A single FolderInfo goes into the list, so the first item of the reply is that folder's
        // id. An empty reply list makes get(0) throw, and that exception is logged and rethrown.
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
            return ct.getItems().get(0);            
        } catch (Exception e) {
            LOG.error("createFolder failed, e=", e);
            throw e;
        }      
      
    }
    
}
