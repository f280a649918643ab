/*
 * Migrates one mail, described by a map of source attributes, into the local mailbox as a Runnable
 * task. The caller sets the mail map (and optionally an account result) and then runs the task.
 * migrateMail turns the map's fields, flags and extras into a new Mail with metadata. readMailData
 * then fetches the raw message through the cm provider's execution context and MIME-splits it into
 * the mail's descriptor, before the account worker's mailbox service stores it. The outcome lands
 * in a MailMigrateResult; status moves from wait to running to finished, and finishNotifier is
 * woken so a waiting thread can read getMailResult.
 */
package com.netease.hmail.server.migrate.search.cm;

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
import com.netease.hmail.dao.mailbox.Folder;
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
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Each instance handles exactly one mail; run is expected once, after setMailMap, and the shared
 * accountWorker supplies the account, folder mapping, cm session and mailbox service.
 */
public class MailMigrateTask implements Runnable {

    private Date fidMailDeadline;
    /**
     * Source attributes of the mail. "id", "fid", "label0", "receivedDate" and "size" are
     * dereferenced unconditionally, so they must be present; other keys are optional.
     */
    private Map<String, Object> mailMap;
    /**
     * Optional; when set, the stored mail's byte size is added to it after a successful store.
     */
    private AccountMigrateResult accountResult;
    /**
     * Stays null until run starts, then holds either the success data or the failure cause.
     */
    private MailMigrateResult mailResult = null;
    private int status = STATUS_WAIT;

    private final AccountMigrateWorker accountWorker;
    /**
     * Optional monitor; run calls notifyAll on it when the task finishes, whether it succeeded or
     * failed.
     */
    private final Object finishNotifier;

    private static final Logger LOG = LoggerFactory
            .getLogger(MailMigrateTask.class);

    private static final int STATUS_WAIT = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_FINISHED = 10;

    /**
     * accountWorker is mandatory because every step of the migration reads from it; finishNotifier
     * may be null.
     */
    public MailMigrateTask(AccountMigrateWorker accountWorker,
                           Object finishNotifier) {
        super();
        if (accountWorker == null) {
            throw new NullPointerException("accountWorker is null");
        }
        this.accountWorker = accountWorker;
        this.finishNotifier = finishNotifier;
    }

    /**
     * True only once run's finally block has executed, so getMailResult is complete from then on.
     */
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

    /**
     * On success, fills mailResult with the new mail id and arrival time. Any failure propagates
     * to run, which records it as the failure cause.
     */
    private void migrateMail(MailMigrateResult mailResult) throws Exception, DaoException {

        // The source id may carry a prefix before a colon, and only the part after it is used as
        // mid. For example "12:abc" gives mid "abc". If the colon is the first or last character,
        // such as ":abc" or "12:", the id is kept whole.
        String cmId = (String) mailMap.get("id");
        String mid = cmId;
        int pos = mid.indexOf(':');
        if (pos > 0 && pos < mid.length() - 1) {
            mid = mid.substring(pos + 1);
        }
        mailResult.setCmMid(mid);
        mailResult.setCmId(cmId); // the id the remigrate worker logs

        Number fid = (Number) mailMap.get("fid");
        Number label0 = (Number) mailMap.get("label0");
        @SuppressWarnings("unchecked")
        Map<String, Boolean> flagsMap = (Map<String, Boolean>) mailMap.get("flags");
        Date receiveDate = (Date) mailMap.get("receivedDate");
        // A received date is required, because it feeds the store call and is the fallback for the
        // sent and modified dates.
        if (receiveDate == null) {
            throw new IOException("no receiveDate. account=" + accountWorker.getAccountName());
        }

        Date sentDate = (Date) mailMap.get("sentDate");
        if (sentDate == null) {
            LOG.trace("sentDate missing. mid={}, account={}", mid, accountWorker.getAccountName());
            sentDate = receiveDate;
        }

        // A mail dated in the future is first looked up among the account's existing summaries by
        // original uid. On a match, the existing mail id and arrival time are reported as success
        // and nothing is stored again.
        if (receiveDate.getTime() > System.currentTimeMillis()) {
            List<MailSummary> mailSumms = ServiceFactory.getMailService().findMailSummaryByCondition(accountWorker.getAccount().getMainAccountId(), null, null, true, null, -1);
            for (MailSummary summ : mailSumms) {
                if ((summ.getOriginalUid() != null) && (summ.getOriginalUid().equals(mid))) {
                    LOG.trace("mail (date in the future) has migrated, mid={}, account={}", mid, accountWorker.getAccount().getName());
                    mailResult.setHmailMailId(summ.getMailId());
                    mailResult.setMailArrivalTime(summ.getArrivalTime());
                    mailResult.setMigrateSuccess(true);
                    return;
                }
            }
        }
        Date modifyDate = (Date) mailMap.get("modifiedDate");
        if (modifyDate == null) {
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

        // Folder choice: a mapped cm folder uses its local id; an unmapped fid that is a dynamic
        // system folder is used unchanged; any other unmapped fid falls back to folder 1.
        Folder folder = accountWorker.cmFid2hmFolder.get(fid.longValue());
        Integer hmFolderId = null;
        if (folder == null && SystemFolderHelper.isDynamicFolder(fid.intValue())){
            hmFolderId = fid.intValue();
        } else if (folder == null) {
            LOG.warn("cm folder id {}, not found hmail folder, use inbox. mid={}, account={}", fid, mid, accountWorker.getAccountName());
            hmFolderId = 1;
        } else {
            hmFolderId = folder.getFolderId();
        }
        mail.setFolderId(hmFolderId.intValue());

        // byteValue keeps only the low 8 bits of the label. Priority defaults to 3 when the source
        // has none.
        mail.setLabel(label0.byteValue());
        mail.setPriority(priority == null ? 3 : priority.intValue());
        if (backgroundColor != null) {
            mail.setBackgroundColor(backgroundColor.byteValue());
        }

        Map<String, Object> mailMetaData = new HashMap<String, Object>();

        Set<String> ownerAddress = null;

        if (flagsMap != null) {
            int attachmentType = 0;

            // Each flag entry is turned into a CMDataFlag from its key and Boolean value, and its
            // type picks the bit passed to markFlags. The value must not be null, since
            // booleanValue is called on it. Unknown types are only logged at debug level.
            for (Map.Entry<String, Boolean> entry : flagsMap.entrySet()) {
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
                    // Real and inline attachments are collected as bits 1 and 2 rather than marked
                    // directly. A mail with both ends up with attachmentType 3.
                    case FLAG_REAL_ATTACHED:
                        attachmentType |= 1;
                        break;
                    case FLAG_INLINE_ATTACHED:
                        attachmentType |= 2;
                        break;
                    // A locked flag is accepted but not carried over.
                    case FLAG_LOCKED:
                        break;
                    case FLAG_DEFER_HANDLE:
                        mail.markFlags(8796093022208L);
                        break;
                    default:
                        LOG.debug("unable migrate mail-flags: mid={}, flag={}, raw-flag={}", mid, flag.getType(), entry.getKey());
                }
            }

            // Any attachment type also sets the attached bit 4, and the combined type is stored in
            // the metadata.
            if (attachmentType != 0) {
                mail.markFlags(4L);
                mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
            }
        }

        // The mark is set only when the RulesType list has at least one item and none of them is
        // "ntesfake" or "fake". "a;fake" breaks with false, while "a;b" gives true. A blank string
        // still yields one empty item after split, so it also gives true.
        Map<String, Object> ctrlsMap = (Map<String, Object>) mailMap.get("ctrls");
        if (ctrlsMap != null) {
            String ctrlStr  = (String)ctrlsMap.get("RulesType");
            if (ctrlStr != null) {
                boolean isFaithMail = false;
                String[] ruleItems = ctrlStr.trim().split(";");

                for (String rule : ruleItems) {
                    if (rule.equals("ntesfake") || (rule.equals("fake")) ) {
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

        // The source password value is re-encrypted with PasswordChiperUtil before it is stored as
        // security metadata.
        Object encPwd = mailMap.get("encpwd");
        if (encPwd != null) {
            mailMetaData.put(MetaSubData.META_DATA_SECURITY_PASSWORD.getName(), PasswordChiperUtil.encrypt(encPwd.toString()));
        }

        String rclStatus = MapUtils.getString(mailMap, "rclStatus");
        LOG.debug("rclStatus 2 set={}", rclStatus);
        // Recall codes map 3 to SUCCESS, 5 to PARTSUC and 4 to FAIL. Any other non-null code only
        // produces a warning and adds no metadata.
        if (rclStatus != null) {
            //3:success, 5:parial success, 4:fail
            if ("3".equals(rclStatus)) {   
                mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "SUCCESS");
            } else if ("5".equals(rclStatus)) {
                mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "PARTSUC");
            } else if ("4".equals(rclStatus)) {
                mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "FAIL");
            } else {
                LOG.warn("unknow rclStatus 2, mboxid={}, mailid={}", mail.getMailboxId(), mail.getMailId());
            }
        }

        Object memo = mailMap.get("memo");
        if (memo != null) {
            mailMetaData.put(MetaSubData.META_DATA_MEMO.getName(), memo);
        }
        
        Object composeExtra= mailMap.get("composeExtra");
        // showOneRcpt is recorded as 1 only when it is exactly Boolean.TRUE; a string "true" does
        // not count.
        if (composeExtra instanceof Map<?, ?>) {
            Object rcptOne  = ((Map<?, ?>)composeExtra).get("showOneRcpt");
            if (Boolean.TRUE.equals(rcptOne)) {
                mailMetaData.put(MetaSubData.META_SHOW_ONE_RCPT.getName(), 1);
            }                
        }        

        // Owner addresses are trimmed and lower-cased into a set, so duplicates differing only in
        // case or spacing collapse and null entries are skipped. When "accounts" is not a list,
        // ownerAddress stays null for the store call.
        Object accounts = mailMap.get("accounts");
        if(accounts instanceof List<?>){
            ownerAddress = new HashSet<String>();
            for (Object v : (List<?>)accounts) {
                if (v == null) {
                    continue;
                }
                ownerAddress.add(StringUtils.trimToEmpty(v.toString()).toLowerCase());
            }
        }

        Object rootId = mailMap.get("rootid");
        if(rootId != null){
            mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
        }

        // Metadata is attached only when at least one entry was collected, so mails without extras
        // keep whatever metadata the empty mail was created with.
        if (!mailMetaData.isEmpty()) {
            mail.setMetaData(mailMetaData);
        }

        try {
            // Parsing the raw message fills the descriptor that the attachment check and the store
            // call below rely on.
            readMailData(mid, mail, sentDate, ((Number) mailMap.get("size")).longValue());

            // The attached flag may come from source flags with no real parts behind it. It is
            // cleared when parsing found no attached bodies, so the stored mail does not claim
            // attachments it lacks.
            if (mail.isAttached() && (mail.getMessageDescriptor().getAttachedbodyList() == null
                    || mail.getMessageDescriptor().getAttachedbodyList().isEmpty())) {
                LOG.warn("[illegal-attachment-flag] mid={}, account={}", mid, accountWorker.getAccountName());
                mail.setAttached(false);
            }

            // addMailForMigrate may change the mail's priority. When it does, the priority
            // captured before the call is written back to the stored mail, so the source priority
            // is what remains.
            byte prePriority =  mail.getPriority();
            Long mailId = accountWorker.mbSrv.addMailForMigrate(mail, receiveDate, mid,ownerAddress);
            mail.setMailId(mailId);
            byte lastPriority =  mail.getPriority();
            if(lastPriority != prePriority){
                ServiceFactory.getMailService().updateAllMailExtraInfos(mail.getMailboxId(), Collections.singletonList(mailId), (short)prePriority, null, null, null, null);
            }

            if (accountResult != null) {
                accountResult.addMailMigratedByteSize(mail.getSize());
            }

            // A defer time at or after the epoch schedules delayed handling for the stored mail;
            // negative times are ignored.
            if (defer != null) {
                LOG.trace("defer: {}  {}  {}", defer, mail.getMailboxId(), mailId);
                if (defer.getTime() >= 0) {
                    ServiceFactory.getMailboxService().delayHandle(mail.getMailboxId(), mailId, defer.getTime());
                }
            }


        } catch (Throwable ex) {
            // Cleanup is best-effort: the partly written mail file is deleted and any error from
            // that is swallowed, so the original failure is what reaches the caller.
            try {
                MailHelper.deleteMailFile(mail);
            } catch (Throwable e) {
                //do nothing
            }

            // Checked and runtime exceptions are rethrown as they are, and Errors are wrapped,
            // because the method only declares Exception.
            if (ex instanceof Exception) {
                throw (Exception)ex;
            } else  {
                throw new Exception(ex);
            }
        }

        // Trace only; it reports whether the earliest delivery history time is no more than 300000
        // ms, five minutes, before this mail's arrival time.
        LOG.trace("delivery time:{} {} {}", new Date(accountWorker.earliestDeliveryHistoryTime), new Date(mail.getArrivalTime()),
                accountWorker.earliestDeliveryHistoryTime >=  (mail.getArrivalTime()-300000));

        mailResult.setHmailMailId(mail.getMailId());
        mailResult.setMailArrivalTime(mail.getArrivalTime());
        mailResult.setMigrateSuccess(true);
    }

    /**
     * Fetches the full message (a null part id) from the cm side and MIME-splits it into mail's
     * descriptor through a StoredIOHandler. It throws IOException on a non-OK result code or a
     * parse failure.
     */
    private void readMailData(String mid, Mail mail, Date sentDate, long expectSize) throws Exception {

        CMGetMsgDataRequest request = new CMGetMsgDataRequest();

        request.setMailId(mid);
        request.setPartId(null);

        MockHttpServletRequest mRequest = new MockHttpServletRequest();

        Map<?, ?> params = (Map<?, ?>)request.toApiParam();

        // The request's API parameters are passed as the mock servlet request's parameters,
        // because the cm function reads its input from the current request. The response body then
        // carries the raw message.
        mRequest.setParameters((Map<String, String>)params);
        

        boolean needExport = false;

        MockHttpServletResponse mResponse = new MockHttpServletResponse();
        try {
            // The context is bound to the worker's session id. releaseContext in the finally runs
            // even when the call or the result check throws, so no context is left behind.
            accountWorker.cmProvider.initContext(accountWorker.apiCaller.getSid(), null, mRequest, mResponse);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            context.callFunc(request.getFuncName(), null);

            // Both branches throw; FS_UNKNOWN is logged only as a warning, while other codes are
            // logged as errors.
            if (!context.isResultOK()) {
                mResponse = null;
                if (context.getResultCode().equals("FS_UNKNOWN")) {
                    LOG.warn("FS_UNKNOWN: mid={}, account={}", mid, accountWorker.cmAccountName);

                    throw new IOException("readMailData failed: code=" + context.getResultCode());
                }
                LOG.error("{}: mid={}, account={}", context.getResultCode(), mid, accountWorker.cmAccountName);
                throw new IOException("readMailData failed: code=" + context.getResultCode());
            }
        } finally {
            CMServiceProvider.releaseContext();
        }

        MessageDescriptor msgDesc = mail.getMessageDescriptor();
        IMessageIOHandler ioHandler = new StoredIOHandler();

        // The branch taken depends on needExport, which is false as set here, so the message is
        // parsed from the response bytes.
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

                ioHandler.endOutput(msgDesc);
            }
        } else {
            // endOutput is called only once a splitter exists for the handler. A failure while
            // creating the splitter therefore skips it, while a failure during split still
            // finalizes the output.
            boolean ioHandlerMsgOSInited = false;
            try {
                IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(new ByteArrayInputStream(mResponse.getContentAsByteArray()), mail.getMessageDescriptor(), ioHandler);
                ioHandlerMsgOSInited = true;
                splitter.split(true);
            } catch (Exception e) {
                LOG.error(e.getLocalizedMessage(), e);
                throw new IOException("readMailData failed: cause=" + e.getMessage());
            } finally {
                if (ioHandlerMsgOSInited) {
                    ioHandler.endOutput(msgDesc);
                }
            }
        }

        // The earlier of the parsed and source sent dates wins, and a missing parsed date takes
        // the source one. A parsed date of 10:05 against a source date of 10:00 becomes 10:00.
        if (msgDesc.getSendDate() == null || msgDesc.getSendDate().after(sentDate)) {
            msgDesc.setSendDate(sentDate);
        }
    }

    /**
     * Failures are stored in mailResult instead of escaping. The status and notification in
     * finally therefore happen on every path, so a waiter never blocks on a task that died.
     */
    @Override
    public void run() {
        status = STATUS_RUNNING;
        try {
            // The result object is created before migrateMail, so the catch block has somewhere to
            // record the cause.
            mailResult = new MailMigrateResult();
            migrateMail(mailResult);
        } catch (Throwable ex) {
            mailResult.setFailedCause(ex);
        } finally {
            status = STATUS_FINISHED;
            if (finishNotifier != null) {
                try {
                    // notifyAll must be called while holding the notifier's monitor, otherwise it
                    // throws IllegalMonitorStateException.
                    synchronized (finishNotifier) {
                        finishNotifier.notifyAll();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the bin/exportcmmail.sh script to write one message to an .eml file and returns that
     * file's absolute path. It throws IOException when the script exits non-zero, leaves no file,
     * or writes a size off by more than 50 bytes.
     */
    public static String exportCoremailMail(String accountName, String mid, long expectSize) throws Exception {

        // The nanoTime suffix gives each export of the same mid its own file name. Parent
        // directories are created on demand.
        File file = new File(BaseConfigDocument.getSystemHmailHome(), "var/migrate/mail/" + mid + "." + System.nanoTime() + ".eml");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        ProcessBuilder pb = new ProcessBuilder(BaseConfigDocument.getSystemHmailHome() + "/bin/exportcmmail.sh", accountName, mid, file.getAbsolutePath());
        // Merging stderr into stdout means a single read loop drains all of the script's output
        // before waitFor.
        pb.redirectErrorStream(true);
        Process process = pb.start();

        InputStream in = null;
        try {
            in = process.getInputStream();
            byte[] buf = new byte[4096];
            while (in.read(buf) != -1) {
                // discard the script's output so it cannot block on a full pipe
            }
            if (process.waitFor() != 0) {
                throw new IOException("call exportcmmail failed. exit_value=" + process.exitValue() + ",mid=" + mid + ", account=" + accountName);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ex) {
                    //do nothing
                }
            }

            // The stream is closed and the process destroyed even when waiting or reading fails;
            // errors from this cleanup are ignored.
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable ex) {
                    //do nothing
                }
            }
        }

        if (!file.exists()) {
            throw new IOException("call exportcmmail failed. mid=" + mid + ", account=" + accountName);
        }

        // The exported file may differ slightly from the expected size but not by more than 50
        // bytes. With an expected size of 1000, 1040 passes and 1051 fails.
        if ((Math.abs(file.length() - expectSize) > 50) ) {
            throw new IOException("call exportcmmail size not match. mid=" + mid + ", account=" + accountName);
        }

        return file.getAbsolutePath();

    }
}
