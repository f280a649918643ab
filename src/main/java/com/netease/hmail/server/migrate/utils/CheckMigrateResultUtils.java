/*
 * A command-line check that logs one kind of migrated user data from both the CM side and the HM
 * store, so the two can be compared in the log. main initializes a servlet from a mock config and
 * initializes ServiceFactory. It then logs in to CM as the account's ".move" user, getting a
 * caller bound to that session, and runs one check: "signature", "folder" or "tag". Each check
 * first fetches and logs the CM data through the caller. For signatures and folders, when CM
 * returns data, it then reads and logs the matching HM records for the plain account. Results
 * appear only as log lines.
 */
package com.netease.hmail.server.migrate.utils;

import cn.coremail.wmsvr.ExecutionContext;

import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.Signature;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetAllFoldersRequest;
import com.netease.hmail.server.migrate.cm.CMGetFoldersResponse;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesResponse;
import com.netease.hmail.server.migrate.cm.CMListMessageRequest;
import com.netease.hmail.server.migrate.cm.CMListMessageResponse;
import com.netease.hmail.server.migrate.cm.CMListTagsRequest;
import com.netease.hmail.server.migrate.cm.CMListTagsResponse;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.CMUserLoginRequest;
import com.netease.hmail.server.migrate.cm.data.CMDataFolderInfo;
import com.netease.hmail.server.migrate.cm.data.CMDataSignature;
import com.netease.hmail.server.migrate.cm.data.CMMessageTag;
import com.tebie.cmapp.ajxvr.AJServlet;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;

public class CheckMigrateResultUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CheckMigrateResultUtils.class);
    DomainUtils domainUtils = new DomainUtils();

    /**
     * Dispatches on the exact, case-sensitive item name and logs unknown items. Any exception from
     * a check is caught and logged here, so main still reaches System.exit(0).
     */
    private void checkMigrateResult(String checkItem, String uid, CMApiFuncCaller apiCaller) throws IOException, InterruptedException  {
        LOG.info("[CHECK_START] check {} for account {}.", checkItem, uid);

        try {
            if (checkItem.equals("signature")) {
                this.getSignatures(uid, apiCaller);
            } else if (checkItem.equals("folder")) {
                this.getFolders(uid, apiCaller);
            } else if (checkItem.equals("tag")) {
                this.getTags(uid, apiCaller);
            } else {
                LOG.error("[CHECK_EXCEPTION] check item {} not support.", checkItem);
            }
        } catch (Exception e) {
            LOG.error("[CHECK_EXCEPTION] check error on account {}, exception", uid, e);
        }
    }

    private void getSignatures(String uid, CMApiFuncCaller apiCaller) throws Exception, DaoException {
        // The CM id is the uid with ".move" appended, e.g. "u1" becomes "u1.move". Here it is used
        // only in log messages; the request acts on the session held by apiCaller.
        String cmuid = uid + ".move";

        CMGetUserSignaturesRequest usRequest = new CMGetUserSignaturesRequest();
        usRequest.setFilterHtml(false);
        CMGetUserSignaturesResponse usResponse = new CMGetUserSignaturesResponse();
        apiCaller.callFunc(usRequest, usResponse);
        // A null list ends the check before HM is queried, while an empty list still goes on to
        // HM.
        if (usResponse.getSignList() == null) {
            LOG.info("get nothing from CM for account {}.", cmuid);
            return;
        } else {
            LOG.info("get CM signature for account {}.", cmuid);
            for (CMDataSignature cmSign : usResponse.getSignList()) {
                LOG.info("name: {}, isDefault: {}, isHtml: {}, content: {}.", cmSign.getName(), cmSign.isDefault(), cmSign.isHtml(), cmSign.getContent());
            }
        }

        AccountServiceImpl accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
        // The HM lookup uses the plain uid, not the ".move" id; a failure here is logged by
        // checkMigrateResult.
        Account acc = accountSrv.getAccount(uid);
        List<Signature> sigsInHM = accountSrv.getSignatures(acc.getId());
        LOG.info("get HM signature for account {}.", uid);
        for (Signature sig : sigsInHM) {
            LOG.info("name: {}, isHtml: {}, content: {}.", sig.getName(), sig.isHtml(), sig.getContent());
        }
    }

    private void getFolders(String uid, CMApiFuncCaller apiCaller) throws Exception, DaoException {
        String cmuid = uid + ".move";

        CMGetAllFoldersRequest request = new CMGetAllFoldersRequest();
        // Asks for per-folder statistics but not thread data.
        request.setStats(true);
        request.setThreads(false);
        CMGetFoldersResponse response = new CMGetFoldersResponse();
        apiCaller.callFunc(request, response);

        List<CMDataFolderInfo> folderList = response.getFolderList();
        // HM is read only when CM returned at least one folder.
        if (folderList != null && folderList.size() != 0) {
            LOG.info("[getFolders] get {} CM folders for account {}.", folderList.size(), cmuid);
            for (CMDataFolderInfo info : folderList) {
                // subFolderSize is the size of each CM entry's own sub-folder list.
                LOG.info("[getFolders] folder_name={}, folder_id={}, isSys={}, isPop3={}, subFolderSize={}",
                        info.getFolderName(), info.getFolderId(), info.getFlags().isSystem(),
                        info.getFlags().isPop3(), info.getSubFolderList().size());
            }
        } else {
            LOG.info("[getFolders] get nothing from CM for account {}.", cmuid);
            return;
        }


        AccountServiceImpl accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
        MailboxServiceImpl mbSrv = (MailboxServiceImpl) ServiceFactory.getMailboxService();
        Account acc = accountSrv.getAccount(uid);
        // The map is keyed by integer, and only its values are logged.
        Map<Integer, Folder> folders = mbSrv.getAllFolder(acc.getId());
        if (folders == null || folders.size() == 0) {
            LOG.info("[getFolders] get nothing from HM for account {}.", uid);
            return;
        }

        LOG.info("[getFolders] get {} HM folders for account {}.", folders.size(), uid);
        for (Folder folder : folders.values()) {
            // The HM isEnableSubscribe flag is logged under the label isImap.
            LOG.info("[getFolders] folder_name={}, folder_id={}, isPop3={}, isImap={}",
                    folder.getName(), folder.getFolderId(),
                    folder.isEnablePop3(), folder.isEnableSubscribe());
        }
    }


    private void getTags(String uid, CMApiFuncCaller apiCaller) throws Exception, DaoException {
        String cmuid = uid + ".move";

        CMListTagsRequest request = new CMListTagsRequest();
        request.setStats(false);
        request.setThreads(false);

        CMListTagsResponse response = new CMListTagsResponse();
        apiCaller.callFunc(request, response);

        // Each tag arrives as a positional list: name, attribute map, message count, message size,
        // thread count.
        List<List> tagList  = response.getTags();
        if (tagList == null || tagList.isEmpty()) {
            LOG.info("[getTags] get nothing user define tags from cm");
            return;
        }
        List<CMMessageTag> cmTags = new ArrayList<CMMessageTag>();

        // Fields are filled by index, so a shorter list leaves the later fields unset and elements
        // past index 4 are ignored. For example, ["Work", {color=3, show=1}, 12] sets the name
        // Work, color 3, shown, and a message count of 12.
        for(List listObj : tagList){
            CMMessageTag tag = new CMMessageTag();
            for(int i=0; i<listObj.size(); i++){
                switch (i){
                    case 0:
                        tag.setName((String) listObj.get(i));
                        break;
                    case 1:
                        @SuppressWarnings("unchecked")
                        Map<String,Integer> attr = (Map<String,Integer>) listObj.get(i);
                        if(attr.containsKey("color")){
                            tag.setColor(attr.get("color"));
                        }
                        if(attr.containsKey("show")){
                            // A show value other than 0 or 1 leaves show unset.
                            int show = attr.get("show");
                            if(show == 1){
                                tag.setShow(true);
                            }else if(show == 0){
                                tag.setShow(false);
                            }
                        }
                        break;
                    case 2:
                        tag.setMessageCount((Integer)listObj.get(i));
                        break;
                    case 3:
                        tag.setMessageSize((Long)listObj.get(i));
                        break;
                    case 4:
                        tag.setThreadCount((Integer)listObj.get(i));
                    default:
                        break;
                }
            }
            cmTags.add(tag);
        }

        LOG.info("[getTags] get {} CM tags for account {}.", cmTags.size(), cmuid);
        for(CMMessageTag tag : cmTags) {
            LOG.info("[getTags] id={}, name={}, color={}, show={}, message_count={}, thread_count={}",
                    tag.getId(), tag.getName(), tag.getColor(), tag.getShow(), tag.getMessageCount(), tag.getThreadCount());

            // For each tag, lists the CM messages carrying that tag name, oldest received first,
            // and logs how many came back beside the reported message_count. A null list is logged
            // as "0".
            CMListMessageRequest request_lm = new CMListMessageRequest();
            request_lm.setOrder("receivedDate");
            request_lm.setDesc(false);
            request_lm.setTagList(Collections.singletonList(tag.getName()));
            CMListMessageResponse response_lm = new CMListMessageResponse();
            apiCaller.callFunc(request_lm, response_lm);
            List<Map> mailList = response_lm.getMailList();
            LOG.info("[getTags] recheck tag {} message_count={}", tag.getName(), (mailList == null? "0":mailList.size()));
        }
    }
    
    /**
     * Logs in as uid plus ".move", passing that id both as the request's uid parameter and as
     * authenticatedUid in the call properties. A result code other than S_OK, compared ignoring
     * case, is thrown as an IOException carrying the code. On success, the session id from the
     * result map is wrapped in the caller that the checks use.
     */
    private static CMApiFuncCaller doCoremailLogin(String uid, CMServiceProvider cmProvider)
            throws Exception, IOException {
        String cmUid = uid + ".move";
        MockHttpServletRequest request = new MockHttpServletRequest();
        try {
            request.setParameter("uid", cmUid);
            CMUserLoginRequest login = new CMUserLoginRequest();
            login.setPassword("fake pwd");
            login.setForceIPCheck(false);
            login.setForceCookieCheck(false);
            login.setReturnMainURL(false);

            Map<String, Object> properties = new HashMap<>();
            properties.put("authenticatedUid", cmUid);

            // getCurrentContext reads the context that initContext set up, so this call must come
            // first.
            cmProvider.initContext(null, null, request, null);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            context.callFunc(login.getFuncName(), login.toApiParam(), properties);
            String code = context.getResultCode();
            if (!"S_OK".equalsIgnoreCase(code)) {
                throw new IOException(code);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> varMap = (Map<String, Object>) context.getResultVar();
            String sid = (String) varMap.get("sid");
            return new CMApiFuncCaller(sid, cmProvider);
        } finally {
            // The context is released on both success and failure; the returned caller keeps only
            // the sid and the provider.
            CMServiceProvider.releaseContext();
        }
    }

    /**
     * args[0] is the check item and args[1] the account uid. With fewer arguments the index error
     * is caught and logged, and main returns without System.exit.
     */
    public static void main(String[] args) {
        try {
            ServletConfig servletConfig = new MockServletConfig();
            // The service name attribute is set before init, so it is already present when the
            // servlet initializes.
            servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate");
            AJServlet ajServlet = new AJServlet();
            try {
                ajServlet.init(servletConfig);
            } catch (Exception ex) {
                // An init failure is printed and ends the run.
                System.err.println(ex.toString());
                throw ex;
            }
            CMServiceProvider cmProvider = new CMProviderWithServlet(ajServlet);
            // Must run before the checks, which fetch the HM account and mailbox services from
            // ServiceFactory.
            ServiceFactory.initialize();

            CheckMigrateResultUtils util = new CheckMigrateResultUtils();

            String checkItem = args[0];
            String checkAccount = args[1];

            CMApiFuncCaller apiCaller = doCoremailLogin(checkAccount, cmProvider);
            util.checkMigrateResult(checkItem, checkAccount, apiCaller);

            // Exits only on the success path; if an exception is thrown, it is logged and main
            // simply returns.
            System.exit(0);
        } catch (Exception e) {
            LOG.error("{}", e);
        }
    }
}
