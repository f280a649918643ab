package com.netease.hmail.server.migrate.search.cm;

import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ScheduledTaskService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.agent.AgentAccount;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.ScheduledTask;
import com.netease.hmail.dao.mailbox.accessory.MailDeliveryStatus;
import com.netease.hmail.dao.mailbox.enums.MailDelRecordType;
import com.netease.hmail.dao.mailbox.enums.MetaSubData;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetMsgInfoRequest;
import com.netease.hmail.server.migrate.cm.CMListMessageResponse;
import com.netease.hmail.server.migrate.cm.GetDeleteMailLogsRequest;
import com.netease.hmail.server.migrate.cm.GetDeleteMailLogsResponse;
import com.netease.hmail.server.migrate.cm.GetUnDeleteMailLogsRequest;
import com.netease.hmail.server.migrate.cm.GetUnDeleteMailLogsResponse;
import com.netease.hmail.server.migrate.cm.GetUserRecoverStatusRequest;
import com.netease.hmail.server.migrate.cm.GetUserRecoverStatusResponse;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tebie.applib.api.APIContext;
import tebie.applib.api.IClient;

public class AccountMigrateWorker extends AbstractAccountWorker {

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
    
    final MailboxServiceImpl mbSrv;
    
    private final AccountServiceImpl accountSrv;
    
    CMApiFuncCaller apiCaller;
    
    Map<Long, Folder> cmFid2hmFolder = new HashMap<>();

    private Long cmDomainID;

    protected final String cmAccountName;
    
    private String hmailAccountName;
    
    private String secFolderPassword = null;
    
	private void doMigrateSecurityFolder() throws Exception{
		IClient client = null;
		try {
			// If the client cannot be obtained, the exception is rethrown here, so the finally
			// block below only ever sees a non-null client.
			client = APIContext.getClient(new Socket("remote-service.example",6195));
			if(LOG.isTraceEnabled()){
				LOG.trace("do migrate security folder, account={}", cmAccountName);
			}
		} catch (Exception ex) {
			LOG.error("migrate security folder, get APIClinet failed, account={}", cmAccountName);
			throw ex;
		}

		try {
			String cmUserAtDomain = this.cmAccountName;
			APIContext ret = client.getAttrs(cmUserAtDomain, "def_sec_folder");
			if (ret.getRetCode() == 0) {
				String apiRet = ret.getResult();
				// A successful call with no result means the account has no security folder;
				// nothing is changed.
				if (apiRet == null) {
					LOG.trace("no security folder, account={}", cmAccountName);
					return;
				}
				LOG.trace("hmail account={}, result={}", hmailAccountName, apiRet);
				Account hmailAccount = account;
				String defSecFolder = URLDecoder.decode(apiRet, "UTF-8");
				// Everything up to and including the first "=" is dropped; without an "=" after
				// the first character the attribute cannot be parsed and the migration fails.
				if (defSecFolder.indexOf("=") <= 0) {

					LOG.warn("def_sec_folder format errorr, account={}, def_sec_folder={}", cmAccountName, defSecFolder);
					throw new Exception("security folder migrate failed, def_sec_folder error.");
				}
				defSecFolder = defSecFolder.substring(defSecFolder.indexOf("=") + 1);

				String[] args = defSecFolder.split("&");
				String password = null;
				Boolean enabled = false;
				List<Integer> folderIds = new LinkedList<>();
				List<String> nfFolders = new LinkedList<>();
				List<String> apps = null;

				for (String arg : args) {
					if (arg == null || StringUtils.isEmpty(arg)){
						continue;
					}
						
					int where = arg.indexOf("=");
					// Entries without a key or with an empty value are skipped, not treated as
					// errors.
					if (where <= 0 || (where == arg.length() - 1)) {
						LOG.warn("skip security folder attr entry.account={}, entry={}", cmAccountName, arg);
						continue;
					}
					String key = arg.substring(0, where).trim();
					String value = arg.substring(where + 1).trim();

					if (key.equalsIgnoreCase("password")) {
						int start = value.indexOf("{enc2}");
						// A password without the "{enc2}" marker stops parsing of all remaining
						// entries, so any later target or disabled entry is ignored.
						if (start < 0 || start == value.length() - 1) {
							LOG.warn("security should start with {enc2}, account={}, password={}", cmAccountName, "******");
							break;
						}
						// The first six characters are dropped as the "{enc2}" prefix and the rest
						// is stored as the password.
						password = value.substring("{enc2}".length()).trim();
						this.secFolderPassword = password;
					} else if (key.equalsIgnoreCase("target")) {
						String targets = value;
						// Targets are comma separated; "@nf" is passed on as is, and any other
						// entry must parse as a number or the whole migration fails.
						for (String fid : targets.split(",")) {
							if (fid.equals("@nf")) {
								nfFolders.add(fid);

							} else {
								Long cmFolderId = Long.parseLong(fid.trim());
								// Source folder ids with no entry in cmFid2hmFolder are logged and
								// left out, so the map must be filled before this runs.
								if (this.cmFid2hmFolder.get(cmFolderId) == null) {
									LOG.warn("coremail security folder id not found hmail folder, account={}, cm_folder_id={}", cmAccountName, cmFolderId);
								} else {
									folderIds.add(this.cmFid2hmFolder.get(cmFolderId).getFolderId());
								}
							}
						}
					} else if (key.equalsIgnoreCase("disabled")) {
						// Only "1" disables; any other value enables. With no disabled entry,
						// enabled stays false.
						if (value.equals("1")) {
							enabled = false;
						} else {
							enabled = true;
						}
					} else {
						LOG.warn("unknown security folder attr. account={}, key={}, value={}", cmAccountName, key, value);
					}

				}

				// Settings are written only when a password was found.
				if (password != null) {
					this.mbSrv.modifySafeLockSettings(hmailAccount.getId(), password, folderIds, nfFolders, apps, false);
				}

				LOG.info("security : password {}, enabled {}.", password != null ? "******" : null, enabled);
				// Unless a password was found and the lock is enabled, any lock on the hmail
				// account is cancelled, even right after the settings were written.
				if (password != null && enabled) {
				} else {
					this.mbSrv.cancelSafeLock(hmailAccount.getId());
					return;
				}
			} else {
				LOG.warn("Get User Attrs 'security folder' failed, account={}, code={}, msg={}", cmAccountName, ret.getRetCode(), ret.getErrorInfo());
				return;
			}

		} catch (Exception ex) {
			LOG.error("migrate securtiy failed, account={}, cause={}", this.cmAccountName, ex);
			throw ex;
		} finally {
			client.close();
		}

	}
	
    /**
     * Mails undeleted at the source within the last seven days: those found removed in hmail are
     * recovered, and those not in hmail at all are migrated afresh.
     */
    private void doSyncRecoverRemovedMails() throws Exception{
    	String account = null;
    	if(cmAccountName.contains("@")){
    		// The source logs are keyed by the part before "@", so the same key is used for the
    		// request and the lookup below.
    		account = cmAccountName.substring(0, cmAccountName.indexOf("@"));
    	}else{
    		account = cmAccountName;
    	}
    	Calendar cl = Calendar.getInstance();
    	// The window starts at midnight seven days back, since only the date is formatted.
    	cl.add(Calendar.DAY_OF_YEAR, -7);
    	Date startDate = new Date(cl.getTimeInMillis());
    	String start = DateFormatUtils.format(startDate, "yyyy-MM-dd");
    	String end = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:sss");
    	Set<String> cmMids = null;
    	GetUnDeleteMailLogsRequest request = new GetUnDeleteMailLogsRequest();
    	request.setAccounts(account);
    	request.setDomainId(String.valueOf(this.cmDomainID));
    	request.setStart(start);
    	request.setEnd(end);
    	
    	GetUnDeleteMailLogsResponse response = (GetUnDeleteMailLogsResponse)request.execute();
    	if(response.getUnDeletedMails() != null && response.getUnDeletedMails().containsKey(account)){
    		cmMids = response.getUnDeletedMails().get(account);
    		if(cmMids != null && !cmMids.isEmpty()){
    		}else{
    			LOG.warn("get undeletedMail ids is null, account={}", cmAccountName);
    			return;
    		}
    	}else{
    		if(LOG.isTraceEnabled()){
    			LOG.trace("account={} no undelete record", this.cmAccountName);
    		}
    		return;
    	}
    	List<Long> hmMids = new LinkedList<Long>();
    	List<MailSummary> allMailSummary = new LinkedList<MailSummary>();
    	try {
    		for (Folder folder : ServiceFactory.getFolderService().getAllFolder(this.account.getMainAccountId()).values()) {
    			List<MailSummary> folderMailSumm =  ServiceFactory.getMailService().findMailSummaryByFolderId(this.account.getMainAccountId(), folder.getFolderId(), null, null, -1L, true);
    			if(folderMailSumm != null && (!folderMailSumm.isEmpty())){
    				allMailSummary.addAll(folderMailSumm);
    			}
    		}
    		List<Long> allMailId = new LinkedList<Long>();
    		for(MailSummary summ:allMailSummary){
    			allMailId.add(summ.getMailId());
    		}
    		List<MailSummary> mailSummaryWithOrigID = new LinkedList<MailSummary>();
    		if(!allMailId.isEmpty()){
    			mailSummaryWithOrigID = ServiceFactory.getMailService().getAllMailSummaries(this.account.getMainAccountId(), allMailId, true, true, null, true, false);
    		}
    		
    			for(MailSummary summary:mailSummaryWithOrigID){
    				// Matches are made on the original source uid. Every matched id is taken out
    				// of cmMids whether or not it was removed, so only ids unknown to hmail are
    				// left.
    				if(cmMids.contains(summary.getOriginalUid())){
    					if(summary.isRemoved()){
    						hmMids.add(summary.getMailId());
    					}
    					cmMids.remove(summary.getOriginalUid());
    				}
    			}
    		
    	} catch (Exception ex) {
    		LOG.error("do Sync DeleteRecovery failed, account={}, cause={}", this.cmAccountName, ex);
    		throw ex;
    	}finally{
    		allMailSummary = null;
    	}
    	
    	// Recovery runs first; if any recovery fails, the exception stops the migration of the
    	// remaining ids.
    	this.recoverRemovedMail(hmMids);
    	if(!cmMids.isEmpty()){
    		this.doMigrateUnremovedMail(cmMids);
    	}
    }
	
    /**
     * Fetches message info for the given source ids and migrates each mail in turn on this thread.
     */
    private void doMigrateUnremovedMail(Collection<String> cmMid) throws Exception{
    	if(LOG.isTraceEnabled()){
    		LOG.trace("doMigrateUnremovedMail: add unremoved mail, size={}, account={}", cmMid.size(), cmAccountName);
    	}
    	if(cmMid == null || cmMid.isEmpty()){
    		return;
    	}
    	
    	CMGetMsgInfoRequest request = new CMGetMsgInfoRequest();
    	request.setMids(cmMid.toArray(new String[0]));
		CMListMessageResponse resp = new CMListMessageResponse();
		apiCaller.callFunc(request, resp);
		List<Map> mailList = resp.getMailList();
		// An empty answer for a non-empty id list is treated as a failure of the whole step.
		if (mailList == null || mailList.isEmpty()) {
			LOG.warn("get cm msg info failed, account={}", cmAccountName);
			throw new Exception("get cm msg info failed");
		}

		if (LOG.isTraceEnabled()) {
			LOG.trace("get cm msg info size:{}", mailList.size());
		}

		for (Map mailMap : mailList) {
			String cmId = null;
			try {
				cmId = (String) mailMap.get("id");
				MailMigrateTask task = new MailMigrateTask(this, null);
				task.setMailMap(mailMap);
				task.run();
				// An unfinished task gets a 100 ms pause and is not retried; the loop moves on to
				// the next mail.
				if (!task.isFinished()) {
					Thread.sleep(100);
					continue;
				}
				if (LOG.isTraceEnabled()) {
					LOG.trace("migrate unremoved mail done. cm_mid={}, account={}", cmId, cmAccountName);
				}
			} catch (Exception ex) {
				LOG.warn("add unremoved mail faild, account={}, cm_mid={}", cmAccountName, cmId);
			}
		}
	}
	
	/**
	 * Tries every mail before reporting, so one failure does not leave later mails unrecovered;
	 * any failure then raises a single exception.
	 */
	private void recoverRemovedMail(List<Long> midList) throws Exception{
		if(midList == null || midList.isEmpty()){
			return;
		}
		boolean success = true;
		for(Long mid : midList){
			try{
				if(LOG.isTraceEnabled()){
					LOG.trace("recover deleted mail with full content, mid={}, account={}", mid, cmAccountName);
				}

				this.mbSrv.unremoveMail(this.account.getId(), mid);
			}catch(Exception ex){
				success = false;
				LOG.error("unremove mail failed, account={}, hmail_mid={}", this.hmailAccountName, mid);
			}
		}
		if(!success){
			LOG.warn("recover deleted mail failed, account={}", cmAccountName);
			throw new Exception("recover deleted mail failed");
		}
	}
    
	/**
	 * Replays source deletions from the last seven days on the matching hmail mails, keeping the
	 * client IP and the delete source code.
	 */
	private void doSyncRemoveMail() throws Exception{
		String account = null;
    	if(cmAccountName.contains("@")){
    		account = cmAccountName.substring(0, cmAccountName.indexOf("@"));
    	}else{
    		account = cmAccountName;
    	}
    	Calendar cl = Calendar.getInstance();
    	cl.add(Calendar.DAY_OF_YEAR, -7);
    	Date startDate = new Date(cl.getTimeInMillis());
    	String start = DateFormatUtils.format(startDate, "yyyy-MM-dd");
    	String end = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:sss");
    	GetDeleteMailLogsRequest request = new GetDeleteMailLogsRequest();
    	request.setDomainId(String.valueOf(this.cmDomainID));
    	request.setAccounts(account);
    	request.setEnd(end);
    	request.setStart(start);
    	GetDeleteMailLogsResponse response = (GetDeleteMailLogsResponse) request.execute();
    	Map<String, String> deletedCMMailIP = new HashMap<String, String>();
    	Map<String, String> deletedCMMailPrecode = new HashMap<String, String>();
    	if(response != null){
    		if(response.getDeletedMails() != null){
    			deletedCMMailIP =  response.getDeletedMails();
    		}
    		if(response.getPrecodes() != null){
    			deletedCMMailPrecode = response.getPrecodes();
    		}
    		
    		Map<Long, String> hmailMids = new HashMap<Long, String>();
    		List<MailSummary> allMailSummary = null;
    		try{
    			allMailSummary = ServiceFactory.getMailService().findMailSummaryByCondition(this.account.getId(), null, null, true, null, -1);
    			String origUid = null;
    			String clientIP = null;
    			String precode = null;
    			for(MailSummary summary:allMailSummary){
    				origUid = summary.getOriginalUid();
    				// A mail is matched if either map has its original uid; a missing half is
    				// joined as the text "null".
    				if(deletedCMMailIP.containsKey(origUid)|| deletedCMMailPrecode.containsKey(origUid)){
    					clientIP = deletedCMMailIP.get(origUid);
    					precode = deletedCMMailPrecode.get(origUid);
    					hmailMids.put(summary.getMailId(), clientIP + ":" + precode);
    				}
    			}
    		}catch(Exception ex){
    			LOG.error("sync delete mail failed.");
    			throw ex;
    		}finally{
    			allMailSummary = null;
    		}
    		//sync removed mail
    		List<Long> successSyncMids = new LinkedList<Long>();
    		try{
    			Account hmailAccount = this.accountSrv.getAccount(this.hmailAccountName);
    			for(Long hmailMailId : hmailMids.keySet()){
    				MailDelRecordType removedFlagValue = null;
    				String originalClientIP = null;
    				String originalPrecode = null;
    				// Failures are per mail: a bad entry, including a "null" precode that cannot
    				// be parsed, is logged and skipped.
    				try{
    					String deletedMailInfo = hmailMids.get(hmailMailId);
    					// the client IP may itself contain ':' (IPv6), the precode never does
    					int pos = deletedMailInfo.lastIndexOf(":");
    					originalClientIP = deletedMailInfo.substring(0, pos);
    					originalPrecode = deletedMailInfo.substring(pos + 1);
    					
    					removedFlagValue = this.convertPrecodeToDelRecoredType(originalPrecode);
    					
    					this.mbSrv.removeMail(hmailAccount.getId(), hmailMailId, removedFlagValue.getValue(), originalClientIP);
    					LOG.info("remove mail success, account={}, hm_mid={}", cmAccountName, hmailMailId);
    					successSyncMids.add(hmailMailId);
    				}catch(Exception ex){
    					LOG.warn("sync deleted mail failed, account={}, hm_mid={}, user_ip={}", cmAccountName, hmailMailId, originalClientIP);
    				}
    			}
    		}catch(Exception ex){
    			LOG.error("sync deleted mail error, account={}, cause={}", this.cmAccountName, ex);
    			throw ex;
    		}finally{
    			// Reports how many deletions were applied, also when the loop ended in an
    			// exception.
    			LOG.info("{} success sync deleted mail: {}", cmAccountName, successSyncMids.size());
    		}
    	}
	}
	
	/**
	 * Maps a source delete code to a hmail delete type: 101 POP3, 103 IMAP, 104 and 600 web, 306
	 * automatic maintenance, anything else unknown. A non-numeric code throws
	 * NumberFormatException.
	 */
	private MailDelRecordType convertPrecodeToDelRecoredType(String originalPrecode) throws Exception{
		int code = Integer.parseInt(originalPrecode);
		MailDelRecordType delRecordType = MailDelRecordType.RM_TYPE_UNKNOWN;
		switch(code){
		case 101:
			delRecordType = MailDelRecordType.RM_TYPE_POP3;
			break;
		case 103:
			delRecordType = MailDelRecordType.RM_TYPE_IMAP;
			break;
		case 104:
		case 600:
			delRecordType = MailDelRecordType.RM_TYPE_WEB;
			break;
		case 306:
			delRecordType = MailDelRecordType.RM_TYPE_MAINTAIN_AUTO;
			break;
		default:
			delRecordType = MailDelRecordType.RM_TYPE_UNKNOWN;
		}
		return delRecordType;
	}
	
	/**
	 * Undoes what migration created for the account: scheduled tasks, delivery statuses, agent
	 * accounts, then the archive. Every step and item is independent; failures are logged and
	 * never thrown.
	 */
	private void rollbackFailedMigratedAccount(){
    	LOG.trace("roll back failed migrated account, account={}", this.cmAccountName);
    	try{
    		//step1: remove scheduled task
    		try{
    			ScheduledTaskService schedSrv = ServiceFactory.getScheduledTaskService();
    			List<ScheduledTask> taskList = schedSrv.getScheduledTasksByMailbox(this.account.getMainAccountId());
    			for (ScheduledTask task : taskList) {
    				try {
    					schedSrv.destroyScheduledTask(task.getTaskId(), task.getMailboxId());
    				} catch (Exception ex) {
    					LOG.warn("roll back account scheduled task failed, task_id={}, account={}", task.getTaskId(), cmAccountName);
    				}
    			}
    		}catch(Exception ex){
    			LOG.warn("roll back scheduled task failed, get scheduled task error, account={}, cause={}", cmAccountName, ex);
    		}
    		
    		//step2: remove delivery
    		try{
    			List<MailDeliveryStatus> migratedStatusList = ServiceFactory.getDeliveryStatusService().getAllDeliveryStatus((Long) null, account.getMainAccountId(), null, null, null);
    			for(MailDeliveryStatus status:migratedStatusList){
    				try{
    					ServiceFactory.getDeliveryStatusService().destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
    				}catch(Exception ex){
    					LOG.warn("roll back account delivery status failed, delivery_id={}, account={}", status.getDeliveryId(), cmAccountName);
    				}
    			}
    		}catch(Exception ex){
    			LOG.warn("roll back delivery stauts failed, get delivery status error, account={}, cause={}", cmAccountName, ex);
    		}
    		
    		//step3: remove account agent account
    		try{
    			List<AgentAccount> migratedAgentList = ServiceFactory.getAgentService().getAgentAccountList(account.getMainAccountId());
    			for(AgentAccount agent:migratedAgentList){
    				try{
    					ServiceFactory.getAgentService().destroyAgentAccount(agent.getMailboxId(), agent.getAgentId());
    				}catch(Exception ex){
    					LOG.warn("roll back account agent account failed, agent_id={}, account={}", agent.getAgentId(), cmAccountName);
    				}
    			}
    		}catch(Exception ex){
    			LOG.warn("roll back agent account failed, get agent account list error, account={}, cause={}", cmAccountName, ex);
    		}
    		
    		//step4: remove archive
    		try{
    			// The archive is closed only if one exists for the main account.
    			if((ServiceFactory.getArchiveAccountService().getArchiveAccount(account.getMainAccountId())) != null){
    				ServiceFactory.getArchiveAccountService().closeArchive(account.getMainAccountId());
    			}
    		}catch(Exception ex){
    			LOG.warn("roll back archive failed, account={}, cause={}", cmAccountName, ex);
    		}
    	}catch(Exception ex){
    		LOG.warn("roll back migrated account error, account={}, cause={}", cmAccountName, new Object[]{ex.getStackTrace()});
    	}
	}
	
	/**
	 * Runs only when the source reports the account in recover status; if that status cannot be
	 * read, the step fails.
	 */
	private void cleanFakeMailInMailbox() throws Exception{
		try{
			GetUserRecoverStatusRequest request = new GetUserRecoverStatusRequest();
			request.setAccount(cmAccountName);
			GetUserRecoverStatusResponse response = (GetUserRecoverStatusResponse)request.execute();
			if(response == null || (!response.isResponseOk())){
				LOG.error("get user recover status failed, account={}", cmAccountName);
				throw new Exception("get user recover status failed. ");
			}
			
			if(!response.isRecoverStatus()){
				return;
			}
		}catch(Exception ex){
			throw ex;
		}
		
		List<MailSummary> mailSummries = null;
		try{
			// clean fake mail in mailbox
			Map<String, Object> meta;
			try {
				mailSummries = ServiceFactory.getMailService().findMailSummaryByCondition(this.account.getMainAccountId(), null, null, false, null, -1);
				for (MailSummary summ : mailSummries) {
					meta = Mail.getMapMetaData(summ.getMetadata());
					// Fake mails are recognised by the META_FAKE metadata key.
					if (meta.containsKey(MetaSubData.META_FAKE.getName())) {
						try {
							// Already removed fake mails are left alone; others are removed as a
							// web delete from the loopback address.
							if (!summ.isRemoved()) {
								ServiceFactory.getMailboxService().removeMail(this.account.getMainAccountId(), summ.getMailId(), MailDelRecordType.RM_TYPE_WEB.getValue(), "127.0.0.1");
								LOG.info("remove fake mail success. mb_id={}, mid={}, fid={}", summ.getMailboxId(), summ.getMailId(), summ.getFolderId());
							}
						} catch (Exception ex) {
							LOG.error("remove fake mail error. mb_id={}, mid={}, folder={}, cause={}", this.account.getMainAccountId(), summ.getMailId(), summ.getFolderId(), ex.getMessage());
						}
					}
				}
			} catch (DaoException e) {
				LOG.warn("clean fake mail failed. account={}, cause={}", this.cmAccountName, e.getMessage());
			}
			
		}catch(Throwable ex){
			throw ex;
		}finally{
			mailSummries = null;
		}
	}
}
