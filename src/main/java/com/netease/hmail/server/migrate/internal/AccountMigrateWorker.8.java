package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.SieveField;
import com.netease.hmail.common.json.JSONUtils;
import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.FlagUpdateRegister;
import com.netease.hmail.dao.OrganizationService;
import com.netease.hmail.dao.ScheduledTaskService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.enums.AccountStatus;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMSearchScheduledMsgRequest;
import com.netease.hmail.server.migrate.cm.CMSearchScheduledMsgResponse;
import com.netease.hmail.server.migrate.cm.CMSimpleRestoreDraftRequest;
import com.netease.hmail.server.migrate.cm.CMSimpleRestoreDraftResponse;
import com.netease.hmail.server.migrate.cm.MigrateArchiveRequest;
import com.netease.hmail.server.migrate.cm.MigrateArchiveResponse;
import com.netease.hmail.server.migrate.cm.MoveAccountEndRequest;
import com.netease.hmail.server.migrate.cm.MoveAccountEndResponse;
import com.netease.hmail.server.migrate.cm.MoveAccountStartRequest;
import com.netease.hmail.server.migrate.cm.MoveAccountStartResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountMigrateWorker extends AbstractAccountWorker {

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

    private static String cmapi_host;
    private static String cmapi_port;

    static {
        // The path is relative to the process working directory. If loading fails, the error is
        // only logged and host and port stay null.
        try {
            FileInputStream fis = new FileInputStream("conf/cmapi.properties");
            final Properties properties = new Properties();
            properties.load(fis);
            cmapi_host = properties.getProperty("api.host");
            cmapi_port = properties.getProperty("api.port");
            fis.close();
            LOG.info("cmapi host: {}, port: {}", cmapi_host, cmapi_port);
        } catch (Exception exception) {
            LOG.error("{}", exception);
        }
    }

    /**
     * Copies source delivery histories onto the migrated mails whose original uid matches the
     * source message id.
     */
    private void doMigrateDeliveryHistories() throws Exception {
        if (cmMid2History != null && !cmMid2History.isEmpty()) {
            try {
                List<MailSummary> allMailSummary = mailSrv
                        .findMailSummaryByCondition(account.getMainAccountId(), null, null,
                                true, null, -1);

                // With no mails in the account nothing can be matched, so the method returns
                // without error.
                if (allMailSummary == null || allMailSummary.isEmpty()) {
                    return;
                }

                for (String cmMid : cmMid2History.keySet()) {
                    try {
                        List<Pair<CMDataDeliveryHistory, Long>> historyList = cmMid2History.get(cmMid);
                        Mail mail = null;
                        for (MailSummary summ : allMailSummary) {
                            // The loop does not stop at the first match, so when several summaries
                            // share one original uid, the last one decides which mail is used.
                            if (summ.getOriginalUid() != null && summ.getOriginalUid().equals(cmMid)) {
                                mail = mailSrv.getMail(account.getMainAccountId(), summ.getMailId());
                            }
                        }
                        if (mail == null) {
                            LOG.warn("[doMigrateDeliveryHistories] cannot found mail in hmail, cmmid: {}", cmMid);
                            continue;
                        }
                        migrateDeliveryHistory(historyList, mail);

                    } catch (Exception ex) {
                        LOG.warn("[doMigrateDeliveryHistories] failed, cmmid: {}", cmMid);
                    }
                }
                LOG.info("[doMigrateDeliveryHistories] finished, mailHistory: {}", cmMid2History.size());
            } catch (Exception ex) {
                LOG.error("[doMigrateDeliveryHistories] failed, exception: {}", ex.getMessage());
                // The cause is only logged; callers see just this fixed message.
                throw new Exception("doMigrateDeliveryHistories_fail");
            }
        } else {
            LOG.info("[doMigrateDeliveryHistories] no cm history to migrate");
        }
    }

    /**
     * Asks for the account's archive to move from hmailDomain to currentCmDomain.
     */
    private void doMigrateArchive() throws Exception {

        MigrateArchiveRequest request = new MigrateArchiveRequest();
        MigrateArchiveResponse response = null;

        try {
            String accountName = cmAccountName;
            // Only the local part before the first '@' is sent. A name without '@' is sent as it
            // is.
            if (cmAccountName.contains("@")) {
                accountName = cmAccountName.substring(0, cmAccountName.indexOf("@"));
            }
            request.setAccountName(accountName);
            request.setDomain(hmailDomain);
            request.setNewDomain(currentCmDomain);
            response = (MigrateArchiveResponse) request.execute();
            // A null response and a not-OK response are both treated as failure.
            if (response == null || response.isResponseOk() == false) {
                LOG.error("[doMigrateArchive] migrate archive request returned nothing");
                throw new Exception("doMigrateArchive_fail");
            }
        } catch (Exception ex) {
            LOG.warn("[doMigrateArchive] failed, exception: {}", ex.getMessage());
            // Any failure, including the one thrown just above, is reported under this one fixed
            // message.
            throw new Exception("doMigrateArchive_fail");
        }

        LOG.info("[doMigrateArchive] send migrate archive request success");
    }

    /**
     * Applies the saved source status to the account, then sends the move-end request. Both steps
     * run on every call.
     */
    protected void resetAccountStatus() throws Exception {
        {
            // This step runs before the move-end request. If that request fails, the status set
            // here stays applied.
            if (cmAccountStatus != null) {
                LOG.info("[resetAccountStatus] cm account status: {}", cmAccountStatus);
                if (cmAccountStatus == AccountStatus.NORMAL) {
                    orgSrv.activeAccount(account.getMainAccountId());
                    LOG.info("[resetAccountStatus] set hm account status: {}", cmAccountStatus);
                } else if (cmAccountStatus == AccountStatus.DISABLED
                        || cmAccountStatus == AccountStatus.DELETED) {
                    orgSrv.disableAccount(account.getMainAccountId());
                    LOG.info("[resetAccountStatus] set hm account status: {}", cmAccountStatus);
                } else {
                    LOG.warn("[resetAccountStatus] unknown cm account status: {}",
                            cmAccountStatus);
                }
            } else {
                LOG.warn("[resetAccountStatus] cm account status null");
            }
        }
        {
            MoveAccountEndRequest request = new MoveAccountEndRequest();
            MoveAccountEndResponse response = null;

            try {
                String accountName = null;

                // Same local-part rule as the move-start request, so both requests name the same
                // account.
                if (cmAccountName.contains("@")) {
                    accountName = cmAccountName.substring(0, cmAccountName.indexOf('@'));
                } else {
                    accountName = cmAccountName;
                }

                request.setAccountName(accountName);
                request.setDomainID(cmDomainID);
                request.setConverted(isConverted);

                LOG.info("[resetAccountStatus] move account end start");

                response = (MoveAccountEndResponse) request.execute();
                // A missing response counts as failure, the same as an error response.
                if (response == null) {
                    throw new Exception("[MoveAccountEndRequest] responded nothing");
                }

                if (response.isResponseOk() == false) {
                    throw new Exception("[MoveAccountEndRequest] responded error [" + response.getMsg() + "]");
                }
            } catch (Exception ex) {
                LOG.error("[resetAccountStatus] fail, exception: {}", ex.getMessage());
                throw new Exception("resetAccountStatus_fail");
            }

            LOG.info("[resetAccountStatus] move account end success");
        }
    }

    /**
     * Sends the move-start request and keeps its response for the option migration.
     */
    protected void normalizeAccountStatus() throws Exception {
        MoveAccountStartRequest request = new MoveAccountStartRequest();
        MoveAccountStartResponse response = null;

        try {
            String accountName = null;

            if (cmAccountName.contains("@")) {
                accountName = cmAccountName.substring(0, cmAccountName.indexOf('@'));
            } else {
                accountName = cmAccountName;
            }

            request.setAccountName(accountName);
            request.setDomainID(cmDomainID);
            request.setConverted(isConverted);

            LOG.info("[normalizeAccountStatus] move account start");

            response = (MoveAccountStartResponse) request.execute();
            if (response == null) {
                throw new Exception("[MoveAccountStartRequest] responded nothing");
            }

            if (response.isResponseOk() == false) {
                throw new Exception("[MoveAccountStartRequest] responded error [" + response.getMsg() + "]");
            }

            // Kept only after an OK response. If the call fails, the field keeps any earlier
            // value.
            moveAccountStartResponse = response;
        } catch (Exception ex) {
            LOG.error("[normalizeAccountStatus] fail, exception: {}", ex.getMessage());
            throw new Exception("normalizeAccountStatus_fail");
        }

        LOG.info("[normalizeAccountStatus] success");
    }

    /**
     * Applies the options returned by the move-start request to the migrated account: flags,
     * expiry time and status.
     */
    private void doMigrateAccountOptions(MoveAccountStartResponse response)
            throws Exception {
        AccountStatus status = response.getStatus();
        Date expTime = response.getExpireTime();

        Boolean isYixin = response.getIsYiXin();
        Boolean isSms = response.getIsSms();
        Boolean isPushMail = response.getIsPushMail();

        LOG.info("[doMigrateAccountOptions] check account options: {}", response);

        // account flag bits for the Yixin, SMS and push-mail options
        FlagUpdateRegister flagUpdateRegister = new FlagUpdateRegister();
        // A null option counts as false.
        if (isYixin != null && isYixin) {
            flagUpdateRegister.addMark(33);
        }

        if (isSms != null && isSms) {
            flagUpdateRegister.addMark(32);
        }

        if (isPushMail != null && isPushMail) {
            flagUpdateRegister.addMark(10);
        }

        // Flags are only ever added, never cleared. When no option is TRUE the mailbox is not
        // written at all.
        if (!flagUpdateRegister.isEmpty()) {
            mbSrv.updateFlagsAndAntiMetaData(account.getMainAccountId(), flagUpdateRegister, null,
                    null);
            LOG.info("[doMigrateAccountOptions] set account flags: {}", flagUpdateRegister);
        } else {
            LOG.warn("[doMigrateAccountOptions] account flags null");
        }

        if (expTime != null) {
            // Stored as epoch milliseconds.
            accountSrv.updateAccountExpireTime(account.getMainAccountId(), expTime.getTime());
            LOG.info("[doMigrateAccountOptions] set account expTime: {}", expTime.getTime());
        } else {
            LOG.warn("[doMigrateAccountOptions] account expTime null");
        }

        if (status != null) {
            // Saves the source status for resetAccountStatus. Here the account is activated for
            // any non-null status, even DISABLED or DELETED; the real state is applied later from
            // this saved value.
            cmAccountStatus = status;

            orgSrv.activeAccount(account.getMainAccountId());
            LOG.info("[doMigrateAccountOptions] active account status");
        } else {
            LOG.info("[doMigrateAccountOptions] account status null");
        }

        LOG.info("[doMigrateAccountOptions] success");
    }

    private MoveAccountStartResponse moveAccountStartResponse;

    private AccountStatus cmAccountStatus = null;

    private boolean isConverted = false;

    /**
     * Rebuilds cmMid2ScheduledDate from the source's scheduled messages, keyed by message id.
     */
    private void readScheduledTask() throws Exception {
        final CMSearchScheduledMsgRequest request = new CMSearchScheduledMsgRequest();
        request.setLimit(-1);
        request.setWindowSize(1);

        final CMSearchScheduledMsgResponse response = new CMSearchScheduledMsgResponse();
        this.apiCaller.callFunc(request, response);

        // Cleared only after the remote call returns. If the call throws, the previous map
        // contents stay.
        this.cmMid2ScheduledDate.clear();

        final List<Map<String, Object>> mailMapList = response.getMsgMapList();

        if (mailMapList == null || mailMapList.isEmpty()) {
            return;
        }

        for (Map<String, Object> mailMap : mailMapList) {
            final Date scheduledDate = (Date) mailMap.get("scheduledDate");
            // Messages without a scheduled date are not scheduled tasks and are skipped.
            if (null == scheduledDate) {
                continue;
            }

            String mid = (String) mailMap.get("id");
            if (null != mid) {
                // keep only the part after the first ':'
                final int pos = mid.indexOf(':');
                // The id is cut only when the ':' is neither the first nor the last character. For
                // example, "7:abc" becomes "abc", while ":abc" and "7:" stay as they are. Only the
                // first ':' counts, so "a:b:c" becomes "b:c".
                if (pos > 0 && pos < mid.length() - 1) {
                    mid = mid.substring(pos + 1);
                }
                // A repeated id overwrites the earlier date.
                this.cmMid2ScheduledDate.put(mid, scheduledDate);
            }
        }

        LOG.info("coremail scheduled task: count={}, account={}", this.cmMid2ScheduledDate.size(),
                this.accountName);
    }


    /**
     * Reads the draft's show-one-recipient flag from the source. This method never throws.
     */
    private boolean tryReadCmDraftShowOneRcptFlag(String id) {
        if (id == null) {
            return false;
        }

        try {
            final CMSimpleRestoreDraftRequest request = new CMSimpleRestoreDraftRequest();
            request.setId(id);

            final CMSimpleRestoreDraftResponse response = new CMSimpleRestoreDraftResponse();
            this.apiCaller.callFunc(request, response);

            final Map<String, Object> composeInfo = response.getComposeInfo();
            final Boolean showOneRcpt = (Boolean) composeInfo.get("showOneRcpt");
            // Only a literal TRUE counts; null gives false.
            return Boolean.TRUE.equals(showOneRcpt);

        } catch (final Throwable th) {
            LOG.debug("tryReadCmDraftShowOneRcptFlag failed. cm_mid=" + id + ", account="
                    + this.accountName, th);
            return false;
        }
    }

    /**
     * Synchronized on the worker, so concurrent callers for one account cannot both pass the
     * already-migrated check and create the same task twice. A missing date or mail is only logged
     * and is not counted in the result.
     */
    synchronized void migrateScheduledTask(final String cmId, String cmMid, final Mail mail, final Date scheduledDate,
                                           final AccountMigrateResult result) throws Exception {

        final ScheduledTaskService stSrv = ServiceFactory.getScheduledTaskService();

        if (null == scheduledDate || null == mail) {
            LOG.warn("something wrong at migrate scheduled task.account={}", this.cmAccountName);
        } else {
            // Any non-null result counts as already migrated, so running the migration again skips
            // mails that already have a task.
            if (null != stSrv.getScheduledTasksByMail(mail.getMailId(), mail.getMailboxId())) {
                LOG.trace("schedule task has migrated: cm_mid={}, mail_id={}, date={}, account={}", cmMid,
                        mail.getMailId(), scheduledDate, this.accountName);
                return;
            }
            // 过滤过期的定时任务
            if (scheduledDate.getTime() < System.currentTimeMillis()) {
                LOG.warn("ignore expired scheduled task: cm_mid={}, mail_id={}, date={}, account={}",
                        cmMid, mail.getMailId(), scheduledDate, this.accountName);
                result.incMigratedScheduledTaskCount();
                return;
            }

            try {

                final Map<String, Object> scheduledParameter = new HashMap<String, Object>();
                // Subject and recipients are cut to their first 384 characters before being
                // written into the task's JSON parameters.
                scheduledParameter.put("subject", StringUtils.left(mail.getDbSubject(), 384));
                scheduledParameter.put("to", StringUtils.left(mail.getDbRecipient(), 384));
                if (mail.isShowOneRcpt()) {
                    scheduledParameter.put("show-one-rcpt", Boolean.TRUE);
                }
                final StringBuilder tempSb = new StringBuilder();
                JSONUtils.appendMapToJSON(scheduledParameter, tempSb);
                stSrv.createScheduledMailTask(mail.getMailId(), this.account.getMainAccountId(),
                        scheduledDate.getTime(), tempSb.toString());

            } catch (final Exception ex) {
                LOG.error("add scheduled task failed: cm_mid={}, mail_id={}, date={}, account={}",
                        cmMid, mail.getMailId(), scheduledDate, this.accountName);
                // The original exception is rethrown unchanged, so the caller decides whether one
                // failed task stops the account.
                throw ex;
            }

            LOG.info("add scheduled task success: cm_mid={}, mail_id={}, date={}, account={}", cmMid,
                    mail.getMailId(), scheduledDate, this.accountName);
            result.incMigratedScheduledTaskCount();
        }
    }

    final List<Pair<CMDataDeliveryHistory, Long>> historyList = new ArrayList<>();
    /**
     * Concurrent map, while cmMid2ScheduledDate below is a plain HashMap with no locking of its
     * own.
     */
    final Map<String, List<Pair<CMDataDeliveryHistory, Long>>> cmMid2History = new ConcurrentHashMap<>();
    CMApiFuncCaller apiCaller;

    protected final String cmAccountName;
    protected final String currentCmDomain;
    private final AccountServiceImpl accountSrv;
    private final MailServiceImpl mailSrv;
    final MailboxServiceImpl mbSrv;
    private final OrganizationService orgSrv;
    private String hmailDomain;

    final Map<String, Date> cmMid2ScheduledDate = new HashMap<String, Date>();

    private Long cmDomainID;

    private static boolean needToCheckSubsets = true;
    private static final Set<String> userInfoAttr = new HashSet<String>();
    private static final Set<String> webmailAttr = new HashSet<String>();

    private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE = new HashMap<String, Byte>();

    static {
        // Attribute names grouped as user-info fields; webmailAttr below holds the web-mail option
        // names.
        userInfoAttr.add("address");
        userInfoAttr.add("alt_email");
        userInfoAttr.add("anniversary");
        userInfoAttr.add("birthday");
        userInfoAttr.add("city");
        userInfoAttr.add("company_phone");
        userInfoAttr.add("country");
        userInfoAttr.add("fax_number");
        userInfoAttr.add("gender");
        userInfoAttr.add("home_phone");
        userInfoAttr.add("homepage");
        userInfoAttr.add("mobile_number");
        userInfoAttr.add("nick_name");
        userInfoAttr.add("province");
        userInfoAttr.add("true_name");
        userInfoAttr.add("zipcode");

        webmailAttr.add("addo");
        webmailAttr.add("afterdel");
        webmailAttr.add("displaysender");
        webmailAttr.add("edit_mode");
        webmailAttr.add("mailh");
        webmailAttr.add("maxlist");
        webmailAttr.add("op_readreceipt");
        webmailAttr.add("replyf");
        webmailAttr.add("save_sent");
        webmailAttr.add("style");
        webmailAttr.add("autosavedraft");
        webmailAttr.add("aftersend_saveaddr");
        webmailAttr.add("ntes_option");
        webmailAttr.add("ntes_contact");
        webmailAttr.add("ntes_global");
        webmailAttr.add("ntes_skin");
        webmailAttr.add("ntes_defaultsender");
        webmailAttr.add("ntes_inbox");
        webmailAttr.add("ntes_buzz");
        webmailAttr.add("ntes_compose");
        webmailAttr.add("ntes_defined");
        webmailAttr.add("ntes_letter");
        webmailAttr.add("ntes_rd_config");
        webmailAttr.add("ntes_htmlbar");
        webmailAttr.add("language");
        webmailAttr.add("time_zone");
        webmailAttr.add("huodong_option");
        webmailAttr.add("firstpage");
        webmailAttr.add("helptips");
        webmailAttr.add("app_city");

        // Maps action names to the byte values stored in the database, from 0 to 2.
        AV_ACIVE_2_DB_BYTE.put("clean", (byte) 0);
        AV_ACIVE_2_DB_BYTE.put("quarantine", (byte) 1);
        AV_ACIVE_2_DB_BYTE.put("delete", (byte) 2);
    }

    public static Map<String, SieveField> str2Field = new HashMap<String, SieveField>();
    public static Map<String, Rule.Operator> str2Operator = new HashMap<String, Rule.Operator>();

    static {
        str2Field.put("from", SieveField.FROM);
        str2Field.put("recipients", SieveField.RECIPIENTS);
        str2Field.put("subject", SieveField.SUBJECT);
        str2Field.put("accounts", SieveField.ACCOUNTS);
        str2Field.put("to", SieveField.TO);
        str2Field.put("bcc", SieveField.BCC);
        str2Field.put("cc", SieveField.CC);
        str2Field.put("size", SieveField.SIZE);
        str2Field.put("date", SieveField.DATE);
        // The key is camel-case "receivedDate", unlike the lower-case keys above.
        str2Field.put("receivedDate", SieveField.RECEIVEDATE);

        // Some keys share one operator: "contains" and "excludes" both give CONTAINS, "=" and "!="
        // both give IS, and "startsWith", "endsWith" and "match" all give MATCH. The negation or
        // anchoring is not kept in this map.
        str2Operator.put("contains", Rule.Operator.CONTAINS);
        str2Operator.put("excludes", Rule.Operator.CONTAINS);
        str2Operator.put("=", Rule.Operator.IS);
        str2Operator.put("!=", Rule.Operator.IS);
        str2Operator.put("startsWith", Rule.Operator.MATCH);
        str2Operator.put("endsWith", Rule.Operator.MATCH);
        str2Operator.put("lt", Rule.Operator.LT);
        str2Operator.put("<", Rule.Operator.LT);
        str2Operator.put(">", Rule.Operator.GT);
        str2Operator.put("gt", Rule.Operator.GT);
        str2Operator.put("between", Rule.Operator.BETWEEN);
        // "before" maps to LE and "after" to GE, so both bounds are inclusive.
        str2Operator.put("before", Rule.Operator.LE);
        str2Operator.put("after", Rule.Operator.GE);
        str2Operator.put("match", Rule.Operator.MATCH);
    }

    private static final Random RANDOM = new Random();

}
