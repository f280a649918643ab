package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.checkserver.archive.MessageHelper;
import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.MailDeliveryStatusService;
import com.netease.hmail.dao.ScheduledTaskService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.archive.ArchiveAccountRecord;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.ScheduledTask;
import com.netease.hmail.dao.mailbox.accessory.MailDeliveryStatus;
import com.netease.hmail.dao.mailbox.enums.DeliveryMailType;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMCancelScheduledMsgRequest;
import com.netease.hmail.server.migrate.cm.CMCancelScheduledMsgResponse;
import com.netease.hmail.server.migrate.cm.CMListDeliveryHistoryRequest;
import com.netease.hmail.server.migrate.cm.CMListDeliveryHistoryResponse;
import com.netease.hmail.server.migrate.cm.MoveAccountStartResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;
import com.netease.mail.archive.protocol.Message;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountMigrateWorker extends AbstractAccountWorker {

    private String hmailAccountName; //hmail账号名，xxx@<domain>
    private String hmailDomain;

    protected final String cmAccountName; //cm帐号名，全名：user@domain.com

    Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();


    CMApiFuncCaller apiCaller;

    /**
     * 用户的邮件发送列表中的最早时间戳
     */
    long earliestDeliveryHistoryTime = Long.MAX_VALUE;

    /**
     * 用户的邮件发送列表，按msgId索引
     */
    final Map<String, List<Pair<CMDataDeliveryHistory, Long>>> cmMid2History = new ConcurrentHashMap<String, List<Pair<CMDataDeliveryHistory, Long>>>();
    /**
     * 用户的邮件发送列表
     */
    final List<Pair<CMDataDeliveryHistory, Long>> historyList = new ArrayList<Pair<CMDataDeliveryHistory, Long>>();

    private final MailServiceImpl mailSrv;
    private static final Logger LOG = LoggerFactory .getLogger(AccountMigrateWorker.class);
    private static final Logger MAIL_LOG = LoggerFactory.getLogger("mails.migrate.log");

    private MoveAccountStartResponse moveAccountStartResponse;
    private boolean isConvert;
    private long night_start;

    /**
     * mailId may be null for history that matched no migrated mail. A null modtime throws here,
     * and both callers catch and log it.
     */
    private void addCmDeliveryStatusToHmail(CMDataDeliveryHistory history, Long mailId, MailDeliveryStatusService mdsSrv) throws DaoException {
        MailDeliveryStatus status = new MailDeliveryStatus();
        status.setDeliveryCount(history.getCnt());
        status.setDeliveryUid(history.getTid());
        status.setMailboxId(account.getMainAccountId());
        status.setMailId(mailId);
        DeliveryMailType mt;
        try {
            // Msg types that do not map to a DeliveryMailType fall back to UNKNOWN instead of
            // aborting this record.
            mt = DeliveryMailType.valueOf((short)history.getMsgType());
        } catch (Exception ex) {
            //转换出错，默认使用UNKNOWN
            mt = DeliveryMailType.UNKNOWN;
        }
        status.setMailType(mt);
        status.setRecipient(history.getTo());
        status.setSender(accountName);
        status.setStatus((short)history.getResult());
        status.setStatusModTime(history.getModtime().getTime());
        status.setSubject(history.getSubj());
        mdsSrv.createDeliveryStatus(status, true);
    }

    /**
     * Synchronized because several mails may attach history concurrently. Writing the hm mail id
     * into the pair also updates the same object held in historyList, so
     * doMigrateRemainingDeliveryHistories skips it afterwards.
     */
    synchronized void migrateDeliveryHistory(List<Pair<CMDataDeliveryHistory, Long>> pairList, Mail mail) {
        MailDeliveryStatusService mdsSrv = ServiceFactory.getDeliveryStatusService();
        for (Pair<CMDataDeliveryHistory, Long> pair : pairList) {
            try {
                CMDataDeliveryHistory history = pair.getFirst();
                pair.setSecond(mail.getMailId());
                addCmDeliveryStatusToHmail(history, pair.getSecond(), mdsSrv);
            } catch (Throwable th) {
                LOG.warn("[doMigrateDeliveryHistories] add delivery status failed, hmid: {}, cause: {}", mail.getMailId(), th.toString());
            }
        }
    }
    private void doMigrateRemainingDeliveryHistories() {
        if (historyList.isEmpty()) return;
        MailDeliveryStatusService mdsSrv = ServiceFactory.getDeliveryStatusService();
        for (Pair<CMDataDeliveryHistory, Long> pair : historyList) {
            try {
                CMDataDeliveryHistory history = pair.getFirst();
                // Pairs already bound to a mail were written by migrateDeliveryHistory, so only
                // the unmatched ones (second still null) are written here, with a null mail id.
                if (pair.getSecond() != null) continue;
                /**
                 * 未对应到hm邮件的记录，不带邮件id写入
                 */
                addCmDeliveryStatusToHmail(history, pair.getSecond(), mdsSrv);
            } catch (Throwable th) {
                LOG.warn("add delivery status failed: account={}, cause={}", accountName, th.toString());
            }
        }
    }


    /** 读取cm的发送记录，放入本地List */
    private void readMailDeliveryHistory() throws Exception {
        int limitDays = 15;
        if (isForTest()){
            limitDays = 30;
        }
        CMListDeliveryHistoryRequest request = new CMListDeliveryHistoryRequest();
        request.setStart(0);
        // The record count scales with the day window: 15 days gives 15100 records, and 30 days in
        // test gives 30100.
        request.setLimit(1000 * limitDays + 100);
        CMListDeliveryHistoryResponse response = new CMListDeliveryHistoryResponse();

        apiCaller.callFunc(request, response);

        // Both collections are emptied before refilling, so a repeated call does not duplicate
        // records.
        cmMid2History.clear();
        historyList.clear();
        // This local shadows the field of the same name; the field is reached through
        // this.historyList below.
        List<CMDataDeliveryHistory> historyList = response.getHistoryList();
        if (historyList != null && !historyList.isEmpty()) {
            LOG.info("[readMailDeliveryHistory] get {} delivery history from cm", historyList.size());
            //先删除老的delivery history列表
            try {
                // Status records already in hm for this mailbox are destroyed first, so rewriting
                // the cm history does not add duplicates. If this fails it is only logged and
                // reading continues.
                List<MailDeliveryStatus> migratedStatusList = ServiceFactory.getDeliveryStatusService()
                        .getAllDeliveryStatus((Long) null, account.getMainAccountId(), null, null, null);
                if(migratedStatusList != null && !migratedStatusList.isEmpty()) {
                    for (MailDeliveryStatus status : migratedStatusList) {
                        ServiceFactory.getDeliveryStatusService()
                                .destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
                    }
                }
                LOG.info("[readMailDeliveryHistory] get and destroy all delivery history in hm");
            } catch (Exception e) {
                LOG.warn("[readMailDeliveryHistory] get and destroy all delivery history in hm fail, exception: {}", e.getMessage());
            }


            // The cutoff is today with hour and minute cleared, minus limitDays days. Anything
            // modified before it is skipped.
            Calendar cl = Calendar.getInstance();
            cl.set(Calendar.HOUR_OF_DAY, 0);
            cl.set(Calendar.MINUTE, 0);
            cl.add(Calendar.DAY_OF_YEAR, 0 - limitDays);
            Date deadline = new Date(cl.getTimeInMillis());

            for (CMDataDeliveryHistory history : historyList) {
                if (history.getModtime().before(deadline)) {
                    continue;//如果已经超过limitDays天，则跳过
                }

                // Every record within the window goes into historyList, even without a msgid, so
                // it can still be written later without a mail id.
                Pair<CMDataDeliveryHistory, Long> pair = new Pair<CMDataDeliveryHistory, Long>(history, null);
                this.historyList.add(pair);

                String mid = history.getMsgid();
                if (mid != null) {
                    // A "prefix:id" msgid is indexed by the part after the first colon, so
                    // "abc:xyz" becomes "xyz". A colon in first or last position leaves the msgid
                    // whole.
                    int pos = mid.indexOf(':');
                    if (pos > 0 && pos < mid.length() - 1) {
                        mid = mid.substring(pos + 1);
                    }

                    List<Pair<CMDataDeliveryHistory, Long>> pairs = cmMid2History.get(mid);
                    if (pairs == null) {
                        pairs = new ArrayList<Pair<CMDataDeliveryHistory, Long>>();
                        cmMid2History.put(mid, pairs);
                    }
                    pairs.add(pair);

                    // Only records with a msgid lower the earliest timestamp. It stays
                    // Long.MAX_VALUE if none have one.
                    if (earliestDeliveryHistoryTime > history.getModtime().getTime()) {
                        earliestDeliveryHistoryTime = history.getModtime().getTime();
                    }
                }
            }  //end-of for

            LOG.info("[readMailDeliveryHistory] finished, history in cm: {}, correspond mails: {}", this.historyList.size(), cmMid2History.size());
        } else {
            LOG.info("[readMailDeliveryHistory] get nothing from cm");
        }
    }

    @Override
    protected void doMigrate(AccountMigrateResult result) throws Exception /*throws uncaught Exceptions */ {
        boolean startMigrate = false;
        try {
            long currentTime = System.currentTimeMillis();
            // The migration time window applies only when not converting. Throwing here comes
            // before startMigrate is set, so resetAccountStatus is not run for this account.
            if( !isConvert && (currentTime >= SysConfig.getEndExecuteTime() || currentTime >= night_start)){
                LOG.info("out of migrate time, account={}", cmAccountName);
                throw new RuntimeException("account migrate terminate, current_time=["+new Date()+"]");
            }
            normalizeAccountStatus();
            startMigrate = true;
            /**
             * 1.登陆Hmail
             */
            loginWithoutAuth();
            result.setHmailAccountId(account.getMainAccountId());

            if (mailSysHasNotConverted()) {
                /**
                 * 2.用户基础信息（新用户，必须同步初始化，存储手机/备注/email等信息到用户表）
                 */
                doMigrateAccountOptions(moveAccountStartResponse);

                /**
                 * 初始化完账号后，做删除邮件和还原邮件的对账操作
                 */
                doSyncRemoveMail(); //2.1 同步删除邮件
                doSyncRecoverRemovedMails(); //2.2 同步还原邮件
            } else {
                LOG.info("[doMigrateAccountOptions] skipped");
                LOG.info("[doSyncRemoveMail] skipped");
                LOG.info("[doSyncRecoverRemovedMails] skipped");
            }

            /**
             * 3.对所有文件夹做初始化
             */
            doMigrateFolders();
            result.setFolderCount(cmFid2hmFolder.size());

            /**
             * 3.1 对保密文件夹做初始化
             */
            doMigrateSecurityFolder();

            if (mailSysHasNotConverted()) {
                /**
                 * 4.属性表、代理表、保密空间等用户属性搬迁
                 */
                doMigrateUserAttrsAndOptions(); //具体属性包括：全局属性(hmail_mgr_user)、用户属性(hmail_mgr_attrs)、用户配置(hmail_mgr_options)、代理表、别名、保密空间、定制主题色
            } else {
                LOG.info("[doMigrateUserAttrsAndOptions] skipped");
            }

            if (isConvert && mailSysHasNotConverted()) {
                //初始化别名、代理信息
                doMigrateAgentAccount(result);
            } else {
                LOG.info("[doMigrateAgentAccount] skipped");
            }

            if (isConvert && mailSysHasNotConverted()) {
                /**
                 * 准备发送队列
                 */
                readMailDeliveryHistory();
            } else {
                LOG.info("[readMailDeliveryHistory] skipped");
            }

            /**
             * 5.邮件的搬迁
             */
            doMigrateAllMails(result);

            /**
             * 6.移动删除邮件
             */
            if (isConvert) {
                doMigrateRemovedMails(result);
            } else {
                LOG.info("[doMigrateRemovedMails] skipped");
            }

            if (isConvert && mailSysHasNotConverted()) {
                /**
                 * 7.标签搬迁
                 */
                doMigrateTags(result);
            } else {
                LOG.info("[doMigrateTags] skipped");
            }

            if (isConvert && mailSysHasNotConverted()) {
                /**
                 * 8.邮件发送列表
                 */
                doMigrateDeliveryHistories();
            } else {
                LOG.info("[doMigrateDeliveryHistories] skipped");
            }

            if (isConvert && mailSysHasNotConverted()) {
                /**
                 * 9.归档邮件
                 */
                doSyncFolderDelete(); //9.1 删除文件夹同步
                doMigrateArchive(); //9.2 归档邮件信息
            } else {
                LOG.info("[doSyncFolderDelete] skipped");
                LOG.info("[doMigrateArchive] skipped");
            }

            // This step runs only once the mail system has been converted, which is the opposite
            // condition of the steps above.
            if (!mailSysHasNotConverted()){
                /**
                 * 10.停用定时任务，并将相关邮件归档
                 */
                doCleanScheduledTask();
            } else {
                LOG.info("[doCleanScheduledTask] skipped");
            }

        } catch (Throwable e) {
            // The cleanup mirrors the normal exit path. If resetAccountStatus fails, its exception
            // replaces the original one.
            logout();
            if (!result.isSuccess()) {
                rollbackFailedMigratedAccount();
            }
            try {
                if(startMigrate) resetAccountStatus();
            } catch (Exception ex){
                LOG.error("[resetAccountStatus] failed, exception: {}", ex.getMessage());
                throw new Exception("resetAccountStatus_fail");
            }
            throw e;
        }

        // Rollback happens only when the result is not marked successful; the account status is
        // reset only when migration got past the time check.
        logout();
        if (!result.isSuccess()) {
            rollbackFailedMigratedAccount();
        }
        try {
            if(startMigrate) resetAccountStatus();
        } catch (Exception ex){
            LOG.error("[resetAccountStatus] failed, exception: {}", ex.getMessage());
            throw new Exception("resetAccountStatus_fail");
        }
    }

    private void doCleanScheduledTask() {
        ScheduledTaskService stSrv = ServiceFactory.getScheduledTaskService();
        List<String> cmScheduledId = new LinkedList<>();
        List<Long> hmScheduledMId = new LinkedList<>();
        try {
            List<ScheduledTask> schedTasks = stSrv.getScheduledTasksByMailbox(account.getMainAccountId());
            // With no scheduled tasks, the method returns before the archive phase as well.
            if(schedTasks == null||schedTasks.isEmpty()){
                LOG.info("[doCleanScheduledTask] no scheduled task migrated to hm");
                return;
            }

            for(ScheduledTask task : schedTasks) {
                try {
                    MailSummary taskMailSumm = ServiceFactory.getMailService().getMailSummary(account.getMainAccountId(), task.getMailId());
                    // Only tasks whose mail summary is found are cancelled in cm and archived
                    // below.
                    if(taskMailSumm != null){
                        cmScheduledId.add(taskMailSumm.getOriginalUid());
                        hmScheduledMId.add(taskMailSumm.getMailId());
                    }
                }catch(Exception ex){
                    LOG.warn("[doCleanScheduledTask] get hm scheduled mail failed, task_id={}", task.getTaskId());
                }
            }
            LOG.info("[doCleanScheduledTask] {} mails related to scheduled task in cm&hm", cmScheduledId.size());
            if(cmScheduledId.isEmpty()){
                return;
            }
            CMCancelScheduledMsgRequest request = new CMCancelScheduledMsgRequest();
            request.setMailIdList(cmScheduledId);
            CMCancelScheduledMsgResponse response = new CMCancelScheduledMsgResponse();
            apiCaller.callFunc(request, response);
            LOG.info("[doCleanScheduledTask] canceled {} scheduled mails in cm", cmScheduledId.size());
        }catch(Exception e) {
            LOG.warn("[doCleanScheduledTask] failed, exception: {}", e.getMessage());
        }

        // The archive phase runs even if cancelling in cm failed, since each phase has its own try
        // block. It archives nothing unless the account has an archive-type record.
        try {
            ArchiveAccountRecord record = ServiceFactory.getArchiveAccountService().getArchiveAccount(account.getMainAccountId());
            if (record == null || !ArchiveAccountRecord.ArchiveType.isArchive(record.getArchiveType()) ) {
                LOG.info("[doCleanScheduledTask] no archive record in hm");
                return;
            }
            LOG.info("[doCleanScheduledTask] {} scheduled mails ready to archive", hmScheduledMId.size());
            for (Long mailId: hmScheduledMId) {
                try {
                    Mail mail = mailSrv.getMail(account.getMainAccountId(), mailId);
                    // The mail struct is set before building the archive message. A failure on one
                    // mail is logged and the rest are still archived.
                    MessageHelper.setMailStruct(mail, mail.getMailStructValue());
                    Message message = MessageHelper.handlerArchiveMail(hmailDomain, hmailAccountName, mail);
                    MessageHelper.sendMessage(hmailDomain, hmailAccountName, account.getMainAccountId(), Collections.singletonList(message));
                    MAIL_LOG.info("[doCleanScheduledTask] archive scheduled mail {} success", mailId);
                } catch (Exception ex) {
                    LOG.warn("[doCleanScheduledTask] archive scheduled mail {} failed, exception: {}", mailId, ex.getMessage());
                }
            }
            LOG.info("[doCleanScheduledTask] finished");
        }catch(Exception ex){
            LOG.warn("[doCleanScheduledTask] failed, exception: {}", ex.getMessage());
        }
    }
}
