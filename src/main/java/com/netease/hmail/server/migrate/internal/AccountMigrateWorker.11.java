package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ScheduledTaskService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.agent.AgentAccount;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-account worker that replays the last seven days of cm-side mail removals and recoveries onto
 * the hm mailbox, rolls back a failed migration, and clears fake mails left by an earlier
 * migration.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {
	
	protected final String cmAccountName;
	
	private Long cmDomainID;
	
	CMApiFuncCaller apiCaller;
	
	final MailboxServiceImpl mbSrv;
	
	private final MailServiceImpl mailSrv; 

	private static final Logger LOG = LoggerFactory
			.getLogger(AccountMigrateWorker.class);
	
	/**
	 * 同步已恢复的邮件
	 * @throws Exception
	 */
	private void doSyncRecoverRemovedMails() throws Exception {
		
		// The cm logs are keyed by the local part before the first "@"; a name without "@" is used
		// whole. The same value must be used to look up the response map below.
		String account = null;
		if(cmAccountName.contains("@")) {
			account = cmAccountName.substring(0, cmAccountName.indexOf("@"));
		} else {
			account = cmAccountName;
		}
		// The window starts at the date seven days back, with no time part, and ends now, so it
		// covers up to eight calendar days.
		Calendar cl = Calendar.getInstance();
		cl.add(Calendar.DAY_OF_YEAR, -7);
		Date startDate = new Date(cl.getTimeInMillis());
		String start = DateFormatUtils.format(startDate, "yyyy-MM-dd");
		String end = DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:sss");
		Set<String> cmMids = null;
		
        GetUnDeleteMailLogsRequest request = new GetUnDeleteMailLogsRequest();
        request.setAccounts(account);
        request.setDomainId(String.valueOf(this.cmDomainID));
        request.setStart(start);
        request.setEnd(end);
        LOG.info("[doSyncRecoverRemovedMails] get cm recover removed mail history request: {}", request);
        GetUnDeleteMailLogsResponse response = (GetUnDeleteMailLogsResponse) request.execute();
        
        // If the response has no entry for this account, nothing was recovered and the mailbox is
        // left as is.
        if(null == response.getUnDeletedMails() || !response.getUnDeletedMails().containsKey(account)) { 
            LOG.info("[doSyncRecoverRemovedMails] cm recover removed mail history null");
            return; 
        }
        else {
        	cmMids = (Set<String>) response.getUnDeletedMails().get(account);
        	if(null == cmMids || cmMids.isEmpty()) {
                LOG.info("[doSyncRecoverRemovedMails] cm recover removed mail history null");
        		return;
        	} else {
                LOG.info("[doSyncRecoverRemovedMails] get cm recover removed mail history size: {}", cmMids.size());
        		//首先处理在hm权存在的邮件,向hm权发recover请求
        		List<Long> hmMids = new LinkedList<Long>();
                List<MailSummary> allMailSummary = new LinkedList<MailSummary>();
        		try {
        			Iterator<Folder> folderIt = ServiceFactory.getFolderService()
        				.getAllFolder(this.account.getMainAccountId()).values().iterator();
        			for (; folderIt.hasNext();) {
        				Folder folder = folderIt.next();
        				List<MailSummary> folderMailSumm = this.mailSrv.findMailSummaryByFolderId(
        						this.account.getMainAccountId(), folder.getFolderId(), null, null, -1L, true);
        				if (folderMailSumm!=null&&!folderMailSumm.isEmpty())
        					allMailSummary.addAll(folderMailSumm);
        			}
        			List<Long> allMailId = new LinkedList<Long>();
        			for (MailSummary summ :allMailSummary)
        				allMailId.add(summ.getMailId());
    				List<MailSummary> mailSummaryWithOrigID = new LinkedList<MailSummary>();
    				if(!allMailId.isEmpty())
    					mailSummaryWithOrigID = this.mailSrv.getAllMailSummaries(
    							this.account.getMainAccountId(), allMailId, true, true, null, true, false);
    				for(MailSummary summary : mailSummaryWithOrigID) {
                        // Matching is on the hm mail's original uid against the cm mail id. The
                        // removal mutates the set held in the response map.
                        if(cmMids.contains(summary.getOriginalUid())) {
                        	if(summary.isRemoved())
                        	hmMids.add(summary.getMailId());
                        	cmMids.remove(summary.getOriginalUid());
                        }
    	        	}
        		} catch (Exception ex) {
        			LOG.info("[doSyncRecoverRemovedMails] get mails in hm to recover fail, exception: {}", ex.getMessage());
            		throw new Exception("doSyncRecoverRemovedMails_fail");
        		} finally {
        			allMailSummary = null;
        		}
        		
        		// Local unremoves run before the cm fetch, so a local failure throws here and the
        		// fetch is skipped.
        		recoverRemovedMail(hmMids);
        		
        		//向邮件服务器请求邮件
        		if(!cmMids.isEmpty())
        			doMigrateUnremovedMail(cmMids);
                // cmMids holds only the ids that were fetched from cm at this point, not the ones
                // unremoved locally.
                LOG.info("[doSyncRecoverRemovedMails] recover mails in hm success, mails recovered: {}", cmMids.size());
                return;
        		
        	}
        }
	}
	
	/**
	 * 恢复已被删除的邮件
	 * @param cmMid
	 * @throws Exception
	 */
	private void doMigrateUnremovedMail(Collection<String> cmMid) throws Exception {
		
		if(null == cmMid || cmMid.isEmpty())
			return;
		
		CMGetMsgInfoRequest request = new CMGetMsgInfoRequest();
		request.setMids(cmMid.toArray(new String[]{}));
		
		CMListMessageResponse resp = new CMListMessageResponse();
		apiCaller.callFunc(request, resp);
		
        List<Map> mailList = resp.getMailList();
		// An empty reply for a non-empty id list is treated as failure for the whole batch.
		if(mailList == null || mailList.isEmpty()) {
        	LOG.info("[doSyncRecoverRemovedMails] get mails to recover from cm to hm fail");
        	throw new Exception("doSyncRecoverRemovedMails_fail");
        }
		LOG.info("[doSyncRecoverRemovedMails] get mails to recover from cm to hm success, size: {}", mailList.size());
		
		int mailRecovered = 0;
		// Each mail is migrated on its own. A failure is logged and skipped, so one bad mail does
		// not stop the rest.
		for (Map mailMap: mailList) {
        	String cmId = null;
        	try {
           		cmId = (String)mailMap.get("id");
        		MailMigrateTask task = new MailMigrateTask(this, null);
                task.setMailMap(mailMap);
				task.run();
				// A task that has not finished still counts as recovered, after a 100 ms pause.
				if (!task.isFinished())
					Thread.sleep(100);
				else
					LOG.info("[doSyncRecoverRemovedMails] success recover mail {} from cm to hm", cmId);
				++mailRecovered;
        	} catch (Exception ex) {
        		LOG.warn("[doSyncRecoverRemovedMails] recover mail {} from cm to hm fail", cmId);
        	} 
        }
		
        LOG.info("[doSyncRecoverRemovedMails] success recover {} mails from cm to hm", mailRecovered);
		
	}
	
	/**
	 * 恢复hm权的邮件
	 * @param midList
	 * @throws Exception
	 */
	private void recoverRemovedMail(List<Long> midList) throws Exception {
		
		if(null == midList || midList.isEmpty())
			return;
		
		// Every mail is attempted even after a failure. The method throws only once, at the end,
		// if any unremove failed.
		boolean success = true;
		for(Long mid : midList) {
			try {
				this.mbSrv.unremoveMail(this.account.getId(), mid);
				LOG.info("[doSyncRecoverRemovedMails] recover mail {} in hm success", mid);
			} catch (Exception ex) {
				success = false;
				LOG.error("[doSyncRecoverRemovedMails] recover mail {} in hm fail, exception: {}", mid, ex.getMessage());
			}
		}
		
		if(!success) {
			LOG.error("[doSyncRecoverRemovedMails] recover mails in hm fail");
			throw new Exception("doSyncRecoverRemovedMails_fail");
		}
		
	}
	
	/**
	 * 同步已删除的邮件
	 * @throws Exception
	 */
	private void doSyncRemoveMail() throws Exception {
	
		String account = null;
		if(cmAccountName.contains("@")) {
			account = cmAccountName.substring(0, cmAccountName.indexOf("@"));
		} else {
			account = cmAccountName;
		}
		Calendar cl = Calendar.getInstance();
		cl.add(Calendar.DAY_OF_YEAR, -7);
		Date startDate = new Date(cl.getTimeInMillis());
		String start = DateFormatUtils.format(startDate, "yyyy-MM-dd");
		String end = DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:sss");
		
        GetDeleteMailLogsRequest request = new GetDeleteMailLogsRequest();
	    request.setDomainId(String.valueOf(this.cmDomainID));
	    request.setAccounts(account);
	    request.setEnd(end);
	    request.setStart(start);
        LOG.info("[doSyncRemoveMail] get cm removed mail history request: {}", request);
        GetDeleteMailLogsResponse response = (GetDeleteMailLogsResponse) request.execute();
		// Empty defaults keep the lookups below working when the response leaves a map null.
		Map<String, String> deletedCMMailIP = new HashMap<String, String>();
		Map<String, String> deletedCMMailPrecode = new HashMap<String, String>();
		Map<String, String> deletedCMMailDeleteTime = new HashMap<String, String>();
		if(response == null) {
            LOG.info("[doSyncRemoveMail] cm removed mail history null");
			return;
		} else { 
			if(null != response.getDeletedMails())
			deletedCMMailIP = response.getDeletedMails();
			if(null != response.getPrecodes())
			deletedCMMailPrecode = response.getPrecodes();
			if(null != response.getDeleteTimeMap())
			deletedCMMailDeleteTime = response.getDeleteTimeMap();
            LOG.info("[doSyncRemoveMail] get cm removed mail history size: {}", deletedCMMailIP.size());
		}
		
		//首先获取hmail中的邮件,与返回的deletedCMMailIDs集合比较
		Map<Long,String> hmailMids = new HashMap<Long,String>();
		List<MailSummary> allMailSummary = null;
		try {
			allMailSummary = this.mailSrv.findMailSummaryByCondition(this.account.getId(), null, null, true, null, -1);
			String origUid = null;	
			String clientIP = null;
			String precode = null;
			String deleteTime = null;
			for(MailSummary summary : allMailSummary) {
				origUid = summary.getOriginalUid();
				// A mail qualifies if its original uid appears in either the IP map or the precode
				// map. Missing parts are concatenated as the text "null".
				if(deletedCMMailIP.containsKey(origUid) || deletedCMMailPrecode.containsKey(origUid)) {
					clientIP = deletedCMMailIP.get(origUid);
					precode = deletedCMMailPrecode.get(origUid);
					deleteTime = deletedCMMailDeleteTime.get(origUid);
					// Packed as ip|precode@time, because the map holds only one string per mail
					// id. For example, "ip|104@t" splits into "ip", "104" and "t".
					hmailMids.put(summary.getMailId(), clientIP + "|" + precode + "@" + deleteTime);
				}
			}
		} catch (Exception ex) {
			LOG.error("[doSyncRemoveMail] get mails in hmail to delete fail, exception: {}", ex.getMessage());
			throw new Exception("doSyncRemoveMail_fail");
		} finally {
			allMailSummary = null;
		}
		
		LOG.info("[doSyncRemoveMail] get mails in hmail to delete success, size: {}", hmailMids.size());
        
		List<Long> successSyncMids = new LinkedList<Long>();
		try {
			Iterator<Long> iter = hmailMids.keySet().iterator();
			for (;iter.hasNext();) {
				Long hmailMailId = iter.next();
		        MailDelRecordType removedFlagValue = null;
		        String originalClientIP = null;
		        String originalPrecode = null;
		        String originalDeleteTime = null;
		    	try {
					String deletedMailInfo = hmailMids.get(hmailMailId);
					// The split uses the first "|" and the first "@". A value that cannot be
					// parsed, such as a precode of "null" or a bad time, throws and only this mail
					// is skipped.
					int pos = deletedMailInfo.indexOf("|");
					int pos2 = deletedMailInfo.indexOf("@");
					originalClientIP = deletedMailInfo.substring(0,pos);
					originalPrecode = deletedMailInfo.substring(pos+1,pos2);
					originalDeleteTime = deletedMailInfo.substring(pos2+1);
				    // The delete time must be in the format yyyy-MM-dd HH:mm:ss. It is passed on
				    // as epoch milliseconds.
				    DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    Date dt = dfm.parse(originalDeleteTime);
					removedFlagValue = convertPrecodeToDelRecoredType(originalPrecode);
					
					this.mbSrv.removeMail(this.account.getId(), hmailMailId, 
							removedFlagValue.getValue(), originalClientIP, Long.valueOf(dt.getTime()));
					LOG.info("[doSyncRemoveMail] remove mail {} in hm", hmailMailId);
					successSyncMids.add(hmailMailId);
		    	} catch (Exception ex) {
		           LOG.warn("[doSyncRemoveMail] remove mail {} in hm fail", hmailMailId);
		    	}				
			}
		} catch (Exception ex) {
			LOG.error("[doSyncRemoveMail] fail, exception: {}", ex.getMessage());
			throw new Exception("doSyncRemoveMail_fail");
		} 
		
		LOG.info("[doSyncRemoveMail] success, delete {} mails in hm", successSyncMids.size());	
	}
	
	/**
	 * Maps a cm precode to the hm deletion record type, and any unlisted code maps to
	 * RM_TYPE_UNKNOWN. For example, 104 and 600 both map to RM_TYPE_WEB. A non-numeric precode
	 * throws NumberFormatException.
	 */
	private MailDelRecordType convertPrecodeToDelRecoredType(String originalPrecode) throws Exception {
		int code = Integer.parseInt(originalPrecode);
		MailDelRecordType delRecordType = MailDelRecordType.RM_TYPE_UNKNOWN;
		switch(code) {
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
			break;	
		}
		return delRecordType;
	}
	
	/**
	 * 
	 * 回退迁移失败帐号的资源
	 *  1.删除邮箱提醒任务
	 *  2.删除邮件投递状态
	 *  3.删除导入代缴帐号
	 *  4.删除归档帐户信息
	 */
	private void rollbackFailedMigratedAccount() {
		
		LOG.info("[rollbackFailedMigratedAccount] start");
		// Each cleanup step has its own try block, so a failure in one step does not skip the
		// later ones. This method never throws.
		try {
			//delete mailbox scheduled task
			try {
				ScheduledTaskService schedSrv = ServiceFactory.getScheduledTaskService();
				List<ScheduledTask> taskList = schedSrv.getScheduledTasksByMailbox(account.getMainAccountId());
				// Per-item failures are logged and the loop continues. The logged count is the
				// number attempted, not the number destroyed.
				for (ScheduledTask task : taskList) {
					try {
						schedSrv.destroyScheduledTask(task.getTaskId(), task.getMailboxId());
					} catch (Exception ex) {
						LOG.warn("[rollbackFailedMigratedAccount] roll back account scheduled task failed, task_id={}", 
							task.getTaskId());
					}
				}
				LOG.info("[rollbackFailedMigratedAccount] destroied {} scheduled tasks", taskList.size());
			} catch (Exception ex) {
				LOG.warn("[rollbackFailedMigratedAccount] get scheduled tasks failed, exception: {}", ex.getMessage());
			}
			
			//delete mail delivery status
			try {
				List<MailDeliveryStatus> migratedStatusList = ServiceFactory.getDeliveryStatusService()
					.getAllDeliveryStatus((Long)null, account.getMainAccountId(), null, null, null);
				for (MailDeliveryStatus status : migratedStatusList) { 
					try {
						ServiceFactory.getDeliveryStatusService()
							.destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
					} catch (Exception ex) {
						LOG.warn("[rollbackFailedMigratedAccount] destroied delivery status failed, delivery_id={}, exception: {}", 
								status.getDeliveryId(), ex.getMessage());
					}
				}
				LOG.info("[rollbackFailedMigratedAccount] destroied {} delivery status", migratedStatusList.size());
			} catch (Exception ex) {
				LOG.warn("[rollbackFailedMigratedAccount] get delivery status failed, exception: {}", ex.getMessage());
			}
				
			//delete agent account
			try {
				List<AgentAccount> migratedAgentList = ServiceFactory.getAgentService().getAgentAccountList(account.getMainAccountId());
				for (AgentAccount agent : migratedAgentList) {
					try {
						ServiceFactory.getAgentService()
							.destroyAgentAccount(agent.getMailboxId(), agent.getAgentId());
					} catch (Exception ex) {
						LOG.warn("[rollbackFailedMigratedAccount] destroy agent account failed, agent_id={}, exception: {}", 
								agent.getAgentId(), ex.getMessage());
					}
				}
				LOG.info("[rollbackFailedMigratedAccount] destroied {} agent account", migratedAgentList.size());
			} catch (Exception ex) {
				LOG.warn("[rollbackFailedMigratedAccount] get agent account list failed, exception: {}", ex.getMessage());
			}
			
			try {
				// The archive is closed only when one exists for the main account.
				if (ServiceFactory.getArchiveAccountService().getArchiveAccount(account.getMainAccountId()) != null) {
					ServiceFactory.getArchiveAccountService().closeArchive(account.getMainAccountId());
					LOG.info("[rollbackFailedMigratedAccount] close archive success");
				} else {
					LOG.info("[rollbackFailedMigratedAccount] no archive to close");
				}
			} catch (Exception ex) {
				LOG.warn("[rollbackFailedMigratedAccount] close archive failed, exception: {}", ex.getMessage());
			}
		} catch (Exception ex) {
			LOG.warn("[rollbackFailedMigratedAccount] failed, exception: {}", new Object[]{ex.getStackTrace()});
		}
	}



	/**
	 * 清理上次迁移时发给用户的假邮件
	 * 只有在确认用户在恢复过程中的情况下才移除假邮件
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private void cleanFakeMailInMailbox() throws Exception {
		
		// Fake mails are removed only while the user is in recovery. If the status cannot be
		// fetched, the method throws before anything is touched.
		try {
			GetUserRecoverStatusRequest request = new GetUserRecoverStatusRequest();
			request.setAccount(cmAccountName); 
			GetUserRecoverStatusResponse response = (GetUserRecoverStatusResponse) request.execute();
			if(null == response || ! response.isResponseOk()) {
				LOG.error("get user recover status failed, account={}", cmAccountName);
				throw new Exception("get user recover status failed. ");
			}
			if(! response.isRecoverStatus()) {
				return;
			}
		} catch (Exception e) {
			throw e;
		}
		
		List<MailSummary> mailSummries = null;
		try {
			// Removed mails are included too. The isRemoved check below skips them, so repeated
			// runs do not remove them again.
			mailSummries = mailSrv.findMailSummaryByCondition(account.getMainAccountId(), null, null, false, null, -1);
			for (MailSummary summ : mailSummries) {
				Map<String, Object> meta = Mail.getMapMetaData(summ.getMetadata());
				// A fake mail is identified only by the META_FAKE key in its metadata. The key's
				// value is not checked.
				if(meta.containsKey(MetaSubData.META_FAKE.getName())) {
					try {
						if(! summ.isRemoved()) {
							// The removal is recorded as a web deletion from the local host.
							mbSrv.removeMail(account.getMainAccountId(), summ.getMailId(), 
									MailDelRecordType.RM_TYPE_WEB.getValue(), "127.0.0.1");
							LOG.info("remove fake mail success. mb_id={}, mid={}, fid={}", 
									new Object[]{summ.getMailboxId(), summ.getMailId(), summ.getFolderId()});
						}
					} catch (Exception e) {
						LOG.error("remove fake mail error. mb_id={}, mid={}, folder={}, cause={}", 
							new Object[]{account.getMainAccountId(), summ.getMailId(), summ.getFolderId(), e.getMessage()});
					}
				}
			}
		} catch (DaoException e) {
			LOG.warn("clean fake mail failed. account={}, cause={}", cmAccountName, e.getMessage());
		} finally {
			mailSummries = null;
		}
	}

}
