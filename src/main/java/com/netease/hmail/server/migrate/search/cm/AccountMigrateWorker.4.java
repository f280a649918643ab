package com.netease.hmail.server.migrate.search.cm;

import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.MailDeliveryStatusService;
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
import com.netease.hmail.dao.mailbox.accessory.MailDeliveryStatus;
import com.netease.hmail.dao.mailbox.enums.DeliveryMailType;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetPOPAccountsRequest;
import com.netease.hmail.server.migrate.cm.CMGetPOPAccountsResponse;
import com.netease.hmail.server.migrate.cm.CMListDeliveryHistoryRequest;
import com.netease.hmail.server.migrate.cm.CMListDeliveryHistoryResponse;
import com.netease.hmail.server.migrate.cm.CMPopAccountExReader;
import com.netease.hmail.server.migrate.cm.CMPopPasswordDecoder;
import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;
import com.netease.hmail.server.migrate.cm.data.CMDataPOPAccountInfo;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates one CM account's agent accounts and sent-mail delivery history into hmail.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {
    protected final String cmAccountName;
    Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();
    CMApiFuncCaller apiCaller;
    /**
     * Starts at Long.MAX_VALUE so the first kept history always replaces it. It stays at that
     * value if no kept history has a message id.
     */
    long earliestDeliveryHistoryTime = Long.MAX_VALUE;
    /**
     * Values are the same Pair objects held in historyList, so setting a pair's mail id through
     * this map is visible there too. Keys are CM message ids with any prefix up to the first ':'
     * removed.
     */
    final Map<String, List<Pair<CMDataDeliveryHistory, Long>>> cmMid2History = new ConcurrentHashMap<String, List<Pair<CMDataDeliveryHistory, Long>>>();
    final List<Pair<CMDataDeliveryHistory, Long>> historyList = new ArrayList<Pair<CMDataDeliveryHistory, Long>>();
    final MailboxServiceImpl mbSrv;

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

    /**
     * Copies each CM POP/IMAP agent account into hmail. Failing to read the account list or the
     * passwords aborts the whole method. An error in one agent is logged, and the next agent is
     * still processed. An empty list returns before the passwords are read.
     */
    private void doMigrateAgentAccount(AccountMigrateResult result) throws Exception {
        List<CMDataPOPAccountInfo> agentList = null;
        AgentServiceImpl agentSrv = (AgentServiceImpl) ServiceFactory.getAgentService();
        try {
            CMGetPOPAccountsRequest request = new CMGetPOPAccountsRequest();
            request.setStats(true);
            CMGetPOPAccountsResponse response = new CMGetPOPAccountsResponse();
            this.apiCaller.callFunc(request, response);
            agentList = response.getAccountList();
            // Nothing to migrate; the password read is skipped.
            if (agentList == null || agentList.isEmpty())
                return;
        } catch (Exception ex) {
            LOG.error("migrate agent account failed, read from cm error, account={}", this.cmAccountName);
            throw ex;
        }
        // read user password.
        Map<String, String> encodedPwdMap = null;
        CMPopAccountExReader popExReader = new CMPopAccountExReader();
        try {
            encodedPwdMap = popExReader.readPopPasswords(this.cmAccountName);
        } catch (Exception ex) {
            LOG.error("migrate agent account failed, read passwords error, account={}", this.cmAccountName);
            throw ex;
        }
        // migrate each agent account
        for (CMDataPOPAccountInfo agent : agentList) {
            if (LOG.isTraceEnabled())
                LOG.trace("migrate agent: {}, type={}", agent.getUserName(), agent.getType());
            try {
                if ("imap".equalsIgnoreCase(agent.getType())) {
                    Map<String, Map<String, String>> uidlMap = popExReader.readImapUidls(this.cmAccountName);
                    Folder folder = cmFid2hmFolder.get(agent.getFolderId());
                    // 以agent的名字来创建，名字用agent的useranme
                    if (folder == null) {
                        // If creation throws, an existing folder with the same name, ignoring
                        // case, is used. When several match, the last one wins.
                        try {
                            folder = this.mbSrv.createFolder(this.account.getMainAccountId(), agent.getUserName(), 0);
                        } catch (Exception ex) {
                            folder = null;
                            Map<Integer, Folder> allFolders = ServiceFactory.getFolderService().getAllFolder(this.account.getMainAccountId());
                            for (Folder userFolder : allFolders.values()){
                                if (userFolder.getName().equalsIgnoreCase(agent.getUserName())){
                                    folder = userFolder;
                                }
                            }
                            if (folder == null) {
                                LOG.warn("create agent folder failed, agent={}, account={}", agent.getUserName(), cmAccountName);
                                folder = cmFid2hmFolder.get(1);
                            }
                        }
                    }
                    // flags
                    AgentAccountFlags flags = new AgentAccountFlags();
                    // Defaults when CM leaves a value null: auth, delegated send and SSL are off;
                    // auto filter and leaving mail on the server are on.
                    flags.setEnableAuthFlag(Boolean.TRUE.equals(agent.getAuthenticated()));
                    flags.setEnableAutoFilter(!Boolean.TRUE.equals(agent.getIgnoreAntispam()));
                    flags.setEnableAutoReceive(true); // default true
                    flags.setEnableBackupFlag(!Boolean.FALSE.equals(agent.getLeaveOnServer()));
                    flags.setEnableSendFlag(Boolean.TRUE.equals(agent.getDelegatedSend()));
                    flags.setEnableSsl(Boolean.TRUE.equals(agent.getUseSSL()));
                    // port
                    int port = agent.getPort() == null ? 143 : agent.getPort();
                    // pwd
                    String encodedPwd = encodedPwdMap == null ? null : encodedPwdMap.get(agent.getUserName().toLowerCase());
                    if (encodedPwd == null) {
                        throw new IOException("agent account encodedPwd is null. account=" + this.accountName);
                    }
                    String pwd = CMPopPasswordDecoder.decodePassword(encodedPwd);
                    // With no display name, the text before the first '@' is used. A user name
                    // with no '@' or starting with '@' is used whole.
                    if (agent.getName() == null || agent.getName().isEmpty()) {
                        String userName = agent.getUserName();
                        int pos = userName.indexOf('@');
                        if (pos <= 0)
                            agent.setName(userName);
                        else
                            agent.setName(userName.substring(0, pos));
                    }

                    AgentAccount agentAccount = new AgentAccount();
                    //create or just modify the agent
                    Map<String, AgentMail> uidlInHmail = null;
                    try {
                        agentAccount.setFlagsValue(flags.getFlagsValue());
                        agentAccount.setPassword(pwd);
                        agentAccount = agentSrv.createAgentAccount(this.account.getMainAccountId(), folder.getFolderId(), agent.getUserName(), pwd, agent.getServer(), port,
                                agent.getName(), 90000L, flags.getFlagsValue());
                        LOG.trace("create agent account, agent={}, account={}", agentAccount.getEmail(), this.cmAccountName);
                    } catch (DaoException ex) {
                        // Only the email-exists error is tolerated. The existing account is then
                        // updated only in the fields that differ. The password is compared
                        // exactly; the server is compared ignoring case.
                        if (ex.getErrorCode() == ErrorCode.ARGS_AGENT_ACCOUNT_EMAIL_EXIST) {
                            agentAccount = agentSrv.getAgentAccount(this.account.getMainAccountId(), agent.getUserName());
                            if (agentAccount == null)
                                throw new IOException("can not create agent account: mailbox_id=" + this.account.getMainAccountId() + " email=" + agent.getUserName(), ex);
                            Map<String, String> attrs = new HashMap<String, String>();
                            // 已经存在
                            if (!agentAccount.getFolderId().equals(folder.getFolderId()))
                                attrs.put("fid", folder.getFolderId().toString());
                            if (!agentAccount.getPassword().equals(pwd))
                                attrs.put("password", pwd);
                            if (!agentAccount.getServerAddress().equalsIgnoreCase(agent.getServer()))
                                attrs.put("server", agent.getServer());
                            if (agentAccount.getServerPort() != port)
                                attrs.put("port", String.valueOf(port));
                            if (agentAccount.getFlagsValue() != flags.getFlagsValue())
                                attrs.put(AgentAccount.FIELD_FLAGS, String.valueOf(flags.getFlagsValue()));
                            if (!attrs.isEmpty())
                                agentSrv.updateAgentAccount(agentAccount.getMailboxId(), agentAccount.getAgentId(), attrs);
                            try {
                                uidlInHmail = agentSrv.getAgentMailsByAgentId(agentAccount.getMailboxId(), agentAccount.getAgentId());
                            } catch (Exception e) {
                                uidlInHmail = new HashMap<String, AgentMail>();
                            }
                        } else
                            throw ex;

                    }
                    if (uidlInHmail == null)
                        uidlInHmail = new HashMap<String, AgentMail>();
                    Long lastUid = 0L;
                    Map<String, String> folderUidMap = new HashMap<String, String>();
                    // IMAP uidls are looked up by the user name exactly as CM gives it, not
                    // lower-cased. A uid value that is not a number throws and ends migration of
                    // this agent.
                    if (uidlMap != null && !uidlMap.isEmpty() && uidlMap.containsKey(agent.getUserName())) {
                        folderUidMap = uidlMap.get(agent.getUserName());
                        // lastUid is the largest numeric uid; it stays 0 when CM has no entry for
                        // the agent.
                        for (String uid : folderUidMap.values()) {
                            if (lastUid < Long.valueOf(uid))
                                lastUid = Long.valueOf(uid);
                        }
                    }
                    if (agentAccount != null) {
                        Map<String, Object> metaMaps = new HashMap<String, Object>();
                        metaMaps.put(AgentAccountMetaSubData.AGENT_TYPE.getName(), AgentAccountType.IMAP.getValue());
                        if (agent.getLimitDays() != null && agent.getLimitDays() != 0)
                            metaMaps.put(AgentAccountMetaSubData.POP_LIMIT_DAYS.getName(), (long) agent.getLimitDays());

                        LOG.trace("update imap last uid: {}", lastUid);
                        metaMaps.put(AgentAccountMetaSubData.IMAP_LAST_UID.getName(), lastUid);
                        try {
                            agentSrv.updateAgentAccountMetaData(agentAccount.getMailboxId(), agentAccount.getAgentId(), metaMaps);

                            AgentMailRecord record = new AgentMailRecord(account.getMainAccountId(), agentAccount.getAgentId());
                            Map<String, Long> agentmails = new HashMap<String, Long>();
                            // Only the highest uid is recorded, flagged as migrated CM mail,
                            // rather than one entry per message.
                            AgentMailFlags lastUidFlag = new AgentMailFlags();
                            lastUidFlag.setMigrateCMMail(true);
                            // add the last uid
                            agentmails.put(String.valueOf(lastUid), lastUidFlag.getFlagsValue());
                            agentSrv.appendAllAgentMails(record, agentmails);
                        } catch (Exception ex) {
                            LOG.warn("update agent meta data failed, account={}, agent={},cause={}", new Object[]{cmAccountName, agent.getName(), ex});
                        }
                    }
                    // Skips the POP3 check and the unknown-type warning below.
                    continue;
                }
                if ("pop3".equalsIgnoreCase(agent.getType())) {
                    Map<String, List<String>> uidlMap = popExReader.readPopUidls(this.cmAccountName);
                    Folder folder = cmFid2hmFolder.get(agent.getFolderId());
                    if (folder == null) {
                        folder = cmFid2hmFolder.get(1);
                    }
                    // flags
                    AgentAccountFlags flags = new AgentAccountFlags();
                    flags.setEnableAuthFlag(Boolean.TRUE.equals(agent.getAuthenticated()));
                    flags.setEnableAutoFilter(!Boolean.TRUE.equals(agent.getIgnoreAntispam()));
                    flags.setEnableAutoReceive(true);
                    flags.setEnableBackupFlag(!Boolean.FALSE.equals(agent.getLeaveOnServer()));
                    flags.setEnableSendFlag(Boolean.TRUE.equals(agent.getDelegatedSend()));
                    flags.setEnableSsl(Boolean.TRUE.equals(agent.getUseSSL()));
                    // port
                    int pop3Port = agent.getPort() == null ? 110 : agent.getPort();
                    // pwd
                    String encodedPwd = encodedPwdMap == null ? null : encodedPwdMap.get(agent.getUserName().toLowerCase());
                    if (encodedPwd == null) {
                        throw new IOException("agent account encodedPwd is null. account=" + this.accountName);
                    }
                    String pwd = CMPopPasswordDecoder.decodePassword(encodedPwd);
                    if (agent.getName() == null || agent.getName().isEmpty()) {
                        String userName = agent.getUserName();
                        int pos = userName.indexOf('@');
                        if (pos <= 0)
                            agent.setName(userName);
                        else
                            agent.setName(userName.substring(0, pos));
                    }
                    //create or modify the agent
                    AgentAccount agentAccount = null;
                    Map<String, AgentMail> uidlInHmail = null;
                    try {
                        agentAccount = agentSrv.createAgentAccount(this.account.getMainAccountId(), folder.getFolderId(),
                                agent.getUserName(), pwd, agent.getServer(), pop3Port,
                                agent.getName(), 90000L, flags.getFlagsValue());
                    } catch (DaoException ex) {
                        if (ex.getErrorCode() == ErrorCode.ARGS_AGENT_ACCOUNT_EMAIL_EXIST) {
                            agentAccount = agentSrv.getAgentAccount(account.getMainAccountId(), agent.getUserName());
                            if (agentAccount == null)
                                throw new IOException("can not create agent account: mailbox_id=" + this.account.getMainAccountId() + " email=" + agent.getUserName(), ex);
                            Map<String, String> attrs = new HashMap<String, String>();
                            // 已经存在
                            if (!agentAccount.getFolderId().equals(folder.getFolderId()))
                                attrs.put("fid", folder.getFolderId().toString());
                            if (!agentAccount.getPassword().equals(pwd))
                                attrs.put("password", pwd);
                            if (!agentAccount.getServerAddress().equalsIgnoreCase(agent.getServer()))
                                attrs.put("server", agent.getServer());
                            if (agentAccount.getServerPort() != pop3Port)
                                attrs.put("port", String.valueOf(pop3Port));
                            if (agentAccount.getFlagsValue() != flags.getFlagsValue())
                                attrs.put(AgentAccount.FIELD_FLAGS, String.valueOf(flags.getFlagsValue()));
                            if (!attrs.isEmpty())
                                agentSrv.updateAgentAccount(agentAccount.getMailboxId(), agentAccount.getAgentId(), attrs);
                            try {
                                uidlInHmail = agentSrv.getAgentMailsByAgentId(agentAccount.getMailboxId(), agentAccount.getAgentId());
                            } catch (Exception e) {
                                uidlInHmail = null;
                            }
                        } else
                            throw ex;
                    } finally {
                        if (agentAccount != null) {
                            Map<String, Object> metaMaps = new HashMap<String, Object>();
                            if (agent.getLimitDays() != null && agent.getLimitDays() != 0)
                                metaMaps.put(AgentAccountMetaSubData.POP_LIMIT_DAYS.getName(), agent.getLimitDays());
                            if (agent.getType() != null)
                                metaMaps.put(AgentAccountMetaSubData.AGENT_TYPE.getName(), AgentAccountType.POP3.getValue());
                            try {
                                agentSrv.updateAgentAccountMetaData(agentAccount.getMailboxId(), agentAccount.getAgentId(), metaMaps);
                            } catch (Exception ex) {
                                LOG.warn("update agent meta data failed, account={}, agent={}", new Object[]{cmAccountName, agent.getName()});
                            }
                        }
                    }
                    // POP uidls are looked up by the lower-cased user name, the same as passwords.
                    List<String> uidl = uidlMap == null ? null : uidlMap.get(agent.getUserName().toLowerCase());
                    if (uidl == null || uidl.isEmpty()) {
                        LOG.info("uidl is empty: agent_email={}, account={}", agent.getUserName(), this.accountName);
                        continue;
                    }
                    // only uids not yet recorded in hmail are appended
                    Map<String, Long> mailUidWithFlags = new HashMap<String, Long>(uidl.size() + 1, 1.0f);
                    AgentMailFlags uidFlags = new AgentMailFlags();
                    for (String id : uidl) {
                        // Uids already recorded in hmail are skipped. When the lookup failed or
                        // returned nothing, every CM uid is appended.
                        if ((uidlInHmail == null || uidlInHmail.isEmpty() || uidlInHmail.remove(id) == null))
                            mailUidWithFlags.put(id, uidFlags.getFlagsValue());
                    }
                    AgentMailRecord currentRecord = new AgentMailRecord(agentAccount.getMailboxId(), agentAccount.getAgentId());
                    agentSrv.appendAllAgentMails(currentRecord, mailUidWithFlags);
                    continue;
                }
                LOG.warn("unknown agent type, account={}, type={}", this.cmAccountName, agent.getType());

            }
            catch (Exception ex) {
                // Per-agent failures end only that agent's migration.
                LOG.error("Agent migrate error, account={}, agent={}, type={}, cause={}", new Object[]{this.cmAccountName, agent.getName(), agent.getType(), ex});
            }
        }
    }

    /**
     * Writes one CM delivery history as an hmail delivery status for the main mailbox. The sender
     * is always this account's name. mailId is null for histories that matched no mail.
     */
    private void addCmDeliveryStatusToHmail(CMDataDeliveryHistory history, Long mailId, MailDeliveryStatusService mdsSrv) throws DaoException {
        MailDeliveryStatus status = new MailDeliveryStatus();
        status.setDeliveryCount(history.getCnt());
        status.setDeliveryUid(history.getTid());
        status.setMailboxId(this.account.getMainAccountId());
        status.setMailId(mailId);
        DeliveryMailType mt;
        try {
            // Any type CM reports that cannot be converted is stored as UNKNOWN rather than
            // failing the row.
            mt = DeliveryMailType.valueOf((short) history.getMsgType());
        } catch (Exception ex) {
            mt = DeliveryMailType.UNKNOWN;
        }

        status.setMailType(mt);
        status.setRecipient(history.getTo());
        status.setSender(this.accountName);
        status.setStatus((short) history.getResult());
        // A null modtime throws here; callers catch it per row.
        status.setStatusModTime(history.getModtime().getTime());
        status.setSubject(history.getSubj());
        mdsSrv.createDeliveryStatus(status, true);
    }

    /**
     * Synchronized on the worker so concurrent callers do not interleave writes. The pair's mail
     * id is set before the status is written, so a pair whose write fails stays marked and is not
     * written again by doMigrateRemainingDeliveryHistories.
     */
    synchronized void migrateDeliveryHistory(List<Pair<CMDataDeliveryHistory, Long>> pairList, Mail mail) {
        MailDeliveryStatusService mdsSrv = ServiceFactory.getDeliveryStatusService();
        for (Pair<CMDataDeliveryHistory, Long> pair : pairList) {
            try {
                CMDataDeliveryHistory history = pair.getFirst();
                pair.setSecond(mail.getMailId());
                addCmDeliveryStatusToHmail(history, pair.getSecond(), mdsSrv);
            } catch (Throwable th) {
                LOG.warn("add delivery status failed: account={}, cause={}", this.accountName, th.toString());
            }
        }
    }

    /**
     * Writes the histories that were never matched to a migrated mail, that is, pairs whose mail
     * id is still null.
     */
    private void doMigrateRemainingDeliveryHistories() {
        if (this.historyList.isEmpty())
            return;
        MailDeliveryStatusService mdsSrv = ServiceFactory.getDeliveryStatusService();
        for (Pair<CMDataDeliveryHistory, Long> pair : this.historyList) {
            try {
                CMDataDeliveryHistory history = pair.getFirst();
                // Pairs with a mail id were already written by migrateDeliveryHistory.
                if (pair.getSecond() != null)
                    continue;
                addCmDeliveryStatusToHmail(history, pair.getSecond(), mdsSrv);
            } catch (Throwable th) {
                LOG.warn("add delivery status failed: account={}, cause={}", this.accountName, th.toString());
            }
        }
    }

    /**
     * Reloads the recent CM delivery history. Both collections are cleared first, so the kept rows
     * come from this read alone.
     */
    private void readMailDeliveryHistory() throws Exception {
        int limitDays = 15;
        if(isForTest()) {
            limitDays = 30;
        }
        CMListDeliveryHistoryRequest request = new CMListDeliveryHistoryRequest();
        request.setStart(0);
        // Worked numbers: 15 days asks for 3100 rows, and the 30-day test setting asks for 6100.
        // Only one page from offset 0 is read.
        request.setLimit(200*limitDays + 100);
        CMListDeliveryHistoryResponse response = new CMListDeliveryHistoryResponse();
        this.apiCaller.callFunc(request, response);
        this.cmMid2History.clear();
        this.historyList.clear();
        // This local list shadows the field; this.historyList receives only the rows that pass the
        // deadline filter.
        List<CMDataDeliveryHistory> historyList = response.getHistoryList();
        LOG.info("delivery historyList size: {}",historyList == null ? 0 : historyList.size());
        if (historyList == null || historyList.isEmpty())
            return;

        // Every existing delivery status of the mailbox is deleted before new ones are built, so a
        // rerun does not add duplicates. A failure here is only logged, and the migration goes on.
        try {
            // drop delivery statuses left by an earlier migration
            List<MailDeliveryStatus> migratedStatusList = ServiceFactory.getDeliveryStatusService().getAllDeliveryStatus((Long) null, account.getMainAccountId(),
                    null, null, null);
            if (migratedStatusList != null && !migratedStatusList.isEmpty()) {
                for(MailDeliveryStatus status:migratedStatusList) {
                    ServiceFactory.getDeliveryStatusService().destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
                }
            }
        } catch (Throwable th) {
            LOG.warn("remove migrated delivery status failed, account={}, cause={}", this.cmAccountName, new Object[]{th.getStackTrace()});
        }

        // keep only histories of the last limitDays days
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 0 - limitDays);
        Date deadline = new Date(calendar.getTimeInMillis());
        for (CMDataDeliveryHistory history : historyList) {
            // getModtime must not be null here, or the whole read fails.
            if (history.getModtime().before(deadline))
                continue;
            Pair<CMDataDeliveryHistory, Long> pair = new Pair<CMDataDeliveryHistory, Long>(history, null);
            // Added before the message-id checks, so a history with no message id is still written
            // later without a mail.
            this.historyList.add(pair);
            String mid = history.getMsgid();
            if (mid == null)
                continue;
            // "p:abc" becomes "abc". An id that starts or ends with ':' is kept whole.
            int pos = mid.indexOf(':');
            if (pos > 0 && pos < mid.length() - 1)
                mid = mid.substring(pos + 1);
            List<Pair<CMDataDeliveryHistory, Long>> pairs = this.cmMid2History.get(mid);
            if (pairs == null) {
                pairs = new ArrayList<Pair<CMDataDeliveryHistory, Long>>();
                this.cmMid2History.put(mid, pairs);
            }
            pairs.add(pair);
            //update earliestDeliveryHistoryTime
            if (earliestDeliveryHistoryTime > history.getModtime().getTime()) {
                earliestDeliveryHistoryTime = history.getModtime().getTime();
            }
        }
        LOG.info("delivery: this.cmMid2History {}, this.historyList {}", this.cmMid2History.size(), this.historyList.size());
    }
}
