package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.enums.AgentAccountMetaSubData;
import com.netease.hmail.dao.account.enums.AgentAccountType;
import com.netease.hmail.dao.agent.AgentAccount;
import com.netease.hmail.dao.agent.AgentAccountFlags;
import com.netease.hmail.dao.agent.AgentMail;
import com.netease.hmail.dao.agent.AgentMailFlags;
import com.netease.hmail.dao.agent.AgentMailRecord;
import com.netease.hmail.dao.agent.AgentServiceImpl;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetPOPAccountsRequest;
import com.netease.hmail.server.migrate.cm.CMGetPOPAccountsResponse;
import com.netease.hmail.server.migrate.cm.CMPopAccountExReader;
import com.netease.hmail.server.migrate.cm.CMPopPasswordDecoder;
import com.netease.hmail.server.migrate.cm.data.CMDataPOPAccountInfo;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Migrates a CM account, its mails and its agent (POP3/IMAP) accounts.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {
    protected final String cmAccountName;

    /**
     * Maps CM folder ids to hm folders. Key 1 is used as the inbox fallback for agent accounts.
     */
    Map<Long, Folder> cmFid2hmFolder = new HashMap<>();

    CMApiFuncCaller apiCaller;

    final MailboxServiceImpl mbSrv;

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
    private static final Logger MAIL_LOG = LoggerFactory.getLogger("mails.migrate.log");

    private int migrateMailLimit = Integer.MAX_VALUE;
    /**
     * Only waitForMailTaskFinish increments this, once per failed mail result.
     */
    private int mailFailedCount = 0;

    private boolean migrateMailRandomFail = false;

    /**
     * Holds the in-flight mail tasks in submission order and is drained from the head only.
     */
    private final ArrayDeque<MailMigrateTask> mailMigrateQueue = new ArrayDeque<>(4);
    /**
     * The wait for the head task blocks on this object for up to 2 seconds at a time.
     */
    private final Object mailMigrateFinishedNotifier = new Object();
    /**
     * Used only for the forced failures in test mode.
     */
    private static final Random RANDOM;

    // 等待前面提交的异步邮件迁移任务结束，如果任务成功则将cm邮件id添加到existedCmMidSet中
    private long waitForMailTaskFinish(Set<String> existedCmMidSet, AccountMigrateResult result, long lastReceivedTime,
            AtomicReference<Exception> failedCauseRef, int leastFinishedCount) throws InterruptedException {

        // A negative count means there is no lower bound, so the loop waits until the queue is
        // empty.
        if (leastFinishedCount < 0) {
            leastFinishedCount = Integer.MAX_VALUE;
        }

        int finishedCount = 0;
        // Tasks are drained strictly in submission order. A later task that has already finished
        // still waits until every task ahead of it is polled.
        while (!mailMigrateQueue.isEmpty()) {

            MailMigrateTask firstTask = mailMigrateQueue.peek();
            if (firstTask.isFinished()) {
                mailMigrateQueue.poll();
                ++finishedCount;

                // The account name is put into the log context for each finished task and is not
                // removed here.
                MDC.put("KEY", getAccountName());
                MailMigrateResult mailResult = firstTask.getMailResult();
                if (!mailResult.isMigrateSuccess()) {
                    MAIL_LOG.error("[doMigrateAllMails] migrate mail {} failed, cause: {}", mailResult.getCmMid(),
                            mailResult.getFailedCause());
                    // 迁移邮件失败
                    Throwable cause = mailResult.getFailedCause();
                    if (cause == null) {
                        // A non-null cause is always stored, so a failed mail is never lost from
                        // failedCauseRef.
                        cause = new IOException("migrate mail failed with unknown cause: cm_id=" + mailResult.getCmMid() + ", account="
                                + accountName);
                    } else if (!(cause instanceof Exception)) {
                        // Non-Exception throwables such as Errors are wrapped to fit the Exception
                        // reference.
                        cause = new RuntimeException(cause);
                    }

                    ++mailFailedCount;
                    // Only the first failure is kept. Later failures just raise mailFailedCount.
                    failedCauseRef.compareAndSet(null, (Exception) cause);

                } else {
                    result.setMailMigratedCount(result.getMailMigratedCount() + 1);

                    if (lastReceivedTime < mailResult.getMailArrivalTime()) {
                        lastReceivedTime = mailResult.getMailArrivalTime();

                        // The set only ever holds ids whose arrival time equals the newest time
                        // seen so far, so it is cleared whenever a later time appears. Example:
                        // times 100, 100, 105 leave only the id of the 105 mail.
                        existedCmMidSet.clear();
                    }

                    existedCmMidSet.add(mailResult.getCmMid());
                }

                if (isForTest() && migrateMailRandomFail) {
                    // In test mode each finished task fails with odds of 1 in seed. Example: a
                    // limit of 10 gives about one forced failure per ten tasks, and the default
                    // Integer.MAX_VALUE makes this practically never happen.
                    int seed = this.migrateMailLimit < 0 ? 100 : this.migrateMailLimit;
                    if (RANDOM.nextInt(seed) == 1) {
                        Exception cause = new RuntimeException("force migrate mail to fail.");
                        failedCauseRef.compareAndSet(null, cause);
                    }
                }

            } else if (finishedCount < leastFinishedCount) {
                // 等待任务结束
                synchronized (mailMigrateFinishedNotifier) {
                    // Re-check under the lock so a finish signalled before we got here is not
                    // waited on. The 2 second timeout also bounds a missed notify.
                    if (!firstTask.isFinished()) {
                        // 最多等待2秒后重新检查
                        mailMigrateFinishedNotifier.wait(2000);
                    }
                }

            } else {
                // At least leastFinishedCount tasks are done and the head is still running, so the
                // rest stay queued for a later call.
                break;
            }
        }
        // lastReceivedTime is passed by value, so the caller must use this return value to see the
        // advance.
        return lastReceivedTime;
    }

    // 迁移账户内的所有代收邮箱
    private void doMigrateAgentAccount(AccountMigrateResult result) throws Exception {
        List<CMDataPOPAccountInfo> agentList = null;
        AgentServiceImpl agentSrv = (AgentServiceImpl) ServiceFactory.getAgentService();
        // 获取cm代收账号列表
        try {
            CMGetPOPAccountsRequest request = new CMGetPOPAccountsRequest();
            request.setStats(true);
            CMGetPOPAccountsResponse response = new CMGetPOPAccountsResponse();
            apiCaller.callFunc(request, response);
            agentList = response.getAccountList();
            // With no agents in CM, the password read is skipped entirely.
            if (agentList == null || agentList.isEmpty()) {
                LOG.info("[doMigrateAgentAccount] account has no agent account in cm");
                return;
            }
        } catch (Exception ex) {
            LOG.error("[doMigrateAgentAccount] get agent account in cm fail, exception: {}", ex.getMessage());
            // Only the message is logged. The original cause is not chained onto the thrown
            // exception.
            throw new Exception("doMigrateAgentAccount_fail");
        }

        // 获取代收账户的原始密码密文
        Map<String, String> encodedPwdMap = null;
        CMPopAccountExReader popExReader = new CMPopAccountExReader();
        try {
            encodedPwdMap = popExReader.readPopPasswords(cmAccountName);
        } catch (Exception ex) {
            LOG.error("[doMigrateAgentAccount] get agent account in cm fail: read passwords error, exception: {}", ex.getMessage());
            throw new Exception("doMigrateAgentAccount_fail");
        }

        LOG.info("[doMigrateAgentAccount] account has {} agent accounts got in cm", agentList.size());
        // 遍历所有代收账户
        for (CMDataPOPAccountInfo agent : agentList) {
            LOG.info("[doMigrateAgentAccount] migrate agent account: {}", agent);

            try {
                // 获取代收账户的UIDL
                if ("imap".equalsIgnoreCase(agent.getType())) {

                    // 获取IMAP的UIDL
                    Map<String, Map<String, String>> uidlMap = popExReader.readImapUidls(cmAccountName);

                    // 尝试创建同名文件夹
                    Folder folder = cmFid2hmFolder.get(agent.getFolderId());
                    // A CM folder with no mapped folder gets a new folder named after the agent
                    // user name.
                    if (folder == null) {
                        try {
                            folder = mbSrv.createFolder(this.account.getMainAccountId(), agent.getUserName(), 0);
                            LOG.info("[doMigrateAgentAccount] create agent folder {}, id: {}", folder.getName(), folder.getFolderId());

                        } catch (Exception ex) {
                            // 创建失败时查找同名文件夹，找不到则使用inbox
                            folder = null;
                            Map<Integer, Folder> allFolders = ServiceFactory.getFolderService().getAllFolder(this.account.getMainAccountId());
                            // Matching is case-insensitive, and the last matching folder wins.
                            for (Folder userFolder : allFolders.values()) {
                                if (userFolder.getName().equalsIgnoreCase(agent.getUserName())) {
                                    folder = userFolder;
                                }
                            }

                            if (folder == null) {
                                // 没查找到用户文件夹
                                LOG.warn("[doMigrateAgentAccount] cannot find or create agent folder {}, use inbox",
                                        agent.getUserName());
                                // CM folder id 1 is the inbox fallback. cmFid2hmFolder must
                                // already hold key 1, or folder.getName() throws and the outer
                                // catch skips this agent.
                                folder = cmFid2hmFolder.get(1L);
                            }
                        }
                    }
                    LOG.info("[doMigrateAgentAccount] use agent folder {}, id: {}", folder.getName(), folder.getFolderId());

                    AgentAccountFlags flags = new AgentAccountFlags();
                    flags.setEnableAuthFlag(Boolean.TRUE.equals(agent.getAuthenticated()));
                    flags.setEnableAutoFilter(!Boolean.TRUE.equals(agent.getIgnoreAntispam()));
                    flags.setEnableAutoReceive(true);
                    // A null leaveOnServer still enables backup. The other null flags count as
                    // false, except ignoreAntispam, where null keeps auto filter on.
                    flags.setEnableBackupFlag(!Boolean.FALSE.equals(agent.getLeaveOnServer()));
                    flags.setEnableSendFlag(Boolean.TRUE.equals(agent.getDelegatedSend()));
                    flags.setEnableSsl(Boolean.TRUE.equals(agent.getUseSSL()));

                    // The IMAP port defaults to 143 when CM stores none.
                    int port = agent.getPort() == null ? 143 : agent.getPort();
                    // Passwords are keyed by the lower-cased user name.
                    String encodedPwd = encodedPwdMap == null ? null : encodedPwdMap.get(agent.getUserName().toLowerCase());
                    if (encodedPwd == null) {
                        // 未成功获取密码密文
                        LOG.error("[doMigrateAgentAccount] agent account {} encodedPwd is null", agent.getUserName());
                        throw new Exception("doMigrateAgentAccount_fail");
                    }
                    String pwd = CMPopPasswordDecoder.decodePassword(encodedPwd);

                    // 用户没设置别名时默认把收件人邮箱@前字段设为别名
                    if (agent.getName() == null || agent.getName().isEmpty()) {
                        String userName = agent.getUserName();
                        int pos = userName.indexOf('@');
                        if (pos <= 0) {
                            agent.setName(userName);
                        } else {
                            agent.setName(userName.substring(0, pos));
                        }
                    }

                    // 创建IMAP代收账户
                    AgentAccount agentAccount = new AgentAccount();
                    Map<String, AgentMail> uidlInHmail = null;
                    try {
                        // 更新AgentAccount对象的设置项
                        agentAccount.setFlagsValue(flags.getFlagsValue());
                        agentAccount.setPassword(pwd);

                        agentAccount = agentSrv.createAgentAccount(this.account.getMainAccountId(), folder.getFolderId(),
                                agent.getUserName(), pwd, agent.getServer(), port, agent.getName(), 90000L,
                                flags.getFlagsValue());
                        LOG.info("[doMigrateAgentAccount] create agent account {}", agentAccount.getEmail());
                    } catch (DaoException ex) {
                        // 代收存在
                        if (ex.getErrorCode() == ErrorCode.ARGS_AGENT_ACCOUNT_EMAIL_EXIST) {
                            agentAccount = agentSrv.getAgentAccount(this.account.getMainAccountId(), agent.getUserName());
                            if (agentAccount == null) {
                                LOG.error(
                                        "[doMigrateAgentAccount] create agent account fail, mailbox_id: {}, email: {}, exception: {}",
                                        this.account.getMainAccountId(), agent.getUserName(), ex.getMessage());
                                throw new Exception("doMigrateAgentAccount_fail");
                            }

                            LOG.info("[doMigrateAgentAccount] get exist agent account {} in hm", agentAccount.getEmail());

                            Map<String, String> attrs = new HashMap<>();
                            // 对比之前存在的代收属性跟现有代收属性
                            if (!agentAccount.getFolderId().equals(folder.getFolderId())) {
                                attrs.put("fid", folder.getFolderId().toString());
                            }
                            if (!agentAccount.getPassword().equals(pwd)) {
                                attrs.put("password", pwd);
                            }
                            if (!agentAccount.getServerAddress().equalsIgnoreCase(agent.getServer())) {
                                attrs.put("server", agent.getServer());
                            }
                            if (agentAccount.getServerPort() != port) {
                                attrs.put("port", String.valueOf(port));
                            }
                            if (agentAccount.getFlagsValue() != flags.getFlagsValue()) {
                                attrs.put(AgentAccount.FIELD_FLAGS, String.valueOf(flags.getFlagsValue()));
                            }

                            if (!attrs.isEmpty()) {
                                agentSrv.updateAgentAccount(agentAccount.getMailboxId(), agentAccount.getAgentId(), attrs);
                            }
                            try {
                                uidlInHmail = agentSrv.getAgentMailsByAgentId(agentAccount.getMailboxId(), agentAccount.getAgentId());
                            } catch (Exception ex2) {
                                // If listing existing agent mails fails, the code goes on as if
                                // none exist.
                                uidlInHmail = new HashMap<>();
                            }
                        } else {
                            LOG.error("[doMigrateAgentAccount] create agent account fail, exception: {}", ex.getMessage());

                            // 创建代收账户失败
                            throw new Exception("doMigrateAgentAccount_fail");
                        }
                    }

                    // 迁移邮件UIDL数据
                    if (uidlInHmail == null) {
                        // 空列表
                        uidlInHmail = new HashMap<String, AgentMail>();
                    }
                    LOG.info("[doMigrateAgentAccount] {} mails already in agent account of hm", uidlInHmail.size());

                    Long lastUid = 0L;
                    Map<String, String> folderUidMap = new HashMap<>();
                    // IMAP UIDLs are looked up by the user name as given, while passwords and POP3
                    // UIDLs use the lower-cased name.
                    if (uidlMap != null && !uidlMap.isEmpty() && uidlMap.containsKey(agent.getUserName())) {
                        folderUidMap = uidlMap.get(agent.getUserName());
                        for (String uid : folderUidMap.values()) {
                            // lastUid is the largest numeric uid, and 0 when CM has none. Example:
                            // "7", "42", "19" give 42. A non-numeric uid throws here and only this
                            // agent is skipped.
                            if (lastUid < Long.valueOf(uid)) {
                                lastUid = Long.valueOf(uid);
                            }
                        }
                        LOG.info("[doMigrateAgentAccount] {} agent mails in cm, last uid: {}", folderUidMap.size(), lastUid);
                    }

                    // 迁移代收元数据
                    if (agentAccount != null) {
                        Map<String, Object> metaMaps = new HashMap<>();
                        metaMaps.put(AgentAccountMetaSubData.AGENT_TYPE.getName(), AgentAccountType.IMAP.getValue());
                        // Null or 0 limit days writes no limit entry.
                        if (agent.getLimitDays() != null && agent.getLimitDays() != 0) {
                            metaMaps.put(AgentAccountMetaSubData.POP_LIMIT_DAYS.getName(), agent.getLimitDays().longValue());
                        }
                        metaMaps.put(AgentAccountMetaSubData.IMAP_LAST_UID.getName(), lastUid);
                        try {
                            agentSrv.updateAgentAccountMetaData(agentAccount.getMailboxId(), agentAccount.getAgentId(), metaMaps);

                            AgentMailRecord record = new AgentMailRecord(this.account.getMainAccountId(), agentAccount.getAgentId());
                            Map<String, Long> agentmails = new HashMap<>();
                            AgentMailFlags lastUidFlag = new AgentMailFlags();
                            lastUidFlag.setMigrateCMMail(true);
                            // IMAP migration stores a single record keyed by the highest uid and
                            // flagged as migrated from CM, not one record per mail.
                            agentmails.put(String.valueOf(lastUid), lastUidFlag.getFlagsValue());
                            agentSrv.appendAllAgentMails(record, agentmails);

                        } catch (Exception ex) {
                            LOG.warn("[doMigrateAgentAccount] update hm agent meta data failed, agent: {},exception: {}", agent.getName(),
                                    ex.getMessage());
                        }
                    }

                } else if ("pop3".equalsIgnoreCase(agent.getType())) {
                    // 获取POP3的UIDL
                    Map<String, List<String>> uidlMap = popExReader.readPopUidls(cmAccountName);

                    // POP3 never creates a folder. An unmapped CM folder goes straight to the
                    // inbox mapping under key 1.
                    Folder folder = cmFid2hmFolder.get(agent.getFolderId());
                    if (folder == null) {
                        folder = cmFid2hmFolder.get(1L);
                    }
                    LOG.info("[doMigrateAgentAccount] use agent folder {}, id: {}", folder.getName(), folder.getFolderId());

                    AgentAccountFlags flags = new AgentAccountFlags();
                    flags.setEnableAuthFlag(Boolean.TRUE.equals(agent.getAuthenticated()));
                    flags.setEnableAutoFilter(!Boolean.TRUE.equals(agent.getIgnoreAntispam()));
                    flags.setEnableAutoReceive(true);
                    flags.setEnableBackupFlag(!Boolean.FALSE.equals(agent.getLeaveOnServer()));
                    flags.setEnableSendFlag(Boolean.TRUE.equals(agent.getDelegatedSend()));
                    flags.setEnableSsl(Boolean.TRUE.equals(agent.getUseSSL()));

                    // The POP3 port defaults to 110.
                    int pop3Port = agent.getPort() == null ? 110 : agent.getPort();
                    String encodedPwd = encodedPwdMap == null ? null : encodedPwdMap.get(agent.getUserName().toLowerCase());
                    if (encodedPwd == null) {
                        // 未成功获取密码密文
                        LOG.error("[doMigrateAgentAccount] agent account {} encodedPwd is null", agent.getUserName());
                        throw new Exception("doMigrateAgentAccount_fail");
                    }
                    String pwd = CMPopPasswordDecoder.decodePassword(encodedPwd);

                    // 用户没设置别名时默认把收件人邮箱@前字段设为别名
                    if (agent.getName() == null || agent.getName().isEmpty()) {
                        String userName = agent.getUserName();
                        int pos = userName.indexOf('@');
                        if (pos <= 0) {
                            agent.setName(userName);
                        } else {
                            agent.setName(userName.substring(0, pos));
                        }
                    }

                    // 创建POP3代收账户
                    AgentAccount agentAccount = null;
                    Map<String, AgentMail> uidlInHmail = null;
                    try {
                        agentAccount = agentSrv.createAgentAccount(this.account.getMainAccountId(), folder.getFolderId(),
                                agent.getUserName(), pwd, agent.getServer(), pop3Port, agent.getName(), 90000L,
                                flags.getFlagsValue());
                        LOG.info("[doMigrateAgentAccount] create agent account {}", agentAccount.getEmail());
                    } catch (DaoException ex) {
                        // 代收存在
                        if (ex.getErrorCode() == ErrorCode.ARGS_AGENT_ACCOUNT_EMAIL_EXIST) {
                            agentAccount = agentSrv.getAgentAccount(this.account.getMainAccountId(), agent.getUserName());
                            if (agentAccount == null) {
                                LOG.error(
                                        "[doMigrateAgentAccount] create agent account fail, mailbox_id: {}, email: {}, exception: {}",
                                        this.account.getMainAccountId(), agent.getUserName(), ex.getMessage());
                                throw new Exception("doMigrateAgentAccount_fail");
                            }

                            Map<String, String> attrs = new HashMap<>();
                            // 对比之前存在的代收属性跟现有代收属性
                            if (!agentAccount.getFolderId().equals(folder.getFolderId())) {
                                attrs.put("fid", folder.getFolderId().toString());
                            }
                            if (!agentAccount.getPassword().equals(pwd)) {
                                attrs.put("password", pwd);
                            }
                            if (!agentAccount.getServerAddress().equalsIgnoreCase(agent.getServer())) {
                                attrs.put("server", agent.getServer());
                            }
                            if (agentAccount.getServerPort() != pop3Port) {
                                attrs.put("port", String.valueOf(pop3Port));
                            }
                            if (agentAccount.getFlagsValue() != flags.getFlagsValue()) {
                                attrs.put(AgentAccount.FIELD_FLAGS, String.valueOf(flags.getFlagsValue()));
                            }

                            if (!attrs.isEmpty()) {
                                agentSrv.updateAgentAccount(agentAccount.getMailboxId(), agentAccount.getAgentId(), attrs);
                            }
                            try {
                                uidlInHmail = agentSrv.getAgentMailsByAgentId(agentAccount.getMailboxId(), agentAccount.getAgentId());
                            } catch (Exception ex2) {
                                // Null here means the same as empty: every CM uid is appended
                                // below.
                                uidlInHmail = null;
                            }
                        } else {
                            // 创建代收账户失败
                            LOG.error("[doMigrateAgentAccount] create agent account fail, exception: {}", ex.getMessage());
                            throw new Exception("doMigrateAgentAccount_fail");
                        }
                    } finally {
                        // 迁移代收元数据
                        if (agentAccount != null) {
                            Map<String, Object> metaMaps = new HashMap<>();
                            if (agent.getLimitDays() != null && agent.getLimitDays() != 0) {
                                metaMaps.put(AgentAccountMetaSubData.POP_LIMIT_DAYS.getName(), agent.getLimitDays());
                            }
                            // The type is always non-null in this branch, so the POP3 type is
                            // always written.
                            if (agent.getType() != null) {
                                metaMaps.put(AgentAccountMetaSubData.AGENT_TYPE.getName(), AgentAccountType.POP3.getValue());
                            }
                            try {
                                agentSrv.updateAgentAccountMetaData(agentAccount.getMailboxId(), agentAccount.getAgentId(), metaMaps);
                            } catch (Exception ex) {
                                LOG.error("[doMigrateAgentAccount] update hm agent meta data failed, agent: {},exception: {}", agent.getName(),
                                        ex.getMessage());
                            }
                        }
                    }

                    // 迁移邮件UIDL数据
                    List<String> uidl = uidlMap == null ? null : uidlMap.get(agent.getUserName().toLowerCase());
                    if (uidl == null || uidl.isEmpty()) {
                        // 取不到UIDL
                        LOG.warn("[doMigrateAgentAccount] agent account {} uidl in cm is empty", agent.getUserName());

                    } else {
                        // 转形为uidl
                        Map<String, Long> mailUidWithFlags = new HashMap<>(uidl.size() + 1, 1);
                        // All appended POP3 uids share the default flag value, unlike the IMAP
                        // record.
                        AgentMailFlags uidFlags = new AgentMailFlags();

                        for (String uid : uidl) {
                            // Removing matched uids means only uids not yet recorded in hm are
                            // appended. Example: CM a, b, c against hm b appends a and c. Once the
                            // hm map is empty, all remaining uids are taken.
                            if (uidlInHmail == null || uidlInHmail.isEmpty() || uidlInHmail.remove(uid) == null) {
                                // uid不重复
                                mailUidWithFlags.put(uid, uidFlags.getFlagsValue());
                            }
                        }

                        LOG.info("[doMigrateAgentAccount] {} agent mails ready to append to hm", mailUidWithFlags.size());

                        AgentMailRecord currentRecord = new AgentMailRecord(agentAccount.getMailboxId(), agentAccount.getAgentId());
                        agentSrv.appendAllAgentMails(currentRecord, mailUidWithFlags);
                    }

                } else {
                    // Unknown types are skipped without counting as a failure.
                    LOG.warn("[doMigrateAgentAccount] unknown agent type: {}", agent.getType());
                }

            } catch (Exception ex) {
                // 单个代收账户失败不影响其他代收账户
                LOG.error("[doMigrateAgentAccount] migrate agent account {} fail, type: {}, exception: {}", agent.getName(), agent.getType(),
                        ex.getMessage());
            }
        }

        LOG.info("[doMigrateAgentAccount] all finished");
    }

}
