/*
 * Migrates one mail from a Coremail account into HMail as a Runnable. run() creates a
 * MailMigrateResult and calls migrateMail, which turns the mailMap entries into a MessageMetaInfo,
 * fetches the raw message through readMailData and passes both to HMailMigrateRpcService.addMail.
 * State shared with the owning AccountMigrateWorker drives folder mapping and the follow-up
 * migration of scheduled tasks and delivery history; that state includes the folder map, the
 * scheduled-date and history maps, and the API handles. Callers set mailMap, and optionally
 * accountResult and virtualTime, before run. The task then moves from waiting to running to
 * finished and wakes any thread waiting on finishNotifier.
 */
package com.netease.hmail.server.migrate.remote;

import cn.coremail.wmsvr.ExecutionContext;

import com.netease.hmail.common.config.BaseConfigDocument;
import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMGetMsgDataRequest;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;
import com.netease.hmail.server.migrate.cm.data.CMDataFlag;
import com.netease.hmail.server.migrate.hmail.HMailMigrateRpcService;
import com.netease.hmail.session.rpc.busi.folder.FolderInfo;
import com.netease.hmail.session.rpc.busi.mbox.MessageMetaInfo;
import com.netease.hmail.session.rpc.busi.misc.MigrateMailRespContent;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 用于处理迁移邮件
*/
public class MailMigrateTask implements Runnable{
	
	private Date fidMailDeadline;
	/**
	 * Raw fields of the source mail, keyed by name. migrateMail reads id, fid, label0, flags,
	 * receivedDate, sentDate, priority, backgroundColor, ctrls and size, so this must be set
	 * before run.
	 */
	private Map<String,Object> mailMap;//邮件信息
	/**
	 * Optional account totals; when set, each imported mail's byte size is added to it.
	 */
	private AccountMigrateResult accountResult;
	/**
	 * Created by run, so getMailResult returns null until the task has started.
	 */
	private MailMigrateResult mailResult = null;
	
	/**
	 * Moves from STATUS_WAIT to STATUS_RUNNING to STATUS_FINISHED; isFinished tests only the last.
	 */
	private int status = 0;
	private final AccountMigrateWorker accountWorker;
	private final Object finishNotifier;
	private static final Logger LOG = LoggerFactory.getLogger(MailMigrateTask.class);
	private static final Logger resultLog = LoggerFactory.getLogger("migrate.result.log");
	
	private static final int STATUS_WAIT= 0;
	private static final int STATUS_RUNNING = 1;
	private static final int STATUS_FINISHED = 10;
	
	/**
	 * Epoch millis used in place of a missing or future received or sent date; defaults to 0.
	 */
	private Long virtualTime = 0l;

	/**
	 * finishNotifier may be null, in which case no thread is notified on completion.
	 */
	public MailMigrateTask(AccountMigrateWorker accountWorker, Object finishNotifier){
		if(accountWorker == null){
			throw new NullPointerException("accountWorker is null");
		}
		this.accountWorker = accountWorker;
		this.finishNotifier = finishNotifier;
	}
	
	public boolean isFinished(){
		return status == STATUS_FINISHED;
	}
	
	public Date getFidMailDeadline() {
		return fidMailDeadline;
	}


	public void setFidMailDeadline(Date fidMailDeadline) {
		this.fidMailDeadline = fidMailDeadline;
	}


	public Map<String, Object> getMailMap() {
		return mailMap;
	}


	public void setMailMap(Map<String, Object> mailMap) {
		this.mailMap = mailMap;
	}


	public AccountMigrateResult getAccountResult() {
		return accountResult;
	}

	public void setAccountResult(AccountMigrateResult accountResult) {
		this.accountResult = accountResult;
	}

	public MailMigrateResult getMailResult() {
		return mailResult;
	}
	//移植邮件
	private void migrateMail(MailMigrateResult mailResult) throws Exception {
		// The source id may carry a prefix before a colon. For "1:abc", mid becomes "abc"; an id
		// with no colon, a leading colon or a trailing colon is used whole.
		String cmId = (String)mailMap.get("id");
		String mid = cmId;
		int pos = mid.indexOf(':');
		if(pos > 0 && pos < mid.length() - 1){
			mid = mid.substring(pos+1);
		}
		mailResult.setCmId(cmId);
		mailResult.setCmMid(mid);
		Number fid = (Number)mailMap.get("fid");
		Number label0 = (Number)mailMap.get("label0");
		@SuppressWarnings("unchecked")
		Map<String,Boolean> flagsMap = (Map<String,Boolean>)mailMap.get("flags");
		// Dates later than now are treated like missing ones and replaced by virtualTime.
		Date current = new Date(System.currentTimeMillis());
		Date receiveDate = (Date)mailMap.get("receivedDate");
		if(receiveDate == null ){
			receiveDate = new Date(virtualTime);
			LOG.warn("no receiveDate. account={}", accountWorker.getAccountName());
		}else if(receiveDate.after(current)){
			receiveDate = new Date(virtualTime);
		}
		Date sentDate = (Date)mailMap.get("sentDate");
		if(sentDate == null ){
			LOG.trace("sentDate missing. mid={}, account={}", mid, accountWorker.getAccountName());
			sentDate = new Date(virtualTime);
		}else if(sentDate.after(current)){
			sentDate = new Date(virtualTime);
		}
		mailResult.setMailArrivalTime(receiveDate.getTime());
		Number priority = (Number)mailMap.get("priority");
		Number backgroundColor = (Number)mailMap.get("backgroundColor");
		MessageMetaInfo metaInfo = new MessageMetaInfo();
		metaInfo.setOriginUniqueId(mid);
		metaInfo.setReceivedTime(receiveDate.getTime());
		metaInfo.setSentTime(sentDate.getTime());
		//设置其他相关变量
		Mail mail = MailHelper.createEmptyIncomingMail(false);
		// An unmapped source folder falls back to folder id 1, and a missing priority falls back
		// to 3.
		FolderInfo folder = accountWorker.cmFid2hmFolder.get(fid.longValue());
		metaInfo.setFid(folder==null?1:folder.getFolderId().intValue());
		metaInfo.setLabel0(label0.byteValue());
		metaInfo.setPriority(priority == null?3:priority.intValue());
		if(backgroundColor != null){
			metaInfo.setBackgroundColor(backgroundColor.byteValue());
		}
		if(flagsMap != null){
			// The switch looks only at each flag's type and sets one fixed bit on the scratch
			// Mail; unknown types are ignored. The combined bits become the metadata flags.
			for(Map.Entry<String,Boolean> entry : flagsMap.entrySet()){
				CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue().booleanValue());
				switch (flag.getType()) {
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
				default:
					break;
				}
			}
		}
		metaInfo.setFlags(mail.getFlagsValue());
		@SuppressWarnings("unchecked")
		Map<String,Object> ctrlsMap = (Map<String,Object>)mailMap.get("ctrls");
		// Only the RulesType control is carried over; other control entries are dropped.
		if(ctrlsMap != null){
			String ctrlStr = (String)ctrlsMap.get("RulesType");
			if(ctrlStr != null){
				Map<String,String> map = new HashMap<String,String>();
				map.put("RulesType", ctrlStr);
				metaInfo.setCtrls(map);
			}
		}
		
		//导入邮件
        MigrateMailRespContent migrateResp = null;
	        try {
				// readMailData sets the mail size from the fetched bytes, so it must run before
				// that size is added to accountResult.
				InputStream mailStream = readMailData(mid,mail,sentDate,((Number)mailMap.get("size")).longValue());
	        	HMailMigrateRpcService migrateRpcService = new HMailMigrateRpcService();
	        	migrateResp = migrateRpcService.addMail(accountWorker.apiOperator, metaInfo, mid, mailStream);
	            mail.setMailId(migrateResp.getMailId());

				if (accountResult != null) {
					accountResult.addMailMigratedByteSize(mail.getSize());
				}
	        }catch (Exception e) {
	            LOG.error("add mail failed, ac=" + accountWorker.cmAccountName + ", mid=" + mid, e);
	            // MigarateMailException passes through unchanged so its code reaches the caller;
	            // any other exception is wrapped in IOException.
	            if (e instanceof MigarateMailException) {
	                throw e;
	            } else {
	                throw new IOException(e);
	            }
	        }


		if(mail.isScheduleDelivery()){
			mailResult.setScheduleTask(true);
		}
		
		//定时邮件迁移
		if(SysConfig.isScheduleTaskEnabled() 
				&&  mail.isScheduleDelivery() 
				&& !mail.isRcptQueued() 
				&& !mail.isRcptSucceed() 
				&& !mail.isRcptFailed() 
				&& !accountWorker.cmMid2ScheduledDate.isEmpty()){
			Date scheduledDate = accountWorker.cmMid2ScheduledDate.get(mid);
			if(scheduledDate != null){
				LOG.info("need add scheduled task: cm_mid={}, mail_id={}, account={}", new Object[]{mid,mail.getMailId(), accountWorker.getAccountName()});
					accountWorker.migrateScheduledTask(cmId,mid,
							migrateResp.getMailUniqueId(),
							scheduledDate,
							accountResult);
				
			}
		}
		//投递历史迁移
		if(SysConfig.isDeliveryHistoryEnabled() 
				&& accountWorker.earliestDeliveryHistoryTime >= receiveDate.getTime() - 5*60*1000
		 		&& !accountWorker.cmMid2History.isEmpty()){
			List<Pair<CMDataDeliveryHistory,String>> pairs = accountWorker.cmMid2History.remove(mid);
			if(pairs != null && !pairs.isEmpty()){
					accountWorker.migrateDeliveryHistory(pairs,migrateResp.getMailUniqueId());
			}
		}
		// Success is recorded only after the import and follow-ups complete; an exception earlier
		// leaves the result unmarked.
		mailResult.setHmailMailId(mail.getMailId());
		mailResult.setMigrateSuccess(true);
	}
	//读取coremail导入邮件信息
	private InputStream readMailData(String mid,Mail mail,Date sentDate, long expectSize) throws Exception{
		CMGetMsgDataRequest request = new CMGetMsgDataRequest();
		request.setMailId(mid);
		request.setPartId(null);
		MockHttpServletResponse _response = null;
		int retryCnt = 0;
		while(true){
			// A fresh request and response are built on every attempt, so output from a failed
			// call is not reused.
			MockHttpServletRequest _request = new MockHttpServletRequest();
			@SuppressWarnings("unchecked")
			Map<String,Object> params = (Map<String,Object>)request.toApiParam();
			_request.setParameters(params);
			_response = new MockHttpServletResponse();
			try{
				accountWorker.cmProvider.initContext(accountWorker.apiCaller.getSid(),null, _request, _response);
				ExecutionContext context = WmsvrFactory.getCurrentContext();
				context.callFunc(request.getFuncName(), null);
				if(context.isResultOK()){
					break;
				}else{
					_response = null;
					if(context.getResultCode().equals("FS_MS0257")||
						context.getResultCode().equals("FA_MAIL_NOT_FOUND")){
						if(retryCnt++<3){
							continue;
						}
						throw new MigarateMailException(MigarateMailException.CONITNUE_CODE, "read mail failed, cm code="+context.getResultCode());
					}
					throw new IOException("readMailData failed: code="+ context.getResultCode() +", ac="+accountWorker.cmAccountName+", cmmid="+mid);
				}
			}finally{
				// The context is released after every attempt, on success or failure, before any
				// retry or return.
				CMServiceProvider.releaseContext();
			}
		}
		// The whole body is held in memory, and its length becomes the mail size.
		byte[] buff = _response.getContentAsByteArray();
		mail.setSize(buff.length);
		return new ByteArrayInputStream(buff);
	}
	
	/**
	 * Any Throwable from migrateMail is stored as the failure cause instead of being thrown.
	 * Finished status and notifyAll happen in finally, so waiting threads wake on both success and
	 * failure.
	 */
	@Override
	public void run() {
		status = STATUS_RUNNING;
		try{
			mailResult = new MailMigrateResult();
			migrateMail(mailResult);
		}catch(Throwable e){
			mailResult.setFailedCause(e);
		}
		finally{
			status = STATUS_FINISHED;
			if(finishNotifier != null){
				try{
					// notifyAll requires holding the monitor of finishNotifier.
					synchronized(finishNotifier){
						finishNotifier.notifyAll();
					}
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes one mail to an .eml file under the HMail home by running bin/exportcmmail.sh with the
	 * account, mid and target path, and returns that path. The nanoTime suffix keeps names apart
	 * for the same mid.
	 */
	public static String exportCoremailMail(String accountName, String mid, long expectSize) throws Exception{
		File file = new File(BaseConfigDocument.getSystemHmailHome(), "var/migrate/mail/"+mid+"."+System.nanoTime()+".eml");
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		ProcessBuilder processBuilder =
			new ProcessBuilder(BaseConfigDocument.getSystemHmailHome()+"/bin/exportcmmail.sh",
					accountName, mid, file.getAbsolutePath());
		// Merging stderr into stdout and draining it keeps the script from blocking on a full pipe
		// before waitFor.
		processBuilder.redirectErrorStream(true);
		Process process = processBuilder.start();
		InputStream in = null;
		try{
			in = process.getInputStream();
			byte[] drainBuf = new byte[4096];
			while(in.read(drainBuf) != -1){
			}
			int code = process.waitFor();
			if(code != 0){
				throw new IOException("call exportcmmail failed. exit_value="+process.exitValue() +",mid="+mid+", account="+accountName);
			}
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(Throwable t){
				}
				
			}
			if(process != null){
				try{
					process.destroy();
				}catch(Throwable t){
				}
			}
		}
		if(!file.exists()){
			throw new IOException("call exportcmmail failed. mid="+mid+", account="+accountName);
		}
		// The exported file may differ from expectSize by at most 50 bytes: with 10000 expected,
		// 10050 passes and 10051 fails.
		if(Math.abs(file.length() - expectSize) > 50){
			throw new IOException("call exportcmmail size not match. mid="+mid+", account="+accountName);
		}
		return file.getAbsolutePath();
	}

	public Long getVirtualTime() {
		return virtualTime;
	}

	public void setVirtualTime(Long virtualTime) {
		this.virtualTime = virtualTime;
	}
	
	
}
