package com.netease.hmail.server.migrate.internal.http;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.mail.Pop3Mail;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.ConflictUserFolder;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.data.CMDataFolderInfo;
import com.netease.hmail.server.migrate.internal.http.request.GetAllFoldersRequest;
import com.netease.hmail.server.migrate.internal.http.request.GetAllFoldersResponse;
import com.netease.hmail.server.migrate.internal.http.request.GetMessageInfosRequest;
import com.netease.hmail.server.migrate.internal.http.request.GetMessageInfosResponse;
import com.netease.hmail.server.migrate.internal.http.request.ListMessageRequest;
import com.netease.hmail.server.migrate.internal.http.request.ListMessageResponse;
import com.netease.hmail.server.migrate.internal.http.request.LoginRequest;
import com.netease.hmail.server.migrate.internal.http.request.LoginResponse;
import com.netease.hmail.server.utils.ym.YmAccountDigest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates one account over the source's XML-over-HTTP API: logs in (LoginRequest through
 * HttpFuncCaller at the http-caller-url setting), creates the target folders of the source folders,
 * then lists the mails received since the start date (or since the last migrated mail) and hands
 * each to MailMigrateTask on the mail pool. In redo mode only the source mails of the given ids are
 * migrated. A failed mail is written to the mail failure log as a RedoInfo, which testredo reads.
 */
@SuppressWarnings("rawtypes")
public class AccountMigrateWorker extends AbstractAccountWorker {
    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

    private static final int MAIL_FAILED_LIMIT = 5;
    private static final int MAIL_MIGRATE_CONCURRENCY_LIMIT = 4;
    private static final Random RANDOM = new Random();

    /** Source folder id to target folder; system folders under their own ids. */
    final Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();
    final MailboxServiceImpl mbSrv;
    /** The account as the source knows it. */
    final String cmAccountName;

    private final AccountServiceImpl accountSrv;
    private final MailServiceImpl mailSrv;
    private final CMServiceProvider cmProvider;
    private final String password;
    private final Date startDate;
    private String hmailAccountName;
    private String hmailDomain;

    private ExecutorService mailMigrateExecService;
    private HttpFuncCaller httpCaller;
    private final ArrayDeque<MailMigrateTask> mailMigrateQueue = new ArrayDeque<MailMigrateTask>();
    private final Object mailMigrateFinishedNotifier = new Object();
    private int mailFailedCount = 0;
    private Throwable forcedFailure = null;

    private boolean forTest = false;
    private boolean skipMails = false;
    private boolean migrateMailRandomFail = false;
    private int migrateMailLimit = Integer.MAX_VALUE;
    private Long endExecuteTime = null;
    private Set<String> redoCmIds = null;

    public AccountMigrateWorker(String acname, String pwd, CMServiceProvider cmProvider, String cmDomain,
            String hmDomain) {
        this(acname, pwd, null, cmProvider, cmDomain, hmDomain);
    }

    /** startDate: the first day whose mails are migrated (null: all). */
    public AccountMigrateWorker(String acname, String pwd, Date startDate, CMServiceProvider cmProvider,
            String cmDomain, String hmDomain) {
        super(acname + "@" + cmDomain);
        if (cmProvider == null) {
            throw new NullPointerException("cmProvider is null");
        }
        this.cmProvider = cmProvider;
        this.password = pwd;
        this.startDate = startDate;
        this.cmAccountName = this.accountName;
        this.hmailAccountName = acname + "@" + hmDomain;
        this.hmailDomain = hmDomain;
        accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
        mbSrv = (MailboxServiceImpl) ServiceFactory.getMailboxService();
        mailSrv = (MailServiceImpl) ServiceFactory.getMailService();
    }

    /**
     * An account of the admin DB. With the source domain locked, the source knows the account under
     * the domain with ".hmail" appended, as the internal worker addresses it.
     */
    public AccountMigrateWorker(YmAccountDigest digest, Long cosId, boolean lockCm, CMServiceProvider cmProvider) {
        super(digest.getAccountName() + "@" + digest.getDomainName());
        if (cmProvider == null) {
            throw new NullPointerException("cmProvider is null");
        }
        this.cmProvider = cmProvider;
        this.password = null;
        this.startDate = null;
        this.cmAccountName = lockCm ? this.accountName + ".hmail" : this.accountName;
        this.hmailAccountName = this.accountName;
        accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
        mbSrv = (MailboxServiceImpl) ServiceFactory.getMailboxService();
        mailSrv = (MailServiceImpl) ServiceFactory.getMailService();
    }

    public void setHmailAccountName(String hmailAccountName) {
        this.hmailAccountName = hmailAccountName;
    }

    public void setMailMigrateExecService(ExecutorService mailMigrateExecService) {
        this.mailMigrateExecService = mailMigrateExecService;
    }

    public void setForTest(boolean forTest) {
        this.forTest = forTest;
    }

    public void setSkipMails(boolean skipMails) {
        this.skipMails = skipMails;
    }

    public void setMigrateMailLimit(int migrateMailLimit) {
        this.migrateMailLimit = migrateMailLimit;
    }

    public void setMigrateMailRandomFail(boolean migrateMailRandomFail) {
        this.migrateMailRandomFail = migrateMailRandomFail;
    }

    public void setEndExecuteTime(Long endExecuteTime) {
        this.endExecuteTime = endExecuteTime;
    }

    /** Redo mode: only these source mail ids are migrated. */
    public void setRedoCmIds(Set<String> redoCmIds) {
        this.redoCmIds = redoCmIds;
    }

    @Override
    protected void doMigrate(AccountMigrateResult result) throws Exception {
        checkEndExecuteTime();
        login();
        result.setHmailAccountId(account.getMainAccountId());

        doMigrateFolders();
        result.setFolderCount(cmFid2hmFolder.size());

        if (skipMails) {
            LOG.info("[doMigrateAllMails] skipped");
        } else if (redoCmIds != null) {
            doRedoMails(result);
        } else {
            doMigrateAllMails(result);
        }
    }

    private void checkEndExecuteTime() {
        if (endExecuteTime != null && endExecuteTime <= System.currentTimeMillis()) {
            throw new RuntimeException("account migrate terminate, current_time=[" + new Date() + "]");
        }
    }

    /** Logs in to the source over HTTP (the sid and cookie go with every later call) and finds the target account. */
    private void login() throws Exception {
        httpCaller = new HttpFuncCaller(SysConfig.getHttpCallerUrl());
        LoginRequest request = new LoginRequest();
        request.setUid(cmAccountName);
        request.setPwd(password);
        LoginResponse response = new LoginResponse();
        httpCaller.callFunc(request, response);
        if (!response.loginSuccess()) {
            LOG.error("[login] fail, cm account: {}", cmAccountName);
            throw new Exception("login_fail");
        }
        httpCaller.setSid(response.getSid());
        httpCaller.setCookie(response.getCookie());

        if (hmailAccountName == null || hmailAccountName.trim().isEmpty()) {
            hmailAccountName = this.accountName;
        } else if (!hmailAccountName.contains("@")) {
            hmailAccountName = hmailAccountName + "@" + hmailDomain;
        }
        account = accountSrv.getAccount(hmailAccountName);
        if (account == null) {
            LOG.error("[login] account not exist in hmail, hm accountName: {}", hmailAccountName);
            throw new Exception("login_fail");
        }
        LOG.info("[login] success, account_id: {}, hm accountName: {}", account.getMainAccountId(), hmailAccountName);
    }

    /** Maps every source folder to a target folder (by name, made when missing), nested ones as "parent_child". */
    private void doMigrateFolders() throws Exception {
        HashMap<String, Folder> userFolderMap = new HashMap<String, Folder>();
        cmFid2hmFolder.clear();
        for (Folder folder : mbSrv.getAllFolder(account.getMainAccountId()).values()) {
            if (SystemFolderHelper.isSystemFolder(folder.getFolderId().intValue())) {
                cmFid2hmFolder.put(folder.getFolderId().longValue(), folder);
            } else {
                userFolderMap.put(folder.getName(), folder);
            }
        }

        GetAllFoldersRequest request = new GetAllFoldersRequest();
        request.setThreads(false);
        GetAllFoldersResponse response = new GetAllFoldersResponse();
        httpCaller.callFunc(request, response);
        if (!response.isSuccess()) {
            throw new Exception("doMigrateFolders_fail");
        }

        List<CMDataFolderInfo> cmCustomerFolders = new ArrayList<CMDataFolderInfo>();
        resolveNestedFolder("", response.getFolderList(), cmCustomerFolders);
        int created = 0;
        for (CMDataFolderInfo cf : cmCustomerFolders) {
            String folderName = cf.getFolderName();
            Folder folder = userFolderMap.get(folderName);
            if (folder == null) {
                if (ConflictUserFolder.isConflictUserFolder(cmAccountName, cf.getFolderId(), folderName)) {
                    folderName = folderName + "_";
                }
                folder = userFolderMap.get(folderName) != null ? userFolderMap.get(folderName)
                        : userFolderMap.get(folderName.trim());
                if (folder == null) {
                    folder = mbSrv.createFolder(account.getMainAccountId(), folderName, 0);
                    created++;
                }
            }
            cmFid2hmFolder.put(cf.getFolderId(), folder);
        }
        LOG.info("[doMigrateFolders] success, cm customer folders: {}, {} new custom folders created",
                cmCustomerFolders.size(), created);
    }

    /** As the internal worker: nested names joined with "_", a user folder named as a system one gets "_". */
    private void resolveNestedFolder(String fatherFolderName, List<CMDataFolderInfo> folderList,
            List<CMDataFolderInfo> customerFolders) {
        String prefix = fatherFolderName.trim().isEmpty() ? "" : fatherFolderName + "_";
        for (CMDataFolderInfo f : folderList) {
            f.setFolderName(prefix + f.getFolderName());
            if (!f.getFlags().isSystem() && SystemFolderHelper.getSystemFolderId(f.getFolderName()) != null) {
                f.setFolderName(f.getFolderName() + "_");
            }
            if (f.getSubFolderList() != null && !f.getSubFolderList().isEmpty()) {
                resolveNestedFolder(f.getFolderName(), f.getSubFolderList(), customerFolders);
            }
            if (!f.getFlags().isSystem()) {
                customerFolders.add(f);
            }
        }
    }

    /**
     * Lists the mails by received date, page by page, from the start date or from the last migrated
     * mail, whichever is later. The source filters by day, so a mail received before that time is
     * skipped here, as is one of the last mails migrated.
     */
    private void doMigrateAllMails(AccountMigrateResult result) throws Exception {
        long filterReceivedTime = Long.MIN_VALUE;
        Set<String> existedCmMidSet = new HashSet<String>();
        List<Pop3Mail> existedMailList = mailSrv.findForMigrateMail(account.getMainAccountId(), 1004);
        int count = 0;
        for (Pop3Mail mail : existedMailList == null ? new ArrayList<Pop3Mail>() : existedMailList) {
            if (count > 4 && filterReceivedTime > mail.getArrivalTime()) {
                break;
            }
            existedCmMidSet.add(mail.getOriginalUid());
            filterReceivedTime = mail.getArrivalTime();
            count++;
        }
        if (startDate != null && startDate.getTime() > filterReceivedTime) {
            filterReceivedTime = startDate.getTime();
        }
        LOG.info("[doMigrateAllMails] migrate mails received from {}", filterReceivedTime);

        int requestLimit = 2000;
        do {
            checkEndExecuteTime();
            ListMessageRequest request = new ListMessageRequest();
            request.setOrder("receivedDate");
            request.setDesc(false);
            request.setLimit(requestLimit);
            if (filterReceivedTime != Long.MIN_VALUE) {
                request.setFilterReceivedStartDate(new Date(filterReceivedTime));
            }
            ListMessageResponse response = new ListMessageResponse();
            httpCaller.callFunc(request, response);
            if (!response.isSuccess()) {
                throw new Exception("doMigrateAllMails_fail");
            }
            List<Map> mailList = response.getMailList();
            if (mailList == null || mailList.isEmpty()) {
                break;
            }
            List<Map> toMigrate = new ArrayList<Map>();
            for (Map mailMap : mailList) {
                Date receiveDate = (Date) mailMap.get("receivedDate");
                if (receiveDate != null && receiveDate.getTime() < filterReceivedTime
                        || existedCmMidSet.contains(mid(mailMap))) {
                    continue;
                }
                toMigrate.add(mailMap);
            }
            long lastReceivedTime = migrateMails(toMigrate, existedCmMidSet, filterReceivedTime, result);
            if (mailList.size() < requestLimit) {
                break;
            } else if (lastReceivedTime == filterReceivedTime) {
                // a page that brings nothing later would come again: ask for more
                requestLimit = requestLimit * 2;
            }
            filterReceivedTime = lastReceivedTime;
        } while (result.getMailMigratedCount() < migrateMailLimit);
        LOG.info("[doMigrateAllMails] migrated {} mails, failed {}", result.getMailMigratedCount(), mailFailedCount);
    }

    /** Migrates the mails of the redo ids (mbox:getMessageInfos). */
    private void doRedoMails(AccountMigrateResult result) throws Exception {
        GetMessageInfosRequest request = new GetMessageInfosRequest();
        request.addCmIds(redoCmIds);
        GetMessageInfosResponse response = new GetMessageInfosResponse();
        httpCaller.callFunc(request, response);
        if (!response.isSuccess()) {
            throw new Exception("doRedoMails_fail");
        }
        List<Map> mailList = response.getMailList();
        migrateMails(mailList == null ? new ArrayList<Map>() : mailList, new HashSet<String>(), Long.MIN_VALUE, result);
    }

    private static String mid(Map mailMap) {
        String mid = (String) mailMap.get("id");
        int pos = mid.indexOf(':');
        return pos > 0 && pos < mid.length() - 1 ? mid.substring(pos + 1) : mid;
    }

    /**
     * Runs a task for each mail on the mail pool (on this thread when the pool is full), at most four
     * at once, and collects the results in order. Returns the latest arrival time migrated.
     */
    @SuppressWarnings("unchecked")
    private long migrateMails(List<Map> mailList, Set<String> existedCmMidSet, long lastReceivedTime,
            AccountMigrateResult result) throws Exception {
        for (Map mailMap : mailList) {
            if (forTest && result.getMailMigratedCount() + mailMigrateQueue.size() >= migrateMailLimit) {
                break;
            }
            MailMigrateTask task = new MailMigrateTask(this, mailMigrateFinishedNotifier, httpCaller);
            task.setMailMap(mailMap);
            task.setAccountResult(result);
            mailMigrateQueue.add(task);
            boolean submitted = false;
            if (mailMigrateExecService != null) {
                try {
                    mailMigrateExecService.submit(task);
                    submitted = true;
                } catch (RejectedExecutionException e) {
                    // the pool is full: run it here
                }
            }
            if (!submitted) {
                task.run();
            }
            if (mailMigrateQueue.size() >= MAIL_MIGRATE_CONCURRENCY_LIMIT) {
                lastReceivedTime = waitForMailTaskFinish(existedCmMidSet, result, lastReceivedTime, 1);
            }
        }
        lastReceivedTime = waitForMailTaskFinish(existedCmMidSet, result, lastReceivedTime, Integer.MAX_VALUE);
        if (mailFailedCount >= MAIL_FAILED_LIMIT || forcedFailure != null) {
            throw new Exception("mail migrate has exceed failed limit.", forcedFailure);
        }
        return lastReceivedTime;
    }

    /** Collects finished tasks from the head of the queue until at least leastFinishedCount are done. */
    private long waitForMailTaskFinish(Set<String> existedCmMidSet, AccountMigrateResult result,
            long lastReceivedTime, int leastFinishedCount) throws InterruptedException {
        int finishedCount = 0;
        while (!mailMigrateQueue.isEmpty()) {
            MailMigrateTask task = mailMigrateQueue.peek();
            if (task.isFinished()) {
                mailMigrateQueue.poll();
                finishedCount++;
                MailMigrateResult mailResult = task.getMailResult();
                if (!mailResult.isMigrateSuccess()) {
                    mailFailedCount++;
                    RedoInfo info = new RedoInfo();
                    info.setAccount(accountName);
                    info.setPwd(password);
                    info.setCmId((String) task.getMailMap().get("id"));
                    mailErrLog.info(JSON.toJSONString(info));
                    LOG.warn("[doMigrateAllMails] migrate mail {} failed, cause: {}", info.getCmId(),
                            mailResult.getFailedCause());
                } else {
                    result.setMailMigratedCount(result.getMailMigratedCount() + 1);
                    if (lastReceivedTime < mailResult.getMailArrivalTime()) {
                        lastReceivedTime = mailResult.getMailArrivalTime();
                        existedCmMidSet.clear();
                    }
                    existedCmMidSet.add(mailResult.getCmMid());
                }
                if (forTest && migrateMailRandomFail && forcedFailure == null) {
                    int seed = migrateMailLimit < 0 ? 100 : migrateMailLimit;
                    if (RANDOM.nextInt(seed) == 1) {
                        forcedFailure = new RuntimeException("force migrate mail to fail.");
                    }
                }
            } else if (finishedCount < leastFinishedCount) {
                synchronized (mailMigrateFinishedNotifier) {
                    if (!task.isFinished()) {
                        mailMigrateFinishedNotifier.wait(2000);
                    }
                }
            } else {
                break;
            }
        }
        return lastReceivedTime;
    }
}
