/*
 * Migrates one mail domain to the hmail system and reports the outcome as a DomainMigrateResult.
 * call() registers the domain through remote request objects, fetches its account list and runs an
 * AccountMigrateWorker per account on an internal pool, throttled by a counter that the pool's
 * afterExecute hook decrements and signals. If SysConfig enables conversion and the accounts
 * succeed, it creates the mail list and either switches the domain's mail system or re-migrates it
 * a bounded number of times, rolling back if the switch fails. The steps share state through
 * fields: migratedDomainInfo (loaded from MigratedDomainLog at construction), migrateAccounts,
 * orgid and the counter. Static helpers lock or unlock the source domain over HTTP and send
 * warning messages through a shell script.
 */
package com.netease.hmail.server.migrate.search.cm;

import com.netease.hmail.auditmigrate.AuditMigrateService;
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
 * Each instance handles exactly one domain name fixed at construction; fields such as
 * migrateAccounts, remigrateTimes and migratedDomainInfo carry state from one step of call() to
 * the next.
 */
public class DomainMigrateWorker implements Callable<DomainMigrateResult> {
	/**
	 * Set by migrateDomain, either to an existing available domain or to one created for
	 * migration; migrateAccounts reads its id and hands it to each MailListAccountMigrateWorker.
	 */
	private Domain domain;
	/**
	 * Filled in by migrateOrganiztion and passed to every AccountMigrateWorker that
	 * migrateAccounts creates.
	 */
	private Long cosId;
	/**
	 * Taken from the GetDomainResponse in getMigrateDomainInfo on both of its paths;
	 * doMigrateAuidt passes it to the audit migration, so that lookup must run first.
	 */
	private String orgid;
	
	private final String domainName;
	private DomainAdminDbHelper dbHelper;
	private final CMServiceProvider cmProvider;
	private final OrganizationService orgService;
	private final DomainServiceImpl domainService;
	/**
	 * Becomes true when migrateOrganiztion creates an organization or migrateDomain attaches the
	 * domain; while false, migrateAccounts treats existing hmail accounts as candidates for
	 * removal.
	 */
	private boolean firstMigrate = false;
	/**
	 * Injected through the setter; this class never submits work to it and only hands it to each
	 * AccountMigrateWorker.
	 */
	private ExecutorService mailMigrateExecService;
	/**
	 * Runs the AccountMigrateWorker tasks submitted by migrateDomainAccounts and
	 * migrateAccountMailAfterConvert; built in the constructor with an afterExecute hook that
	 * keeps submittedTaskCounter in step.
	 */
	private ExecutorService accountMigrateExecService;
	
	private static final Logger LOG = LoggerFactory.getLogger(DomainMigrateWorker.class);
	/**
	 * When true, migrateDomain locks the source domain before migrating, and call() in test mode
	 * unlocks it again before returning.
	 */
	private boolean needLockCmDomain = true;
	
	/**
	 * Epoch milliseconds after which no more account work is started; null means no deadline.
	 * migrateAccounts throws once it has passed, while migrateDomainAccounts just stops
	 * submitting.
	 */
	private Long endExecuteTime = null;
	
	/**
	 * Number of account tasks submitted but not yet finished; it also serves as the monitor that
	 * the throttling loops wait on and that afterExecute notifies.
	 */
	private AtomicInteger submittedTaskCounter = new AtomicInteger(0);
	
	/**
	 * Read by the constructor to size the pool, so changing it afterwards only moves the throttle
	 * threshold of twice this value, not the thread count.
	 */
	private int accountMigratePoolSize = 10;
	
	/**
	 * Holds the temporary id, the hmail domain name and the source domain id; non-null after
	 * construction when MigratedDomainLog already knows the domain.
	 */
	private MigratedDomainInfo migratedDomainInfo = null;
	private Map<String, String> migrateAccounts = null;
	/**
	 * Counts calls of reMigrateDomain on this worker; compared against MAX_RE_MIGRATE_TIMES.
	 */
	private int remigrateTimes = 0;
	
	/**
	 * With 3, reMigrateDomain performs at most three further rounds; the fourth call rolls back
	 * the migrated accounts instead of migrating.
	 */
	private static int MAX_RE_MIGRATE_TIMES = 3;
	
	/**
	 * Test mode skips the status update and notice in migrateDomain, the removal of leftover
	 * accounts in migrateAccounts and every conversion step in call().
	 */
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
	 * Backing field for the test-mode switch; false by default, so normal runs change the domain's
	 * status and may switch its mail system.
	 */
	private boolean forTest = false;
	/**
	 * Full address, as name@domain, compared case-insensitively in migrateAccounts; when it and
	 * forTest are set, only that account is migrated there.
	 */
	private String forTestAccount = null;
	
	public boolean isSkipMails() {
		return skipMails;
	}

	public void setSkipMails(boolean skipMails) {
		this.skipMails = skipMails;
	}

	/**
	 * Passed to each AccountMigrateWorker only in migrateAccounts; the workers created by the
	 * other migration loops do not receive it.
	 */
	private boolean skipMails = false;
	
	/** The keywords each account worker searches its mails for (account-list-file). */
	private List<String> keywords = new ArrayList<String>();

	/**
	 * The same list reference is handed to every AccountMigrateWorker this class creates.
	 */
	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}
	
	/**
	 * Rejects a null domain name with NullPointerException; collaborators come from the default
	 * DomainAdminDbHelper and ServiceFactory, and any saved migration info is loaded before the
	 * pool is built.
	 */
	public DomainMigrateWorker(String domainName, CMServiceProvider cmProvider){
		if(domainName == null){
			throw new NullPointerException("domain is null");
		}
		this.domainName = domainName;
		this.cmProvider = cmProvider;
		
		this.dbHelper = DomainAdminDbHelper.getDefaultInstance();
		
		this.orgService = ServiceFactory.getOrganizationService();
		this.domainService = (DomainServiceImpl)ServiceFactory.getDomainService();
		
		// A non-null value here makes getMigrateDomainInfo skip the create request and reuse the
		// saved temporary id.
		this.migratedDomainInfo = MigratedDomainLog.getMigratdDomainInfo(this.domainName);
		
		// Core and maximum size are both accountMigratePoolSize and the queue is unbounded, so
		// submit does not block; the counter loops in the submitting methods bound the number of
		// queued tasks instead.
		this.accountMigrateExecService = 
			new ThreadPoolExecutor(accountMigratePoolSize, accountMigratePoolSize, 60000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()){

				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					// Decrementing before notifying means a waiting loop that wakes up reads the
					// lowered count.
					submittedTaskCounter.decrementAndGet();
					// notifyAll needs the monitor held; the waits in migrateDomainAccounts and
					// migrateAccountMailAfterConvert use the same object, and their 3-second
					// timeout covers a notification sent before they start waiting.
					synchronized(submittedTaskCounter){
						submittedTaskCounter.notifyAll();
					}
				}
			};
		((ThreadPoolExecutor) this.accountMigrateExecService).allowCoreThreadTimeOut(true);
	}

	public boolean isNeedLockCmDomain()
	{
		return needLockCmDomain;
	}

	public void setNeedLockCmDomain(boolean needLockCmDomain)
	{
		this.needLockCmDomain = needLockCmDomain;
	}

	public ExecutorService getMailMigrateExecService() {
		return mailMigrateExecService;
	}

	/**
	 * Workers receive whatever executor is set when they are created, null included, so set it
	 * before call().
	 */
	public void setMailMigrateExecService(ExecutorService mailMigrateExecService) {
		this.mailMigrateExecService = mailMigrateExecService;
	}

	public Long getEndExecuteTime() {
		return endExecuteTime;
	}

	/**
	 * Takes effect for work started after the call; null removes the deadline.
	 */
	public void setEndExecuteTime(Long endExecuteTime) {
		this.endExecuteTime = endExecuteTime;
	}

	public int getAccountMigratePoolSize() {
		return accountMigratePoolSize;
	}

	/**
	 * Only changes the throttle threshold once the constructor has built the pool with the
	 * previous value.
	 */
	public void setAccountMigratePoolSize(int accountMigratePoolSize) {
		this.accountMigratePoolSize = accountMigratePoolSize;
	}

	/**
	 * Returns the hmail organization id for the domain's organization, creating one from the
	 * digest when no organization has that external id; either way it sets cosId as a side effect.
	 */
	protected Long migrateOrganiztion(YmDomainDigest domainDigest)  throws Exception {
		Organization org = orgService.getOrganization(domainDigest.getOrgCoremailId(), false);
		if(org != null) {
			// For an existing organization cosId is the first key the cos map's iterator yields,
			// and firstMigrate stays unchanged.
			cosId = org.getCosMap().keySet().iterator().next();
			return org.getOrgId();
		}
		
		Organization orgData = new Organization();
		orgData.setExternalId(domainDigest.getOrgCoremailId());
		// An empty organization name falls back to the external id, so the new organization always
		// gets a name.
		if(!StringUtils.isEmpty(domainDigest.getOrgName())){
			orgData.setOrgName(domainDigest.getOrgName());
		}else{
			orgData.setOrgName(domainDigest.getOrgCoremailId());
		}
		
		Timestamp ts = domainDigest.getExpTime();
		// Null or zero expiry time is treated as no expiry, leaving the expire time unset.
		if(ts != null && ts.getTime() != 0){
			orgData.setExpireTime(ts.getTime());
		}
		
		// Only the value 1 makes the address book visible; any other value hides it.
		orgData.setAddrBookVisible(domainDigest.getAddrVisible() == 1);
		orgData.setBulletinSubject(domainDigest.getNotifyTitle());
		orgData.setBulletinContent(domainDigest.getNotifyContent());
		orgData.setBulletinModifyTime(System.currentTimeMillis());
		
		OrgCosRelation cosRelation = new OrgCosRelation();
		cosRelation.setCosId((long) domainDigest.getCosId());
		cosRelation.setUserCountLimit(domainDigest.getAccountNumLimit());
		// The new organization gets a single cos entry keyed by the digest's cos id, carrying the
		// digest's account limit.
		orgData.getCosMap().put(cosRelation.getCosId(), cosRelation);
		
		cosId = cosRelation.getCosId();
		
		// Digest status 1 maps to NORMAL; every other status creates the organization disabled.
		if(domainDigest.getStatus() == 1){
			orgData.setStatus(OrganizationStatus.NORMAL);
		}else{
			orgData.setStatus(OrganizationStatus.DISABLED);
		}
		// A null result aborts with MigrateException; success marks this as a first migration so
		// migrateAccounts skips the removal of existing accounts.
		Organization created = orgService.createOrganization(orgData, null);
		if(created == null){
			throw new MigrateException("create organization failed. domain=" + domainDigest.getDomain());
		}else{
			firstMigrate = true;
			return created.getOrgId();
		}
	}
	
	/**
	 * Checks run in a fixed order: sysVer 1 with status 1 skips as "already-hmail"; status 100
	 * throws; any other status except 1 skips, for example status 3 gives "status[3]"; a sysVer
	 * other than 0 throws; an expiry in the past skips with the date.
	 */
	protected void migrateDomain(DomainMigrateResult result) throws Exception{
		YmDomainDigest digest = dbHelper.getDomainInfo(domainName);
		if(digest == null){
			throw new MigrateException("no such domain=" + domainName);
		}else if(digest.getSysVer() == 1 && digest.getStatus() == 1){
			result.setSkipCause("already-hmail");
			result.setSkipMigrate(true);
			return;
		}else if (digest.getStatus() == 100){
			throw new MigrateException("domain is not normal. domain=" + domainName + " status=" + digest.getStatus());
		}
		else if(digest.getStatus() != 1 && digest.getStatus() != 100){
			result.setSkipCause("status["+digest.getStatus()+"]");
			result.setSkipMigrate(true);
			return;
		}else if(digest.getSysVer() != 0){
			throw new MigrateException("domain is not coremail. domain=" + domainName + " sys_ver=" + digest.getSysVer());
		}else if(digest.getExpTime() != null && digest.getExpTime().getTime() < System.currentTimeMillis()){
			// The skip cause shows the expiry time in this pattern, for example
			// "exptime[2020-01-31/23:59:59]".
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
			result.setSkipCause("exptime["+ df.format(new Date(digest.getExpTime().getTime()))+ "]");
			result.setSkipMigrate(true);
			return;
		}
		
		if(!isForTest()) {
			// Sets the domain status to 100, which the checks above treat as an error on a later
			// run, then publishes a domain notice event.
			dbHelper.updateDomainStatusAndSysVer(100, 1, 0, 0, domainName);
			DomainNoticeEvent event = new DomainNoticeEvent(
					null, System.currentTimeMillis(), true);
			NoticeHelper.getServiceInstance().publishTopicNoticeEvent(event);
		}
		
		// Retries the lock up to three times and waits one second after it succeeds before
		// creating the organization.
		if(this.isNeedLockCmDomain()){
			tryLockCoremailDomain(domainName, true, 3);
			Thread.sleep(1000L);
		}
		
		Long orgId = migrateOrganiztion(digest);
		
		
		// Reuses an available domain; when the domain is not NEW and belongs to the same
		// organization the method returns early, so firstMigrate is left false.
		domain = domainService.getAvailableDomain(digest.getDomain(), true);
		if(domain == null){
			domain = domainService.createDomainForMigrate(digest.getDomain());
		}else if(domain.getStatus() != DomainStatus.NEW){
			// A domain already owned by a different organization stops the migration with
			// MigrateException.
			if(domain.getOrgId().longValue() != orgId.longValue()){
				throw new MigrateException("domain's orgId is not match with organization's id. domain=" + domainName + 
						"domain_org_id=" + domain.getOrgId() + " org_id=" + orgId);
			}else{
				return;
			}
		}
		// Reached for a newly created domain or one still NEW: the domain is attached to the
		// organization and the in-memory object gets the same org id.
		orgService.addDomain(orgId, domain.getId());
		domain.setOrgId(orgId);
		
		firstMigrate = true;
		
	}
	
	/**
	 * Reads account digests from the database and migrates them one at a time in the calling
	 * thread, then mail-list accounts, then removes hmail accounts the run did not cover. An empty
	 * list only logs a warning and leaves the total at 0.
	 */
	protected void migrateAccounts(DomainMigrateResult result) throws Exception {
		
		List<YmAccountDigest> digestList = dbHelper.getAccountInfos(domainName);
		
		result.setAccountTotalCount(digestList.size());
		if(digestList.isEmpty()){
			LOG.warn("account count is 0. domain={}" , domainName);
			return;
		}
		
		// Filled only when the domain existed before; keys are lower-cased account names of NORMAL
		// accounts, values their hmail ids.
		HashMap<String, Long> toDelHmailAccounts = new HashMap<String, Long>(); //name => accountId
		if(!firstMigrate){
			List<Account> tmpList = ServiceFactory.getAccountService()
					.findListByDomainIds(Collections.singletonList(domain.getId()), null, AccountStatus.NORMAL, null);
			if(tmpList != null){
				for(Account account : tmpList){
					toDelHmailAccounts.put(account.getName().toLowerCase(), account.getId());
				}
				
			}
		}
		
		List<YmAccountDigest> mailListAccounts = new ArrayList<YmAccountDigest>();
		HashMap<Long, AccountMigrateResult> ymId2MigrateResult = new HashMap<Long, AccountMigrateResult>(digestList.size());
		boolean existFailedAccount = false;
		for(YmAccountDigest digest : digestList){
			// Status 5 accounts count as migrated without any work being done for them.
			if(digest.getStatus() == 5){
				result.incAccountMigratedCount();
				continue;
			}
			if(isForTest() && forTestAccount != null) {
				// In test mode with a target account, the total is forced to 1 on every pass.
				result.setAccountTotalCount(1);
				
				if(!forTestAccount.equalsIgnoreCase(digest.getAccountName() + "@" + digest.getDomainName())) {
					if(toDelHmailAccounts.containsKey(digest.getAccountName())) {
						// Non-target accounts that already exist get a result carrying their hmail
						// id, so ymId2MigrateResult still covers them for the mail-list workers.
						AccountMigrateResult fakeResult = new AccountMigrateResult();
						fakeResult.setAccountName(digest.getAccountName() + "@" + digest.getDomainName());
						fakeResult.setHmailAccountId(toDelHmailAccounts.get(digest.getAccountName()));
						
						ymId2MigrateResult.put(digest.getAccountId(), fakeResult);
					}
					continue;
				}
			}
			// Account type 0 is deferred to the mail-list phase below, because mail lists are
			// built from results of the regular accounts.
			if(digest.getAccountType() == 0)
			{
				mailListAccounts.add(digest);
				continue;
			}
			// Passing the deadline aborts the whole method with RuntimeException, skipping the
			// mail lists and the removal step.
			if(this.endExecuteTime != null && this.endExecuteTime < System.currentTimeMillis()){
				throw new RuntimeException("domain migrate terminate. end_execute_time=[" + 
							new Date(this.endExecuteTime) + "], current_time=[" + new Date() + "]");
			}
			
			AccountMigrateWorker worker = new AccountMigrateWorker(digest, this.cosId, this.needLockCmDomain, this.cmProvider);
			worker.setKeywords(keywords);
			worker.setMailMigrateExecService(mailMigrateExecService);
			worker.setForTest(isForTest());
			worker.setSkipMails(isSkipMails());
			worker.setEndExecuteTime(this.endExecuteTime);
			// call() runs directly in this thread, so accounts here are migrated strictly one
			// after another, unlike migrateDomainAccounts.
			AccountMigrateResult accountResult = worker.call();
			
			LOG.info("Account {}", accountResult);
			// A failed account records the latest cause, blocks the mail-list phase and stays in
			// toDelHmailAccounts, so an hmail account with that name is removed at the end.
			if(!accountResult.isSuccess()){
				if(accountResult.getCause() != null)
					result.setLatestAccountMigrateFailCause(accountResult.getCause().getLocalizedMessage());
				
				existFailedAccount = true;
				LOG.warn("migrate failed, account={}", worker.getAccountName() , accountResult.getCause());
				continue;
			}
			// Byte size and migrated count grow only for successful accounts, which are also the
			// only ones entered into ymId2MigrateResult.
			result.setTotalMailMigratedByteSize(result.getTotalMailMigratedByteSize() + accountResult.getMailMigratedByteSize());
			result.incAccountMigratedCount();
			ymId2MigrateResult.put(digest.getAccountId(), accountResult);
			
			toDelHmailAccounts.remove(digest.getAccountName().toLowerCase());
		}
		//following try to generate maillist
		if(!existFailedAccount && !mailListAccounts.isEmpty()){
			for(YmAccountDigest digest : mailListAccounts){
				
				MailListAccountMigrateWorker worker = new MailListAccountMigrateWorker(digest, 3L, ymId2MigrateResult, domain, cmProvider);
				// alreadyInHmail is set only for a repeat migration; on a first migration the
				// worker keeps its default.
				if(!firstMigrate){
					worker.setAlreadyInHmail(toDelHmailAccounts.containsKey(digest.getAccountName()));
				}
				AccountMigrateResult accountResult = worker.call();
				
				LOG.info("MailList {}", accountResult);
				if(!accountResult.isSuccess()){
					LOG.warn("migrate failed, account={}", worker.getAccountName() , accountResult.getCause());
					continue;
				}
				result.incAccountMigratedCount();
				toDelHmailAccounts.remove(digest.getAccountName().toLowerCase());
			}
		}
		// end account
		if(isForTest()) return;
		
		// Whatever remains was neither migrated nor recreated as a mail list in this run, and each
		// such account is removed from its organization.
		if(!toDelHmailAccounts.isEmpty()){
			for(Long accountId : toDelHmailAccounts.values()){
				orgService.removeAccount(accountId);
			}
		}
		
	}

	/**
	 * Drives the whole domain: register and fetch accounts, migrate them, optionally migrate audit
	 * mail, then convert the mail system. Any Throwable from the first phase becomes the result's
	 * cause rather than being thrown.
	 */
	@Override
	public DomainMigrateResult call()  {
		DomainMigrateResult result = new DomainMigrateResult();
		result.setDomainName(this.domainName);
		result.setStartTime(System.currentTimeMillis());
		
		Long domainTempID = null;
		
		try{
			domainTempID = getMigrateDomainInfo(result, domainName);
			LOG.trace("domain temp id:{}, {}", domainTempID, domainName);
			
			// A positive id migrates accounts; -1 skips as DOMAIN_EXPIRE and any other negative
			// value as DOMAIN_INVALID; 0 matches neither branch and nothing is migrated.
			if(domainTempID > 0L) {
				migrateAccounts = getMigrateDomainAccount(result, domainTempID);
				LOG.info("get migrate domain accounts: domain={}, account_size={}", domainName, migrateAccounts == null ? 0 : migrateAccounts.size());
				migrateDomainAccounts(result, migrateAccounts);
				
				// Audit mail follows the accounts; its failure reaches the catch below and is
				// recorded as the result's cause.
				if(SysConfig.isAuditMigrateEnabled()) {
					doMigrateAuidt();
				}
			}
			else if(domainTempID < 0L) {
				result.setSkipCause(domainTempID == -1L ? "DOMAIN_EXPIRE" : "DOMAIN_INVALID");
				result.setSkipMigrate(true);
			}
			
			
			
		}catch(Throwable th){
			result.setCause(th);
		}finally{
			// The end time is recorded whether the first phase succeeded or threw.
			result.setEndTime(System.currentTimeMillis());
		}
		
		
		// Test runs unlock the source domain, passing disable=false, and return before any
		// conversion; an unlock failure is only logged.
		if(isForTest()) {
			if(this.isNeedLockCmDomain()){
				try
				{
					tryLockCoremailDomain(domainName, false, 3);
				}
				catch(Exception e)
				{
					LOG.error("IMPORTANT!!! unlock coremail domain failed. domain=" + domainName);
				}
			}
			return result;
		}
		
		// A skipped domain, including one with no accounts, returns without trying conversion.
		if(result.isSkipMigrate()) {
			LOG.info("Domain all accounts migrate done: domain_name={}, account_size={}", domainName, 
					migrateAccounts == null ? "0" : migrateAccounts.size());
			LOG.warn("Domain migrate skip:domain={},  cause={}", domainName, result.getSkipCause());
			return result;
		}
		
		boolean success = result.isSuccess();
		if(success) {
			LOG.info("Domain all accounts migrate done: domain_name={}, account_size={}", domainName, 
					migrateAccounts == null ? "0" : migrateAccounts.size());
		}
		// On failure the worker pauses three minutes before returning; an interrupt ends the pause
		// early and is not re-raised.
		if(!success){
			LOG.error("IMPORTANT!!! migrate domain failed. domain=" + domainName);
			try
			{
				Thread.sleep(3*60000L);
			}
			catch(InterruptedException e)
			{
				// ignore
			}
		}else{
			boolean isConvertMailSys = false;
			// Conversion needs both a successful migration and the SysConfig switch; otherwise the
			// result is returned as it stands.
			if(SysConfig.isConvertMailSys()) {
				try {
					createDomainMailist(result);
					
					if(canMigrateDomainToHmail()) {
						// The flag is set before the switch starts, so only failures during or
						// after changeMailSystemToHmail trigger the rollback; failures in the
						// mail-list step, the check or a re-migration do not.
						isConvertMailSys = true;
						changeMailSystemToHmail(result);
					} else {
						reMigrateDomain(result);
					}
					
				}catch(Exception ex) {
					// Conversion failures are logged and swallowed; the helpers that record a
					// cause on the result have already done so.
					LOG.error("IMPORTANT!!! change mail system to hmail failed, domain={}", domainName);
					if(isConvertMailSys) {
						rollbackMailSystemToCoremail();
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Needs migratedDomainInfo with an hmail domain name, set by getMigrateDomainInfo; it cleans
	 * earlier audit data for the domain before migrating, and logs and rethrows any failure.
	 */
	private void doMigrateAuidt() throws Exception{
		try {
			
			if(migratedDomainInfo == null || migratedDomainInfo.getHmailDomainName() == null) {
				throw new Exception("migratedDomainInfo is null, domain=" + domainName);
			}
			
			AuditMigrateService.getInstance().clean(domainName);
			AuditMigrateService.getInstance().migrateAuditingMail(this.domainName, this.orgid, this.migratedDomainInfo.getHmailDomainName());
			
		}catch(Exception e) {
			LOG.warn("migrate audit failed, domain={}", domainName);
			throw e;
		}
	}
	
	/**
	 * Asks for the domain to be renamed on the hmail side and returns the new hmail domain name,
	 * which later becomes the target of the post-conversion mail sync. A null or failed response
	 * throws after setting the result's cause.
	 */
	private String renameDomainNameOnHmail(DomainMigrateResult result) throws Exception{
		RenameOnHmailRequest request = new RenameOnHmailRequest();
		RenameOnHmailResponse response = null;
		
		String hmDomainName = null;
		try {
			request.setDomainID(migratedDomainInfo.getTemporaryId());
			response = (RenameOnHmailResponse)request.execute();
			if(response == null || !response.isResponseOk()) {
				LOG.warn("rename on hmail failed, domain={}", domainName);
				
				throw new Exception("rename on hmail failed");
			}
			hmDomainName = response.getHmDomainName();
		}catch(Exception ex){
			result.setCause(ex);
			throw ex;
		}
		return hmDomainName;
	}
	
	/**
	 * Requests creation of the domain's mail list for the temporary id; a null or failed response
	 * throws, and any exception is stored as the result's cause before being rethrown.
	 */
	private void createDomainMailist(DomainMigrateResult result) throws Exception{
		CreateMaillistRequest request = new CreateMaillistRequest();
		CreateMaillistResponse response = null;
		try {
			request.setDomainID(migratedDomainInfo.getTemporaryId());
			response = (CreateMaillistResponse)request.execute();
			if(response == null || !response.isResponseOk()) {
				LOG.warn("create mail list failed, domain={}", domainName);
				
				throw new Exception("create mail list failed");
			}
		}catch(Exception ex){
			result.setCause(ex);
			throw ex;
		}
	}
	
	/**
	 * Runs another round of account migration and conversion when the conversion check refused the
	 * switch. It recurses through the same branch, and remigrateTimes bounds the depth: calls 1 to
	 * 3 migrate, call 4 rolls back and returns without throwing.
	 */
	private void reMigrateDomain(DomainMigrateResult result) throws Exception{
		if(LOG.isTraceEnabled()) {
			LOG.trace("remigrate domain: {}", this.domainName);
		}
		remigrateTimes++;
		
		if(remigrateTimes > MAX_RE_MIGRATE_TIMES) {
			LOG.warn("domain remigrate times={}, wait for next migrate. domain={}", remigrateTimes, this.domainName);
			rollbackMigratedAccounts();
			return;
		}
		
		// Marks the result so callers can tell that accounts were migrated more than once.
		result.setContainRemigratedAccount(true);
		
		if(migratedDomainInfo == null) {
			LOG.error("migrated domain info is null, domain={}", this.domainName);
			throw new Exception("migrated domain info is null");
		}
		
		// The same result object is reused, so the account total is overwritten while migrated
		// counts and byte sizes add to the previous round's values.
		try{
			migrateAccounts = getMigrateDomainAccount(result, migratedDomainInfo.getTemporaryId());
			migrateDomainAccounts(result, migrateAccounts);
		}catch(Throwable th){
			result.setCause(th);
		}finally{
			result.setEndTime(System.currentTimeMillis());
		}
		
		// An empty account list sets the skip flag, which ends this round without conversion.
		if(result.isSkipMigrate()) {
			return;
		}
		
		boolean success = result.isSuccess();
		if(!success){
			LOG.error("IMPORTANT!!! remigrate domain failed. domain=" + domainName);
		}else{
			boolean isConvertMailSys = false;
			if(SysConfig.isConvertMailSys()) {
				try {
					createDomainMailist(result);
					
					if(canMigrateDomainToHmail()) {
						isConvertMailSys = true;
						changeMailSystemToHmail(result);
					} else {
						// Recursive call; each level increments remigrateTimes before doing
						// anything else.
						reMigrateDomain(result);
					}
					
				}catch(Exception ex) {
					LOG.error("IMPORTANT!!! change mail system to hmail failed, domain={}", domainName);
					if(isConvertMailSys) {
						rollbackMailSystemToCoremail();
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns true only for a non-null response that reports OK; any exception from the request is
	 * logged and rethrown instead of being turned into false.
	 */
	private boolean canMigrateDomainToHmail() throws Exception{
		CheckChangeMailSystemRequest request = new CheckChangeMailSystemRequest();
		CheckChangeMailSystemResponse response = null;
		
		boolean canMigrateDomain = false;
		try {
			request.setDomainID(migratedDomainInfo.getTemporaryId());
			response = (CheckChangeMailSystemResponse)request.execute();
			canMigrateDomain = false;
			if(response != null && response.isResponseOk()) {
				canMigrateDomain = true;
			}else {
				canMigrateDomain = false;
			}
			
		}catch(Exception ex){
			canMigrateDomain = false;
			LOG.warn("check change mail system failed, domain={}", domainName);
			throw ex;
		}
		return canMigrateDomain;
	}
	
	/**
	 * Calls lockCoremailDomain until it succeeds or the tries run out, with a 3-second pause after
	 * every failure. With a limit of 3 and three failures that is three attempts, 9 seconds of
	 * pauses and the last cause rethrown.
	 */
	public static void tryLockCoremailDomain(String domainName, boolean disable, int tryCountLimit) throws Exception{
		// A zero or negative limit still allows one attempt.
		if(tryCountLimit <= 0)
			tryCountLimit = 1;
		Throwable lastLockFailedCause = null;
		while(true){
			try{
			lockCoremailDomain(domainName, disable);
			// Clearing the cause on success is what ends the loop and skips the rethrow below.
			lastLockFailedCause = null;
			}catch(Throwable th){
				lastLockFailedCause = th;
				tryCountLimit--;
				try
				{
					Thread.sleep(3000L);
				}
				catch(InterruptedException e)
				{
					//ignore
				}
			}
			if(tryCountLimit <= 0 || lastLockFailedCause == null){
				break;
			}
		}
		if(lastLockFailedCause != null){
			LOG.error("update domain_status failed. domain=" + domainName, lastLockFailedCause );
			// Non-Exception throwables are wrapped so the method only ever throws Exception.
			if(lastLockFailedCause instanceof Exception)
				throw (Exception)lastLockFailedCause;
			else
				throw new Exception(lastLockFailedCause);
		}
	}
	
	/**
	 * Sends one GET to the configured lock URL with disable or enable as the action, and succeeds
	 * only on HTTP 200 with a body reading "true". It uses a raw HttpCore connection bound to its
	 * own socket, which is closed in the finally block.
	 */
	public static void lockCoremailDomain(String domainName, boolean disable) throws Exception{
		if(domainName == null || domainName.trim().isEmpty())
			throw new NullPointerException("domain name is null or empty");
		Socket socket = new Socket();
		try{
			HttpParams params = new SyncBasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			
			// These interceptors add the Content-Length, Host and Connection headers;
			// RequestTargetHost takes the host from the context attribute set further down.
			ImmutableHttpProcessor processor = new ImmutableHttpProcessor(
	                new HttpRequestInterceptor[] {
	                new RequestContent(),
	                new RequestTargetHost(),
	                new RequestConnControl()
	                });
	        HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
			
	        String action;
	        if(disable)
	        	action = "disable";
	        else
	        	action = "enable";
			// The base URL comes from SysConfig with a built-in default, and only the trimmed
			// domain is URL-encoded before being appended.
			URI httpUri = new URI(SysConfig.getSetting(SysConfig.LOCKDOMAIN_URL, "http://lockdomain.example/ym/tmp/lockdomain.jsp?action=") + action + 
					"&password=PASSWORD_PLACEHOLDER&domain=" + URLEncoder.encode(domainName.trim(), "UTF-8"));
			
			HttpHost host = new HttpHost(httpUri.getHost(), httpUri.getPort());
	        HttpContext context = new BasicHttpContext(null);
	        context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);
	        
		    DefaultHttpClientConnection httpConn = new DefaultHttpClientConnection();
		    // Reads time out after 15 seconds on both the connection parameters and the socket,
		    // while connecting gets 3 seconds.
		    HttpConnectionParams.setSoTimeout(params, 15*1000);
		    socket.setSoTimeout(15*1000);
	        // A URI without an explicit port yields -1, which is mapped to 80.
	        int port = host.getPort() == -1 ? 80 : host.getPort();
	        socket.connect(new InetSocketAddress(host.getHostName(), port),
					3000);
	        httpConn.bind(socket, params);
	        context.setAttribute(ExecutionContext.HTTP_CONNECTION, httpConn);
	        
	        // The request line carries the full absolute URI string rather than only the path.
	        BasicHttpRequest request = new BasicHttpRequest("GET" ,httpUri.toString());
	        request.setParams(params);
	        // preProcess runs the interceptors before execute and postProcess runs them on the
	        // response, as HttpRequestExecutor requires.
	        httpexecutor.preProcess(request, processor, context);
	        HttpResponse response = httpexecutor.execute(request, httpConn, context);
	        response.setParams(params);
	        httpexecutor.postProcess(response, processor, context);
	        
	        int statusCode = response.getStatusLine().getStatusCode();
	        if(statusCode != 200){
	        	throw new IOException("Http response code=" + statusCode);
	        }
	        
	        String result = EntityUtils.toString(response.getEntity());
	        // Control characters and whitespace are stripped first, so a body of "TRUE\r\n" passes
	        // while "false" or an empty body throws IOException.
	        if(!StringUtils.stripControlAndWhiteSpaceChars(result).equalsIgnoreCase("true")){
	        	
	        	throw new IOException("HTTP lockCoremailDomain response: " + result +
	        			" domain=" + domainName + " action=" + action);
	        }
		}finally{
			try{
			socket.close();
			}catch(Throwable th){
				//ignore
			}
		}
	}
	
	/**
	 * Runs the sendwarnmsg.sh script under the hmail home with the message as one URL-encoded
	 * argument, falling back to the raw text if encoding fails.
	 */
	public static void sendWarningMessage(String msg)
	{
		String info;
		try
		{
			info = URLEncoder.encode(msg, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			info = msg;
		}
		ProcessBuilder pb = new ProcessBuilder(BaseConfigDocument.getSystemHmailHome() 
				+ "/bin/sendwarnmsg.sh", info);
		Process process = null;
		try
		{
			process = pb.start();
			// Checks for exit every 3 seconds up to three times, so the script gets about 9
			// seconds before the finally block destroys the process.
			int tryCount = 3;
			while(true)
			{
				Thread.sleep(3000L);
				try
				{
					// exitValue throws IllegalThreadStateException while the script is still
					// running, which is how the loop knows to keep waiting.
					process.exitValue();
					break;
				}
				catch(IllegalThreadStateException e)
				{
					//ingore
				}
				tryCount--;
				if(tryCount<=0)
					break;
			}
				
		}
		catch (Throwable e)
		{
			// Failures to start or wait are logged only; the caller never sees an exception.
			LOG.error("send warning msg failed. msg={}", msg);
		}
		finally
		{
			if(process != null)
				try
				{
					process.destroy();
				}
				catch (Throwable e)
				{
					//ignore
				}
		}
				
	}

	/**
	 * get the accounts of a `domain to be migrate`
	 * @return
	 * @throws Exception 
	 */
	private Map<String, String> getMigrateDomainAccount(DomainMigrateResult result, Long domainTempID) throws Exception {
		// Sends the account-list request for the given temporary id; a null or failed response
		// throws, and the returned map is what migrateDomainAccounts iterates.
		GetAccountListRequest requset = new GetAccountListRequest();
		GetAccountListResponse response = null;
		requset.setDomainID(domainTempID);
		Map<String, String> accounts = null;
		try {
			response = (GetAccountListResponse)requset.execute();
			
			if(response == null || !response.isResponseOk()) {
				throw new Exception("get account list failed.");
				
			}
			accounts = response.getAccounts();
		}catch(Exception ex) {
			// The failure is logged and rethrown unchanged, so call() records it as the result's
			// cause.
			LOG.error("get migrate accounts failed, domain={}, cause={}", domainName, ex.getStackTrace());
			throw ex;
		}
		return accounts;
	}
	
	/**
	 * get a `domain to be migrate` temporary id
	 * @return migrated domain temporary id
	 * @throws Exception 
	 */
	private Long getMigrateDomainInfo(DomainMigrateResult result, String domainName) throws Exception {
		// Returns the positive temporary id, -1 when the remote message is DOMAIN.EXPED, -2 when
		// it is DOMAIN.INVALID, and throws for any other failure. Without saved info it creates
		// the domain remotely and then reads it; with saved info it only reads it.
		CreateOnHmailRequest request = null;
		CreateOnHmailResponse response = null;
		
		Long domainTmpID = null;
		if(migratedDomainInfo == null) {
			request = new CreateOnHmailRequest();
			response = null;
			
			try {
				// A fresh info object is filled from two responses in turn: the create response
				// gives the hmail domain name and temporary id, and the domain lookup gives the
				// source domain id.
				migratedDomainInfo = new MigratedDomainInfo();
				migratedDomainInfo.setDomainName(domainName);
						
				request.setDomain(domainName);
				response = (CreateOnHmailResponse)request.execute();
				
				if(response == null){
					throw new Exception("create on hmail failed.");
				}else{
					if(!response.isResponseOk()){
						String msg = response.getMsg();
						if(msg.equals("DOMAIN.EXPED")){
							return -1L;
						}else if(msg.equals("DOMAIN.INVALID")){
							return -2L;
						}else{
							throw new Exception("create on hmail failed.");
						}
					} 
							
							
					migratedDomainInfo.setHmailDomainName(response.getHmailDomain());
					migratedDomainInfo.setTemporaryId(response.getDomainID());
					
					GetDomainRequest getDomainReq = new GetDomainRequest();
					getDomainReq.setDomain(domainName);
					GetDomainResponse getDomainResp = (GetDomainResponse) getDomainReq.execute();
					if(getDomainResp == null){
						throw new Exception("get domain failed.");
					}else{
						if(getDomainResp.isResponseOk()){
							// Only after both requests succeed is the info written through
							// MigratedDomainLog, which the constructor of a later worker for this
							// domain reads back.
							migratedDomainInfo.setCmDomainId(getDomainResp.getDomainID());
							this.orgid = getDomainResp.getOrgid(); // read by doMigrateAuidt
							
							//persist migrated domain info
							MigratedDomainLog.updateMigratedDomainInfo(migratedDomainInfo);
							
							domainTmpID = migratedDomainInfo.getTemporaryId();
							return domainTmpID;
						}else
						{
							String msg = getDomainResp.getMsg();
							if(msg.equals("DOMAIN.EXPED")){
								return -1L;
							}else if(msg.equals("DOMAIN.INVALID")){
								return -2L;
							}else{
								throw new Exception("get domain failed.");
							}
						}
					}
				}
			}catch(Exception ex){
				// Errors are logged, printed and rethrown so call() records them as the result's
				// cause.
				LOG.error("get migrate domain info error, domain={}, cause={}", domainName, ex);
				ex.printStackTrace();
				throw ex;
			}
			
		}else{
			// For a known domain only the lookup runs, refreshing orgid and checking validity; the
			// saved temporary id is returned as it is.
			GetDomainRequest getDomainReq = new GetDomainRequest();
			

			getDomainReq.setDomain(domainName);
			GetDomainResponse getDomainResp = (GetDomainResponse)getDomainReq.execute();
			if(getDomainResp == null){
				throw new Exception("get domain failed.");
			}else{
				if(getDomainResp.isResponseOk()){
					this.orgid = getDomainResp.getOrgid();
					domainTmpID = migratedDomainInfo.getTemporaryId();
					return domainTmpID;
				}else
				{
					String msg = getDomainResp.getMsg();
					if(msg.equals("DOMAIN.EXPED")){
						return -1L;
					}else if(msg.equals("DOMAIN.INVALID")){
						return -2L;
					}else{
						throw new Exception("get domain failed.");
					}
				}
			}

		}
	}
	
	/**
	 * Submits one pooled AccountMigrateWorker per account and collects their results into the
	 * domain result. A null or empty map marks the domain skipped with "no account", which keeps
	 * call() from converting it.
	 */
	private void migrateDomainAccounts(DomainMigrateResult domainResult, Map<String, String> migrateAccounts) throws Exception{
		if(migrateAccounts == null || migrateAccounts.isEmpty()){
			domainResult.setSkipMigrate(true);
			domainResult.setSkipCause("no account");
			return;
		}
		domainResult.setAccountTotalCount(migrateAccounts.size());
		int executeAccountCount = 0;
		long startTime = System.currentTimeMillis();
		try{
			LinkedList<Future<AccountMigrateResult>> taskResults = new LinkedList<Future<AccountMigrateResult>>();
			
			for(Map.Entry<String, String> migrateAccountInfo : migrateAccounts.entrySet()){
				
				// Once the deadline passes, the remaining entries are skipped rather than ending
				// the loop, so nothing more is submitted.
				if(this.endExecuteTime != null && endExecuteTime <=  System.currentTimeMillis()){
					continue;
				}
				
				String acname = migrateAccountInfo.getKey().trim();
				int pos = acname.indexOf('@');
				if(pos > 0 && pos < acname.length() - 1){
					acname = acname.substring(0, pos);
				}
				
				String cmDomain = migrateAccountInfo.getValue();
				String hmailDoamin = migratedDomainInfo.getHmailDomainName();
				
				LOG.trace("migrate account={}, cm={}, hmail={}", acname, cmDomain, hmailDoamin);
				
				// Each worker moves one account from its own source domain, the map value, into
				// the shared hmail domain name.
				AccountMigrateWorker worker = new AccountMigrateWorker(acname, cmProvider, cmDomain, hmailDoamin);
				worker.setKeywords(keywords);
				worker.setMailMigrateExecService(mailMigrateExecService);
				worker.setCmDomainID(migratedDomainInfo.getCmDomainId());
				
				Future<AccountMigrateResult> future = accountMigrateExecService.submit(worker);
				taskResults.add(future);
				
				// Counted right after submit; afterExecute lowers the count once the task
				// finishes.
				submittedTaskCounter.incrementAndGet();
				
				// Back-pressure: with a pool of 10, submitting pauses while 20 or more tasks are
				// pending, waiting up to 3 seconds per pass and harvesting finished futures so the
				// list does not grow.
				while(submittedTaskCounter.get() >= accountMigratePoolSize * 2){
					synchronized(submittedTaskCounter){
						submittedTaskCounter.wait(3000L);
					}
					Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
					while(iterFutrue.hasNext()){
						Future<AccountMigrateResult> ft = iterFutrue.next();
						if(!ft.isDone())
							continue;
						try{
							AccountMigrateResult accountResult = ft.get();
							executeAccountCount++;
							// Only successful accounts add their byte size and count; failed ones
							// are just logged and counted as executed.
							if(accountResult.isSuccess()){
								domainResult.setTotalMailMigratedByteSize(
										domainResult.getTotalMailMigratedByteSize() + accountResult.getMailMigratedByteSize());
								
								domainResult.incAccountMigratedCount();
							}
							if(accountResult.isRemigrate()) {
								domainResult.setContainRemigratedAccount(true);
							}
							
							LOG.info(accountResult.toString());
						}catch(Exception e){
							LOG.warn("execute account migrate failed.", e);
						}finally{
							// Harvested futures are removed so the final pass below does not count
							// them a second time.
							iterFutrue.remove();
						}
					}
				}//end if
			}//end for
			
			
			// afterExecute runs after a task's future has completed, so a count of zero means
			// every submitted future is done.
			while(this.submittedTaskCounter.get() > 0){
				synchronized(submittedTaskCounter){
					submittedTaskCounter.wait(3000L);
				}
			}
			
			AccountMigrateResult accountResult;
			Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
			while(iterFutrue.hasNext()){
				Future<AccountMigrateResult> ft = iterFutrue.next();
				try{
					// A future not yet done is given 30 more seconds; a timeout or task failure is
					// logged and the loop moves on.
					if(!ft.isDone()){
						accountResult = ft.get(30L, TimeUnit.SECONDS);
					}else{
						accountResult = ft.get();
						if(accountResult.isSuccess()){
							domainResult.setTotalMailMigratedByteSize(
									domainResult.getTotalMailMigratedByteSize() + accountResult.getMailMigratedByteSize());
							
							domainResult.incAccountMigratedCount();
						}
						if(accountResult.isRemigrate()) {
							domainResult.setContainRemigratedAccount(true);
						}
					}
					executeAccountCount++;
					LOG.info(accountResult.toString());
				} catch(ExecutionException e){
					LOG.warn("execute account migrate failed.", e);
				}
				catch(TimeoutException e){
					LOG.warn("execute account migrate timeout.", e);
				}
			}
			
		}finally{
			// The summary reports executed accounts, including failed ones, and is logged even
			// when the method exits by an exception.
			LOG.info("Account Migrate Summary: start_time=[{}], end_time=[{}], done_account_count={}, domain={}",
					new Date(startTime), new Date(), executeAccountCount, domainName);
		}
	}
	
	/**
	 * Asks for the domain to return to its former mail system and then cleans the migrated
	 * accounts. Request failures are logged, never thrown, and the account cleanup runs in the
	 * finally block either way.
	 */
	public void rollbackMailSystemToCoremail() {
		LOG.warn("roll back mail system to coremail, domain={}", domainName);
		// a domain the domain log does not hold has nothing to roll back
		if(migratedDomainInfo == null) {
			LOG.error("roll back mail system to coremail failed, no migrated domain info, domain={}", domainName);
			return;
		}
		
		ChangeMailSystemToCoremailRequest request = new ChangeMailSystemToCoremailRequest();
		request.setDomainID(migratedDomainInfo.getTemporaryId());
		try {
			
			ChangeMailSystemToCoremailResponse response = (ChangeMailSystemToCoremailResponse) request.execute();
			if(response == null){
				throw new Exception("change mail system to coremail failed, response is null.");
			}else{
				if(!response.isResponseOk()){
					throw new Exception("change mail system to coremail failed, msg='" + response.getMsg() + "'");
				}
			}
			LOG.warn("roll back mail system to coremail done, domain={}", domainName);
		}catch(Exception ex) {
			LOG.error("roll back mail system to coremail failed! domain={}, cause={}", domainName, ex);
		}finally {
			rollbackMigratedAccounts();
		}
	}
	
	/**
	 * Removes data attached to each migrated hmail account: scheduled tasks, delivery statuses,
	 * agent accounts and an open archive. Every item is tried separately, so one failure is logged
	 * and the rest continue.
	 */
	private void rollbackMigratedAccounts() {
		if(migrateAccounts != null && !migrateAccounts.isEmpty()) {
			
		}else {
			return;
		}
		
		if(migrateAccounts == null || migratedDomainInfo.getHmailDomainName() == null) {
			LOG.warn("roll back migrated accounts failed, no migrated domain info, domain={}", domainName);
			return;
		}
		
		String hmailDomainName = migratedDomainInfo.getHmailDomainName();
		String nameWithDomain = null;
		Account hmAccount = null;
		for(String accountName : migrateAccounts.keySet()) {
			
				
			// Bare names get the hmail domain appended, so "alice" becomes "alice@" followed by
			// the hmail domain name; names already containing '@' are looked up as they are.
			nameWithDomain = accountName;
			if(!accountName.contains("@"))
				nameWithDomain = accountName.trim() + "@" + hmailDomainName;
				
			try {
				hmAccount = ServiceFactory.getAccountService().getAccount(nameWithDomain.trim());
				// Accounts not found on hmail are skipped with a warning.
				if(hmAccount == null) {
					LOG.warn("account={}, rollback migrated info failed, hmail account not exist,  cm_domain={}", accountName, domainName);
					continue;
				}
			
				
				//scheduled tasks
				ScheduledTaskService schedSrv = ServiceFactory.getScheduledTaskService();
				// Scheduled tasks, delivery statuses and agent accounts are looked up by the
				// account's main account id.
				List<ScheduledTask> taskList = schedSrv.getScheduledTasksByMailbox(hmAccount.getMainAccountId());
				for(ScheduledTask task : taskList) {
					try {
						schedSrv.destroyScheduledTask(task.getTaskId(), task.getMailboxId());
					}catch(Exception ex) {
						LOG.warn("account={}, roll back scheduled task failed, task_id={}, cm_domain={}", accountName, task.getTaskId(), domainName);
					}
				}
				
				//delivery status
				List<MailDeliveryStatus> migratedStatusList = ServiceFactory.getDeliveryStatusService().getAllDeliveryStatus((Long)null, hmAccount.getMainAccountId(), null, null, null);
				for(MailDeliveryStatus status : migratedStatusList) {
					try {
						ServiceFactory.getDeliveryStatusService().destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
					}catch(Exception ex) {
						LOG.warn("account={}, roll back delivery status failed, delivery_id={}, cm_domain={}", accountName, status.getDeliveryId(), domainName);
					}
				}
				
				//agent account
				List<AgentAccount> migratedAgentList = ServiceFactory.getAgentService().getAgentAccountList(hmAccount.getMainAccountId());
				for(AgentAccount agent : migratedAgentList) {
					try {
						ServiceFactory.getAgentService().destroyAgentAccount(agent.getMailboxId(), agent.getAgentId());
					}catch(Exception ex) {
						LOG.warn("account={}, roll back agent account failed, agent_id={}, cm_domain={}", accountName, agent.getAgentId(), domainName);
					}
				}
				
				//archive
				try {
					// The archive is closed only when one exists for the account.
					if(ServiceFactory.getArchiveAccountService().getArchiveAccount(hmAccount.getMainAccountId()) != null) {
						ServiceFactory.getArchiveAccountService().closeArchive(hmAccount.getMainAccountId());
					}
				}catch(Exception ex) {
					LOG.warn("roll back archive failed, account={}, cause={}", hmAccount.getName(), ex);
				}
				
			} catch (Exception ex) {
				LOG.warn("roll back migrated account info failed, domain={}, cause={}", domainName, ex);
			}
		}
		
	}
	
	/**
	 * Runs the switch as a fixed sequence with waits: move auto-back, rename on hmail, wait 3
	 * minutes, change the mail system, wait 10 minutes, rename on the source side, wait 5 minutes,
	 * then sync mail again into the renamed domains. Any failure is logged and rethrown so call()
	 * can roll back.
	 */
	private void changeMailSystemToHmail(DomainMigrateResult result) throws Exception {
		ChangeMailSystemToHmailRequest request = new ChangeMailSystemToHmailRequest();
		request.setDomainID(migratedDomainInfo.getTemporaryId());
		
		String hmMigratedDomainName = null;
		String cmMigratedDomainName = null;
		
		try {
			//move auto back
			moveAutoBack(result);
			
			//rename on hmail
			hmMigratedDomainName = renameDomainNameOnHmail(result);
			
			// The first fixed pause of 3 minutes; together with the later waits of 10 and 5
			// minutes the method sleeps 18 minutes in total.
			Thread.sleep(3*60*1000);
			
			ChangeMailSystemToHmailResponse response = (ChangeMailSystemToHmailResponse) request.execute();
			
			if(response == null){
				throw new Exception("change mail system to hmail failed, response is null.");
			}else{
				if(!response.isResponseOk()){
					throw new Exception("change mail system to hmail failed, msg='" + response.getMsg() + "'");
				}
			}
			
			LOG.info("domain={} change mail system to hmail. Wait for rename on coremail.", domainName);
			
			try {
				Thread.sleep(10*60*1000);
				
				RenameOnCoremailRequest renameReq = new RenameOnCoremailRequest();
				renameReq.setDomainID(migratedDomainInfo.getTemporaryId());
				// The rename on the source side uses the same temporary id and returns the source
				// domain's new name.
				RenameOnCoremailResponse renameResp = (RenameOnCoremailResponse)renameReq.execute();
				if(renameResp == null){
					throw new Exception("rename mail system on coremail failed, response is null.");
				}else{
					if(!renameResp.isResponseOk()){
						throw new Exception("change mail system to hmail failed, msg='" + response.getMsg() + "'");
					}
				}
				
				LOG.info("[Success] mail system has changed to hmail! domain={}", domainName);
				
				//wait for 5 minutes and then start migrate mail after convert
				Thread.sleep(5*60*1000);
				LOG.info("sync mail for migrated domain {}", domainName);
				
				// The renamed source domain becomes the source for the final mail sync of every
				// account.
				cmMigratedDomainName = renameResp.getCmDomainName();
				
				migrateAccountMailAfterConvert(hmMigratedDomainName, cmMigratedDomainName);
				
				LOG.info("sync mail for migrated domain {} done", domainName);
				
			}catch(Exception ex1) {
				LOG.error("rename on coremail failed, domain={}, cause={}", domainName, ex1);
				throw ex1;
			}
			
		}catch(Exception ex) {
			LOG.warn("change mail system to hmail failed, cause={}", ex);
			throw ex;						
		}
	}
	
	/**
	 * Sends the move-auto-back request for the temporary id before the rename; a null or failed
	 * response throws after recording the cause on the result.
	 */
	private void moveAutoBack(DomainMigrateResult result) throws Exception {
		try{
			MoveAutoBackRequest moveAutoBackRequest = new MoveAutoBackRequest();
			moveAutoBackRequest.setDomainID(migratedDomainInfo.getTemporaryId());
			
			MoveAutoBackResponse moveAutoBackResponse = (MoveAutoBackResponse)moveAutoBackRequest.execute();
			if(moveAutoBackResponse == null) {
				throw new Exception("move auto back failed, response is null");
				
			}else {
				if(!moveAutoBackResponse.isResponseOk()) {
					throw new Exception("move auto back failed, msg=" + moveAutoBackResponse.getMsg());
				}
			}
			
			LOG.info("move auto back success, wait for  rename on hmail.");
			
		}catch(Exception ex){
			result.setCause(ex);
			throw ex;
		}
	}
	
	/**
	 * Runs every account in migrateAccounts again after the switch, reading from the renamed
	 * source domain into the renamed hmail domain with workers marked as converted. It uses the
	 * same counter throttle as migrateDomainAccounts, but results are only logged and counted, not
	 * added to the domain result.
	 */
	private void migrateAccountMailAfterConvert(String migratedHMDomain, String migratedCMDomain) throws InterruptedException {
		if(migrateAccounts == null || migrateAccounts.isEmpty())
			return;
		
		int executeAccountCount = 0;
		long startTime = System.currentTimeMillis();
		try{
			LinkedList<Future<AccountMigrateResult>> taskResults = new LinkedList<Future<AccountMigrateResult>>();
			
			// Unlike migrateDomainAccounts there is no deadline check, so every account is
			// submitted.
			for(Map.Entry<String, String> migrateAccountInfo : migrateAccounts.entrySet()){
				
				String acname = migrateAccountInfo.getKey().trim();
				int pos = acname.indexOf('@');
				if(pos > 0 && pos < acname.length() - 1){
					acname = acname.substring(0, pos);
				}
				
				// Every account uses the renamed domains passed in, not the per-account source
				// domain stored in the map.
				String cmDomain = migratedCMDomain;
				String hmailDoamin = migratedHMDomain;
				
				LOG.trace("migrate account={}, cm={}, hmail={}", acname, cmDomain, hmailDoamin);
				
				AccountMigrateWorker worker = new AccountMigrateWorker(acname, cmProvider, cmDomain, hmailDoamin);
				worker.setKeywords(keywords);
				worker.setMailMigrateExecService(mailMigrateExecService);
				worker.setConverted(true);
				worker.setCmDomainID(migratedDomainInfo.getCmDomainId());
				
				Future<AccountMigrateResult> future = accountMigrateExecService.submit(worker);
				taskResults.add(future);
				
				submittedTaskCounter.incrementAndGet();
				
				// Same back-pressure as in migrateDomainAccounts: submitting pauses while twice
				// the pool size or more tasks are pending.
				while(submittedTaskCounter.get() >= accountMigratePoolSize * 2){
					synchronized(submittedTaskCounter){
						submittedTaskCounter.wait(3000L);
					}
					Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
					while(iterFutrue.hasNext()){
						Future<AccountMigrateResult> ft = iterFutrue.next();
						if(!ft.isDone())
							continue;
						try{
							AccountMigrateResult accountResult = ft.get();
							executeAccountCount++;
							if(!accountResult.isSuccess()){
								LOG.warn("");
							}
							LOG.info(accountResult.toString());
						}catch(Exception e){
							LOG.warn("execute account migrate failed.", e);
						}finally{
							iterFutrue.remove();
						}
					}
				}//end if
			}//end for
			
			
			// An interrupt during these waits propagates as InterruptedException to
			// changeMailSystemToHmail.
			while(this.submittedTaskCounter.get() > 0){
				synchronized(submittedTaskCounter){
					submittedTaskCounter.wait(3000L);
				}
			}
			
			AccountMigrateResult accountResult;
			Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
			while(iterFutrue.hasNext()){
				Future<AccountMigrateResult> ft = iterFutrue.next();
				try{
					if(!ft.isDone()){
						accountResult = ft.get(30L, TimeUnit.SECONDS);
					}else{
						accountResult = ft.get();
						if(!accountResult.isSuccess()) {
							
						}
					}
					executeAccountCount++;
					LOG.info(accountResult.toString());
				} catch(ExecutionException e){
					LOG.warn("execute account migrate failed.", e);
				}
				catch(TimeoutException e){
					LOG.warn("execute account migrate timeout.", e);
				}
			}
			
		}finally{
			// Logged even when the method exits early, reporting how many account tasks returned a
			// result.
			LOG.info("migrate after convert mailsys done: start_time=[{}], end_time=[{}], done_account_count={}, domain={}",
					new Date(startTime), new Date(), executeAccountCount, domainName);
		}
	}
	
	
}
