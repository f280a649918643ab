/*
 * Migrates one message, described by the map in mailMap, into the mailbox of the account that
 * accountWorker holds. migrateMail reads the map into a new Mail: its folder, flag bits and a
 * metadata map. readMailData and exportCoremailMail then download the raw message through
 * httpCaller to a temporary file and MIME-parse it into the mail's descriptor. The mail is stored
 * through accountWorker.mbSrv, and the outcome goes into mailResult. setMailMap must be called
 * before run, because migrateMail dereferences mailMap. run sets status to FINISHED and then wakes
 * any thread waiting on finishNotifier.
 */
package com.netease.hmail.server.migrate.internal.http;

import com.netease.hmail.common.parser.IMimeSplitter;
import com.netease.hmail.common.parser.MessageDescriptor;
import com.netease.hmail.common.parser.MimeParserFactory;
import com.netease.hmail.common.parser.io.IMessageIOHandler;
import com.netease.hmail.common.utils.PasswordChiperUtil;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.enums.MetaSubData;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.mailbox.mail.StoredIOHandler;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.data.CMDataFlag;
import com.netease.hmail.server.migrate.internal.http.request.GetMessageDataRequest;
import com.netease.hmail.server.migrate.internal.http.request.GetMessageDataResponse;
import com.netease.hmail.web.common.utils.MapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each run produces a new MailMigrateResult, and the task moves from STATUS_WAIT to STATUS_RUNNING
 * to STATUS_FINISHED.
 */
public class MailMigrateTask implements Runnable{
	/**
	 * fid 引用的邮件的最后期限
	 */
	private Date fidMailDeadline;
	/**
	 * 当前任务负责迁移的邮件索引结构
	 */
	private Map<String, Object> mailMap;
	/**
	 * 账号迁移结果对象
	 */
	private AccountMigrateResult accountResult;
	/**
	 * 当前任务的迁移结果
	 */
	private MailMigrateResult mailResult = null;
	/**
	 * 当前任务的运行状态
	 */
	public int status = STATUS_WAIT;
	/**
	 * 账户级别迁移流程对象，用于获取内容和属性等信息
	 */
	private final AccountMigrateWorker accountWorker;
	/**
	 * 结束事件通知
	 */
	private final Object finishNotifier;
	
	private static final Logger LOG = LoggerFactory.getLogger(MailMigrateTask.class);

	public static final int STATUS_WAIT = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_FINISHED = 10;

	// 具体下载处理方式
	private HttpFuncCaller httpCaller;

	// 记录下载时间
	private long startDownloadTime = -1;

	/**
	 * Only accountWorker is checked here. httpFuncCaller is not checked, but exportCoremailMail
	 * calls it, so a null caller surfaces as an exception that run records in the result.
	 */
	public MailMigrateTask(AccountMigrateWorker accountWorker, Object finishNotifier, HttpFuncCaller httpFuncCaller) {
		if(accountWorker == null)
			throw new NullPointerException("accountWorker is null");
		this.accountWorker = accountWorker;
		this.finishNotifier = finishNotifier;
		this.httpCaller = httpFuncCaller;
	}
	
	public boolean isFinished() {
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
	
	/**
	 * Stays null until run starts, and then holds either success data or the failure cause.
	 */
	public MailMigrateResult getMailResult() {
		return mailResult;
	}

	/**
	 * Stays -1 until exportCoremailMail stamps the wall-clock time just before the HTTP call,
	 * which exposes when the current download began.
	 */
	public long getStartDownloadTime() {
		return startDownloadTime;
	}

	public void setStartDownloadTime(long startDownloadTime) {
		this.startDownloadTime = startDownloadTime;
	}

	/**
	 * 邮件迁移流程
	 * @param mailResult 迁移结果
	 * @throws Exception
	 * @throws DaoException 
	 */
	private void migrateMail(MailMigrateResult mailResult) throws Exception, DaoException{
		// A prefix up to the first colon is stripped only when the colon is neither first nor
		// last. For example, "12:abc" becomes "abc", while ":abc" and "abc:" stay unchanged.
		String cmId = (String) mailMap.get("id");
		String mid = cmId;
		int pos = mid.indexOf(':');
		if(pos > 0 && pos < mid.length()-1)
			mid = mid.substring(pos+1);
		mailResult.setCmMid(mid);
		
		// fid, label0 and size are dereferenced without null checks later. If one is missing, the
		// resulting exception propagates to run and is recorded as the failure cause.
		Number fid = (Number) mailMap.get("fid");
		Number label0 = (Number) mailMap.get("label0");
		@SuppressWarnings("unchecked")
		Map<String, Boolean> flagsMap = (Map<String, Boolean>) mailMap.get("flags");
		Date receiveDate = (Date) mailMap.get("receivedDate");
		// receivedDate is mandatory, and it is also the fallback for sentDate and modifiedDate.
		if(receiveDate == null)
			throw new IOException("no receiveDate. account=" + accountWorker.getAccountName());
		Date sentDate = (Date) mailMap.get("sentDate");
		if(sentDate == null){
			LOG.trace("sentDate missing. mid={}, account={}", mid, accountWorker.getAccountName());
			sentDate = receiveDate;
		}
		// 接收时间大于当前时间，做一次邮件存在与否的检测
		if (receiveDate.getTime() > System.currentTimeMillis()) {
			List<MailSummary> mailSumms = ServiceFactory.getMailService().findMailSummaryByCondition(accountWorker.getAccount().getMainAccountId(), null, null, true, null, -1);
			for(MailSummary summ : mailSumms){
				if(summ.getOriginalUid() != null && summ.getOriginalUid().equals(mid)){
					LOG.trace("mail (date in the future) has migrated, mid={}, account={}", mid, accountWorker.getAccount().getName());
					mailResult.setHmailMailId(summ.getMailId());
					mailResult.setMailArrivalTime(summ.getArrivalTime());
					mailResult.setMigrateSuccess(true);
					return;
				}
			}
		}

		Date modifyDate = (Date) mailMap.get("modifiedDate");
		if(modifyDate == null){
			LOG.trace("modifyDate missing. mid={}, account={}", mid, accountWorker.getAccountName());
			modifyDate = receiveDate;
		}

		Date defer = (Date) mailMap.get("defer");
		@SuppressWarnings("unchecked")
		List<String> tag = (List<String>) mailMap.get("tag");
		Number priority = (Number) mailMap.get("priority");
		Number backgroundColor = (Number) mailMap.get("backgroundColor");
		
		Mail mail = MailHelper.createEmptyIncomingMail(false);
		mail.setOrgId(accountWorker.getAccount().getOrgId());
		mail.setMailboxId(accountWorker.getAccount().getMainAccountId());
		mail.setModifyTime(modifyDate.getTime());

		// The folder is resolved in this order: the mapped folder if known, then the raw fid
		// itself when it is a dynamic folder id, otherwise folder 1 (the inbox).
		Folder folder = accountWorker.cmFid2hmFolder.get(fid.longValue());
		Integer hmFolderId = null;
		if (folder == null && SystemFolderHelper.isDynamicFolder(fid.intValue())) {
			LOG.info("dynamic folder");
			hmFolderId = fid.intValue();
		} else if(folder == null){
			LOG.warn("cm folder id {}, not found hmail fodler, use inbox. mid={}, account={}",
					new Object[]{fid, mid, accountWorker.getAccountName()});
			// 收件箱
			hmFolderId = 1;
		} else {
			hmFolderId = folder.getFolderId();
		}

		mail.setFolderId(hmFolderId);
		mail.setLabel(label0.byteValue());
		// Priority defaults to 3 when the map has none.
		mail.setPriority(priority == null? 3 : priority.intValue());
		if(backgroundColor != null){
			mail.setBackgroundColor(backgroundColor.byteValue());
		}
		
		Map<String,Object> mailMetaData = new HashMap<String,Object>();
		Set<String> ownerAddress = null;
		
		if(flagsMap != null){
			int attachmentType = 0;// 0 : 无附件 ， 1 : 实体附件，2 : 嵌入式附件
			// Each recognized flag type ORs one bit into the mail's flags. Real and inline
			// attachments instead accumulate in attachmentType, so a mail with both ends with 3.
			// Unknown types are only logged.
			for(Map.Entry<String, Boolean> entry : flagsMap.entrySet()){
				CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue().booleanValue());
				switch(flag.getType()){
				case FLAG_SCHEDUAL: mail.markFlags(2L); break;
				case FLAG_READ: mail.markFlags(1L); break;
				case FLAG_DRAFT: mail.markFlags(128L); break;
				case FLAG_TOP: mail.markFlags(262144L); break;
				case FLAG_DELETED: mail.markFlags(2048L); break;
				case FLAG_FORWARDED: mail.markFlags(64L); break;
				case FLAG_REPLIED: mail.markFlags(32L); break;
				case FLAG_POP_READ: mail.markFlags(8192L); break;
				case FLAG_SIGNED: mail.markFlags(8L); break;
				case FLAG_ENCRYPTED: mail.markFlags(16L); break;
				case FLAG_ATTACHED: mail.markFlags(4L); break;
				case FLAG_LINK_ATTACHED: mail.markFlags(4194304L);break;
				case FLAG_REAL_ATTACHED:  attachmentType |= 1; break;
				case FLAG_INLINE_ATTACHED: attachmentType |= 2; break;
				case FLAG_RCPT_FAILED: mail.markFlags(131072L); break;
				case FLAG_RCPT_QUEUED: mail.markFlags(32768L); break;
				case FLAG_RCPT_SUCCEED: mail.markFlags(65536L); break;
				case FLAG_FLAGGED: mail.markFlags(1024L); break;
				case FLAG_DEFER_HANDLE: mail.markFlags(8796093022208L); break;
				case FLAG_LOCKED: break;// 邮件锁定这里不做处理
				default:
					LOG.warn("unable migrate mail-flags: mid={}, flag={}, raw-flag={}", 
							new Object[]{ mid , flag.getType(), entry.getKey() });
				}
			}
			
			// Any attachment kind also sets the same bit as FLAG_ATTACHED, and the 1/2/3 value is
			// kept in the metadata.
			if(attachmentType != 0){
				mail.markFlags(4L); 
				mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
			}
		}
		
		@SuppressWarnings("unchecked")
		Map<String,Object> ctrlsMap = (Map<String,Object>) mailMap.get("ctrls");
		if (ctrlsMap != null) {
			String ctrlStr = (String) ctrlsMap.get("RulesType");
			if (ctrlStr != null) {
				boolean isFaithMail = false;
				String[] ruleItems = ctrlStr.trim().split(";");
				// The flag is set only when no rule item equals "ntesfake" or "fake". "a;b" marks
				// the mail, while "a;fake" clears the flag and stops the loop.
				for (String rule : ruleItems) {
					if (rule.equals("ntesfake") || rule.equals("fake")) {
						isFaithMail = false;
						break;
					}
					isFaithMail = true;
				}
				if (isFaithMail) {
					mail.markFlags(2199023255552L);
				}
			}
		}
		
		// 处理来自coremail的加密邮件密码
		Object encPwd = mailMap.get("encpwd");
		if(encPwd != null){
			// The password from the map is passed through PasswordChiperUtil.encrypt before it is
			// stored in the metadata.
			mailMetaData.put(MetaSubData.META_DATA_SECURITY_PASSWORD.getName(), PasswordChiperUtil.encrypt(encPwd.toString()));
		}
		
		// Only the codes "3", "5" and "4" are mapped, to SUCCESS, PARTSUC and FAIL. Any other
		// value is logged and leaves no recall metadata.
		String rclStatus = MapUtils.getString(mailMap, "rclStatus");
		if (rclStatus != null) {

			if ("3".equals(rclStatus)) {
				mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(),
						"SUCCESS");
			} else if ("5".equals(rclStatus)) {
				mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(),
						"PARTSUC");
			} else if ("4".equals(rclStatus)) {
				mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(),
						"FAIL");
			} else {
				LOG.warn("unknow rclStatus, mboxid={}, mailid={}", mail.getMailboxId(), mail.getMailId());
			}
		}
		// 处理邮件备注
		Object memo = mailMap.get("memo");
		if(memo != null){
			mailMetaData.put(MetaSubData.META_DATA_MEMO.getName(), memo);
		}
		
		Object composeExtra = mailMap.get("composeExtra");
		if(composeExtra instanceof Map){
			Object rcptOne = ((Map<?,?>)composeExtra).get("showOneRcpt");
			if(Boolean.TRUE.equals(rcptOne)){
				mailMetaData.put(MetaSubData.META_SHOW_ONE_RCPT.getName(), 1);
			}
		}
		
		Object accounts = mailMap.get("accounts");
		// Addresses are trimmed and lower-cased, null entries are skipped, and the set merges
		// duplicates. ownerAddress stays null when the field is absent or not a list, and it is
		// passed to addMailForMigrate as is.
		if(accounts instanceof List){
			ownerAddress = new HashSet<String>();
			for(Object v : (List<?>)accounts){
				if(v == null) continue;
				ownerAddress.add(StringUtils.trimToEmpty(v.toString()).toLowerCase());
			}
		}
		
		Object rootId = mailMap.get("rootid");
		if (rootId != null) {
			mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
		}
		
		// Metadata is attached only when at least one entry was collected.
		if(!mailMetaData.isEmpty()){
			mail.setMetaData(mailMetaData);
		}
			
		// 提取邮件资源
		try{
			// 读取mail-data
			if(!readMailData(mid, mail, sentDate, ((Number)mailMap.get("size")).longValue())){
				LOG.info("readMailData failed");
				// 没有成功获取邮件时
				mailResult.setMigrateSuccess(false);
				mailResult.setCmMid(mid);
				return;
			}else{
				// The attached flag is cleared when the parsed message has no attached bodies, so
				// the flag matches the stored content.
				if(mail.isAttached() && (mail.getMessageDescriptor().getAttachedbodyList() == null 
						|| mail.getMessageDescriptor().getAttachedbodyList().isEmpty())){
					// 非法邮件，设置为非附件邮件
					LOG.warn("[illegal-attachment-flag] mid={}, account={}", mid , accountWorker.getAccountName());
					mail.setAttached(false);
				}
			}
			
			// The priority is captured before the add. If addMailForMigrate changes it on the mail
			// object, updateAllMailExtraInfos writes the pre-add value back to the stored mail.
			byte prePriority = mail.getPriority();
			
			// 添加到新邮箱系统
			Long mailId = accountWorker.mbSrv.addMailForMigrate(mail, receiveDate, mid, ownerAddress);
			mail.setMailId(mailId );
			
			// 优先级在添加后发生变化时做二次更新
			byte lastPriority = mail.getPriority();
			if (lastPriority != prePriority) {
				ServiceFactory.getMailService().updateAllMailExtraInfos(mail.getMailboxId(), 
						Collections.singletonList(mailId), 
						(short)prePriority, null, null, null, null);
			}
			
			// Migrated bytes are counted only after the mail was added successfully.
			if(accountResult != null)
				accountResult.addMailMigratedByteSize(mail.getSize());

			// 处理延迟处理
			if(defer != null){
				LOG.info("defer: {}  {}  {}", new Object[]{defer,mail.getMailboxId(), mailId});
				// A deferral is registered only for a non-negative time.
				if(defer.getTime() >= 0){
					ServiceFactory.getMailboxService().delayHandle(mail.getMailboxId(), mailId, defer.getTime());
				}
			}
		} catch (Throwable th){
			// On any failure after parsing, the mail's stored file is removed and cleanup errors
			// are ignored. Exceptions are rethrown as they are, and other Throwables are wrapped
			// so that migrateMail's signature holds.
			try{
				MailHelper.deleteMailFile(mail);
			}catch(Throwable th2){}
			if(th instanceof Exception) throw (Exception)th;
			throw new Exception(th);
		}
		mailResult.setHmailMailId(mail.getMailId());
		mailResult.setMailArrivalTime(mail.getArrivalTime());
		mailResult.setMigrateSuccess(true);
	}
	
	/**
	 * 从cm服务器读取mail-data
	 * @param mid 邮件唯一标识
	 * @param mail 对象
	 * @param sentDate 发件时间
	 * @return 成功返回true，失败返回false
	 * @throws Exception 
	 */
	private boolean readMailData(String mid, Mail mail, Date sentDate, long expectSize) throws Exception {
		// The message is split through a StoredIOHandler into the mail's own descriptor, and that
		// descriptor is then finalized with endOutput.
		MessageDescriptor msgDesc = mail.getMessageDescriptor();
		IMessageIOHandler ioHandler = new StoredIOHandler();
		String dstPath = exportCoremailMail(accountWorker.cmAccountName, mid, expectSize);
		// 下载失败直接返回false
		if (dstPath == null) {
			return false;
		}
		InputStream in = null;
		try{
			in = new FileInputStream(dstPath);

			// 解析邮件
			IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(in , 
					mail.getMessageDescriptor(), ioHandler);

			// The temporary file is parsed and then deleted in the finally block, even when split
			// throws, and endOutput always runs after the stream is closed.
			splitter.split(true);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 删除临时邮件文件
			new File(dstPath).delete();
			ioHandler.endOutput(msgDesc);
		}

		// The earlier of the two send times wins, and the map's value fills a missing header date.
		// For example, a header date of 10:05 with a map sentDate of 10:00 yields 10:00.
		if(msgDesc.getSendDate() == null || msgDesc.getSendDate().after(sentDate)){
			msgDesc.setSendDate(sentDate);
		}
		return true;
	}

	@Override
	public void run() {
		status = STATUS_RUNNING;
		try{
			try{
				// The result is created before migrateMail so that any Throwable, including
				// errors, can be recorded on it rather than escaping run.
				mailResult = new MailMigrateResult();
				migrateMail(mailResult);
			}catch (Throwable th) {
				mailResult.setFailedCause(th);
			}
		} finally {
			status = STATUS_FINISHED;
			// 通知结束
			if(finishNotifier != null){
				try{
					// notifyAll requires holding the notifier's monitor, otherwise
					// Object.notifyAll throws IllegalMonitorStateException.
					synchronized(finishNotifier){
						finishNotifier.notifyAll();
					}
				}catch(Throwable th){
					th.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 从coremail导出指定id的邮件正文到本地目录
	 *
	 * @param accountName 账号名称
	 * @param mid coremail 中对应的邮件id
	 * @return 成功返回 文件路径，失败 返回null
	 */
	public String exportCoremailMail(String accountName, String mid, long expectSize) throws Exception {
		// 临时下载目录拼接邮件id为完整路径，存放格式为 id.nanotime.eml
		String downFilePath = SysConfig.getSetting("http-download-dir", "/home/hmail/coremail_migrate/temp_download/") + mid + "." + System.nanoTime() + ".eml";
		// The target path is the configured download directory, with a default, plus mid,
		// System.nanoTime() and ".eml". The nano time keeps repeated downloads of the same mid in
		// separate files.
		GetMessageDataRequest request = new GetMessageDataRequest();
		request.setMid(mid);
		GetMessageDataResponse getMessageDataResponse = new GetMessageDataResponse(downFilePath);

		// Stamped immediately before the blocking call, so elapsed download time can be measured
		// from it.
		startDownloadTime = System.currentTimeMillis();
		httpCaller.callFunc(request, getMessageDataResponse);
		LOG.info("end call func. mid={}, account={}, path={}", new Object[]{mid, accountName, downFilePath});

		File file = new File(downFilePath);
		// Success is judged by the response object's flag, not by whether the file exists. On
		// failure null is returned, which readMailData treats as a failed download.
		if (!getMessageDataResponse.isSuccess()) {
			LOG.debug("download file failed. mid={}, account={}, path={}", new Object[]{mid, accountName, file.getAbsolutePath()});
			return null;
		}

		LOG.debug("download file success. mid={}, account={}, path={}", new Object[]{mid, accountName, file.getAbsolutePath()});
		return file.getAbsolutePath();
	}
}
