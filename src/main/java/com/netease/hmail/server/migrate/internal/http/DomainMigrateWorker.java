/*
 * Moves one mail domain from Coremail to hmail and reports the outcome in a DomainMigrateResult.
 * call() finds the domain's temporary hmail counterpart, either from the MigratedDomainLog entry
 * or by remote requests, and gets the account names. It can narrow them to one test account, then
 * runs one AccountMigrateWorker per account on a fixed pool, throttled through
 * submittedTaskCounter. A separate database-driven path, migrateDomain then migrateAccounts,
 * builds the organization and domain and migrates accounts one at a time; the two methods share
 * domain, cosId and firstMigrate. Static helpers lock the Coremail domain over HTTP and send
 * warnings; rollback reverses the switch and per-account hmail state.
 */
package com.netease.hmail.server.migrate.internal.http;

import com.netease.hmail.common.config.BaseConfigDocument;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.OrganizationService;
import com.netease.hmail.dao.ScheduledTaskService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.Domain;
import com.netease.hmail.dao.account.DomainServiceImpl;
import com.netease.hmail.dao.account.Organization;
import com.netease.hmail.dao.account.enums.AccountStatus;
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
import com.netease.hmail.server.migrate.cm.CreateOnHmailRequest;
import com.netease.hmail.server.migrate.cm.CreateOnHmailResponse;
import com.netease.hmail.server.migrate.cm.GetAccountListRequest;
import com.netease.hmail.server.migrate.cm.GetAccountListResponse;
import com.netease.hmail.server.migrate.cm.GetDomainRequest;
import com.netease.hmail.server.migrate.cm.GetDomainResponse;
import com.netease.hmail.server.migrate.internal.MailListAccountMigrateWorker;
import com.netease.hmail.server.migrate.internal.MigratedDomainInfo;
import com.netease.hmail.server.migrate.internal.MigratedDomainLog;
import com.netease.hmail.server.utils.ym.DomainAdminDbHelper;
import com.netease.hmail.server.utils.ym.YmAccountDigest;
import com.netease.hmail.server.utils.ym.YmDomainDigest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a Callable it can be handed to an executor; each call() yields one result carrying start and
 * end times and either counts, a skip cause or the Throwable that stopped the run.
 */
public class DomainMigrateWorker implements Callable<DomainMigrateResult> {

    private final String domainName;
    /**
     * Set only by migrateDomain; migrateAccounts reads its id and hands it to
     * MailListAccountMigrateWorker, so migrateDomain must run first on the same worker.
     */
    private Domain domain;
    /**
     * Becomes true when migrateOrganiztion creates a new organization or migrateDomain attaches
     * the domain; while false, migrateAccounts treats the run as a repeat and collects existing
     * hmail accounts for deletion.
     */
    private boolean firstMigrate = false;
    private final CMServiceProvider cmProvider;
    /**
     * Not created here: it is passed unchanged to every account worker and stays null unless the
     * setter is called.
     */
    private ExecutorService mailMigrateExecService;
    /**
     * Created in the constructor and shut down at the end of call(), so one worker instance can
     * run call() only once; later submissions would be rejected.
     */
    private ExecutorService accountMigrateExecService;
    private static final Logger LOG = LoggerFactory.getLogger(DomainMigrateWorker.class);
    private final OrganizationService orgService;
    private final DomainServiceImpl domainService;
    /**
     * When true, migrateDomain locks the Coremail domain before creating anything; the value is
     * also handed to each AccountMigrateWorker built in migrateAccounts.
     */
    private boolean needLockCmDomain = true;
    /**
     * Filled by migrateOrganiztion and handed to every AccountMigrateWorker in migrateAccounts; it
     * stays null if that method has not run.
     */
    private Long cosId;

    private DomainAdminDbHelper dbHelper;

    /**
     * Deadline in epoch milliseconds, null meaning no limit. migrateDomainAccounts stops
     * submitting accounts once it has passed, while migrateAccounts throws a RuntimeException
     * instead.
     */
    private Long endExecuteTime = null;

    /**
     * Number of account tasks submitted but not yet finished: the submitting thread increments it
     * and afterExecute decrements it. The same object is also the monitor the submitter waits on.
     */
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);
    /**
     * Read in the constructor to size the pool, so changing it through the setter afterwards only
     * moves the throttle threshold (twice this value), not the thread count.
     */
    private int accountMigratePoolSize = 10;

    /**
     * Loaded from MigratedDomainLog at construction; when null, getMigrateDomainInfo builds and
     * stores it. Rollback needs its temporary id and hmail domain name.
     */
    private MigratedDomainInfo migratedDomainInfo = null;

    private Map<String, Map<String, Object>> migrateAccounts = null;
    public void setMigrateAccounts(Map<String, Map<String, Object>> migrateAccounts) {
        this.migrateAccounts = migrateAccounts;
    }

    private int remigrateTimes = 0;
    private static int MAX_RE_MIGRATE_TIMES = 3;

    /**
     * Test mode skips the status change and notice in migrateDomain, limits account migration to
     * forTestAccount, and skips deleting leftover hmail accounts.
     */
    private boolean forTest = false;

    /**
     * Full address compared case-insensitively against "name@domain"; only honored while forTest
     * is true.
     */
    private String forTestAccount = null;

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

    /**
     * Passed to every AccountMigrateWorker.
     */
    private boolean skipMails = false;

    public boolean isSkipMails() {
        return skipMails;
    }

    public void setSkipMails(boolean skipMails) {
        this.skipMails = skipMails;
    }

    /**
     * Only domainName is checked for null. The log entry is read once here, so an entry written
     * after construction is not seen by this worker.
     */
    public DomainMigrateWorker(String domainName, CMServiceProvider cmProvider) {
        if (domainName == null) {
            throw new NullPointerException("domain is null");
        }
        this.domainName = domainName;
        this.cmProvider = cmProvider;

        dbHelper = DomainAdminDbHelper.getDefaultInstance();
        orgService = ServiceFactory.getOrganizationService();
        domainService = (DomainServiceImpl) ServiceFactory.getDomainService();

        migratedDomainInfo = MigratedDomainLog.getMigratdDomainInfo(this.domainName);

        // Core and maximum size are equal and the queue is unbounded, so submit() never blocks;
        // the throttle in migrateDomainAccounts is what limits queued work.
        accountMigrateExecService = new ThreadPoolExecutor(accountMigratePoolSize, accountMigratePoolSize, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {

            // afterExecute runs on the pool thread after every task, including one that failed.
            // Decrementing before notifyAll lets the woken submitter see the new count at once.
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                submittedTaskCounter.decrementAndGet();
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.notifyAll();
                }
            }
        };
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

    public Long getEndExecuteTime() {
        return endExecuteTime;
    }

    public void setEndExecuteTime(Long endExecuteTime) {
        this.endExecuteTime = endExecuteTime;
    }

    public int getAccountMigratePoolSize() {
        return accountMigratePoolSize;
    }

    public void setAccountMigratePoolSize(int accountMigratePoolSize) {
        this.accountMigratePoolSize = accountMigratePoolSize;
    }

    protected Long migrateOrganiztion(YmDomainDigest domainDigest) throws Exception {
        //  如果该ext编号的企业已经存在，则直接返回已有的org
        Organization org = this.orgService.getOrganization(domainDigest.getOrgCoremailId(),
                false);
        // An existing organization is reused as is: cosId comes from the first key of its cos map,
        // and next() throws NoSuchElementException if that map is empty. firstMigrate is not set
        // on this path.
        if (org != null) {
            this.cosId = org.getCosMap().keySet().iterator().next();
            return org.getOrgId();
        }

        Organization orgData =  new Organization();
        orgData.setExternalId(domainDigest.getOrgCoremailId());
        // An empty source name falls back to the Coremail organization id, so the organization
        // always gets a name.
        if (!StringUtils.isEmpty(domainDigest.getOrgName())) {
            orgData.setOrgName(domainDigest.getOrgName());
        } else {
            orgData.setOrgName(domainDigest.getOrgCoremailId());
        }

        Timestamp ts = domainDigest.getExpTime();
        // A zero timestamp is treated like a missing one, so no expiry is set on the organization.
        if (ts != null && ts.getTime() != 0) {
            orgData.setExpireTime(ts.getTime());
        }
        // Only the value 1 makes the address book visible; any other value hides it.
        orgData.setAddrBookVisible(domainDigest.getAddrVisible() == 1);
        orgData.setBulletinSubject(domainDigest.getNotifyTitle());
        orgData.setBulletinContent(domainDigest.getNotifyContent());
        orgData.setBulletinModifyTime(System.currentTimeMillis());

        // The new organization gets exactly one cos relation, keyed by the source cos id and
        // carrying its account limit; cosId mirrors that key.
        OrgCosRelation cosRelation = new OrgCosRelation();
        cosRelation.setCosId((long) domainDigest.getCosId());
        cosRelation.setUserCountLimit(domainDigest.getAccountNumLimit());
        orgData.getCosMap().put(cosRelation.getCosId(), cosRelation);
        this.cosId = cosRelation.getCosId();

        // Source status 1 maps to NORMAL; every other value creates a DISABLED organization.
        if (domainDigest.getStatus() == 1) {
            orgData.setStatus(OrganizationStatus.NORMAL);
        } else {
            orgData.setStatus(OrganizationStatus.DISABLED);
        }
        org = orgService.createOrganization(orgData, null);
        // A null result becomes a MigrateException, so callers never receive a null organization
        // id.
        if (org == null) {
            throw new MigrateException("create organization failed. domain="
                    + domainDigest.getDomain());
        }

        firstMigrate = true;
        return org.getOrgId();
    }

    /**
     * Reads the source domain and decides between skipping, failing and migrating. Skips set
     * skipMigrate with a cause and return normally; hard errors throw MigrateException. The order
     * of the checks matters: status 1 with sys_ver 1 is skipped before sys_ver is required to be
     * 0.
     */
    protected void migrateDomain(DomainMigrateResult result) throws Exception {

        YmDomainDigest digest = dbHelper.getDomainInfo(domainName);
        if (digest == null) {
            throw new MigrateException("no such domain=" + domainName);
        }
        // Example: status 1 and sys_ver 1 gives skip cause "already-hmail" without touching
        // anything.
        if (digest.getSysVer() == 1 && digest.getStatus() == 1) {
            result.setSkipCause("already-hmail");
            result.setSkipMigrate(true);
            return;
        }

        // Status 100 is what the update below writes, so if getDomainInfo reads back that value, a
        // domain already marked in an earlier run stops here with an exception rather than a skip.
        if (digest.getStatus() == 100) {
            throw new MigrateException("domain is not normal. domain=" + domainName
                    + " status=" + digest.getStatus());
        }

        // Reaching this point means the status is not 100; for example, status 2 yields skip cause
        // "status[2]".
        if (digest.getStatus() != 1 && digest.getStatus() != 100) {
            result.setSkipCause("status["+digest.getStatus()+"]");
            result.setSkipMigrate(true);
            return;
        }

        // From here the status is 1, so only sys_ver 0 may proceed; sys_ver 1 was skipped above
        // and any other value throws.
        if (digest.getSysVer() != 0) {
            throw new MigrateException("domain is not coremail. domain="
                    + domainName + " sys_ver=" + digest.getSysVer());
        }

        // An expiry time already past skips the domain; the cause shows that time in
        // yyyy-MM-dd/HH:mm:ss form inside "exptime[...]".
        if (digest.getExpTime()!=null && digest.getExpTime().getTime()<System.currentTimeMillis()) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
            result.setSkipCause("exptime[" + df.format(new Date(digest.getExpTime().getTime())) + "]");
            result.setSkipMigrate(true);
            return;
        }

        // Everything from this point changes state, so all the skip and failure checks above must
        // stay before it.
        if (!isForTest()) {
            //迁移前将域名状态设置为100
            dbHelper.updateDomainStatusAndSysVer(100, 1,
                    0, 0, domainName);

            // 发布域名状态变更通知
            DomainNoticeEvent event = new DomainNoticeEvent(null,
                    System.currentTimeMillis(), true);
            NoticeHelper.getServiceInstance().publishTopicNoticeEvent(event);
        }

        if (isNeedLockCmDomain()) {
            // Three attempts with 3 s pauses; if all fail the exception leaves migrateDomain
            // before any organization or domain is created.
            tryLockCoremailDomain(domainName, true, 3);

            // 域名信息变更后等待1s
            Thread.sleep(1000);
        }

        // Sets cosId, and firstMigrate too when a new organization is created.
        Long orgId = migrateOrganiztion(digest);
        // Three cases: no hmail domain means create one; NEW means attach it below; any other
        // state means it is already attached and must belong to orgId.
        this.domain = this.domainService.getAvailableDomain(digest.getDomain(), true);
        if (domain == null) {
            domain = this.domainService.createDomainForMigrate(digest.getDomain());
        } else if (domain.getStatus() == DomainStatus.NEW) {
            //do nothing
        } else {
            if (domain.getOrgId().longValue() != orgId.longValue())
                throw new MigrateException(
                        "domain's orgId is not match with organization's id. domain="
                                + domainName + "domain_org_id=" + domain.getOrgId() + " org_id="
                                + orgId);
            // Returns without setting firstMigrate here, so it stays true only if
            // migrateOrganiztion just created the organization.
            return;
        }

        // Attaches the domain on the service side, and the local copy is updated to match so later
        // code sees the organization id.
        orgService.addDomain(orgId, domain.getId());
        domain.setOrgId(orgId);

        firstMigrate = true;
    }

    /**
     * Migrates the source accounts one at a time on the calling thread, using domain, cosId and
     * firstMigrate left by migrateDomain. Mailing-list accounts wait until the end and run only if
     * no regular account failed. On repeat runs, hmail accounts left unmatched are removed at the
     * end.
     */
    protected void migrateAccounts(DomainMigrateResult result) throws Exception {
        List<YmAccountDigest> digestList = dbHelper.getAccountInfos(domainName);

        // The total counts every digest, including status 5 ones; test mode later overwrites it
        // with 1.
        result.setAccountTotalCount(digestList.size());
        if (digestList.isEmpty()) {
            LOG.warn("account count is 0. domain={}", domainName);
            return;
        }

        //非首次迁移时，记录hmail侧已存在的帐号，迁移结束后仍未处理的帐号会被删除
        HashMap<String, Long> toDelHmailAccounts = new HashMap<String, Long>();
        // Only repeat migrations collect existing NORMAL accounts, keyed by lower-cased name.
        // Entries are removed as source accounts are processed, and whatever remains is deleted at the end.
        if (!firstMigrate) {
            List<Account> tmpList = ServiceFactory.getAccountService().findListByDomainIds(Collections.singletonList(domain.getId()),
                    null, AccountStatus.NORMAL, null);
            if (tmpList != null) {
                for (Account account : tmpList) {
                    toDelHmailAccounts.put(account.getName().toLowerCase(), account.getId());
                }
            }
        }

        List<YmAccountDigest> mailListAccounts = new ArrayList<YmAccountDigest>();
        HashMap<Long, AccountMigrateResult> ymId2MigrateResult = new HashMap<Long, AccountMigrateResult>(digestList.size());

        boolean existFailedAccount = false;
        for (YmAccountDigest digest:digestList) {
            // This check comes before the test filter, so status 5 accounts are counted as
            // migrated even in test mode.
            if (digest.getStatus() == 5) {
                //状态为5的帐号不迁移，直接计为已迁移
                result.incAccountMigratedCount();
                continue;
            }

            if (isForTest() && forTestAccount != null) {

                result.setAccountTotalCount(1);

                if (!forTestAccount.equalsIgnoreCase(digest.getAccountName() + "@"
                        + digest.getDomainName())) {
                    // The map is only filled on repeat runs, so on a first run skipped accounts
                    // get no stub. A stub holds the name and existing hmail id under the source
                    // account id in the map handed to each mailing-list worker.
                    if (toDelHmailAccounts.containsKey(digest.getAccountName().toLowerCase())) {
                        //非测试帐号若已存在于hmail，将其帐号ID记录到结果中
                        AccountMigrateResult fakeResult = new AccountMigrateResult();
                        fakeResult.setAccountName(digest.getAccountName() + "@" + digest.getDomainName());
                        fakeResult.setHmailAccountId(toDelHmailAccounts.get(digest.getAccountName().toLowerCase()));
                        ymId2MigrateResult.put(digest.getAccountId(), fakeResult);
                    }
                    continue;
                }
            }

            //邮件列表帐号留到最后单独迁移
            if (digest.getAccountType() == 0) {
                // Mailing-list accounts skip the deadline check and the regular worker; they are
                // handled after the loop.
                mailListAccounts.add(digest);
                continue;
            }

            // The deadline is checked only before each regular account; throwing here also skips
            // the mailing-list pass and the deletion step.
            if (endExecuteTime != null && endExecuteTime < System.currentTimeMillis()) {
                throw new RuntimeException("domain migrate terminate. end_execute_time=["
                        + new Date(endExecuteTime) + "], current_time=[" + new Date() + "]");
            }
            AccountMigrateWorker worker = new AccountMigrateWorker(digest, cosId, needLockCmDomain, cmProvider);
            worker.setMailMigrateExecService(this.mailMigrateExecService);
            worker.setForTest(isForTest());
            worker.setSkipMails(isSkipMails());
            worker.setEndExecuteTime(endExecuteTime);
            // call() runs on this thread rather than on accountMigrateExecService, so accounts
            // here are migrated strictly in order.
            AccountMigrateResult accountResult = worker.call();
            LOG.info("Account {}", accountResult);

            if (!accountResult.isSuccess()) {
                if (accountResult.getCause() != null) {
                    // Only the most recent failure's message is kept on the result.
                    result.setLatestAccountMigrateFailCause(accountResult.getCause().getLocalizedMessage());
                }
                existFailedAccount = true;

                LOG.warn("migrate failed, account={}", worker.getAccountName(),
                            accountResult.getCause());

                // Removing the name keeps an account that failed to migrate from being deleted on
                // the hmail side at the end.
                toDelHmailAccounts.remove(digest.getAccountName().toLowerCase());

                //如果某个帐号迁移失败，则跳过邮件列表的迁移
                continue;
            }

            //需要更新result中的一些统计信息
            result.setTotalMailMigratedByteSize(result.getTotalMailMigratedByteSize()
                    + accountResult.getMailMigratedByteSize());
            result.incAccountMigratedCount();

            // Keyed by the source account id so MailListAccountMigrateWorker can look up how each
            // member was migrated.
            ymId2MigrateResult.put(digest.getAccountId(), accountResult);
            toDelHmailAccounts.remove(digest.getAccountName().toLowerCase());

        }

        //所有帐号都迁移成功后，进行邮件列表的单独迁移
        if (!existFailedAccount && !mailListAccounts.isEmpty()) {
            for (YmAccountDigest digest:mailListAccounts) {
                // Needs this.domain, so migrateDomain must have run on this worker first.
                MailListAccountMigrateWorker worker = new MailListAccountMigrateWorker(digest, 3L, ymId2MigrateResult,
                        this.domain, this.cmProvider);
                //非首次迁移时，标记邮件列表帐号是否已存在于hmail
                if (!firstMigrate) {
                    // On a first run the map is empty, so the flag is left untouched.
                    worker.setAlreadyInHmail(toDelHmailAccounts.containsKey(digest.getAccountName().toLowerCase()));
                }
                AccountMigrateResult accountResult = worker.call();
                LOG.info("MailList {}", accountResult);
                // A failed mailing list is only logged: it neither counts as migrated nor sets the
                // latest failure cause.
                if (!accountResult.isSuccess()) {
                    LOG.warn("migrate failed, account={}", worker.getAccountName(),
                            accountResult.getCause());
                } else {
                    result.incAccountMigratedCount();
                    toDelHmailAccounts.remove(digest.getAccountName().toLowerCase());
                }
            }
        }

        // Every mailing-list name leaves the deletion map, even those never migrated because a
        // regular account failed, so existing hmail mailing lists are kept.
        for (YmAccountDigest digest : mailListAccounts) {
            toDelHmailAccounts.remove(digest.getAccountName().toLowerCase());
        }

        if (isForTest()) {
            return;
        }
        // Whatever remains is deleted. Example: hmail has a, b and c, and the source has a
        // (migrated), b (status 5) and d, so b and c are removed, since status 5 accounts never
        // leave the map.
        if (!toDelHmailAccounts.isEmpty()) {
            for (Long accountId:toDelHmailAccounts.values()) {
                this.orgService.removeAccount(accountId);
            }
        }

    }

    /**
     * Never throws: any Throwable, Errors included, is stored on the result, and the end time is
     * always set.
     */
    public DomainMigrateResult call() {
        DomainMigrateResult result = new DomainMigrateResult();
        result.setDomainName(this.domainName);
        result.setStartTime(System.currentTimeMillis());
        try {
            // The accounts come from the move service's account list of the temporary domain, as
            // in internal.DomainMigrateWorker, unless testdomain gave them (./all_user).
            Long domainTempID = getMigrateDomainInfo(result, domainName);
            // A map given through the setter takes precedence; otherwise each listed name gets an
            // empty info map, so its worker receives a null password and start date.
            if (migrateAccounts == null) {
                migrateAccounts = new HashMap<String, Map<String, Object>>();
                for (String name : getMigrateDomainAccount(result, domainTempID).keySet()) {
                    migrateAccounts.put(name, new HashMap<String, Object>());
                }
            }
            // testdomain <domain> <account>: only that account (name@domain), as the siblings do
            if (isForTest() && forTestAccount != null) {
                // Keys are trimmed and bare names get "@" plus domainName before comparison, so
                // both "name" and "name@domain" match; removal also changes a map supplied through
                // the setter. If nothing matches, the empty map is reported as skip cause "no
                // account".
                for (Iterator<String> it = migrateAccounts.keySet().iterator(); it.hasNext(); ) {
                    String name = it.next().trim();
                    if (!forTestAccount.equalsIgnoreCase(name.contains("@") ? name : name + "@" + domainName)) {
                        it.remove();
                    }
                }
            }
            migrateDomainAccounts(result, migrateAccounts);

        } catch (Throwable th) {
            result.setCause(th);
        } finally {
            result.setEndTime(System.currentTimeMillis());
            // shutdown() lets tasks already queued finish but accepts no new ones;
            // mailMigrateExecService is not shut down here.
            accountMigrateExecService.shutdown();
        }
        LOG.info("domain migrate done.");
        return result;
    }

    /**
     * 锁定或解锁Coremail侧的域名，失败时按次数重试
     * @param domainName
     * @param disable true：锁定；false：解锁
     * @param tryCountLimit 最多尝试次数，不大于0时按1次处理
     */
    public static void tryLockCoremailDomain(String domainName, boolean disable
            , int tryCountLimit) throws Exception {
        Throwable lastLockFailedCause = null;
        if (tryCountLimit <= 0) {
            tryCountLimit = 1;
        }
        // Each pass makes one attempt: success clears the stored cause and breaks, while failure
        // uses up one attempt and loops while any remain.
        while (true) {
            try {
                lockCoremailDomain(domainName, disable);
                lastLockFailedCause = null;
            } catch (Throwable th) {
                lastLockFailedCause = th;
                --tryCountLimit;
                try {
                    // The 3 s pause also follows the last failed attempt, so a limit of 3 that
                    // fails every time takes three requests plus about 9 s; an interrupt is
                    // swallowed and clears the thread's interrupt flag.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    //do nothing
                }
                if (tryCountLimit > 0) {
                    continue;
                }
            }
            break;
        }

        if (lastLockFailedCause != null) {
            LOG.error("update domain_status failed. domain=" + domainName,
                    lastLockFailedCause);
            // Exceptions are rethrown as they are and other Throwables are wrapped, matching the
            // method's throws clause.
            if (lastLockFailedCause instanceof Exception) {
                throw (Exception)lastLockFailedCause;
            } else {
                throw new Exception(lastLockFailedCause);
            }
        }
    }

    /**
     * Sends one GET to the lock service over a socket opened here and bound to a blocking HttpCore
     * connection. Success means status 200 and a body reading "true", and any other outcome
     * throws.
     */
    public static void lockCoremailDomain(String domainName, boolean disable)
            throws Exception {
        if (domainName == null || domainName.trim().isEmpty()) {
            // Blank names are rejected too, for example "  ", since the trimmed name goes into the
            // request.
            throw new NullPointerException("domain name is null or empty");
        }

        String action;
        Socket socket = new Socket();
        try {
            //Create HTTP parameters
            HttpParams params = new SyncBasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            //Create http processor with minimum requirement
            ImmutableHttpProcessor processor = new ImmutableHttpProcessor(
                    new HttpRequestInterceptor[]{
                            new RequestContent(),
                            new RequestTargetHost(),
                            new RequestConnControl()});

            //Create request executor
            HttpRequestExecutor httpexecutor = new HttpRequestExecutor();

            if (disable) {
                action = "disable";
            } else {
                action = "enable";
            }

            //create request and http context
            URI httpUri = new URI(SysConfig.getSetting(SysConfig.LOCKDOMAIN_URL,
                    "http://mailadmin.example/ym/tmp/lockdomain.jsp?action=") + action
                    + "&password=PLACEHOLDER_PASSWORD&domain="
                    + URLEncoder.encode(domainName.trim(), "UTF-8"));

            // The HttpHost is also stored as the context target host so that RequestTargetHost can
            // add the Host header during preProcess.
            HttpHost host = new HttpHost(httpUri.getHost(), httpUri.getPort());
            HttpContext context = new BasicHttpContext(null);
            context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);
            DefaultHttpClientConnection httpConn = new DefaultHttpClientConnection();

            //set timeout to 15s
            HttpConnectionParams.setSoTimeout(params, 15 * 1000);
            socket.setSoTimeout(15 * 1000);
            // A URI without an explicit port gives -1, which falls back to 80.
            int port = host.getPort() != -1 ? host.getPort() : 80;
            socket.connect(new InetSocketAddress(host.getHostName(), port), 3000);
            // The connection is bound only after the socket connects, and is stored in the context
            // because the executor and interceptors read it from there.
            httpConn.bind(socket, params);
            context.setAttribute(ExecutionContext.HTTP_CONNECTION, httpConn);

            BasicHttpRequest request = new BasicHttpRequest("GET", httpUri.toString());
            request.setParams(params);
            // preProcess runs the three interceptors in order; this adds the content, Host and
            // Connection headers before the request is sent.
            httpexecutor.preProcess(request, processor, context);
            HttpResponse response = httpexecutor.execute(
                    request, httpConn, context);
            response.setParams(params);
            httpexecutor.postProcess(response, processor, context);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Http response code=" + statusCode);
            }

            String result = EntityUtils.toString(response.getEntity());
            // Control and whitespace characters are stripped and case is ignored, so a body of
            // "TRUE" followed by a line break still counts as success.
            if (!StringUtils.stripControlAndWhiteSpaceChars(result).equalsIgnoreCase("true")) {
                throw new IOException("HTTP lockCoremailDomain response: " + result + " domain="
                        + domainName
                        + " action=" + action);
            }
        } finally {
            try {
                // Closing the socket is the only cleanup, and any error from close is ignored so
                // it cannot hide the request's own exception.
                socket.close();
            } catch (Throwable th) {
                //do nothing
            }
        }
    }

    /**
     * Runs the hmail warning script with the URL-encoded message as its only argument; failures
     * are only logged, so callers never see an exception.
     */
    public static void sendWarningMessage(String msg) {
        String info;
        try {
            // If UTF-8 is unsupported, the raw message is passed instead.
            info = URLEncoder.encode(msg, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            info = msg;
        }
        ProcessBuilder pb = new ProcessBuilder(
                BaseConfigDocument.getSystemHmailHome()
                        + "/bin/sendwarnmsg.sh",
                info);
        Process process = null;
        try {
            process = pb.start();
            // Polls up to three times, 3 s apart, ending early once exitValue() stops throwing; a
            // script still running after about 9 s is treated as unfinished.
            int tryCount = 3;
            do {
                Thread.sleep(3000);
                try {
                    process.exitValue();
                    break;
                } catch (IllegalThreadStateException ex) {
                    //do nothing
                }
            } while (--tryCount > 0);
        } catch (Throwable th) {
            LOG.error("send warning msg failed. msg={}", msg);
        } finally {
            if (process != null) {
                try {
                    // destroy() runs whether or not the script has exited, so one still running
                    // after the last poll is terminated.
                    process.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }


    /**
     * Requests the account list of the temporary domain; call() uses only the keys of the returned
     * map as account names.
     */
    private Map<String, String> getMigrateDomainAccount(DomainMigrateResult result, Long domainTempID) throws Exception {

        GetAccountListRequest requset = new GetAccountListRequest();
        requset.setDomainID(domainTempID);

        Map<String, String> accounts = null;

        try {
            GetAccountListResponse response = (GetAccountListResponse) requset.execute();
            // A missing or failed response becomes an exception that is logged and rethrown to
            // call(), which records it as the result's cause.
            if (response == null || !response.isResponseOk()) {
                throw new Exception("get account list failed.");
            }
            accounts = response.getAccounts();

            return accounts;
        } catch (Exception ex) {
            LOG.error("get migrate accounts failed, domain={}, cause={}", domainName, ex.getStackTrace());
            throw ex;
        }

    }

    /**
     * Returns the temporary domain id that the account list and the rollback switch are keyed on,
     * creating it only when neither the log nor an earlier call supplied one.
     */
    private Long getMigrateDomainInfo(DomainMigrateResult result, String domainName) throws Exception {

        Long domainTmpID = null;

        // When the constructor found a log entry, no remote request is made and the logged
        // temporary id is reused.
        if (migratedDomainInfo == null) {

            CreateOnHmailRequest request = new CreateOnHmailRequest();
            CreateOnHmailResponse response = null;

            try {
                migratedDomainInfo = new MigratedDomainInfo();
                migratedDomainInfo.setDomainName(domainName);


                // The response supplies the hmail domain name and the temporary id used later by
                // migrateDomainAccounts and rollback.
                request.setDomain(domainName);
                response = (CreateOnHmailResponse) request.execute();
                if (response == null || !response.isResponseOk()) {
                    throw new Exception("create on hmail failed.");
                }

                migratedDomainInfo.setHmailDomainName(response.getHmailDomain());
                migratedDomainInfo.setTemporaryId(response.getDomainID());

                // A second request obtains the Coremail-side domain id, which is stored alongside
                // the other values.
                GetDomainRequest getDomainReq = new GetDomainRequest();
                getDomainReq.setDomain(domainName);
                GetDomainResponse getDomainResp = (GetDomainResponse) getDomainReq.execute();
                if (getDomainResp == null || !getDomainResp.isResponseOk()) {
                    throw new Exception("get domain failed.");
                }

                migratedDomainInfo.setCmDomainId(getDomainResp.getDomainID());

                // Stored only after both requests succeed, so a failure leaves the log without an
                // entry for this domain.
                MigratedDomainLog.updateMigratedDomainInfo(migratedDomainInfo);

                domainTmpID = migratedDomainInfo.getTemporaryId();

            } catch (Exception ex) {
                LOG.error("get migrate domain info error, domain={}, cause={}", domainName, ex);
                ex.printStackTrace();

                throw ex;
            }

        } else {
            domainTmpID = migratedDomainInfo.getTemporaryId();
        }

        return domainTmpID;
    }

    /**
     * Submits one AccountMigrateWorker per entry to the account pool and keeps the submitter no
     * more than twice the pool size ahead. Finished futures are collected while it is throttled
     * and again after every task ends, adding successes to the domain totals.
     */
    private void migrateDomainAccounts(DomainMigrateResult domainResult,
                                       Map<String, Map<String, Object>> migrateAccounts) throws Exception {

        if (migrateAccounts == null || migrateAccounts.isEmpty()) {
            domainResult.setSkipMigrate(true);
            domainResult.setSkipCause("no account");

            return;
        }

        // The total is the number of entries, including any not submitted because the deadline has
        // passed.
        domainResult.setAccountTotalCount(migrateAccounts.size());

        int executeAccountCount = 0;
        long startTime = System.currentTimeMillis();
        try {

            LinkedList<Future<AccountMigrateResult>> taskResults = new LinkedList<Future<AccountMigrateResult>>();

            for (Map.Entry<String, Map<String, Object>> migrateAccountInfo : migrateAccounts.entrySet()) {

                // Once the deadline passes, the remaining entries are skipped rather than stopping
                // the loop, so nothing more is submitted.
                if (endExecuteTime != null && endExecuteTime <= System.currentTimeMillis()) {
                    continue;
                }

                String acname = migrateAccountInfo.getKey().trim();
                // The domain part is stripped only when '@' is neither first nor last:
                // "name@domain" becomes "name", while "@domain" and "name@" stay unchanged.
                int pos = acname.indexOf('@');
                if (pos > 0 && pos < acname.length() - 1) {
                    acname = acname.substring(0, pos);
                }

                // The source domain is this worker's, the target the temporary domain made for it.
                String cmDomain = domainName;
                String hmailDoamin = migratedDomainInfo.getHmailDomainName();
                LOG.trace("migrate account={}, cm={}, hmail={}", acname, cmDomain, hmailDoamin);

                // The casts expect a String under "password" and a Date under "startMigateDate";
                // other types throw ClassCastException, which ends the whole run through call().
                AccountMigrateWorker worker = new AccountMigrateWorker(acname,
                        (String) migrateAccountInfo.getValue().get("password"),
                        (Date) migrateAccountInfo.getValue().get("startMigateDate"),
                        cmProvider, cmDomain, hmailDoamin);
                worker.setHmailAccountName(acname);
                worker.setSkipMails(isSkipMails());

                worker.setMailMigrateExecService(this.mailMigrateExecService);

                Future<AccountMigrateResult> future = this.accountMigrateExecService.submit(worker);
                taskResults.add(future);

                // A task may finish before this increment, so the counter can briefly read one
                // lower; the totals still balance once both sides have run.
                this.submittedTaskCounter.incrementAndGet();

                // With the default pool size of 10 the threshold is 20, so at most 10 tasks run
                // and about 10 more wait in the queue before submission pauses.
                while (submittedTaskCounter.get() >= this.accountMigratePoolSize * 2) {
                    synchronized (submittedTaskCounter) {
                        // The condition is checked outside the monitor, so a notifyAll can arrive
                        // before the wait starts; the 3 s timeout bounds that missed wake-up.
                        submittedTaskCounter.wait(3000);
                    }

                    for (Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
                         iterFutrue.hasNext(); ) {
                        Future<AccountMigrateResult> ft = iterFutrue.next();
                        if (!ft.isDone()) {
                            continue;
                        }

                        try {
                            // get() does not block on a finished future; a failed task throws
                            // ExecutionException, which is logged and not counted in
                            // executeAccountCount.
                            AccountMigrateResult accountResult = (AccountMigrateResult) ft.get();
                            ++executeAccountCount;
                            if (accountResult.isSuccess()) {
                                domainResult.setTotalMailMigratedByteSize(domainResult.getTotalMailMigratedByteSize()
                                        + accountResult.getMailMigratedByteSize());
                                domainResult.incAccountMigratedCount();
                            }

                            if (accountResult.isRemigrate()) {
                                domainResult.setContainRemigratedAccount(true);
                            }
                            LOG.info(accountResult.toString());

                        } catch (Exception e) {
                            LOG.warn("execute account migrate failed.", e);
                        } finally {
                            // Removing every future it has visited, failed ones included, keeps
                            // the final pass below from counting any result twice.
                            iterFutrue.remove();
                        }

                    }

                }
            }

            // Waits until afterExecute has run for every submitted task; an InterruptedException
            // here leaves the method and reaches call().
            while (submittedTaskCounter.get() > 0) {
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.wait(3000);
                }
            }

            for (Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
                 iterFutrue.hasNext(); ) {
                Future<AccountMigrateResult> ft = iterFutrue.next();
                try {
                    AccountMigrateResult accountResult;
                    if (!ft.isDone()) {
                        // A future that is not yet done is waited on for up to 30 s, and a timeout
                        // is only logged.
                        accountResult = ft.get(30000, TimeUnit.MILLISECONDS);
                    } else {
                        accountResult = ft.get();
                        if (accountResult.isSuccess()) {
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
            // Logged even when an exception ends the method, so partial progress is always
            // recorded.
            LOG.info("Account Migrate Summary: start_time=[{}], end_time=[{}], done_account_count={}",
                    new Date(startTime), new Date(), executeAccountCount);
        }
    }


    /**
     * Switches the domain back to Coremail using the stored temporary id; without one (a domain
     * missing from the domain log) the switch fails and is logged. The finally block runs hmail-side account cleanup even when the request fails,
     * and the return in catch does not skip it.
     */
    public void rollbackMailSystemToCoremail() {
        LOG.warn("roll back mail system to coremail, domain={}", domainName);
        ChangeMailSystemToCoremailRequest request = new ChangeMailSystemToCoremailRequest();

        try {
            // a domain missing from the domain log has no temporary id: the switch back fails
            request.setDomainID(migratedDomainInfo.getTemporaryId());
            ChangeMailSystemToCoremailResponse response = (ChangeMailSystemToCoremailResponse) request.execute();
            if (response == null) {
                throw new Exception("change mail system to coremail failed, response is null.");
            } else if (!response.isResponseOk()) {
                throw new Exception("change mail system to coremail failed, msg='" + response.getMsg() + "'");
            }

            LOG.warn("roll back mail system to coremail done, domain={}", domainName);
        } catch (Exception ex) {
            // The failure is only logged and the method returns normally, so callers cannot tell
            // it apart from success.
            LOG.error("roll back mail system to coremail failed! domain={}, cause={}", domainName, ex);
            return;
        } finally {
            rollbackMigratedAccounts();
        }

    }

    /**
     * Removes, for each migrated account, the scheduled tasks, delivery statuses and agent
     * accounts under its main account id, and closes its archive. Every item is tried separately,
     * so one failure does not stop the rest.
     */
    private void rollbackMigratedAccounts() {

        // Nothing to roll back when no account map exists, for example when call() never ran and
        // the setter was not used.
        if (migrateAccounts == null || migrateAccounts.isEmpty()) {
            return;
        }

        // The hmail domain name is needed to build the addresses looked up below.
        if (migratedDomainInfo == null || migratedDomainInfo.getHmailDomainName() == null) {
            LOG.warn("roll back migrated accounts failed, no migrated domain info, domain={}", domainName);
            return;
        }

        String hmailDomainName = migratedDomainInfo.getHmailDomainName();

        Account hmAccount = null;
        for (String accountName : migrateAccounts.keySet()) {
            String nameWithDomain = accountName;
            // Only bare names get the hmail domain appended; a key that already has an @ part is
            // looked up as given, with its own domain.
            if (!accountName.contains("@")) {
                nameWithDomain = accountName.trim() + "@" + hmailDomainName;
            }

            try {
                hmAccount = ServiceFactory.getAccountService().getAccount(nameWithDomain.trim());
                if (hmAccount == null) {
                    LOG.warn("account={}, rollback migrated info failed, hmail account not exist,  cm_domain={}",
                            accountName, domainName);
                    continue;
                }

                //1、定时任务
                ScheduledTaskService schedSrv = ServiceFactory.getScheduledTaskService();
                // Removal errors for a single task are logged and the remaining tasks are still
                // tried.
                List<ScheduledTask> taskList = schedSrv.getScheduledTasksByMailbox(hmAccount.getMainAccountId());
                for (ScheduledTask task : taskList) {
                    try {
                        schedSrv.destroyScheduledTask(task.getTaskId(), task.getMailboxId());
                    } catch (Exception ex) {
                        LOG.warn("account={}, roll back scheduled task failed, task_id={}, cm_domain={}",
                                accountName, task.getTaskId(), domainName);
                    }
                }

                //2、投递状态
                List<MailDeliveryStatus> migratedStatusList =
                        ServiceFactory.getDeliveryStatusService().getAllDeliveryStatus(
                                (Long) null, hmAccount.getMainAccountId(), null, null, null);
                for (MailDeliveryStatus status : migratedStatusList) {
                    try {
                        ServiceFactory.getDeliveryStatusService().destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
                    } catch (Exception ex) {
                        LOG.warn("account={}, roll back delivery status failed, delivery_id={}, cm_domain={}",
                                accountName, status.getDeliveryId(), domainName);
                    }
                }

                //3、代收
                List<AgentAccount> migratedAgentList = ServiceFactory.getAgentService().getAgentAccountList(
                        hmAccount.getMainAccountId());
                for (AgentAccount agent : migratedAgentList) {
                    try {
                        ServiceFactory.getAgentService().destroyAgentAccount(agent.getMailboxId(), agent.getAgentId());
                    } catch (Exception ex) {
                        LOG.warn("account={}, roll back agent account failed, agent_id={}, cm_domain={}",
                                accountName, agent.getAgentId(), domainName);
                    }
                }

                //4、归档
                try {
                    // The archive is closed only when an archive account exists for the mailbox.
                    if (ServiceFactory.getArchiveAccountService().getArchiveAccount(
                            hmAccount.getMainAccountId()) != null) {
                        ServiceFactory.getArchiveAccountService().closeArchive(hmAccount.getMainAccountId());
                    }
                } catch (Exception ex) {
                    LOG.warn("roll back archive failed, account={}, cause={}", hmAccount.getName(), ex);
                }
            } catch (Exception ex) {
                LOG.warn("roll back migrated account info failed, domain={}, cause={}", domainName, ex);
            }
        }
    }
}
