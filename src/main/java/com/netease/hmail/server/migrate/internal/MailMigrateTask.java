/*
 * Copies one mail from the source mail system, described by a field map, into the local mailbox,
 * as a Runnable that one worker thread runs once. run calls migrateMail, which turns the map into
 * a new Mail (folder, flags, metadata) and calls readMailData to fetch the raw message through the
 * source service and split it into the mail's descriptor. It then stores the mail through the
 * account worker's mailbox service and fills a MailMigrateResult. A caller sets the mail map, and
 * optionally an account result, before run, then waits on the finish notifier until isFinished is
 * true. exportCoremailMail is a static path that gets the raw message through an external script.
 */
package com.netease.hmail.server.migrate.internal;

import cn.coremail.wmsvr.ExecutionContext;

import com.netease.hmail.common.config.BaseConfigDocument;
import com.netease.hmail.common.parser.IMimeSplitter;
import com.netease.hmail.common.parser.MessageDescriptor;
import com.netease.hmail.common.parser.MimeParserFactory;
import com.netease.hmail.common.parser.io.IMessageIOHandler;
import com.netease.hmail.common.utils.PasswordChiperUtil;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Cos;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.Mailbox;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.enums.MetaSubData;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.mailbox.mail.StoredIOHandler;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.cm.CMGetMsgDataRequest;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.data.CMDataFlag;
import com.netease.hmail.web.common.utils.MapUtils;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.ByteArrayInputStream;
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
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 邮件迁移任务
 *
 */
public class MailMigrateTask implements Runnable {
	private Date fidMailDeadline;
	//邮件内容
	private Map<String, Object> mailMap;
	//总结迁移结果
	private AccountMigrateResult accountResult;
	/**
	 * Shared per-account context: it supplies the target account, the source-to-local folder map,
	 * the source service provider with its session id, the mailbox service and the capacity
	 * thresholds.
	 */
	private final AccountMigrateWorker accountWorker;
	// 迁移完成，通知这个对象
	private final Object finishNotifier;
	// 迁移结果
	private MailMigrateResult mailResult = null;
	/**
	 * Moves WAIT to RUNNING to FINISHED inside run; FINISHED is set in a finally block, so it is
	 * reached even when migration throws.
	 */
	private int status = STATUS_WAIT;
	
	
	private static final Logger LOG = LoggerFactory.getLogger(MailMigrateTask.class);
	private static final Logger MAIL_LOG = LoggerFactory.getLogger("mails.migrate.log");
	private static final int STATUS_WAIT = 0;
	private static final int STATUS_RUNNING = 1;
	private static final int STATUS_FINISHED = 10;
	
	/**
	 * The notifier may be null, in which case run finishes without notifying anyone; a null worker
	 * is rejected at once.
	 */
	public MailMigrateTask(AccountMigrateWorker accountWorker, Object finishNotifier) {
		if (accountWorker == null)
			throw new NullPointerException("accountWorker is null");
		this.accountWorker = accountWorker;
		this.finishNotifier = finishNotifier;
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
	
	
	public MailMigrateResult getMailResult() {
		return mailResult;
	}
	

	@SuppressWarnings("unchecked")
	private void migrateMail(MailMigrateResult mailResult) throws Exception, DaoException {
		// The listed id may carry a prefix before the first colon, which is cut off to get the
		// mid; for example "7:abc" gives "abc", while ":abc" and "abc:" stay unchanged because the
		// colon must be neither first nor last.
		String cmId = (String) mailMap.get("id");
		String mid = cmId;
		int pos = mid.indexOf(':');
		if (pos > 0 && pos < mid.length() - 1) {
			mid = mid.substring(pos + 1);
		}
		mailResult.setCmMid(mid);
		// the source id as listed, which the remigrate worker logs (AccountRemigrateWorker)
		mailResult.setCmId(cmId);
		Number fid = (Number) mailMap.get("fid");
		Number label0 = (Number) mailMap.get("label0");
		Map<String, Boolean> flagsMap = (Map<String, Boolean>) mailMap.get("flags");
		Date receiveDate = (Date) mailMap.get("receivedDate");
		// A receive date is required, since it becomes the arrival time and the fallback for the
		// sent and modified dates; without it the mail fails before anything is stored.
		if (receiveDate == null) {
			MAIL_LOG.error("[migrateMail] cm mail {} has no receiveDate", cmId);
			throw new Exception("migrateMail_fail");
		}
		Date sentDate = (Date) mailMap.get("sentDate");
		if (sentDate == null)
			sentDate = receiveDate;
		// For a receive date in the future, every mail summary of the mailbox is scanned for one
		// whose original uid equals the mid; a match is reported as a success with that mail's id
		// and arrival time, and no copy is added.
		if (receiveDate.getTime() > System.currentTimeMillis()) {
			List<MailSummary> mailSumms = ServiceFactory.getMailService().findMailSummaryByCondition(accountWorker.getAccount().getMainAccountId(), null, null, true, null, -1);
			for (MailSummary summ : mailSumms) {
				if (summ.getOriginalUid() != null && summ.getOriginalUid().equals(mid)) {
					MAIL_LOG.info("[migrateMail] cm mail {} (date in the future) has already migrated", cmId);
					mailResult.setHmailMailId(summ.getMailId());
					mailResult.setMailArrivalTime(summ.getArrivalTime());
					mailResult.setMigrateSuccess(true);
					return;
				}
			}
		}
		Date modifyDate = (Date) mailMap.get("modifiedDate");
		if (modifyDate == null)
			modifyDate = receiveDate;
		Date defer = (Date) mailMap.get("defer");
		List<String> tag = (List<String>) mailMap.get("tag");
		Number priority = (Number) mailMap.get("priority");
		Number backgroundColor = (Number) mailMap.get("backgroundColor");
		Mail mail = MailHelper.createEmptyIncomingMail(false);
		mail.setOrgId(accountWorker.getAccount().getOrgId());
		mail.setMailboxId(accountWorker.getAccount().getMainAccountId());
		mail.setModifyTime(modifyDate.getTime());
		Integer hmFolderId = null;
		// Folder choice: a mapped local folder wins; an unmapped id that SystemFolderHelper calls
		// dynamic is kept as the folder id itself; any other unmapped id falls back to folder 1,
		// which the log calls the inbox.
		Folder folder = accountWorker.cmFid2hmFolder.get(fid.longValue());
		if (folder == null && SystemFolderHelper.isDynamicFolder(fid.intValue())) {
			hmFolderId = fid.intValue(); // 动态文件夹迁移时没有id
		} else if (folder == null) {
			MAIL_LOG.warn("[migrateMail] cannot find corresponding folder for cm folder {} in hm, use inbox. cm mail: {}", fid, cmId);
			hmFolderId = 1;
		} else {
			hmFolderId = folder.getFolderId();
		}
		mail.setFolderId(hmFolderId);
		mail.setLabel(label0.byteValue());
		// Priority defaults to 3 when the map has none; the background color is only set when
		// present.
		mail.setPriority(priority == null ? 3 : priority.intValue());
		if (backgroundColor != null)
			mail.setBackgroundColor(backgroundColor.byteValue());		
		// Collects optional metadata (attachment type, password, recall status, memo,
		// show-one-recipient, root id); it is attached to the mail only if at least one entry was
		// added.
		Map<String, Object> mailMetaData = new HashMap<String, Object>();
		Set<String> ownerAddress = null;
		if (flagsMap != null) { 
			int attachmentType = 0;
			for(Map.Entry<String, Boolean> entry: flagsMap.entrySet()) {
				CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue());
				// Each flag that is present and true sets one bit on the mail; the two attachment
				// kinds instead build attachmentType, and unknown flags are logged and skipped.
				if (!flag.isSet()) continue; // a flag the source sends as false is not set
				switch ( flag.getType() ) {
					case FLAG_SCHEDUAL: mail.markFlags(0x2L); break;
					case FLAG_REPLIED: mail.markFlags(0x20L); break;
					case FLAG_FORWARDED: mail.markFlags(0x40L); break;
					case FLAG_DRAFT: mail.markFlags(0x80L); break;
					case FLAG_FLAGGED: mail.markFlags(0x400L); break;
					case FLAG_DELETED: mail.markFlags(0x800L); break;
					case FLAG_RCPT_QUEUED: mail.markFlags(0x8000L); break;
					case FLAG_RCPT_FAILED: mail.markFlags(0x20000L); break;
					case FLAG_RCPT_SUCCEED: mail.markFlags(0x10000L); break;
					case FLAG_POP_READ: mail.markFlags(0x2000L); break;
					case FLAG_READ: mail.markFlags(0x1L); break;
					case FLAG_TOP: mail.markFlags(0x40000L); break;
					case FLAG_ENCRYPTED: mail.markFlags(0x10L); break;
					case FLAG_SIGNED: mail.markFlags(0x8L); break;
					case FLAG_ATTACHED: mail.markFlags(0x4L); break;
					case FLAG_LINK_ATTACHED: mail.markFlags(0x400000L); break;
					case FLAG_REAL_ATTACHED: attachmentType |= 0x1; break;
					case FLAG_INLINE_ATTACHED: attachmentType |= 0x2; break;
					case FLAG_LOCKED: break;
					case FLAG_DEFER_HANDLE: mail.markFlags(0x80000000000L); break;
					default: MAIL_LOG.warn("[migrateMail] unsupported cm mail flag: {}, raw-flag: {}, cm mail: {}", flag.getType(), entry.getKey(), cmId);
				}
			};
			// Real and inline attachment flags are ORed, so a mail with both stores type 3 in
			// metadata, and either one also sets the same attached bit as FLAG_ATTACHED.
			if (attachmentType != 0) {
				mail.markFlags(0x4);
				mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
			}
		}
		Map<String, Object> ctrlsMap = (Map<String, Object>) mailMap.get("ctrls");
		if (ctrlsMap != null) {
			String ctrlStr = (String) ctrlsMap.get("RulesType");
			if (ctrlStr != null) {
				boolean isFaithMail = false;
				// Items are checked in order: any non-fake item sets the mark, but a "fake" or
				// "ntesfake" item clears it and stops the loop; "x;y" is marked, while "x;fake" is
				// not.
				String items[] = ctrlStr.trim().split(";");
				for (String item: items) {
					if (item.equals("ntesfake") || item.equals("fake") ){
						isFaithMail = false;
						break;
					}
					isFaithMail = true;
				}
				if (isFaithMail)
					mail.markFlags(0x20000000000L);
			}
		}
		// The source value is stored only after PasswordChiperUtil.encrypt runs on its string
		// form.
		Object encPwd = mailMap.get("encpwd");
		if (encPwd != null) {
			mailMetaData.put(MetaSubData.META_DATA_SECURITY_PASSWORD.getName(), PasswordChiperUtil.encrypt(encPwd.toString()));
		}
		String rclStatus = MapUtils.getString(mailMap, "rclStatus");
		if(rclStatus != null){
			// Only recall codes "3", "5" and "4" map to SUCCESS, PARTSUC and FAIL; any other code
			// is logged and leaves no recall metadata.
			if("3".equals(rclStatus)){
				mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "SUCCESS");
			}else if("5".equals(rclStatus)){
				mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "PARTSUC");
			}else if("4".equals(rclStatus)){
				mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "FAIL");
			}else{
				MAIL_LOG.warn("[migrateMail] unknow rclStatus {}, cm mail {}", rclStatus, cmId);
			}
		}
		Object memo = mailMap.get("memo");
		if (memo != null) {
			mailMetaData.put(MetaSubData.META_DATA_MEMO.getName(), memo);
		}
		Object composeExtra = mailMap.get("composeExtra");
		if (composeExtra instanceof Map) {
			Object rcptOne = ((Map<String, Object>) composeExtra).get("showOneRcpt");
			if (Boolean.TRUE.equals(rcptOne))
				mailMetaData.put(MetaSubData.META_SHOW_ONE_RCPT.getName(), 1);
		}
		// Owner addresses are trimmed and lower-cased into a set, null entries skipped; when the
		// map has no account list, null is passed on to the store call.
		Object accounts = mailMap.get("accounts");
		if (accounts instanceof List) {
			ownerAddress = new HashSet<String>();
			for (Object v: (List<Object>) accounts) {
				if (v == null)
					continue;
				ownerAddress.add(StringUtils.trimToEmpty(v.toString()).toLowerCase());
			}
		}
		Object rootId = mailMap.get("rootid");
		if (rootId != null)
			mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());

		if (! mailMetaData.isEmpty() )
			mail.setMetaData(mailMetaData);
		
		// readMailData函数会修改mail的一些内容，如果截获未知异常要回滚mail对象
		try {
			// The expected size comes from the map and is required here.
			readMailData(mid, mail, sentDate, ((Number) mailMap.get("size")).longValue());
			// A source attached flag is dropped when the split message has no attached bodies, so
			// the stored flag matches the parsed content.
			if(mail.isAttached() && (mail.getMessageDescriptor().getAttachedbodyList()==null || mail.getMessageDescriptor().getAttachedbodyList().isEmpty())){
				MAIL_LOG.warn("[migrateMail] cm mail {} has illegal attachment flag", cmId);
				mail.setAttached(false);
			}
			//加一页邮箱容量的检查，此处只做提醒
			byte prePriority = mail.getPriority();
			Cos cos = ServiceFactory.getCosService().getCosByAccount(accountWorker.getAccount().getMainAccountId());
			Mailbox mb = ServiceFactory.getMailboxService().getMailbox(accountWorker.getAccount().getMainAccountId());
			long mailBoxSizeLimit = cos.getMailBoxSizeLimit() + accountWorker.getAccount().getExtraMailboxSizeLimit();
			int mailCountLimit = (int)(cos.getMailCountLimit() + accountWorker.getAccount().getExtraMailCountLimit());
			// Capacity only triggers a notice, never a stop: with total size 900, limit 1000 and
			// threshold 0.9, the ratio 0.9 meets the threshold; size and count are checked
			// separately, so both can notify for one mail, and a negative threshold or a
			// non-positive limit skips the check.
			if(accountWorker.getSizeThreshod()>=0 && mailBoxSizeLimit>0 && (double)mb.getTotalMailSize()/mailBoxSizeLimit>=accountWorker.getSizeThreshod()){
				accountWorker.mailboxCapacityNotify(mb.getTotalMailCount(), mb.getTotalMailSize(), mailCountLimit, mailBoxSizeLimit);
			}
			if(accountWorker.getCountThreshod()>=0 && mailCountLimit>0 && (double)mb.getTotalMailCount()/mailCountLimit>=accountWorker.getCountThreshod()){
				accountWorker.mailboxCapacityNotify(mb.getTotalMailCount(), mb.getTotalMailSize(), mailCountLimit, mailBoxSizeLimit);
			}
			// The store call receives the receive date, the source mid and the owner addresses
			// along with the mail.
			Long mailId = accountWorker.mbSrv.addMailForMigrate(mail, receiveDate, mid, ownerAddress);
			MAIL_LOG.info("[migrateMail] cm mail {} added into hm success, hmid: {}, hm folder: {}, subject: {}, size: {}", cmId, mailId, hmFolderId, mail.getSubject(), mail.getSize());
			mail.setMailId(mailId);
			byte lastPriority = mail.getPriority();
			if(lastPriority != prePriority){
				ServiceFactory.getMailService().updateAllMailExtraInfos(mail.getMailboxId(), 
						Collections.singletonList(mailId), 
						(short)prePriority, null, null, null, null);
			}
			// Byte totals for the account are kept only when an account result was set.
			if(accountResult != null)
				accountResult.addMailMigratedByteSize(mail.getSize());
			// Deferred handling is scheduled only for a defer time of zero or more.
			if (defer != null && defer.getTime() >= 0) {
				ServiceFactory.getMailboxService().delayHandle(mail.getMailboxId(), mailId, defer.getTime());
			}
		} catch (Throwable e) {
			// 删除存储信息
			try {
				// On any failure after data may have been written, the stored mail file is
				// removed, and errors from that removal are ignored so the first cause is kept.
				MailHelper.deleteMailFile(mail);
			} catch (Throwable e1) {}
			if (e instanceof Exception) {
				throw (Exception) e;
			} else {
				// Non-Exception throwables are wrapped so the method's callers only deal with
				// Exception.
				throw new Exception(e); // 把异常化为已知异常
			}
		}
		mailResult.setHmailMailId(mail.getMailId());
		mailResult.setMailArrivalTime(mail.getArrivalTime());
		mailResult.setMigrateSuccess(true);
	}
	

	/**
	 * Fetches the raw message by calling the source function named by the request inside a context
	 * built on mock HTTP objects; the response body holds the message bytes, which are split into
	 * the mail's descriptor and stored through StoredIOHandler.
	 */
	private void readMailData(String mid, Mail mail, Date sentDate, long expectSize) throws Exception {
		CMGetMsgDataRequest request = new CMGetMsgDataRequest();
		request.setMailId(mid);
		request.setPartId(null);
		MockHttpServletRequest mRequest = new MockHttpServletRequest();
		Map<String, String> params = (Map<String, String>) request.toApiParam();
		mRequest.setParameters(params);
		boolean needExport = false;
		MockHttpServletResponse mResponse = new MockHttpServletResponse();
		try {
			// The context is opened with the worker's session id; releaseContext in the finally
			// block closes it whether the call succeeds or throws.
			accountWorker.cmProvider.initContext(accountWorker.apiCaller.getSid(), null, mRequest, mResponse);
			ExecutionContext context = WmsvrFactory.getCurrentContext();
			context.callFunc(request.getFuncName(), null);
			// A failed call is logged with its result code and ends the read before any parsing.
			if (context.isResultOK() == false) {
				mResponse = null;
				MAIL_LOG.error("[migrateMail] read data of mail {} fail: {}", mid, context.getResultCode());
				throw new Exception("readMailData_fail");
			} 
		} finally {
			CMServiceProvider.releaseContext();
		}
		MessageDescriptor msgDesc = mail.getMessageDescriptor();
		IMessageIOHandler ioHandler = new StoredIOHandler();
		if (needExport) {
			String dstPath = exportCoremailMail(accountWorker.cmAccountName, mid, expectSize);
			InputStream in = null;
			try {
				in = new FileInputStream(dstPath);
				IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(in, mail.getMessageDescriptor(), ioHandler);
				splitter.split(true);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// endOutput runs after the stream is closed, even when splitting fails.
				ioHandler.endOutput(msgDesc);
			}
		} else {
			// endOutput is only called once the splitter exists; if creating it throws, there is
			// no output to end.
			boolean ioHandlerMsgOSInited = false;
			try {
				IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(new ByteArrayInputStream(mResponse.getContentAsByteArray()), mail.getMessageDescriptor(), ioHandler);
				ioHandlerMsgOSInited = true;
				splitter.split(true);
			} catch ( Exception ex ) {
				MAIL_LOG.error("[migrateMail] split content of mail {} fail, exception: {}", mid, ex.getMessage());
				throw new Exception("readMailData_fail");
			} finally {
				if (ioHandlerMsgOSInited) {
					ioHandler.endOutput(msgDesc);
				}
			}
		}
		// The parsed send date is replaced when missing or later than the listed one, so the
		// result is never later than the source's date; a header at 10:05 with a listed 10:00
		// becomes 10:00.
		if (msgDesc.getSendDate() == null || msgDesc.getSendDate().after(sentDate)) {
			msgDesc.setSendDate(sentDate);
		}
	}
	@Override
	public void run() {
		status = STATUS_RUNNING;
		try {
			try {
				// The account name is put in the logging context under KEY so every log line of
				// this mail carries it.
				MDC.put("KEY", this.accountWorker.cmAccountName);
				mailResult = new MailMigrateResult();
				migrateMail(mailResult);
			} catch (Throwable e) {
				// Failures never leave run; they are stored as the failed cause in the result for
				// the waiting caller to read.
				mailResult.setFailedCause(e);
			}
		} finally {
			status = STATUS_FINISHED;
			if (finishNotifier != null) {
				try {
					// notifyAll needs the notifier's lock; status is already FINISHED here, so a
					// waiter that checks isFinished after waking sees the final state.
					synchronized(finishNotifier) {
						finishNotifier.notifyAll();
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}
	}
	/**
	 * Runs the export script with the account, mid and a unique target file name (mid plus
	 * nanoTime), then checks that the file exists and that its size is within 50 bytes of the
	 * expected size: 10000 expected accepts 10040 but rejects 10060.
	 */
	public static String exportCoremailMail(String accountName, String mid, long expectSize) throws Exception {
		File file = new File(BaseConfigDocument.getSystemHmailHome(), "var/migrate/mail/" + mid + "." + System.nanoTime() + ".eml");
		if (! file.getParentFile().exists())
			file.getParentFile().mkdirs();
		ProcessBuilder pb = new ProcessBuilder(BaseConfigDocument.getSystemHmailHome() + "/bin/exportcmmail.sh", accountName, mid, file.getAbsolutePath());
		// Stderr is merged into stdout and the loop below drains it, so the script cannot stall on
		// a full output pipe before waitFor returns.
		pb.redirectErrorStream(true);
		final Process process = pb.start();
		int value = 1;
		InputStream in = null;
		try {
			in = process.getInputStream();
			byte[] buf = new byte[4096];
			while (in.read(buf) != -1) {
			}
			// A non-zero exit status fails the export; the process is destroyed in the finally
			// block either way.
			value = process.waitFor();
			if (value != 0)
				throw new IOException("call exportcmmail failed. exit_value=" + process.exitValue() + ",mid=" + mid + ", account=" + accountName);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable th) {}
			}
			if (process != null) {
				try {
					process.destroy();
				} catch (Throwable th) {}
			}
		}
		if (! file.exists())
			throw new IOException("call exportcmmail failed. mid=" + mid + ", account=" + accountName);
		// 允许有50个字节的误差
		if (Math.abs(file.length() - expectSize) > 50)
			throw new IOException("call exportcmmail size not match. mid=" + mid + ", account=" + accountName);
		return file.getAbsolutePath();
	}
}
