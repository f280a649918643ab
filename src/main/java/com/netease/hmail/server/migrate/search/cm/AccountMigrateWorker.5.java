package com.netease.hmail.server.migrate.search.cm;

import cn.coremail.wmsvr.ExecutionContext;

import com.netease.hmail.checkserver.archive.MessageHelper;
import com.netease.hmail.common.parser.IMimeSplitter;
import com.netease.hmail.common.parser.MessageDescriptor;
import com.netease.hmail.common.parser.MimeParserFactory;
import com.netease.hmail.common.parser.io.IMessageIOHandler;
import com.netease.hmail.common.utils.PasswordChiperUtil;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.ScheduledTaskService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.archive.ArchiveAccountRecord;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.ScheduledTask;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.accessory.MailDelHistoryRecord;
import com.netease.hmail.dao.mailbox.enums.MailDelRecordType;
import com.netease.hmail.dao.mailbox.enums.MetaSubData;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.mailbox.mail.StoredIOHandler;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMCancelScheduledMsgRequest;
import com.netease.hmail.server.migrate.cm.CMCancelScheduledMsgResponse;
import com.netease.hmail.server.migrate.cm.CMGetMsgDataRequest;
import com.netease.hmail.server.migrate.cm.CMListDeletedMessagesRequest;
import com.netease.hmail.server.migrate.cm.CMListDeletedMessagesResponse;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.GetUserRecoverStatusRequest;
import com.netease.hmail.server.migrate.cm.GetUserRecoverStatusResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataFlag;
import com.netease.mail.archive.protocol.Message;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Account worker that logs in to the Coremail side without a password, runs a full-text search per
 * keyword and writes the union of matching mail ids to a per-account file.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {
	private String hmailAccountName;
	private String hmailDomain;
	protected final String cmAccountName;
	protected final String currentCmDomain;

	/**
	 * Maps a Coremail folder id to the local Folder; the removed-mail pass falls back to a dynamic
	 * folder id or to folder 1 when a key is absent.
	 */
	Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();
	
	CMApiFuncCaller apiCaller;
	
	final CMServiceProvider cmProvider;
	final MailboxServiceImpl mbSrv;
	
	/* after special moment, no longer execute migrate */
	private Long endExecuteTime = null;
	
	private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

	/**
	 * Each entry is searched separately; with an empty list no search runs and the output file is
	 * still created, empty.
	 */
	private List<String> keywords = new ArrayList<String>();

	@Override
	protected void doMigrate(AccountMigrateResult result) throws Exception {
		
		boolean startMigrate = false;
		try {
			// A null endExecuteTime means no cutoff; past the cutoff the run fails before login,
			// but logout in the finally block still runs.
			if (endExecuteTime != null && System.currentTimeMillis() > endExecuteTime) {
			    LOG.debug("out of migrate time, account={}", cmAccountName);
			    throw new RuntimeException("account migrate terminate. " + 
			            "end_execute_time=[" + new Date(endExecuteTime) + "], " +
			            "current_time=[" + new Date() + "]");
			}
			startMigrate = true;
			loginWithoutAuth();
			
			LOG.info("login without auth..");

            // A set, so a mail matched by several keywords is written once.
            Set<String> mids = new HashSet<String>();
            for(String keyword : keywords) {
                Map<String, Object> params = WmsvrFactory.createParamsObj();
                //1.enable fts.ext support
                params.put("fts.ext", true);
                //2.pattern
                params.put("pattern", keyword);
                //3.fts.fields
                params.put("fts.fields", "from,to,subj,cont,aname");
                //4.fts.recursion: search all children
                params.put("recursive", true);
                int[] fis = new int[] { 1, 2, 3, 4 };
                Object object = apiCaller.callFunc("mbox:searchMessages", params);
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>) object;
                LOG.info("searchMessages for keyword {} size: {}", keyword, list.size());
                if(list != null && list.size() > 0) {
                    mids.addAll(list);
                }
            }
            
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("mids/mids." + cmAccountName), "UTF-8"));
            for(String mid : mids)
            {   
                bw.write(cmAccountName + "," + mid);
                bw.write("\n");
                
            }
            bw.close();
		} finally {
			// Runs on every exit path, including the cutoff exception thrown before login.
			logout();
			if (!result.isSuccess()) {
			}
		}
	}
	
	//clean client scheduled task
	private void doCleanScheduledTask() {
	    // Cancels on Coremail the scheduled mails this mailbox already holds, then sends those
	    // mails to the archive when the account is archived.
	    ScheduledTaskService stSrv = ServiceFactory.getScheduledTaskService();
	    List<String> cmScheduledId = new LinkedList<String>();
	    List<Long> hmScheduledMId = new LinkedList<Long>(); 
	    try {
	        List<ScheduledTask> schedTasks = stSrv.getScheduledTasksByMailbox(account.getMainAccountId());
	        // No tasks, or no resolvable summaries below, returns before the archive step as well.
	        if(schedTasks == null || schedTasks.isEmpty()) {
	            return;
	        }
	        for(ScheduledTask task : schedTasks) {
	            // A task whose summary lookup fails is logged and skipped; the rest are still
	            // cancelled.
	            try {
	                MailSummary taskMailSumm = ServiceFactory.getMailService().getMailSummary(account.getMainAccountId(), task.getMailId());
	                if(taskMailSumm != null) {
	                    cmScheduledId.add(taskMailSumm.getOriginalUid());
	                    hmScheduledMId.add(taskMailSumm.getMailId());
	                }
	            }catch(Exception ex) {
	                LOG.warn("get hm scheduled mail failed, task_id={}, account={}", task.getTaskId(), cmAccountName);
	            }
	        }
	        if(cmScheduledId.isEmpty()) {
	            return;
	        }
	        // One request cancels all collected original uids at once.
	        CMCancelScheduledMsgRequest request = new CMCancelScheduledMsgRequest();
	        request.setMailIdList(cmScheduledId);
	        CMCancelScheduledMsgResponse response = new CMCancelScheduledMsgResponse();
	        this.apiCaller.callFunc(request, response);
	    }catch(Exception e) {
	        LOG.warn("cancel coremail scheduled task failed, account={}", cmAccountName);
	    }
	    
	    // Runs even when the cancel call above failed; only the local mail ids gathered before any
	    // failure are archived.
	    try {
            ArchiveAccountRecord record = ServiceFactory.getArchiveAccountService().getArchiveAccount(account.getMainAccountId());
            if (record == null || !ArchiveAccountRecord.ArchiveType.isArchive(record.getArchiveType())) {
                return;
            }
	        for(Long mailId : hmScheduledMId)
	        {
	            // Per-mail try, so one archive failure does not stop the others.
	            try {
	                Mail mail = ServiceFactory.getMailService().getMail(account.getMainAccountId(), mailId);
	                MessageHelper.setMailStruct(mail, mail.getMailStructValue());
	                Message message = MessageHelper.handlerArchiveMail(hmailDomain, hmailAccountName, mail);
	                MessageHelper.sendMessage(hmailDomain, hmailAccountName, account.getMainAccountId(), Collections.singletonList(message));
	            }catch(Exception ex) {
	                LOG.warn("archive scheduled task failed, account={}, mail_id={}", cmAccountName, mailId);
	            }
	        }
	    }catch(Exception ex) {
	        LOG.warn("add scheduled task to archive failed, account={}", cmAccountName);
	    }
	}
	
	//迁移已删除邮件
    @SuppressWarnings("unchecked")
    private void doMigrateRemovedMails(AccountMigrateResult result) throws Exception
	{
	    // A failed status lookup aborts the removed-mail pass with an exception; recovery turned
	    // off returns quietly.
	    try {
	        GetUserRecoverStatusRequest request = new GetUserRecoverStatusRequest();
	        request.setAccount(cmAccountName);
	        GetUserRecoverStatusResponse response = (GetUserRecoverStatusResponse)request.execute();
	        if(response == null || !response.isResponseOk()) {
	            LOG.error("get user recover status failed, account={}", cmAccountName);
	            throw new Exception("get user recover status failed. ");
	        }
	        if(!response.isRecoverStatus()) {
	            return;
	        }else {
	            LOG.info("user open the recover options, account={}, domain={}", cmAccountName, currentCmDomain);
	        }
	    }catch(Exception ex) {
	        throw ex;
	    }
        //查granduser中已删除邮件列表
        try {
            // Failure to list deleted mails, or to read local removed summaries, aborts the pass;
            // a failure on a single mail only skips that mail.
            CMListDeletedMessagesRequest request = new CMListDeletedMessagesRequest();
            CMListDeletedMessagesResponse response = new CMListDeletedMessagesResponse();
            this.apiCaller.callFunc(request, response);
            if(response == null || !response.isResponseOk()) {
                LOG.error("get deleted mails failed, {}", cmAccountName);
                throw new Exception("get deleted mails failed.");
            }
            List<Map> mailList = response.getMailList();
            if(mailList == null || mailList.isEmpty()) {
                LOG.debug("no deleted mail, account={}", cmAccountName);
                return;
            }
            Map<String, Map> cmDeletedMail = new HashMap<String, Map>();
            for(Map cmMail : mailList) {
                //keep the part after the first ':' as mail id
                String cmId = (String)cmMail.get("id");
                String mid = cmId;
                // Only the first ':' splits: "f:123" becomes "123" and "a:b:c" becomes "b:c"; a
                // leading or trailing colon, as in ":x" or "x:", keeps the id whole.
                int pos = mid.indexOf(':');
                if(pos > 0 && pos < mid.length() - 1) {
                    mid = mid.substring(pos + 1);
                }
                // When two ids reduce to the same key, the later entry replaces the earlier.
                cmDeletedMail.put(mid, cmMail);
            }
            LOG.debug("coremail deleted mail size={}, account={}", cmDeletedMail.size(), cmAccountName);
            if(cmDeletedMail.isEmpty()) {
                return;
            }
            //本地已有记录则不重复迁移
            List<Long> delMailIds = new LinkedList<Long>();
            // Gathers local removed mails across every folder and every delete type, so ids
            // already migrated by a previous run are not added again.
            Map<Integer, Folder> allFolders = ServiceFactory.getFolderService().getAllFolder(account.getMainAccountId());
            for(Integer fid : allFolders.keySet()) {
                for(MailDelRecordType type : MailDelRecordType.values()){
                    List<Long> ids = ServiceFactory.getMailService().findRemovedMailIdByFolderId(
                            account.getMainAccountId(), 
                            fid, 
                            type, 
                            null
                        );
                    if(ids == null || ids.isEmpty()) {
                        continue;
                    }
                    delMailIds.addAll(ids);
                }
            }
            if(!delMailIds.isEmpty()) {
                List<MailSummary> removedMailSummary = ServiceFactory.getMailService().getAllMailSummaries(
                        account.getMainAccountId(),
                        delMailIds,
                        true,
                        true,
                        null,
                        true,
                        false
                    );
                // Removed ids that yield no summaries abort the pass instead of re-adding every
                // mail.
                if(removedMailSummary == null || removedMailSummary.isEmpty()) {
                    LOG.warn("get removed mail summary failed! account={}", cmAccountName);
                    throw new Exception("get removed mail summary failed");
                }
                for(MailSummary summ : removedMailSummary) {
                    // Matches on the original uid, which is the stripped Coremail id passed to
                    // addMailForMigrate below.
                    if(cmDeletedMail.containsKey(summ.getOriginalUid())) {
                        cmDeletedMail.remove(summ.getOriginalUid());
                    }
                }
            }
            if(cmDeletedMail.isEmpty()) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("all deleted mail record has migrated. account={}", cmAccountName);
                }
                return;
            }
            /* sync removed mail */
            LOG.trace("need to sync removed mails: {}", cmDeletedMail.size());
            for(String cmMid : cmDeletedMail.keySet()) {
                try {
                    Map mailMap = cmDeletedMail.get(cmMid);
                    // fid and label0 must be present; a missing one throws on unboxing and the
                    // per-mail catch skips the mail.
                    Number fid = (Number)mailMap.get("fid");
                    Number label0 = (Number)mailMap.get("label0");
                    Map<String, Boolean> flagsMap = (Map<String, Boolean>)mailMap.get("flags");
                    Date receiveDate = (Date)mailMap.get("receivedDate");
                    // receivedDate is required; sentDate and modifiedDate fall back to it when
                    // absent.
                    if(receiveDate == null) {
                        throw new IOException("no receiveDate. account=" + cmAccountName);
                    }
                    Date sentDate = (Date)mailMap.get("sentDate");
                    if(sentDate == null) {
                        LOG.trace("sentDate missing. mid={}, account={}", cmMid, cmAccountName);
                        sentDate = receiveDate;
                    }
                    Date modifyDate = (Date)mailMap.get("modifiedDate");
                    if(modifyDate == null) {
                        LOG.trace("modifyDate missing. mid={}, account={}", cmMid, cmAccountName);
                        modifyDate = receiveDate;
                    }
                    //defer
                    Date defer = (Date)mailMap.get("defer");
                    //tag
                    List<String> tag = (List<String>)mailMap.get("tag");
                    //priority
                    Number priority = (Number)mailMap.get("priority");
                    //bg_color
                    Number backgroundColor = (Number)mailMap.get("backgroundColor");
                    
                    /* 构造待删除邮件，同时设置文件数据 */
                    Mail mail = MailHelper.createEmptyIncomingMail(false);
                    mail.setOrgId(account.getOrgId());
                    mail.setMailboxId(account.getMainAccountId());
                    mail.setModifyTime(modifyDate.getTime());
                    //subject
                    String subject = (String)mailMap.get("subject");
                    mail.setSubject(subject);
                    //rcpt
                    String to = (String)mailMap.get("to");
                    mail.setRecipient(to);
                    //sender
                    String from = (String)mailMap.get("from");
                    mail.setSender(from);
                    
                    //coremail文件夹ID
                    Folder folder = this.cmFid2hmFolder.get(fid.longValue());
                    //对应的hmail文件夹ID
                    Integer hmFolderId = null;
                    if(folder == null && SystemFolderHelper.isDynamicFolder(fid.intValue())) {
                        hmFolderId = fid.intValue();
                    }else if(folder == null) {
                        LOG.warn("cm folder id {}, not found hmail fodler, use inbox. mid={}, account={}",
                                fid, cmMid, cmAccountName
                            );
                        hmFolderId = 1;
                    }else {
                        hmFolderId = folder.getFolderId();
                    }
                    mail.setFolderId(hmFolderId);
                    
                    //label0
                    mail.setLabel(label0.byteValue());
                    // A missing priority defaults to 3.
                    mail.setPriority(priority == null ? 3 : priority.intValue());
                    if(backgroundColor != null) {
                        mail.setBackgroundColor(backgroundColor.byteValue());
                    }
                    Map<String, Object> mailMetaData = new HashMap<>(); 
                    Set<String> ownerAddress = null;
                    if(flagsMap != null){
                        int attachmentType = 0;
                        // Each recognised Coremail flag sets one value through markFlags;
                        // FLAG_LOCKED is accepted and dropped, other types are only logged.
                        for(Map.Entry<String, Boolean> entry : flagsMap.entrySet()) {
                            CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue());
                            switch(flag.getType()) {
                                case FLAG_SCHEDUAL:
                                    mail.markFlags(2L);
                                    break;
                                case FLAG_REPLIED:
                                    mail.markFlags(32L);
                                    break;
                                case FLAG_FORWARDED:
                                    mail.markFlags(64L);
                                    break;
                                case FLAG_DRAFT:
                                    mail.markFlags(128L);
                                    break;
                                case FLAG_FLAGGED:
                                    mail.markFlags(1024L);
                                    break;
                                case FLAG_DELETED:
                                    mail.markFlags(2048L);
                                    break;
                                case FLAG_RCPT_QUEUED:
                                    mail.markFlags(32768L);
                                    break;
                                case FLAG_RCPT_FAILED:
                                    mail.markFlags(131072L);
                                    break;
                                case FLAG_RCPT_SUCCEED:
                                    mail.markFlags(65536L);
                                    break;
                                case FLAG_POP_READ:
                                    mail.markFlags(8192L);
                                    break;
                                case FLAG_READ:
                                    mail.markFlags(1L);
                                    break;
                                case FLAG_TOP:
                                    mail.markFlags(262144L);
                                    break;
                                case FLAG_ENCRYPTED:
                                    mail.markFlags(16L);
                                    break;
                                case FLAG_SIGNED:
                                    mail.markFlags(8L);
                                    break;
                                case FLAG_ATTACHED:
                                    mail.markFlags(4L);
                                    break;
                                case FLAG_LINK_ATTACHED:
                                	mail.markFlags(4194304L);
                                	break;
                                case FLAG_REAL_ATTACHED:
                                    // Real and inline attachment flags combine: real gives 1,
                                    // inline gives 2, both give 3.
                                    attachmentType |= 1;
                                    break;
                                case FLAG_INLINE_ATTACHED:
                                    attachmentType |= 2;
                                    break;
                                case FLAG_LOCKED:
                                    break;
                                case FLAG_DEFER_HANDLE:
                                    mail.markFlags(8796093022208L);
                                    break;
                                default:
                                    LOG.warn("unable migrate mail-flags: mid={}, flag={}, raw-flag={}", 
                                            cmMid, flag.getType(), entry.getKey()
                                        );
                            }
                        }
                        // Any real or inline attachment also sets the same flag value as
                        // FLAG_ATTACHED and records the combined type in metadata.
                        if(attachmentType != 0) {
                            mail.markFlags(4L);
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
                        }
                    }
                    //control
                    
                    Map<String, Object> ctrlsMap = (Map<String, Object>)mailMap.get("ctrls");
                    if(ctrlsMap != null) {
                        String ctrlStr = (String)ctrlsMap.get("RulesType");
                        if(ctrlStr != null) {
                            boolean isFaithMail = false;
                            // The flag is set only when no rule equals "ntesfake" or "fake": "a;b"
                            // sets it, "a;fake" does not, and an empty RulesType yields one empty
                            // rule and so sets it.
                            String[] ruleItems = ctrlStr.trim().split(";");
                            for(String rule : ruleItems) {
                                if(rule.equals("ntesfake") || rule.equals("fake")) {
                                    isFaithMail = false;
                                    break;
                                }else {
                                    isFaithMail = true;
                                }
                            }
                            if(isFaithMail) {
                                mail.markFlags(2199023255552L);
                            }
                        }
                    }
                    //其他附加信息
                    //encpwd
                    Object encPwd = mailMap.get("encpwd");
                    // The password is stored only in encrypted form.
                    if(encPwd != null) {
                        mailMetaData.put(
                                MetaSubData.META_DATA_SECURITY_PASSWORD.getName(), 
                                PasswordChiperUtil.encrypt(encPwd.toString())
                            );
                    }
                    //memo
                    Object memo = mailMap.get("memo");
                    if(memo != null) {
                        mailMetaData.put(
                                MetaSubData.META_DATA_MEMO.getName(), 
                                memo
                            );
                    }
                    //composeExtra
                    Object composeExtra = mailMap.get("composeExtra");
                    if(composeExtra instanceof Map) {
                        Object rcptOne = ((Map)composeExtra).get("showOneRcpt");
                        if(Boolean.TRUE.equals(rcptOne)) {
                            mailMetaData.put(
                                    MetaSubData.META_SHOW_ONE_RCPT.getName(), 
                                    1
                                );
                        }
                    }
                    //accounts
                    Object accounts = mailMap.get("accounts");
                    // Addresses are trimmed and lower-cased and nulls skipped; if accounts is not
                    // a list, ownerAddress stays null for addMailForMigrate.
                    if(accounts instanceof List) {
                        ownerAddress = new HashSet<String>();
                        for(Object v : (List)accounts) {
                            if(v == null) {
                                continue;
                            }
                            v = StringUtils.trimToEmpty(v.toString()).toLowerCase();
                            ownerAddress.add( v.toString() );
                        }
                    }
                    
                    //rootid
                    Object rootId = mailMap.get("rootid");
                    if(rootId != null) {
                        mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
                    }
                    
                    // META_FAKE is always set, so the metadata map is never empty and is always
                    // attached.
                    mailMetaData.put(MetaSubData.META_FAKE.getName(), new Integer(1));
                    
                    if(!mailMetaData.isEmpty()) {
                        mail.setMetaData(mailMetaData);
                    }
                    
                    // The body must be read before addMailForMigrate, since it fills the mail's
                    // message descriptor.
                    try {
                        //设置MessageDecriptor，构造phyMail
                        this.readFakeMailData(cmMid, mail, true);
                        Long mailId = mbSrv.addMailForMigrate(mail, receiveDate, cmMid, ownerAddress);
                        mail.setMailId(mailId);
                        Mail migratedMail = ServiceFactory.getMailService().getMail(mailId, true);
                        if(migratedMail == null) {
                            throw new Exception("migrated fake mail failed. ");
                        }
                        // The mail is removed only if it was stored as not removed, with web as
                        // the delete type and a loopback address as the source.
                        if(!migratedMail.isRemoved()) {
                            //将当前邮件从文件夹中删除，保持与grandclound中的状态相同
                            LOG.info("remove removed_migrated mail, subj={}, rcpt={}, from={}, date={}",
                                    migratedMail.getSubject(), migratedMail.getRecipient(), 
                                    migratedMail.getSender(), migratedMail.getSendTime()
                                );
                            ServiceFactory.getMailboxService().removeMail(
                                    account.getMainAccountId(),
                                    mailId, 
                                    MailDelRecordType.RM_TYPE_WEB.getValue(),
                                    "127.0.0.1"
                                );
                        }    
                        //插入已删除历史记录
                        MailDelHistoryRecord delRecord = new MailDelHistoryRecord();
                        delRecord.setMailId(mailId);
                        delRecord.setMailboxId(account.getMainAccountId());
                        delRecord.setDelType(MailDelRecordType.RM_TYPE_WEB);
                        delRecord.setMailFrom(from);
                        delRecord.setSubject(subject);
                        delRecord.setUserEmail(cmAccountName);
                        delRecord.setArrivalTime(receiveDate.getTime());
                        delRecord.setSendTime(sentDate.getTime());
                        delRecord.setMailTo(to);
                        delRecord.setFolderId(hmFolderId);
                        ServiceFactory.getMailDelHistoryService().createDelRecord(delRecord);
                    }catch(Throwable th) {
                        // Deletes the stored mail file on best effort and ignores errors from
                        // that; any Throwable is rethrown as an Exception so the per-mail catch
                        // logs it and moves on.
                        try {
                            MailHelper.deleteMailFile(mail);
                        }catch(Throwable ignor) {
                        }
                        if(th instanceof Exception) {
                            throw (Exception)th;
                        }
                        throw new Exception(th);
                    }
                }catch(Exception ex) {
                    LOG.warn("migrate deleted mail failed, cm_mid={}, account={}, cause={}",
                            cmMid, cmAccountName, ex
                        );
                    LOG.error(ex.toString(), ex);
                }
            }  
        }catch(Exception ex) {
            LOG.error("migrate account deleted mail failed. account={}", cmAccountName);
            throw ex;
        }
	}
	
	//读取已删除邮件store文件
    private void readFakeMailData(String mid, Mail mail, boolean fake) throws Exception{
        CMGetMsgDataRequest request = new CMGetMsgDataRequest();
        request.setMailId(mid);
        request.setPartId(null);
        MockHttpServletRequest mRequest = new MockHttpServletRequest();
        Map params = (Map)request.toApiParam();
        mRequest.setParameters(params);
        
        MockHttpServletResponse mResponse = new MockHttpServletResponse();
        try {
            // The context must be released in finally, or it stays bound to the current thread
            // after a failed call.
            cmProvider.initContext(this.apiCaller.getSid(), null, mRequest, mResponse);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            context.callFunc(request.getFuncName(), null);
            // A failed call drops the response; only FS_UNKNOWN throws, any other failure
            // continues with placeholder content.
            if (!context.isResultOK()) {
                mResponse = null;
                if(context.getResultCode().equals("FS_UNKNOWN")) 
                    throw new IOException("readMailData failed: code=" + context.getResultCode());
            }
        } finally {
            CMServiceProvider.releaseContext();
        }
        
        MessageDescriptor msgDesc = mail.getMessageDescriptor();    
        IMessageIOHandler   ioHandler    =    new StoredIOHandler();
        try{
            // Ten zero bytes are parsed in place of the body when there is no response, so the
            // descriptor is still built.
            byte[]    emptyContent = new byte[10];
            if(mResponse == null) {
                if(fake) {
                    LOG.info("readFakeMailData get msg response is null, mid={}, acount={}", mid, cmAccountName);
                }else {
                    LOG.warn("readFakeMailData get msg response is null, mid={}, acount={}", mid, cmAccountName);
                }
            }
            IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(
                    new ByteArrayInputStream(mResponse == null ? emptyContent : mResponse.getContentAsByteArray()), 
                    mail.getMessageDescriptor(), 
                    ioHandler
                );
            if(fake) {
                splitter.setOnlyMeassageHeader(true);
            }
            // Parse errors are logged at debug and swallowed, so a bad body does not fail the
            // mail.
            splitter.split(true);
        }catch(Exception ex){
            LOG.debug(ex.getLocalizedMessage(), ex);
        }finally{
            // Always ends output so the descriptor is completed even when splitting failed.
            ioHandler.endOutput(msgDesc);
        }
    }
}
