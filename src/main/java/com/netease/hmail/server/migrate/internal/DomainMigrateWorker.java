/*
 * Migrates one mail domain from Coremail to HMail and, when conversion is on, prepares the domain
 * to switch its mail system. call() gets a temporary domain id from the migration service,
 * creating the HMail side on a first run or reading it from MigratedDomainLog on later runs. It
 * then fetches the account list and runs one AccountMigrateWorker per account on a bounded pool,
 * throttled by a shared counter of unfinished tasks. With conversion on, it also migrates audit
 * data, builds the domain mailing list and asks whether the switch is allowed, re-migrating a
 * limited number of times when it is not. changeMailSystemToHmail and rollbackMailSystemToCoremail
 * are separate entry points that use the temporary id and account list left in the fields by
 * call(). Static helpers lock or unlock the domain on Coremail over HTTP and send warning messages
 * through a shell script.
 */
package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.auditmigrate.AuditMigrateService;
import com.netease.hmail.common.config.BaseConfigDocument;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.OrganizationService;
import com.netease.hmail.dao.ScheduledTaskService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.Domain;
import com.netease.hmail.dao.account.DomainFlags;
import com.netease.hmail.dao.account.DomainServiceImpl;
import com.netease.hmail.dao.account.Organization;
import com.netease.hmail.dao.account.enums.DomainStatus;
import com.netease.hmail.dao.account.enums.OrganizationStatus;
import com.netease.hmail.dao.agent.AgentAccount;
import com.netease.hmail.dao.db.entity.OrgCosRelation;
import com.netease.hmail.dao.mailbox.ScheduledTask;
import com.netease.hmail.dao.mailbox.accessory.MailDeliveryStatus;
import com.netease.hmail.dao.notice.NoticeHelper;
import com.netease.hmail.dao.notice.event.DomainNoticeEvent;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.DomainMigrateResult;
import com.netease.hmail.server.migrate.MigrateException;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.ChangeMailSystemToCoremailRequest;
import com.netease.hmail.server.migrate.cm.ChangeMailSystemToCoremailResponse;
import com.netease.hmail.server.migrate.cm.ChangeMailSystemToHmailRequest;
import com.netease.hmail.server.migrate.cm.ChangeMailSystemToHmailResponse;
import com.netease.hmail.server.migrate.cm.CheckChangeMailSystemRequest;
import com.netease.hmail.server.migrate.cm.CheckChangeMailSystemResponse;
import com.netease.hmail.server.migrate.cm.CreateMaillistRequest;
import com.netease.hmail.server.migrate.cm.CreateMaillistResponse;
import com.netease.hmail.server.migrate.cm.CreateOnHmailRequest;
import com.netease.hmail.server.migrate.cm.CreateOnHmailResponse;
import com.netease.hmail.server.migrate.cm.GetAccountListRequest;
import com.netease.hmail.server.migrate.cm.GetAccountListResponse;
import com.netease.hmail.server.migrate.cm.GetDomainRequest;
import com.netease.hmail.server.migrate.cm.GetDomainResponse;
import com.netease.hmail.server.migrate.cm.MoveAutoBackRequest;
import com.netease.hmail.server.migrate.cm.MoveAutoBackResponse;
import com.netease.hmail.server.migrate.cm.RenameOnCoremailRequest;
import com.netease.hmail.server.migrate.cm.RenameOnCoremailResponse;
import com.netease.hmail.server.migrate.cm.RenameOnHmailRequest;
import com.netease.hmail.server.migrate.cm.RenameOnHmailResponse;
import com.netease.hmail.server.utils.ym.DomainAdminDbHelper;
import com.netease.hmail.server.utils.ym.YmDomainDigest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DomainMigrateWorker implements Callable<DomainMigrateResult> {
    /**
     * HMail domain record that migrateDomain finds or creates.
     */
    private Domain domain;
    /**
     * Class-of-service id chosen by migrateOrganiztion: the first key of an existing
     * organization's cos map, or the digest's cos id for a new organization.
     */
    private Long cosId;
    private final String domainName;
    /**
     * Organization id from the GetDomain reply in getMigrateDomainInfo. doMigrateAuidt passes it
     * to every audit step, so it must be set first; call() does this by running
     * getMigrateDomainInfo before the audit step.
     */
    private String orgid;
    private DomainAdminDbHelper dbHelper;
    private final CMServiceProvider cmProvider;
    private final OrganizationService orgService;
    private final DomainServiceImpl domainService;
    private boolean firstMigrate = false;
    /**
     * The mail pools are handed unchanged to each AccountMigrateWorker; this class never submits
     * tasks to them itself.
     */
    private ExecutorService mailMigrateExecService;
    private ExecutorService mailMigrateExecService_high;

    private boolean isConvert; // 是否是转化操作
    private ExecutorService accountMigrateExecService;
    private static final Logger LOG =
            LoggerFactory.getLogger(DomainMigrateWorker.class);
    private static final Logger CONVERT_LOG =
            LoggerFactory.getLogger("mails.convert.log");

    /**
     * When true, migrateDomain disables the domain on Coremail before migrating, and a test-mode
     * call() enables it again afterwards.
     */
    private boolean needLockCmDomain = true;
    /**
     * Counts account tasks that have been submitted to accountMigrateExecService and have not yet
     * finished. The submit loops increment it after each submit, and the pool's afterExecute hook
     * decrements it. It is also the monitor the submit loops wait on and the hook notifies.
     */
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);
    /**
     * Default of 10, used to size the pool built in the constructor.
     */
    private int accountMigratePoolSize = 10;
    /**
     * Entry loaded from MigratedDomainLog in the constructor. Null means the domain has not been
     * created on the HMail side, so getMigrateDomainInfo takes its first-migration branch and
     * replaces the field.
     */
    private MigratedDomainInfo migratedDomainInfo = null;
    private Map<String, String> migrateAccounts = null;
    /**
     * Counts reMigrateDomain calls on this instance. With MAX_RE_MIGRATE_TIMES at 3, the fourth
     * call rolls back instead of migrating again.
     */
    private int remigrateTimes = 0;
    private static int MAX_RE_MIGRATE_TIMES = 3;

    /**
     * For test.
     */
    private boolean forTest = false;
    /**
     * Full address (name@coremail-domain) of the only account to migrate in test mode. It is
     * compared case-insensitively in migrateDomainAccounts, and null means every account.
     */
    private String forTestAccount = null;
    /**
     * Millisecond timestamps on the System.currentTimeMillis scale. Outside conversion, accounts
     * are submitted only while the current time is before night_start. Both values are also passed
     * to each AccountMigrateWorker.
     */
    private long night_start;
    private long night_end;
    /**
     * Pool sizes that are only forwarded to each AccountMigrateWorker.
     */
    private int mailPoolSize;
    private int mailPoolSize_high;

    public void setNightStart(long night_start) {
        this.night_start = night_start;
    }

    public void setNightEnd(long night_end) {
        this.night_end = night_end;
    }

    public void setMailPoolSize(int mailPoolSize) {
        this.mailPoolSize = mailPoolSize;
    }

    public void setHighMailPoolSize(int mailPoolSize_high) {
        this.mailPoolSize_high = mailPoolSize_high;
    }

    public boolean isForTest() {
        return forTest;
    }

    public void setForTest(boolean forTest) {
        this.forTest = forTest;
    }

    public String getForTestAccount() {
        return forTestAccount;
    }

    public void setForTestAccount(String forTestAccount) {
        this.forTestAccount = forTestAccount;
    }

    private boolean skipMails = false;

    public boolean isSkipMails() {
        return skipMails;
    }

    public void setSkipMails(boolean skipMails) {
        this.skipMails = skipMails;
    }

    /**
     * A null domain name fails fast with NullPointerException; the provider is not checked. The
     * log entry loaded here decides whether getMigrateDomainInfo takes the first-run or the
     * repeat-run path.
     */
    public DomainMigrateWorker(String domainName, CMServiceProvider cmProvider) {
        if (domainName == null) throw new NullPointerException("domain is null");

        this.domainName = domainName;
        this.cmProvider = cmProvider;
        this.dbHelper = DomainAdminDbHelper.getDefaultInstance();
        this.orgService = ServiceFactory.getOrganizationService();
        this.domainService = (DomainServiceImpl) ServiceFactory.getDomainService();
        this.migratedDomainInfo = MigratedDomainLog.getMigratdDomainInfo(this.domainName);
        // The pool's thread count and queue capacity are set here from accountMigratePoolSize. A
        // later setAccountMigratePoolSize call sets the throttle threshold in the submit loops and
        // the pool's thread count alike, so at most that many tasks are unfinished and the bounded
        // queue never has to reject a submit.
        this.accountMigrateExecService =
                new ThreadPoolExecutor(accountMigratePoolSize,
                        accountMigratePoolSize,
                        60000L,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(accountMigratePoolSize)) {
                    // Runs on the pool thread after every task ends, including one that threw,
                    // because submit wraps the worker in a FutureTask that captures the exception.
                    // The decrement therefore happens exactly once per submitted task. Notifying
                    // under the counter's monitor wakes a submit loop sleeping in wait(3000) as
                    // soon as a slot frees, rather than after the full timeout.
                    @Override
                    protected void afterExecute(Runnable r, Throwable t) {
                        super.afterExecute(r, t);
                        DomainMigrateWorker.this.submittedTaskCounter.decrementAndGet();
                        synchronized (DomainMigrateWorker.this.submittedTaskCounter) {
                            DomainMigrateWorker.this.submittedTaskCounter.notifyAll();
                        }
                    }
                };
        ((ThreadPoolExecutor) this.accountMigrateExecService).allowCoreThreadTimeOut(true);

        LOG.info("init migrate domain {}", domainName);
    }

    public boolean isNeedLockCmDomain() {
        return needLockCmDomain;
    }

    public void setNeedLockCmDomain(boolean needLockCmDomain) {
        this.needLockCmDomain = needLockCmDomain;
    }

    public ExecutorService getMailMigrateExecService() {
        return mailMigrateExecService;
    }

    public void setMailMigrateExecService(ExecutorService mailMigrateExecService) {
        this.mailMigrateExecService = mailMigrateExecService;
    }

    public int getAccountMigratePoolSize() {
        return accountMigratePoolSize;
    }

    /**
     * Raises the maximum first to at least both the new size and the current core size, so the
     * core size can be changed without ever exceeding the maximum. The maximum is then trimmed to
     * the exact size. Example: growing from 10 to 20 sets max 20, core 20, max 20; shrinking from
     * 10 to 5 keeps max 10, sets core 5, then max 5. A size below 1 makes one of these calls throw
     * IllegalArgumentException. The queue capacity stays as built in the constructor.
     */
    public void setAccountMigratePoolSize(int accountMigratePoolSize) {
        this.accountMigratePoolSize = accountMigratePoolSize;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) this.accountMigrateExecService;
        pool.setMaximumPoolSize(Math.max(accountMigratePoolSize, pool.getCorePoolSize()));
        pool.setCorePoolSize(accountMigratePoolSize);
        pool.setMaximumPoolSize(accountMigratePoolSize);
    }

    public void setHighMailMigrateExecService(ExecutorService mailMigrateExecService_high) {
        this.mailMigrateExecService_high = mailMigrateExecService_high;
    }

    public void setConvert(boolean isConvert) {
        this.isConvert = isConvert;
    }


    /**
     * Returns the id of the organization whose external id is the digest's Coremail org id,
     * creating the organization if it is missing, and sets cosId on both paths.
     */
    protected Long migrateOrganiztion(YmDomainDigest domainDigest) throws Exception {
        Organization org = this.orgService.getOrganization(domainDigest.getOrgCoremailId(), false);
        if (org != null) {
            // Takes the first key in the map's iteration order; an empty cos map makes next()
            // throw NoSuchElementException.
            this.cosId = (Long) org.getCosMap().keySet().iterator().next();
            return org.getOrgId();
        }

        Organization orgData = new Organization();

        orgData.setExternalId(domainDigest.getOrgCoremailId());
        // With no organization name in the digest, the Coremail org id is used as the name.
        if (!StringUtils.isEmpty(domainDigest.getOrgName())) {
            orgData.setOrgName(domainDigest.getOrgName());
        } else {
            orgData.setOrgName(domainDigest.getOrgCoremailId());
        }

        Timestamp ts = domainDigest.getExpTime();
        // A null or zero expiry timestamp leaves the expire time unset.
        if (ts != null && ts.getTime() != 0) {
            orgData.setExpireTime(ts.getTime());
        }

        // Only the value 1 makes the address book visible; any other value hides it.
        orgData.setAddrBookVisible(domainDigest.getAddrVisible() == 1);

        orgData.setBulletinSubject(domainDigest.getNotifyTitle());
        orgData.setBulletinContent(domainDigest.getNotifyContent());
        orgData.setBulletinModifyTime(System.currentTimeMillis());

        // The new organization gets exactly one class-of-service entry, keyed by the digest's cos
        // id and carrying the digest's account limit.
        OrgCosRelation cosRelation = new OrgCosRelation();
        cosRelation.setCosId((long) domainDigest.getCosId());
        cosRelation.setUserCountLimit(domainDigest.getAccountNumLimit());
        orgData.getCosMap().put(cosRelation.getCosId(), cosRelation);
        this.cosId = cosRelation.getCosId();

        // Status 1 maps to NORMAL; every other status creates the organization disabled.
        if (domainDigest.getStatus() == 1) {
            orgData.setStatus(OrganizationStatus.NORMAL);
        } else {
            orgData.setStatus(OrganizationStatus.DISABLED);
        }

        // A null result from the service becomes a MigrateException naming the domain.
        Organization created = this.orgService.createOrganization(orgData, null);
        if (created == null)
            throw new MigrateException("create organization failed. domain=" + domainDigest.getDomain());

        firstMigrate = true;
        return created.getOrgId();
    }

    /**
     * Checks the Coremail digest in a fixed order and then does one of three things: marks the
     * result skipped, throws, or marks and locks the domain and links an HMail domain to its
     * organization. Examples: sysVer 1 with status 1 gives an "already-hmail" skip; status 100
     * throws; status 2 gives the skip cause "status[2]"; status 1 with sysVer 2 throws; status 1,
     * sysVer 0 and an expiry in the past gives an "exptime[...]" skip.
     */
    protected void migrateDomain(DomainMigrateResult result) throws Exception {
        YmDomainDigest digest = this.dbHelper.getDomainInfo(this.domainName);
        if (digest == null) {
            throw new MigrateException("no such domain=" + domainName);
        }

        if (digest.getSysVer() == 1 && digest.getStatus() == 1) { // 已经转成HMail系统，且状态为正常。
            result.setSkipCause("already-hmail");
            result.setSkipMigrate(true);
            return; // 不需要再处理
        }

        if (digest.getStatus() == 100) {
            throw new MigrateException("domain is not normal. domain=" + domainName
                    + " status=" + digest.getStatus());
        } else if (digest.getStatus() != 1 && digest.getStatus() != 100) {
            result.setSkipCause("status[" + digest.getStatus() + "]");
            result.setSkipMigrate(true);
            return;
        }

        // Only status 1 reaches this point, with sysVer not 1, so any version other than 0 ends
        // here with an exception.
        if (digest.getSysVer() != 0) {
            throw new MigrateException("domain is not coremail. domain=" + domainName
                    + " sys_ver=" + digest.getSysVer());
        }

        // Expiry is checked only after status and version; a null expiry never skips.
        if (digest.getExpTime() != null && digest.getExpTime().getTime() < System.currentTimeMillis()) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
            result.setSkipCause("exptime[" + df.format(new Date(digest.getExpTime().getTime())) + "]");
            result.setSkipMigrate(true);
            return;
        }

        // Outside test mode the domain row is updated before the Coremail lock. The status written
        // is 100, the same value that makes a later migrateDomain on this domain throw at the
        // status check above.
        if (!isForTest()) {
            this.dbHelper.updateDomainStatusAndSysVer(100, 1, 0, 0, this.domainName);

            DomainNoticeEvent event = new DomainNoticeEvent(null, System.currentTimeMillis(), true);
            NoticeHelper.getServiceInstance().publishTopicNoticeEvent(event);
        }
        // Makes three lock attempts, each failure followed by a 3-second wait. If all three fail,
        // the exception leaves migrateDomain and the status update above stays in place. On
        // success there is a one-second pause before the organization step.
        if (isNeedLockCmDomain()) {
            tryLockCoremailDomain(this.domainName, true, 3);
            Thread.sleep(1000L);
        }

        Long orgId = this.migrateOrganiztion(digest);

        // If no available HMail domain exists, one is created for the migration and then linked
        // below.
        this.domain = this.domainService.getAvailableDomain(digest.getDomain(), true);

        if (this.domain == null) {
            this.domain = this.domainService.createDomainForMigrate(digest.getDomain());
        } else {
            // An existing domain that is no longer NEW counts as already linked. Its org id must
            // equal orgId or a MigrateException is thrown, and the method returns without calling
            // addDomain. A NEW domain is linked just like a freshly created one.
            if (domain.getStatus() != DomainStatus.NEW) {
                if (this.domain.getOrgId().longValue() != orgId.longValue()) {
                    throw new MigrateException("domain's orgId is not match with organization's id. domain=" + domainName
                            + "domain_org_id=" + this.domain.getOrgId() + " org_id=" + orgId);
                }
                return;
            }
        }

        this.orgService.addDomain(orgId, this.domain.getId());
        this.domain.setOrgId(orgId);
        this.firstMigrate = true;
    }

    @Override
    public DomainMigrateResult call() {
        // Never throws: any Throwable from the main steps becomes the result's cause, and the end
        // time is recorded in the finally block either way.
        long startTime = System.currentTimeMillis();

        DomainMigrateResult result = new DomainMigrateResult();
        result.setDomainName(this.domainName);
        result.setStartTime(startTime);

        LOG.info(" start migrate domain {} at {}", domainName, new Date(startTime));
        Long domainTempID = null;
        try {
            // Tags this thread's log lines with the domain name under the MDC key KEY.
            org.slf4j.MDC.put("KEY", this.domainName);
            // Returns the temporary id, -1 for an expired domain or -2 for an invalid one; see
            // getMigrateDomainInfo.
            domainTempID = getMigrateDomainInfo(result, domainName);
            DomainFlags flags = new DomainFlags();
            flags.setMigrateFromCoremail(true);
            // Sets the migrate-from-Coremail flag on the domain named domainName + ".move", before
            // any account work.
            domainService.modifyDomainFlags(domainName+".move", flags, null);

            // An id of 0 takes neither branch, so nothing is migrated and the result is not marked
            // skipped.
            if (domainTempID > 0) {

                this.migrateAccounts = getMigrateDomainAccount(result, domainTempID);
                LOG.info(" has {} accounts ready to migrate", this.migrateAccounts.size());
                migrateDomainAccounts(result,  migrateAccounts);

                // Audit data moves only in conversion mode and only after the accounts. A failure
                // there reaches the catch below and becomes the result's cause.
                if(isConvert) {
                    this.doMigrateAuidt();
                } else {
                    LOG.info("[DomainMigrate] doMigrateAuidt skipped");
                }
            } else if(domainTempID < 0){
                // -1 maps to DOMAIN_EXPIRE; any other negative id maps to DOMAIN_INVALID.
                result.setSkipCause(domainTempID == -1 ?  "DOMAIN_EXPIRE" : "DOMAIN_INVALID");
                result.setSkipMigrate(true);
            }
        } catch (Throwable th) {
            result.setCause(th);
        } finally {
            long endTime = System.currentTimeMillis();
            result.setEndTime(endTime);
            LOG.info(" migrate finished at {}", new Date(endTime));
        }

        // In test mode the Coremail domain is re-enabled with three attempts, and the method
        // returns before the skip, failure and conversion handling. An unlock failure is only
        // logged.
        if (isForTest()) {
            if (isNeedLockCmDomain()) {
                try {
                    tryLockCoremailDomain(this.domainName, false, 3);
                } catch (Exception e) {
                    LOG.error("IMPORTANT!!! unlock coremail domain failed. domain=" + domainName);
                }
            }
            return result;
        }
        // A skipped result, including one from migrateDomainAccounts finding no accounts, returns
        // here without conversion.
        if (result.isSkipMigrate()) {
            LOG.info("Domain all accounts migrate done: domain_name={}, account_size={}",
                    domainName, migrateAccounts == null ? "0" : migrateAccounts.size());
            LOG.warn("Domain migrate skip:domain={},  cause={}", domainName, result.getSkipCause());
            return result;
        }
        boolean success = result.isSuccess();
        LOG.info(" migrate domain {} {}, catched cause: {}.", domainName,
                (success ? "successed" : "failed"), result.getCause());
        // On failure the thread pauses 3 minutes (180000 ms) before returning the result; an
        // interrupt only ends the pause early.
        if (!success) {
            LOG.error("IMPORTANT!!! Domain migrate failed");
            try {
                Thread.sleep(180000L);
            } catch (InterruptedException e) {
            }
        } else {
            /**
             * 根据isConvert决定是否需要转化
             */
            LOG.info(" all accounts migrated success, account size: {}",
                    (migrateAccounts == null ? "0" : migrateAccounts.size()));
            // Conversion creates the mailing list and asks whether the switch is allowed. A failed
            // check goes to reMigrateDomain, which repeats this up to its limit. Exceptions here
            // are only logged; createDomainMailist records its own failure as the cause before
            // rethrowing.
            if(isConvert) {
                LOG.info(" ready to convert mail system");
                try {
                    createDomainMailist(result);
                    if (canMigrateDomainToHmail()) {
                        result.setIfReadyToChangeSystem(true);
                    } else {
                        /**
                         * 未能通过check，重新迁移并生成maillist，再次check
                         */
                        reMigrateDomain(result);
                    }
                } catch (Exception ex) {
                    LOG.error("IMPORTANT!!! domain not ready to change its mail system");
                }
            }
        }

        LOG.info(result.toString());
        // Only this path resets the MDC key; the test-mode and skip returns above leave it holding
        // the domain name.
        org.slf4j.MDC.put("KEY", "");

        return result;

    }

    /**
     * Needs migratedDomainInfo with an HMail domain name, or it throws at once. Existing audit
     * data for the HMail domain is cleared first, then rules, audited mail and pending (auditing)
     * mail are copied in that order, each with orgid. Any failure is logged and rethrown to
     * call().
     */
    private void doMigrateAuidt() throws Exception {
        try {
            if(this.migratedDomainInfo == null || this.migratedDomainInfo.getHmailDomainName() == null){
                throw new Exception("migratedDomainInfo is null, domain="+this.domainName);
            }

            AuditMigrateService.getInstance().clean(this.migratedDomainInfo.getHmailDomainName());

            AuditMigrateService.getInstance().migrateAuditRules(
                    this.domainName, this.orgid,
                    this.migratedDomainInfo.getHmailDomainName());

            AuditMigrateService.getInstance().migrateAuditedMail(
                    this.domainName, this.orgid,
                    this.migratedDomainInfo.getHmailDomainName());

            AuditMigrateService.getInstance().migrateAuditingMail(
                    this.domainName, this.orgid,
                    this.migratedDomainInfo.getHmailDomainName());

        } catch (Exception e) {
            LOG.warn("migrate audit failed, domain={}", this.domainName);
            LOG.warn("[NODE_LOG:exception] exception when migrating audit info, domainName: {}, stack trace: {}", this.domainName, e.getStackTrace());
            throw e;
        }
        LOG.info("[NODE_LOG:domain] do migrate audit info complete, domainName: {}", this.domainName);
    }

    /**
     * Asks the migration service to rename the temporary HMail domain and returns the HMail domain
     * name from the reply. A null or non-ok reply throws, and any exception is stored as the
     * result's cause before it is rethrown.
     */
    private String renameDomainNameOnHmail(DomainMigrateResult result) throws Exception {
        RenameOnHmailRequest request = new RenameOnHmailRequest();
        RenameOnHmailResponse response = null;
        String hmDomainName = null;
        try {
            request.setDomainID(migratedDomainInfo.getTemporaryId());

            response = (RenameOnHmailResponse) request.execute();
            if (response == null || !response.isResponseOk()) {
                CONVERT_LOG.info("[renameDomainNameOnHmail] failed, domainName: {}",
                        this.domainName);
                throw new Exception("rename on hmail failed");
            } else {
                hmDomainName = response.getHmDomainName();
                CONVERT_LOG.info("[renameDomainNameOnHmail] success, cm DomainName: {}, hm DomainName: {}; ready to convert...",
                        this.domainName, hmDomainName);
                return hmDomainName;
            }
        } catch (Exception ex) {
            result.setCause(ex);
            throw ex;
        }
    }

    /**
     * Asks the migration service to build the mailing list for the temporary domain. A null or
     * non-ok reply throws after logging the reply message, and every exception is stored as the
     * result's cause and rethrown.
     */
    private void createDomainMailist(DomainMigrateResult result) throws Exception {
        CreateMaillistRequest request = new CreateMaillistRequest();
        CreateMaillistResponse response = null;

        try {
            request.setDomainID(migratedDomainInfo.getTemporaryId());
            response = (CreateMaillistResponse)request.execute();

            if (response == null || !response.isResponseOk()) {
                LOG.info("[NODE_LOG:domain] create maillist fail, domainName: {}, msg: {}",
                        domainName, response == null ? null : response.getMsg());
                LOG.warn("create mail list failed, domain={}", domainName);
                throw new Exception("create mail list failed");
            } else {
                LOG.info("[NODE_LOG:domain] create maillist complete, domainName: {}, msg: {}",
                        domainName, response.getMsg());
            }
        } catch (Exception ex) {
            result.setCause(ex);
            throw ex;
        }
    }

    private void reMigrateDomain(DomainMigrateResult result) throws Exception {
        if(LOG.isTraceEnabled()) {
            LOG.trace("remigrate domain: {}", this.domainName);
        }
        // The counter is incremented before the limit check. Calls 1 to 3 migrate again; call 4
        // rolls back the accounts and returns without setting a cause, so the result stays as it
        // was.
        this.remigrateTimes++;
        LOG.info("[NODE_LOG:domain] domain need to remigrate, domainName: {}, remigrate times: {}",
                this.domainName, this.remigrateTimes);

        if (this.remigrateTimes > MAX_RE_MIGRATE_TIMES) {
            LOG.warn("domain remigrate times={}, wait for next migrate. domain={}",
                    this.remigrateTimes, this.domainName);
            rollbackMigratedAccounts();
            return;
        }

        // Marked before the accounts run, so the flag is set even if this pass later fails.
        result.setContainRemigratedAccount(true);

        if (this.migratedDomainInfo == null) {
            LOG.error("migrated domain info is null, domain={}", this.domainName);
            throw new Exception("migrated domain info is null");
        } else {
            try {
                // Uses the same temporary id. The fresh list replaces migrateAccounts, so a later
                // rollback covers the accounts in this list. Counts from this pass are added to
                // those already in result, while migrateDomainAccounts overwrites the account
                // total.
                migrateAccounts = getMigrateDomainAccount(result, migratedDomainInfo.getTemporaryId());
                migrateDomainAccounts(result, migrateAccounts);
            } catch (Throwable th) {
                // Stored, not thrown: the success check below sees it through the result.
                result.setCause(th);
            } finally {
                result.setEndTime(System.currentTimeMillis());
            }
        }


        // An empty account list sets the skip flag, which ends the retries here.
        if (result.isSkipMigrate()) {
            return;
        }

        boolean success = result.isSuccess();

        if (!success) {
            LOG.error("IMPORTANT!!! remigrate domain failed. domain=" + this.domainName);
        } else {
            if(this.isConvert) {
                try {
                    createDomainMailist(result);
                    if (canMigrateDomainToHmail()) {
                        result.setIfReadyToChangeSystem(true);
                    } else {
                        // Recursive call whose depth is bounded by the remigrateTimes check at the
                        // top.
                        reMigrateDomain(result);
                    }
                } catch (Exception ex) {
                    LOG.error("IMPORTANT!!! not ready to change mail system, domain={}", this.domainName);
                }
            }
        }
    }

    /**
     * Returns true only for a non-null, ok reply to the switch check. An exception from the
     * request is logged and rethrown rather than turned into false.
     */
    private boolean canMigrateDomainToHmail() throws Exception{
        CheckChangeMailSystemRequest request = new CheckChangeMailSystemRequest();
        CheckChangeMailSystemResponse response = null;
        boolean canMigrateDomain = false;

        try {
            request.setDomainID(migratedDomainInfo.getTemporaryId());

            response = (CheckChangeMailSystemResponse)request.execute();

            if (response == null || !response.isResponseOk()) {
                canMigrateDomain = false;
            } else {
                canMigrateDomain = true;
            }
        } catch (Exception ex) {
            canMigrateDomain = false;
            LOG.warn("check change mail system failed, domain={}",
                    this.domainName);
            throw ex;
        }

        LOG.info("[NODE_LOG:domain] domain {} convert to HM, domainName: {}",
                canMigrateDomain?"CAN":"CANNOT", this.domainName);
        return canMigrateDomain;
    }


    /**
     * @param domainName      域名
     * @param disable         是否禁用域名
     * @param tryCountLimit   最大尝试次数
     */

    public static void tryLockCoremailDomain(String domainName, boolean disable,
                                             int tryCountLimit) throws Exception {
        // A limit of zero or less still gives one attempt.
        if (tryCountLimit <= 0) {
            tryCountLimit = 1;
        }
        Throwable lastLockFailedCause = null;
        do {
            try {
                lockCoremailDomain(domainName, disable);
                // Cleared on success, so only a failed final attempt reaches the throw below.
                lastLockFailedCause = null;
                break;
            } catch (Throwable th) {
                lastLockFailedCause = th;
                // Every failure decrements the budget and waits 3 seconds, the last one included.
                // Example: a limit of 3 with every attempt failing makes three calls and three
                // 3-second pauses, then throws the last cause. An interrupt only shortens a pause;
                // the retries continue.
                tryCountLimit--;
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                }
            }

        } while (tryCountLimit > 0);
        if (lastLockFailedCause != null) {

            LOG.error("update domain_status failed. domain=" + domainName, lastLockFailedCause);

            // Exceptions are rethrown as they are; Errors and other Throwables are wrapped in an
            // Exception.
            if (lastLockFailedCause instanceof Exception)
                throw (Exception) lastLockFailedCause;
            else {
                throw new Exception(lastLockFailedCause);
            }
        }
    }

    /**
     * Sends one HTTP GET that disables the Coremail domain (disable true) or enables it. The call
     * succeeds only on status 200 with a body reading true, and throws IOException otherwise.
     */
    public static void lockCoremailDomain(String domainName, boolean disable) throws Exception {
        // A null or blank name fails before any network work.
        if (domainName == null || domainName.trim().isEmpty()) {
            throw new NullPointerException("domain name is null or empty");
        }
        Socket socket = new Socket();
        try {
            HttpParams params = new SyncBasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            // Interceptors run in preProcess below. RequestTargetHost reads the target host stored
            // in the context to add the Host header, and RequestConnControl adds the Connection
            // header.
            ImmutableHttpProcessor processor = new ImmutableHttpProcessor(new HttpRequestInterceptor[]{
                    new RequestContent(), new RequestTargetHost(), new RequestConnControl()
            });

            HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
            String action;
            if (disable) {
                action = "disable";
            } else {
                action = "enable";
            }
            // The action is appended directly to the configured URL, so that value must end where
            // the action text begins. The domain is trimmed and URL-encoded as UTF-8 before it is
            // appended.
            URI httpUri = new URI(SysConfig.getLockDomainUrl()
                    + action + "&password=PASSWORD_PLACEHOLDER&domain=" +
                    URLEncoder.encode(domainName.trim(), "UTF-8"));
            // A URI without a port gives -1 here, which is mapped to 80 below.
            HttpHost host = new HttpHost(httpUri.getHost(), httpUri.getPort());

            HttpContext context = new BasicHttpContext(null);
            context.setAttribute("http.target_host", host);

            DefaultHttpClientConnection httpConn = new DefaultHttpClientConnection();

            // The read timeout is 15 seconds on both the params and the socket; the connect
            // timeout is 3 seconds.
            HttpConnectionParams.setSoTimeout(params, 15000);
            socket.setSoTimeout(15000);
            int port = (host.getPort() == -1) ? 80 : host.getPort();
            socket.connect(new InetSocketAddress(host.getHostName(), port), 3000);
            // Binds the HTTP connection to the socket already connected above; the connection does
            // not open one of its own.
            httpConn.bind(socket, params);
            context.setAttribute("http.connection", httpConn);

            // The request line carries the full absolute URI string, not just the path and query.
            BasicHttpRequest request = new BasicHttpRequest("GET",
                    httpUri.toString());

            request.setParams(params);

            httpexecutor.preProcess(request, processor, context);
            HttpResponse response = httpexecutor.execute(request, httpConn, context);
            response.setParams(params);
            httpexecutor.postProcess(response, processor, context);

            // Example: a 200 reply with body "TRUE\r\n" passes, because control and whitespace
            // characters are stripped and the comparison ignores case. A body of "false" or a 500
            // status throws IOException.
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Http response code=" + statusCode);
            }
            String result = EntityUtils.toString(response.getEntity());
            if (!StringUtils.stripControlAndWhiteSpaceChars(result).equalsIgnoreCase("true")) {
                throw new IOException("HTTP lockCoremailDomain response: " + result + " domain=" + domainName + " action=" + action);
            }

        } finally {
            // The socket is closed on every path, including failures before connect; close errors
            // are ignored.
            try {
                socket.close();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Never throws: every failure is only logged. The message is URL-encoded as UTF-8, or passed
     * raw if encoding fails, and given as the single argument to the script under the HMail home
     * bin directory.
     */
    public static void sendWarningMessage(String msg) {
        String info;
        try {
            info = URLEncoder.encode(msg, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            info = msg;
        }
        ProcessBuilder pb = new ProcessBuilder(BaseConfigDocument.getSystemHmailHome() + "/bin/sendwarnmsg.sh", info);
        Process process = null;
        try {
            process = pb.start();

            // exitValue throws IllegalThreadStateException while the script runs, so with three
            // tries the exit is checked at about 3, 6 and 9 seconds. The process is destroyed in
            // the finally block whether or not it has exited.
            int tryCount = 3;
            do {
                Thread.sleep(3000L);
                try {
                    process.exitValue();
                    break;
                } catch (IllegalThreadStateException ex) {
                }
            } while (--tryCount > 0);


        } catch (Throwable th) {
            LOG.error("send warning msg failed. msg={}", msg);
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Returns the account map from the reply as it is, keyed by account name with the Coremail
     * domain as the value. A null or non-ok reply throws, and every failure is logged and
     * rethrown.
     */
    private Map<String, String> getMigrateDomainAccount(DomainMigrateResult result,
                                                        Long domainTempID) throws Exception {
        GetAccountListRequest requset = new GetAccountListRequest();
        requset.setDomainID(domainTempID);

        Map<String, String> accounts = null;
        try {
            GetAccountListResponse response
                    = (GetAccountListResponse) requset.execute();

            if (response == null || !response.isResponseOk()) {
                throw new Exception("get account list failed.");
            } else {
                accounts = response.getAccounts(); //Account list
            }

        } catch (Exception ex) {
            LOG.error("get migrate accounts failed, domain={}, cause={}",
                    domainName, ex.getStackTrace());
            throw ex;
        }

        return accounts;
    }

    /**
     * Returns the temporary domain id for a migratable domain, -1 when the service answers
     * DOMAIN.EXPED, or -2 for DOMAIN.INVALID. Any other failure throws. Both branches also set
     * orgid from the GetDomain reply.
     */
    private Long getMigrateDomainInfo(DomainMigrateResult result, String domainName) throws Exception {
        Long domainTmpID = null;

        if (migratedDomainInfo == null) { // 第一次迁移
            CreateOnHmailRequest request = new CreateOnHmailRequest();
            CreateOnHmailResponse response = null;

            try {
                // The field is assigned before the requests. After a failure or an expiry code, it
                // holds an unsaved entry with only the domain name, and any later call on this
                // instance takes the repeat branch.
                migratedDomainInfo = new MigratedDomainInfo();
                migratedDomainInfo.setDomainName(domainName);
                request.setDomain(domainName);
                response = (CreateOnHmailResponse) request.execute();
                if (response == null) {
                    throw new Exception("create on hmail failed.");
                }

                if (!response.isResponseOk()) {
                    String msg = response.getMsg();
                    // Only these two message codes become return values; any other non-ok reply
                    // throws.
                    if(msg.equals("DOMAIN.EXPED")) {
                        return -1L;
                    } else if(msg.equals("DOMAIN.INVALID")) {
                        return -2L;
                    }
                    throw new Exception("create on hmail failed.");
                }

                // The HMail domain name and temporary id come from the create reply; the Coremail
                // domain id comes from GetDomain below.
                migratedDomainInfo.setHmailDomainName(response.getHmailDomain());
                migratedDomainInfo.setTemporaryId(response.getDomainID());

                GetDomainRequest getDomainReq = new GetDomainRequest();
                getDomainReq.setDomain(domainName);
                GetDomainResponse getDomainResp = (GetDomainResponse) getDomainReq.execute();
                if (getDomainResp == null) {
                    throw new Exception("get domain failed.");
                }

                // The log entry is saved only after both requests succeed, so a domain whose
                // GetDomain fails starts again from CreateOnHmail in a new worker.
                if (getDomainResp.isResponseOk()) {
                    migratedDomainInfo.setCmDomainId(getDomainResp.getDomainID());
                    this.orgid = getDomainResp.getOrgid();          // 让审计迁移用
                    MigratedDomainLog.updateMigratedDomainInfo(migratedDomainInfo);
                    domainTmpID = migratedDomainInfo.getTemporaryId();
                } else {
                    String msg = getDomainResp.getMsg();
                    if(msg.equals("DOMAIN.EXPED")) {
                        return -1L;
                    } else if(msg.equals("DOMAIN.INVALID")) {
                        return -2L;
                    }

                    throw new Exception("get domain failed.");
                }

            } catch (Exception ex) {
                LOG.error("get migrate domain info error, domain={}, cause={}",
                        domainName, ex);
               ex.printStackTrace();
                throw ex;
            }
        } else { // 至少是第2次迁移
            // Repeat run: nothing is created on HMail. GetDomain only refreshes orgid and checks
            // the domain state, and the temporary id comes from the saved log entry.
            GetDomainRequest request = new GetDomainRequest();
            request.setDomain(domainName);
            GetDomainResponse response = (GetDomainResponse) request.execute();
            if (response == null) {
                throw new Exception("get domain failed.");
            }

            if (response.isResponseOk()) {
                this.orgid = response.getOrgid();
                domainTmpID = migratedDomainInfo.getTemporaryId();
            } else {
                String msg = response.getMsg();
                if(msg.equals("DOMAIN.EXPED")) {
                    return -1L;
                } else if(msg.equals("DOMAIN.INVALID")) {
                    return -2L;
                }

                throw new Exception("get domain failed.");
            }
        }

        return domainTmpID;
    }

    private void migrateDomainAccounts(DomainMigrateResult domainResult,
                                       Map<String, String> migrateAccounts) throws Exception {
        // A null or empty list marks the result skipped with cause "no account", which call() and
        // reMigrateDomain both treat as the end of work.
        if (migrateAccounts == null || migrateAccounts.isEmpty()) {
            domainResult.setSkipMigrate(true);
            domainResult.setSkipCause("no account");
            return;
        }
        // testdomain <domain> <account> migrates only that account
        domainResult.setAccountTotalCount(isForTest() && forTestAccount != null ? 1 : migrateAccounts.size());

        int executeAccountCount = 0;

        long startTime = System.currentTimeMillis();
        try {
            LinkedList<Future<AccountMigrateResult>> taskResults
                    = new LinkedList<Future<AccountMigrateResult>>();
            for (Map.Entry<String, String> migrateAccountInfo : migrateAccounts.entrySet()) {

                long currentTime = System.currentTimeMillis();
                // Without conversion, an account is submitted only while the current time is
                // before both the SysConfig end time and night_start. Once either has passed, the
                // remaining entries are skipped, but the loop still runs to the end. Conversion
                // mode ignores this window.
                if(!isConvert && !(currentTime < SysConfig.getEndExecuteTime() && currentTime < this.night_start)){
                    continue;
                }

                String acname = migrateAccountInfo.getKey();
                acname = acname.trim();
                int pos = acname.indexOf('@');
                if (pos > 0 && pos < (acname.length() - 1)) {// 截取@前的字符串
                    acname = acname.substring(0, pos);
                }
                String cmDomain = migrateAccountInfo.getValue();
                String hmailDoamin = migratedDomainInfo.getHmailDomainName();
                // In test mode an account is kept only if the stripped name plus "@" plus its
                // Coremail domain equals forTestAccount, ignoring case.
                if (isForTest() && forTestAccount != null && !forTestAccount.equalsIgnoreCase(acname + "@" + cmDomain)) {
                    continue;
                }

                // Every worker shares the mail pools and time settings and gets the Coremail
                // domain id from the log entry and the HMail domain name from it as well.
                AccountMigrateWorker worker = new AccountMigrateWorker(acname, cmProvider, cmDomain, hmailDoamin);
                worker.setMailMigrateExecService(this.mailMigrateExecService);
                worker.setHighMailMigrateExecService(this.mailMigrateExecService_high);
                worker.setCmDomainID(migratedDomainInfo.getCmDomainId());
                worker.setConvert(this.isConvert);
                worker.setNightStart(this.night_start);
                worker.setNightEnd(this.night_end);
                worker.setMailPoolSize(this.mailPoolSize);
                worker.setHighMailPoolSize(this.mailPoolSize_high);

                Future<AccountMigrateResult> future
                        = this.accountMigrateExecService.submit(worker);
                taskResults.add(future);

                // Incremented only after submit returns, so a submit that throws leaves the
                // counter unchanged.
                this.submittedTaskCounter.incrementAndGet();

                // Example with a pool size of 10: after the tenth submit the counter is 10. The
                // loop then waits in rounds of up to 3 seconds, each round collecting finished
                // futures into domainResult and dropping them from the list. It leaves once a task
                // finishes and the counter drops to 9.
                while (this.submittedTaskCounter.get() >= this.accountMigratePoolSize) {
                    synchronized (this.submittedTaskCounter) {
                        this.submittedTaskCounter.wait(3000L);
                    }
                    Iterator<Future<AccountMigrateResult>> iterFutrue
                            = taskResults.iterator();
                    Future<AccountMigrateResult> ft;
                    AccountMigrateResult accountResult;
                    while (iterFutrue.hasNext()) {
                        ft = iterFutrue.next();
                        if (!ft.isDone()) {
                            continue;
                        }
                        try {
                            // A future whose task threw is logged and not counted; the finally
                            // block removes every finished future, successful or not, so it is
                            // never read twice.
                            accountResult = (AccountMigrateResult) ft.get();
                            ++executeAccountCount;
                            if (accountResult.isSuccess()) {
                                domainResult.setMailMigratedCount(domainResult.getMailMigratedCount()
                                        + accountResult.getMailMigratedCount());
                                domainResult.setTotalMailMigratedByteSize(domainResult.getTotalMailMigratedByteSize()
                                        + accountResult.getMailMigratedByteSize());
                                domainResult.incAccountMigratedCount();
                            }
                            if (accountResult.isRemigrate()) {
                                domainResult.setContainRemigratedAccount(true);
                            }
                            LOG.info(accountResult.toString());
                        } catch (Exception ex) {
                            LOG.warn("execute account migrate failed.", ex);
                        } finally {
                            iterFutrue.remove();
                        }
                    }
                }
            }

            // Waits until every submitted task has finished before reading the remaining futures.
            while (this.submittedTaskCounter.get() > 0) {
                synchronized (this.submittedTaskCounter) {
                    this.submittedTaskCounter.wait(3000L);
                }
            }
            // Only futures already done are added to the domain totals. One still unfinished gets
            // a 30-second wait and is counted and logged, but not summed. A timeout or failure is
            // only logged.
            Iterator<Future<AccountMigrateResult>> iterFutrue
                    = taskResults.iterator();
            AccountMigrateResult accountResult;
            Future<AccountMigrateResult> ft;
            while (iterFutrue.hasNext()) {
                ft = iterFutrue.next();
                try {
                    if (!ft.isDone()) {
                        accountResult = (AccountMigrateResult) ft.get(30L, TimeUnit.SECONDS);
                    } else {
                        accountResult = (AccountMigrateResult) ft.get();
                        if (accountResult.isSuccess()) {
                            domainResult.setMailMigratedCount(domainResult.getMailMigratedCount()
                                    + accountResult.getMailMigratedCount());
                            domainResult.setTotalMailMigratedByteSize(domainResult.getTotalMailMigratedByteSize()
                                    + accountResult.getMailMigratedByteSize());
                            domainResult.incAccountMigratedCount();
                        }
                        if (accountResult.isRemigrate()) {
                            domainResult.setContainRemigratedAccount(true);
                        }
                    }
                    ++executeAccountCount;
                    LOG.info(accountResult.toString());
                } catch (ExecutionException e) {
                    LOG.warn("execute account migrate failed.", e);
                } catch (TimeoutException e) {
                    LOG.warn("execute account migrate timeout.", e);
                }
            }
        } finally {
            // executeAccountCount counts futures whose result was read in either loop, successful
            // or not.
            LOG.info("Account Migrate Summary: start_time=[{}], end_time=[{}], done_account_count={}, domain={}",
                    new Date(startTime), new Date(), executeAccountCount, this.domainName);
        }
    }

    /**
     * Asks the migration service to switch the domain back to Coremail. Any failure is logged and
     * not thrown, and rollbackMigratedAccounts runs in the finally block whatever the outcome.
     */
    public void rollbackMailSystemToCoremail() {
        LOG.warn("roll back mail system to coremail, domain={}",
                this.domainName);
        ChangeMailSystemToCoremailRequest request = new ChangeMailSystemToCoremailRequest();
        try {
            // a domain missing from the domain log has no temporary id: the switch back fails
            request.setDomainID(migratedDomainInfo.getTemporaryId());
            ChangeMailSystemToCoremailResponse response
                    = (ChangeMailSystemToCoremailResponse) request.execute();
            if (response == null) {
                throw new Exception("change mail system to coremail failed, response is null.");
            }
            if (!response.isResponseOk()) {
                throw new Exception("change mail system to coremail failed, msg='" +
                        response.getMsg() + "'");
            }
            LOG.warn("roll back mail system to coremail done, domain={}",
                    this.domainName);
        } catch (Exception ex) {
            LOG.error("roll back mail system to coremail failed! domain={}, cause={}",
                    this.domainName, ex);
        } finally {
            rollbackMigratedAccounts();
        }
    }

    /**
     * For each account in migrateAccounts, removes HMail-side data the migration created:
     * scheduled tasks, delivery statuses, agent accounts and an open archive. The HMail account
     * itself is not deleted. Each failure is logged and the loop moves on.
     */
    private void rollbackMigratedAccounts() {
        // Nothing fetched means nothing to roll back.
        if (migrateAccounts == null || migrateAccounts.isEmpty()){
            return;
        }

        if (migrateAccounts != null && migratedDomainInfo.getHmailDomainName() != null) {

            String hmailDomainName = migratedDomainInfo.getHmailDomainName();
            Account hmAccount = null;
            for (String accountName : migrateAccounts.keySet()) {
                String nameWithDomain = accountName;
                if (!accountName.contains("@")) {
                    nameWithDomain = accountName.trim() + "@" + hmailDomainName;
                }
                try {
                    hmAccount = ServiceFactory.getAccountService().getAccount(nameWithDomain.trim());
                    // An account missing on HMail is skipped with a warning.
                    if (hmAccount == null) {
                        LOG.warn("account={}, rollback migrated info failed, hmail account not exist,  cm_domain={}",
                                accountName, this.domainName);
                        continue;
                    }
                    ScheduledTaskService schedSrv = ServiceFactory.getScheduledTaskService();
                    List<ScheduledTask> taskList
                            = schedSrv.getScheduledTasksByMailbox(hmAccount.getMainAccountId());
                    // Each task, status and agent is removed on its own, so one failure does not
                    // stop the rest of the same list.
                    for (ScheduledTask task : taskList) {
                        try {
                            schedSrv.destroyScheduledTask(task.getTaskId(), task.getMailboxId());
                        } catch (Exception ex) {
                            LOG.warn("account={}, roll back scheduled task failed, task_id={}, cm_domain={}",
                                    accountName, task.getTaskId(), this.domainName);                        }
                    }

                    List<MailDeliveryStatus> migratedStatusList = ServiceFactory.getDeliveryStatusService().
                            getAllDeliveryStatus((Long) null, hmAccount.getMainAccountId(), null, null, null);
                    for (MailDeliveryStatus status : migratedStatusList) {
                        try {
                            ServiceFactory.getDeliveryStatusService().destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
                        } catch (Exception ex) {
                            LOG.warn("account={}, roll back delivery status failed, delivery_id={}, cm_domain={}",
                                    accountName, status.getDeliveryId(), this.domainName);                    }
                    }

                    List<AgentAccount> migratedAgentList =
                            ServiceFactory.getAgentService().getAgentAccountList(hmAccount.getMainAccountId());
                    for (AgentAccount agent : migratedAgentList) {
                        try {
                            ServiceFactory.getAgentService().destroyAgentAccount(agent.getMailboxId(), agent.getAgentId());
                        } catch (Exception ex) {
                            LOG.warn("account={}, roll back agent account failed, agent_id={}, cm_domain={}",
                                    accountName, agent.getAgentId(), this.domainName);
                        }
                    }

                    //roll back archive
                    try {
                        // The archive is closed only if one exists for the mailbox.
                        if (ServiceFactory.getArchiveAccountService().getArchiveAccount(hmAccount.getMainAccountId()) != null) {
                            ServiceFactory.getArchiveAccountService().closeArchive(hmAccount.getMainAccountId());
                        }
                    } catch (Exception ex) {
                        LOG.warn("roll back archive failed, account={}, cause={}", hmAccount.getName(), ex);
                    }
                } catch (Exception ex) {
                    LOG.warn("roll back migrated account info failed, domain={}, cause={}", this.domainName, ex);
                }
            }
        } else {
            LOG.warn("roll back migrated accounts failed, no migrated domain info, domain={}", this.domainName);        }
    }

    /**
     * Runs the switch in a fixed order: move auto-replies back, rename on HMail, wait 3 minutes,
     * switch the system, wait 10 minutes, rename on Coremail, wait 5 minutes, then sync mail again
     * under the new names. The waits total 18 minutes on the success path. Every failure reaches
     * the caller only as an Exception with the message changeMailSystemToHmail_fail.
     */
    public void changeMailSystemToHmail(DomainMigrateResult result) throws Exception {
        CONVERT_LOG.info("[changeMailSystemToHmail] start convert domain {}", this.domainName);

        ChangeMailSystemToHmailRequest request = new ChangeMailSystemToHmailRequest();
        ChangeMailSystemToHmailResponse response = null;
        // Needs migratedDomainInfo from an earlier call() on this instance; the sync step also
        // needs migrateAccounts from it.
        request.setDomainID(migratedDomainInfo.getTemporaryId());

        String hmMigratedDomainName = null;
        String cmMigratedDomainName = null;

        try {
            moveAutoBack(result);
            // The HMail name returned here becomes the HMail side of the sync at the end.
            hmMigratedDomainName = renameDomainNameOnHmail(result);
            // Three-minute pause between the HMail rename and the switch request.
            Thread.sleep(180000);
            response = (ChangeMailSystemToHmailResponse)request.execute();

            if (response == null) {
                CONVERT_LOG.info("[changeMailSystemToHmail] failed, response is null, domain: {}",
                        this.domainName);
                throw new Exception("changeMailSystemToHmail_fail");
            }

            if (!response.isResponseOk()) {
                CONVERT_LOG.info("[changeMailSystemToHmail] failed, domain: {}, msg: {}",
                        this.domainName, response.getMsg());
                throw new Exception("changeMailSystemToHmail_fail");
            } else {
                CONVERT_LOG.info("[changeMailSystemToHmail] success, domain: {}. Rename on coremail 10 minutes later...",
                        this.domainName);
            }

            try {
                // Ten-minute pause before the Coremail rename; that reply supplies the Coremail
                // domain name used for the sync.
                Thread.sleep(600000);
                RenameOnCoremailRequest renameReq = new RenameOnCoremailRequest();
                renameReq.setDomainID(migratedDomainInfo.getTemporaryId());
                RenameOnCoremailResponse renameResp = (RenameOnCoremailResponse) renameReq.execute();
                if (renameResp == null) {
                    CONVERT_LOG.error("[changeMailSystemToHmail] failed, response is null, domain: {}", this.domainName);
                    throw new Exception("changeMailSystemToHmail_fail");
                }
                if (!renameResp.isResponseOk()) {
                    CONVERT_LOG.error("[changeMailSystemToHmail] failed, domain: {}, msg: {}", this.domainName, renameResp.getMsg());
                    throw new Exception("changeMailSystemToHmail_fail");
                }
                CONVERT_LOG.info("[changeMailSystemToHmail] domain {} successfully changed to hmail! Sync mails 5 minutes later...",
                        this.domainName);
                Thread.sleep(300000);
                cmMigratedDomainName = renameResp.getCmDomainName();

                migrateAccountMailAfterConvert(hmMigratedDomainName, cmMigratedDomainName);
                CONVERT_LOG.info("[changeMailSystemToHmail] sync mail for migrated domain {} done", this.domainName);

            } catch (Exception ex) {
                CONVERT_LOG.error("[changeMailSystemToHmail] failed, domain {}, exception: {}", this.domainName, ex.getMessage());
                // The inner catch replaces the cause with a generic exception, and the outer catch
                // below replaces it again, so only the logs hold the original error.
                throw new Exception("changeMailSystemToHmail_fail");
            }

        } catch (Exception ex) {
            CONVERT_LOG.error("[changeMailSystemToHmail] failed, exception: {}", ex);
            throw new Exception("changeMailSystemToHmail_fail");
        }
    }

    /**
     * Asks the migration service to move the domain's auto-reply settings. Any failure, including
     * a null or non-ok reply, is stored as the result's cause and rethrown as moveAutoBack_fail,
     * which stops changeMailSystemToHmail before the rename.
     */
    private void moveAutoBack(DomainMigrateResult result) throws Exception {
        try {
            MoveAutoBackRequest moveAutoBackRequest = new MoveAutoBackRequest();
            MoveAutoBackResponse moveAutoBackResponse = null;
            moveAutoBackRequest.setDomainID(migratedDomainInfo.getTemporaryId());
            moveAutoBackResponse = (MoveAutoBackResponse) moveAutoBackRequest.execute();

            if (moveAutoBackResponse == null) {
                CONVERT_LOG.error("[moveAutoBack] failed, response is null, domain : {}", this.domainName);
                throw new Exception("moveAutoBack_fail");
            }

            if (!moveAutoBackResponse.isResponseOk()) {
                CONVERT_LOG.error("[moveAutoBack] failed, domain: {}, msg: {}",
                        this.domainName, moveAutoBackResponse.getMsg());
                throw new Exception("moveAutoBack_fail");
            }

            CONVERT_LOG.info("[moveAutoBack] success, domain: {}", this.domainName);

        } catch (Exception ex) {
            CONVERT_LOG.error("[moveAutoBack] failed, domain : {}, exception: {}", this.domainName, ex.getMessage());
            result.setCause(ex);
            throw new Exception("moveAutoBack_fail");
        }
    }

    /**
     * Runs one worker per account again after the switch, against the renamed domains and with the
     * converted flag set. It uses the same throttle as migrateDomainAccounts, but has no
     * time-window check or test filter, and results are only logged. Nothing is added to a
     * DomainMigrateResult, and per-account failures never stop the loop.
     */
    private void migrateAccountMailAfterConvert(String migratedHMDomain, String migratedCMDomain) throws InterruptedException {

        CONVERT_LOG.info("[migrateAccountMailAfterConvert] to hm for domain {}. {} accounts ready to sync...",
                this.domainName, (migrateAccounts==null?0:migrateAccounts.size()));

        if (migrateAccounts == null || migrateAccounts.isEmpty()) {
            return;
        }

        int executeAccountCount = 0;

        long startTime = System.currentTimeMillis();
        try {
            LinkedList<Future<AccountMigrateResult>> taskResults
                    = new LinkedList<Future<AccountMigrateResult>>();
            for (Map.Entry<String, String> migrateAccountInfo : migrateAccounts.entrySet()) {
                String acname = migrateAccountInfo.getKey();
                acname = acname.trim();
                int pos = acname.indexOf('@');
                if (pos > 0 && pos < (acname.length() - 1)) {// 截取@前的字符串
                    acname = acname.substring(0, pos);
                }

                // Every account uses the same renamed domain pair, not its own map value.
                String cmDomain = migratedCMDomain;
                String hmailDoamin = migratedHMDomain;

                AccountMigrateWorker worker = new AccountMigrateWorker(
                        acname, cmProvider, cmDomain, hmailDoamin);
                worker.setCmDomainID(migratedDomainInfo.getCmDomainId());
                worker.setMailMigrateExecService(this.mailMigrateExecService);
                worker.setHighMailMigrateExecService(this.mailMigrateExecService_high);
                // Marks the worker as running after the switch; conversion mode is passed through
                // unchanged.
                worker.setConverted(true);
                worker.setConvert(this.isConvert);
                worker.setNightStart(this.night_start);
                worker.setNightEnd(this.night_end);
                worker.setMailPoolSize(this.mailPoolSize);
                worker.setHighMailPoolSize(this.mailPoolSize_high);

                Future<AccountMigrateResult> future
                        = this.accountMigrateExecService.submit(worker);
                taskResults.add(future);

                this.submittedTaskCounter.incrementAndGet();

                // Same throttle as in migrateDomainAccounts: at most accountMigratePoolSize tasks
                // unfinished, with finished futures read and removed each round.
                while (this.submittedTaskCounter.get() >= this.accountMigratePoolSize) {
                    synchronized (this.submittedTaskCounter) {
                        this.submittedTaskCounter.wait(3000L);
                    }
                    Iterator<Future<AccountMigrateResult>> iterFutrue
                            = taskResults.iterator();
                    Future<AccountMigrateResult> ft;
                    AccountMigrateResult accountResult;
                    while (iterFutrue.hasNext()) {
                        ft = iterFutrue.next();
                        if (!ft.isDone()) {
                            continue;
                        }
                        try {
                            accountResult = (AccountMigrateResult) ft.get();
                            ++executeAccountCount;
                            if (!accountResult.isSuccess()) {
                                CONVERT_LOG.warn("[migrateAccountMailAfterConvert] migrate account failed");
                            }
                            CONVERT_LOG.info(accountResult.toString());
                        } catch (Exception ex) {
                            CONVERT_LOG.warn("[migrateAccountMailAfterConvert] failed, exception: {}", ex.getMessage());
                        } finally {
                            iterFutrue.remove();
                        }
                    }
                }
            }

            // Waits for every task to finish before the final read of the futures.
            while (this.submittedTaskCounter.get() > 0) {
                synchronized (this.submittedTaskCounter) {
                    this.submittedTaskCounter.wait(3000L);
                }
            }
            Iterator<Future<AccountMigrateResult>> iterFutrue
                    = taskResults.iterator();
            AccountMigrateResult accountResult;
            Future<AccountMigrateResult> ft;
            while (iterFutrue.hasNext()) {
                ft = iterFutrue.next();
                try {
                    // A future still unfinished gets up to 30 seconds; on timeout only a warning
                    // is logged.
                    if (!ft.isDone()) {
                        accountResult = (AccountMigrateResult) ft.get(30L, TimeUnit.SECONDS);
                    } else {
                        accountResult = (AccountMigrateResult) ft.get();
                        if (!accountResult.isSuccess()) {
                        }
                    }
                    ++executeAccountCount;
                    CONVERT_LOG.info(accountResult.toString());
                } catch (ExecutionException e) {
                    CONVERT_LOG.warn("[migrateAccountMailAfterConvert] failed, exception: {}", e.getMessage());
                } catch (TimeoutException e) {
                    CONVERT_LOG.warn("[migrateAccountMailAfterConvert] timeout");
                }
            }
        } finally {
            // done_account_count includes failed accounts whose result could be read.
            CONVERT_LOG.info("[migrateAccountMailAfterConvert] done: start_time=[{}], end_time=[{}], done_account_count={}, domain={}",
                    new Date(startTime), new Date(),
                    executeAccountCount, this.domainName);
        }
    }

}
