/*
 * Command-line tool that copies signatures or message tags again for accounts from Coremail into
 * the local mail store, or marks domains as migrated from Coremail. main sets up a mock servlet
 * configuration and an AJServlet to reach Coremail and initializes ServiceFactory. It then reads
 * an item, a scope and an object from the arguments to build lists of accounts or domains. For
 * each account it logs into Coremail as "<uid>.move" through doCoremailLogin and hands the
 * returned CMApiFuncCaller to reMigrate, which dispatches to reMigrateSignatures or reMigrateTags.
 * Those methods change local data through the account, mailbox, mail and tag services.
 */
package com.netease.hmail.server.migrate.utils;

import cn.coremail.wmsvr.ExecutionContext;

import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.DomainFlags;
import com.netease.hmail.dao.account.DomainServiceImpl;
import com.netease.hmail.dao.account.Signature;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.tag.Tag;
import com.netease.hmail.dao.tag.TagServiceImpl;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesResponse;
import com.netease.hmail.server.migrate.cm.CMListMessageRequest;
import com.netease.hmail.server.migrate.cm.CMListMessageResponse;
import com.netease.hmail.server.migrate.cm.CMListTagsRequest;
import com.netease.hmail.server.migrate.cm.CMListTagsResponse;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.CMUserLoginRequest;
import com.netease.hmail.server.migrate.cm.data.CMDataSignature;
import com.netease.hmail.server.migrate.cm.data.CMMessageTag;
import com.tebie.cmapp.ajxvr.AJServlet;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;

public class ReMigrateAccountUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ReMigrateAccountUtils.class);

    DomainUtils domainUtils = new DomainUtils();

    /**
     * Any exception from the chosen item is logged with the account and swallowed, so main moves
     * on to the next account.
     */
    private void reMigrate(String remigrateItem, String uid, CMApiFuncCaller apiCaller) throws IOException, InterruptedException {

        LOG.info("[REMIGRATE_START] remigrate {} for account {}.", remigrateItem, uid);
        try {
            if (remigrateItem.equals("signature")) {
                reMigrateSignatures(uid, apiCaller);
            } else if (remigrateItem.equals("tag")) {
                reMigrateTags(uid, apiCaller);
            } else {
                LOG.error("[REMIGRATE_EXCEPTION] check item {} not support.", remigrateItem);
            }
        } catch (Exception e) {
            LOG.error("[REMIGRATE_EXCEPTION] remigrating failed for account {}, exception", uid, e);
        }
        LOG.error("[REMIGRATE_END] remigrating finished for account {}", uid);
    }

    /**
     * Fetches the session's signatures with HTML kept, converts them, deletes every existing
     * signature of the account's main mailbox and creates the converted ones. A null list from
     * Coremail returns before anything is deleted. An empty list still deletes the existing
     * signatures and creates none.
     */
    private void reMigrateSignatures(String uid, CMApiFuncCaller apiCaller) throws Exception, DaoException {
        // cmuid is used only in log messages.
        String cmuid = uid + ".move";
        CMGetUserSignaturesRequest usRequest = new CMGetUserSignaturesRequest();
        usRequest.setFilterHtml(false);

        CMGetUserSignaturesResponse usResponse = new CMGetUserSignaturesResponse();
        apiCaller.callFunc(usRequest, usResponse);

        if (usResponse.getSignList() == null) {
            LOG.info("get nothing from CM for account {}.", cmuid);
            return;
        }

        // The local account is looked up by the plain uid, without the ".move" suffix used on the
        // Coremail side.
        AccountServiceImpl accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
        MailboxServiceImpl mbSrv = (MailboxServiceImpl) ServiceFactory.getMailboxService();
        Account account = accountSrv.getAccount(uid);
        
        Integer defaultIndex = null;
        List<CMDataSignature> cmSigList = usResponse.getSignList();	          
        List<Signature> signList = new ArrayList<Signature>(cmSigList.size());

        for (CMDataSignature cmSign : cmSigList) {
            LOG.info("name: {}, isDefault: {}, isHtml: {}, content: {}.",
                new Object[] { cmSign.getName(), cmSign.isDefault(), cmSign.isHtml(), cmSign.getContent() });
            Signature sign = new Signature();
            sign.setMailboxId(account.getMainAccountId());
            sign.setName(cmSign.getName());
            sign.setHtml(cmSign.isHtml());
            // Plain-text signatures are HTML-escaped and wrapped in pre, e.g. "a<b" becomes
            // "<pre>a&lt;b</pre>".
            if (cmSign.isHtml()) {
                sign.setContent(cmSign.getContent());
            } else {
                sign.setContent("<pre>" + StringEscapeUtils.escapeHtml4(cmSign.getContent()) + "</pre>");
            }
            // Only the first default signature is kept. Its position in the Coremail list lines up
            // with signList because both lists are built in the same order.
            if (defaultIndex == null && cmSign.isDefault()) {
            	defaultIndex = cmSigList.indexOf(cmSign);
            }
            signList.add(sign);
        }
        
        accountSrv.destroyAllSignatures(account.getMainAccountId());
                
        if (signList != null && !signList.isEmpty()){
        	// The returned list is read at defaultIndex to get the new id of the default
        	// signature, which is stored as the mailbox's signatureId setting.
        	signList = accountSrv.createSignatureForMigrate(account.getMainAccountId(), signList);
        	if (defaultIndex != null) {
        		Map<String,Object> map = new HashMap<String,Object>();
            	map.put("signatureId", signList.get(defaultIndex).getId());
            	mbSrv.updateMailSettings(account.getMainAccountId(), map); 
        	}
        }
    }
    
    /**
     * Reapplies Coremail tags to mails that were already migrated. It lists the user's tags, then
     * lists each tag's Coremail messages and marks every local mail whose original uid matches.
     * Local mails are loaded once up front, and tag ids come from the local account's existing
     * tags, matched by name.
     */
    private void reMigrateTags(String uid, CMApiFuncCaller apiCaller) throws Exception, DaoException {
        String cmuid = uid + ".move";

        CMListTagsRequest request = new CMListTagsRequest();
        request.setStats(false);
        request.setThreads(false);
        CMListTagsResponse response = new CMListTagsResponse();
        apiCaller.callFunc(request, response);

        // Each tag arrives as a positional list of name, attribute map, message count, message
        // size and thread count; later positions are ignored.
        @SuppressWarnings("unchecked")
        List<List> tagList = (List<List>) response.getTags();
        if (tagList == null || tagList.isEmpty()) {
            LOG.info("[reMigrateTags] get nothing user define tags from cm");
            return;
        }

        List<CMMessageTag> cmTags = new ArrayList<CMMessageTag>();
        for (List listObj : tagList) {
            CMMessageTag tag = new CMMessageTag();
            for (int i = 0; i < listObj.size(); i++) {
                switch (i) {
                case 0:
                    tag.setName((String) listObj.get(i));
                    break;
                case 1:
                    @SuppressWarnings("unchecked")
                    Map<String, Integer> attr = (Map<String, Integer>) listObj.get(i);
                    // "show" sets visibility only for 1 or 0; other values leave the tag's
                    // default.
                    if (attr.containsKey("color")) {
                        tag.setColor(attr.get("color"));
                    }
                    if (attr.containsKey("show")) {
                        int show = attr.get("show").intValue();
                        if (show == 1) {
                            tag.setShow(true);
                        } else if (show == 0) {
                            tag.setShow(false);
                        }
                    }
                    break;
                case 2:
                    tag.setMessageCount((Integer) listObj.get(i));
                    break;
                case 3:
                    tag.setMessageSize((Long) listObj.get(i));
                    break;
                case 4:
                    tag.setThreadCount((Integer) listObj.get(i));
                    break;
                default:
                    break;
                }
            }
            cmTags.add(tag);
        }

        LOG.info("[reMigrateTags] get {} CM tags for account {}.", cmTags.size(), cmuid);

        AccountServiceImpl accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
        MailServiceImpl mailSrv = (MailServiceImpl)ServiceFactory.getMailService();
        TagServiceImpl tagSrv = (TagServiceImpl) (Object) ServiceFactory.getTagService();
        Account hmAccount = accountSrv.getAccount(uid);
        // Maps local tag names to ids; a Coremail tag name with no local tag of that name yields
        // null from this map.
        List<Tag> hmTags = tagSrv.getTagList(hmAccount.getId());
        Map<String, Integer> hmTagMap = new HashMap<String, Integer>();
        for (Tag t : hmTags) {
            hmTagMap.put(t.getTagName(), t.getTagId());
        }

        List<MailSummary> allMailSummary = null;
        try {
            // Loads every mail summary of the account once; a failure here aborts the whole tag
            // run with a generic exception.
            allMailSummary = mailSrv.findMailSummaryByCondition(hmAccount.getId(), null, null, true, null, -1);
        } catch (Exception ex) {
            LOG.error("[reMigrateTags] sync migrated mail attrs failed, exception: {}", ex.getMessage());
            throw new Exception("reMigrateTags_fail");
        }

        // A failure for one tag is logged and the loop goes on to the next tag; a failure for one
        // message is handled the same way inside.
        for (CMMessageTag tag : cmTags) {
            try {
                CMListMessageRequest request_lm = new CMListMessageRequest();
                request_lm.setOrder("receivedDate");
                request_lm.setDesc(false);
                request_lm.setTagList(Collections.singletonList(tag.getName()));

                CMListMessageResponse response_lm = new CMListMessageResponse();
                apiCaller.callFunc(request_lm, response_lm);

                List<Map> mailList = response_lm.getMailList();
                if (mailList != null && !mailList.isEmpty()) {
                    for (Map cmMsgInfo : mailList) {
			String cmId = null;
                    	try {
                            cmId = (String) cmMsgInfo.get("id");
                            String mid = cmId;
                            // The part after the first colon is matched, e.g. "1:abc" gives "abc";
                            // a colon at the first or last position leaves the id unchanged.
                            int pos = mid.indexOf(':');
                            if (pos > 0 && pos < mid.length() - 1)
                                mid = mid.substring(pos + 1);

                            // Scans all summaries for each message, so every local mail with a
                            // matching original uid is tagged.
                            for (MailSummary summary : allMailSummary) {
                                if (mid.equals(summary.getOriginalUid())) {
                                    tagSrv.markMail(hmAccount.getId(), summary.getMailId(), 
					    summary.getMailSize(), hmTagMap.get(tag.getName()));
				    LOG.info("[reMigrateTags] set tag {} for mail {} in hm, cmid {}", 
					    tag.getName(), 
					    summary.getMailId(), cmId);
                                }
                            }
                        } catch (Exception ex) {
                            LOG.error("[reMigrateTags] migrate tag for mail fail, cm_mid {}, exception: {}", cmId, ex.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                LOG.error("[reMigrateTags] get cm tag=\'{}\' mails failed", tag.getName());
            }
        }
    }

    /**
     * Starts a Coremail session for "<uid>.move", passing that uid as the authenticatedUid
     * property of the login call. A result code other than S_OK, compared ignoring case, becomes
     * an IOException carrying the code. On success the sid from the result is wrapped with the
     * provider. The context set up by initContext is released on both paths.
     */
    private static CMApiFuncCaller doCoremailLogin(String uid, CMServiceProvider cmProvider) throws Exception, IOException {
        String cmUid = uid + ".move";

        @SuppressWarnings("deprecation")
        MockHttpServletRequest request = new MockHttpServletRequest();
        try {

            request.setParameter("uid", cmUid);

            CMUserLoginRequest login = new CMUserLoginRequest();
            login.setPassword("fake pwd");
            login.setForceIPCheck(false);
            login.setForceCookieCheck(false);
            login.setReturnMainURL(false);

            HashMap<String, Object> properties = new HashMap<String, Object>();
            properties.put("authenticatedUid", cmUid);

            cmProvider.initContext(null, null, request, null);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            context.callFunc(login.getFuncName(), login.toApiParam(), properties);
            String code = context.getResultCode();

            if (!"S_OK".equalsIgnoreCase(code)) {
                throw new IOException(code);
            }
            Map varMap = (Map) context.getResultVar();
            String sid = (String) varMap.get("sid");
            return new CMApiFuncCaller(sid, cmProvider);
        } finally {
            CMServiceProvider.releaseContext();
        }
    }
    
    private static boolean checkAccountString(String accountWithDomain) {
    	return accountWithDomain != null && accountWithDomain.trim().indexOf('@') > 0;
    }
    
    /**
     * Returns the non-blank trimmed lines of the file in order. A missing file gives an empty
     * list, and a read error keeps the lines read so far.
     */
    private static List<String> getObjectsFromFile(String fileName) throws IOException, InterruptedException {    	
    	List<String> objectsToReMigrate = new ArrayList<String>();
    	
    	File file = new File(fileName);
    	if(!file.exists()) {
            LOG.error("get accounts from file error, file not exists: {}", fileName);
            return objectsToReMigrate;
    	}
    	
    	FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line = null;
            while ((line = br.readLine()) != null) {
            	String l = line.trim();
            	if (!l.isEmpty()) {
            		objectsToReMigrate.add(l);
            	}
            }
        } catch (Exception e) {
            LOG.error("get accounts from file failed.", e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return objectsToReMigrate;
    }

    /**
     * The arguments are an item ("markfromcm", "signature" or "tag"), a scope ("file_domain",
     * "file_account", "domain" or "account") and an object, which is a file path or a single name.
     * Fewer than three arguments throw at the array access and end up in the outer catch, which
     * logs them.
     */
    public static void main(String[] args) {
    	try {
		    ServletConfig servletConfig = new MockServletConfig();
		    // The service name attribute is set before init so the servlet sees it during startup.
		    servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME","HMail-Migrate");
		    AJServlet ajServlet = new AJServlet();
		    try{
		        // A servlet init failure is printed and ends the run.
		        ajServlet.init(servletConfig);
		    }catch(Exception ex){
		        System.err.println(ex.toString());
		        throw ex;
		    }
		    CMServiceProvider cmProvider = new CMProviderWithServlet(ajServlet);  
		    ServiceFactory.initialize();
		    
				
            ReMigrateAccountUtils util = new ReMigrateAccountUtils();
	
            final String remigrateItem = args[0];
            final String remigrateScope = args[1];
        	final String remigrateObject = args[2];
        	
        	List<String> accounts = new ArrayList<String>();
        	List<String> domains = new ArrayList<String>();
        	// Only the list for the given scope is filled. An "account" value without "@" after
        	// its first character is dropped, and an unknown scope fills nothing, so the check
        	// below exits.
        	if (remigrateScope.equals("file_domain")) {
        		domains.addAll(getObjectsFromFile(remigrateObject));
        	}
        	else if (remigrateScope.equals("file_account")) {
        		accounts.addAll(getObjectsFromFile(remigrateObject));
        	}
        	else if (remigrateScope.equals("domain")) {
        		domains.add(remigrateObject);
        	}
        	else if (remigrateScope.equals("account") && checkAccountString(remigrateObject)) {
        		accounts.add(remigrateObject);
        	}
        	        	
        	if (accounts.size() == 0 && domains.size() == 0) {
        		LOG.info("[REMIGRATE_ERROR] no invalid remigrate objects.");
        		System.exit(0);
        	}
        	
            try {
               // "markfromcm" acts only on domains, and "signature" and "tag" act only on
               // accounts, e.g. scope "domain" with item "tag" processes nothing.
               if (remigrateItem.equals("markfromcm")) {
                   DomainServiceImpl domainService = (DomainServiceImpl) (Object) ServiceFactory.getDomainService();
                   DomainFlags flags = new DomainFlags();
                   flags.setMigrateFromCoremail(true);
                   for (String domain : domains) {
                        LOG.info("[REMIGRATE_START] remigrate {} for domain {}.", remigrateItem, domain);
                	    domainService.modifyDomainFlags(domain, flags, null);
                   }
                } else if (remigrateItem.equals("signature")) {
                    for (String account : accounts) {
                	    // A login failure throws out of the loop and ends the run for the
                	    // remaining accounts, unlike errors inside reMigrate, which are swallowed.
                	    CMApiFuncCaller apiCaller = doCoremailLogin(account, cmProvider);
                	    util.reMigrate(remigrateItem, account, apiCaller);
                    }
                } else if (remigrateItem.equals("tag")) {
                    for (String account : accounts) {
                	    CMApiFuncCaller apiCaller = doCoremailLogin(account, cmProvider);
                	    util.reMigrate(remigrateItem, account, apiCaller);
                    }
                } else {
                    LOG.info("[REMIGRATE_EXCEPTION] remigrate {} not support yet.", remigrateItem);
                }
            } catch (Exception e) {
                LOG.info("[REMIGRATE_EXCEPTION] remigrate {} fail.", remigrateItem);
            }
	
            // The exit status is 0 whether or not the item succeeded.
            System.exit(0);
    	}catch(Exception e) {
    		LOG.error("{}", e);
    	}
    }
}
