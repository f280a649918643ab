package com.netease.hmail.server.migrate.search.cm;

import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.contacts.PersonalContactServiceImpl;
import com.netease.hmail.dao.contacts.PersonalGroup;
import com.netease.hmail.dao.contacts.PersonalSystemGroup;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.mail.Pop3Mail;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.ConflictUserFolder;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMAuthenticateRequest;
import com.netease.hmail.server.migrate.cm.CMAuthenticateResponse;
import com.netease.hmail.server.migrate.cm.CMGetAllContactsRequest;
import com.netease.hmail.server.migrate.cm.CMGetAllContactsResponse;
import com.netease.hmail.server.migrate.cm.CMGetAllFoldersRequest;
import com.netease.hmail.server.migrate.cm.CMGetAllGroupResponse;
import com.netease.hmail.server.migrate.cm.CMGetAllGroupsRequest;
import com.netease.hmail.server.migrate.cm.CMGetFoldersResponse;
import com.netease.hmail.server.migrate.cm.CMListMessageRequest;
import com.netease.hmail.server.migrate.cm.CMListMessageResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataContact;
import com.netease.hmail.server.migrate.cm.data.CMDataFolderInfo;
import com.netease.hmail.server.migrate.cm.data.CMDataGroupInfo;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountMigrateWorker extends AbstractAccountWorker {

    private String hmailAccountName;
    protected final String cmAccountName;
    /**
     * Maps a CM folder id to its hmail folder, filled again on each folder migration.
     */
    Map<Long, Folder> cmFid2hmFolder = new HashMap<>();
    CMApiFuncCaller apiCaller;
    final MailboxServiceImpl mbSrv;
    private final PersonalContactServiceImpl ctSrv;
    private ExecutorService mailMigrateExecService;
    /**
     * Null means no deadline.
     */
    private Long endExecuteTime = null;
    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
    private String secFolderPassword = null;
    private int migrateMailLimit = Integer.MAX_VALUE;
    private int mailFailedCount = 0;// mail migrate failed count, if failedCount >= 5, throw exception for re-migrate
    private boolean migrateMailRandomFail = false;
    private static String escapse(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
            case '@':
                sb.append("\\@");
                break;
            case '#':
                sb.append("\\#");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            default:
                sb.append(ch);
                break;
            }
        }
        return sb.toString();
    }

    private static String esacpseOprand(String operation, String operand) {
        if ("startsWith".equals(operation)) {
            // Each '*' in the operand becomes four backslashes and '*', then a wildcard is added
            // at the end for startsWith or at the start for endsWith. Any other operation returns
            // the operand unchanged. A null operand throws for these two operations.
            operand = operand.replaceAll("\\*", "\\\\\\\\\\\\\\\\*"); // 8 \ in the literal give 4 \ in the result
            return operand + '*';
        } else if ("endsWith".equals(operation)) {
            operand = operand.replaceAll("\\*", "\\\\\\\\\\\\\\\\*"); // 8 \ in the literal give 4 \ in the result
            return '*' + operand;
        } else {
            return operand;
        }
    }

    private void doMigrateUserContacts() throws Exception {
        Map<String, String> cmGname2Gid = new HashMap<>();
        Map<String, PersonalGroup> cmGid2hmGroup = new HashMap<>();
        CMGetAllGroupsRequest gRequest = new CMGetAllGroupsRequest();
        CMGetAllGroupResponse gResponse = new CMGetAllGroupResponse();
        apiCaller.callFunc(gRequest, gResponse); // cm get all groups
        List<CMDataGroupInfo> groupList = gResponse.getGroupList(); // get all the groups in cm
        if (groupList != null) {
            for (CMDataGroupInfo cmGroup : groupList) {
                cmGname2Gid.put(cmGroup.getGroupName(), cmGroup.getGroupId());
            }
        }

        List<PersonalSystemGroup> sysPgList = ctSrv.getAllPersonalSystemGroup();
        for (PersonalSystemGroup sysGroup : sysPgList) {
            // CM groups are matched by name first to system groups, then to existing personal
            // groups, and the rest are created. Removing each name means it is used only once. If
            // CM has two groups with the same name, only the id put last is kept.
            String gid = cmGname2Gid.remove(sysGroup.getNameZh());
            if (gid == null) {
                continue;
            }
            PersonalGroup pg = new PersonalGroup();
            Number gidTmp = sysGroup.getGroupId();
            pg.setGroupId(gidTmp.longValue());
            pg.setName(sysGroup.getNameZh());
            cmGid2hmGroup.put(gid, pg);
        }

        @SuppressWarnings("unchecked")
        List<PersonalGroup> pgList = ctSrv.getAllGroups(account.getMainAccountId(), hmailAccountName);
        for (PersonalGroup pg : pgList) {
            String gid = cmGname2Gid.remove(pg.getName());
            if (gid != null) {
                cmGid2hmGroup.put(gid, pg);
            }
        }

        List<String> userGroupNameList = new ArrayList<>(cmGname2Gid.keySet());
        if (!userGroupNameList.isEmpty()) {
            pgList = ctSrv.createGroupsForMigrate(account.getMainAccountId(), hmailAccountName, userGroupNameList);
            for (PersonalGroup pg : pgList) {
                cmGid2hmGroup.put(cmGname2Gid.remove(pg.getName()), pg);
            }
        }

        //migrate contact
        CMGetAllContactsRequest cRequest = new CMGetAllContactsRequest();
        cRequest.setOrder("id");
        cRequest.setDesc(false);
        CMGetAllContactsResponse cResponse = new CMGetAllContactsResponse();
        apiCaller.callFunc(cRequest, cResponse);
        List<CMDataContact> contactList = cResponse.getContactList();
        // Returning here leaves existing hmail contacts in place when CM has none. Past this point
        // all contacts are destroyed and recreated, so a rerun replaces rather than duplicates
        // them.
        if (contactList == null || contactList.isEmpty()) {
            return;
        }
        ctSrv.destroyAllContacts(account.getMainAccountId(), hmailAccountName);
        SimpleDateFormat bdFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (CMDataContact contact : contactList) {
            List<String> gpList = contact.getGroupList();
            List<Long> gpIds = new ArrayList<>();
            if (gpList != null) {
                for (String gid : gpList) {
                    PersonalGroup pg = cmGid2hmGroup.get(gid);
                    gpIds.add(pg.getGroupId());
                }
            }
            Map<String, Object> attrs = new HashMap<>();
            Map<String, String> cmAttrs = contact.getAttrMapping();
            attrs.put("name", cmAttrs.get("FN"));
            attrs.put("email", cmAttrs.get("EMAIL;PREF"));
            String bdStr = cmAttrs.get("BDAY");
            if (bdStr != null) {
                // A BDAY not in yyyy-MM-dd form throws ParseException and ends the loop, with
                // contacts before it already created.
                attrs.put("birthday", bdFormat.parse(bdStr).getTime());
            }
            attrs.put("im", cmAttrs.get("ICQ"));
            attrs.put("url", cmAttrs.get("URL"));
            attrs.put("homeAddress", cmAttrs.get("ADR;HOME"));
            attrs.put("homeZipcode", cmAttrs.get("PC;HOME"));
            attrs.put("cellTel", cmAttrs.get("TEL;CELL;VOICE"));
            attrs.put("homeTel", cmAttrs.get("TEL;HOME;VOICE"));
            attrs.put("orgName", cmAttrs.get("ORGNAME"));
            attrs.put("workTel", cmAttrs.get("TEL;WORK;VOICE"));
            attrs.put("workFax", cmAttrs.get("TEL;WORK;FAX"));
            attrs.put("workAddress", cmAttrs.get("ADR;WORK"));
            attrs.put("workZipcode", cmAttrs.get("PC;WORK"));
            attrs.put("remarks", cmAttrs.get("ZS"));
            attrs.put("memorialDay", cmAttrs.get("JINIAN"));
            attrs.put("department", cmAttrs.get("ORG"));
            attrs.put("job", cmAttrs.get("TITLE"));
            attrs.put("backupMailbox", cmAttrs.get("EMAIL;BAK1"));
            ctSrv.createContacts(account.getMainAccountId(), hmailAccountName, attrs, gpIds);
        }
    }

    private void doMigrateFolders() throws Exception {
        // hmail already exists
        HashMap<String, Folder> userFolderMap = new HashMap<>();
        cmFid2hmFolder.clear();
        Map<Integer, Folder> folders = mbSrv.getAllFolder(account.getMainAccountId());
        for (Folder folder : folders.values()) {
            // System folders are keyed by their own hmail folder id, and CM system folders are
            // skipped below, so the two are taken to share ids.
            if (SystemFolderHelper.isSystemFolder(folder.getFolderId().intValue())) {
                cmFid2hmFolder.put(folder.getFolderId().longValue(), folder);
            } else {
                userFolderMap.put(folder.getName(), folder);
            }
        }

        // cm user folders
        CMGetAllFoldersRequest request = new CMGetAllFoldersRequest();
        request.setStats(true);
        request.setThreads(false);
        CMGetFoldersResponse response = new CMGetFoldersResponse();
        apiCaller.callFunc(request, response);
        List<CMDataFolderInfo> folderList = response.getFolderList();
        if (folderList == null || folderList.isEmpty()) {
            LOG.warn("cm get all folder request return null, account={}", cmAccountName);
        }

        for (CMDataFolderInfo info : folderList) {
            if (info.getFlags().isSystem()) {
                continue;
            }
            Integer sysFid = SystemFolderHelper.getSystemFolderId(info.getFolderName());
            if (sysFid != null) {
                // update conflict folder name with _
                LOG.warn("user folder name is the same with the system folder name, folder_name={},account={}, folder_id={}", info.getFolderName(),
                        accountName, info.getFolderId());
                LOG.info("user conflict system folder: folder_name={}, folder_id={}, account={}", info.getFolderName(),
                        info.getFolderId(), cmAccountName);
                // A CM user folder named like a system folder is mapped under that name plus '_'.
                info.setFolderName(info.getFolderName() + '_');
            }
            if (info.getFolderName().equals("Core ")) {
                info.setFolderName("Core _");
            } else if (info.getFolderName().equals("CORE ")) {
                info.setFolderName("CORE__");
            }
            
            // The lookup tries the exact name, then the name with '_' for a listed conflict
            // folder, then the trimmed name, and creates a folder only if all of these miss.
            Folder folder = userFolderMap.get(info.getFolderName());
            if (folder == null) {
                String folderName = info.getFolderName();
                if (ConflictUserFolder.isConflictUserFolder(cmAccountName, info.getFolderId(), folderName)) {
                    folderName += '_';
                }
                if (userFolderMap.get(folderName) != null){
                    folder = userFolderMap.get(folderName);
                }else if(userFolderMap.get(folderName.trim()) != null){
                    folder = userFolderMap.get(folderName.trim());
                }else   
                folder = mbSrv.createFolder(account.getMainAccountId(), folderName, 0);
            }
            cmFid2hmFolder.put(((long) info.getFolderId()), folder);
            if (LOG.isDebugEnabled()) {
                LOG.debug("cm_folder_id={},hm_folder_id={},folder_name={},account={}", info.getFolderId(), folder.getFolderId(),
                        info.getFolderName(), accountName);
            }
        }
    }

    private void doMigrateAllMails(AccountMigrateResult result) throws Exception {
        long filterReceivedTime = Long.MIN_VALUE;
        List<Pop3Mail> existedMailList = ((MailServiceImpl) ServiceFactory.getMailService()).findForMigrateMail(account.getMainAccountId(),
                1004);
        Set<String> existedCmMidSet = new HashSet<>();
        if (existedMailList != null) {
            int count = 0;
            for (Pop3Mail mail : existedMailList) {
                // The first five mails are always added; after that the scan stops at the first
                // mail older than the one before it. filterReceivedTime ends as the arrival time
                // of the last mail added and becomes the start date of the first listing.
                if (count > 3 + 1 ) { // last received date max count
                    if (filterReceivedTime > mail.getArrivalTime()) {
                        break;
                    }
                }
                existedCmMidSet.add(mail.getOriginalUid());
                filterReceivedTime = mail.getArrivalTime();
                count++;
            }
        }

        AtomicReference<Exception> failedCauseRef = new AtomicReference<>(null);

        int requestLimit = 2000;
        while (true) {
            if (secFolderPassword != null) {
                // re-authenticate with a dummy password before each listing
                LOG.trace("auth security folder password, account={}", cmAccountName);
                CMAuthenticateRequest request = new CMAuthenticateRequest();
                request.setPassword("1");
                CMAuthenticateResponse response = new CMAuthenticateResponse();

                apiCaller.callFunc(request, response);

                if (response.isResponseOk()) {
                    LOG.trace("Authenticate ok, account={}", cmAccountName);
                } else {
                    LOG.warn("security folder auth failed, account={}", cmAccountName);
                }
            }

            CMListMessageRequest request = new CMListMessageRequest();
            request.setOrder("receivedDate");
            request.setDesc(false);
            if (filterReceivedTime != Long.MIN_VALUE) {
                request.setFilterReceivedStartDate(new Date(filterReceivedTime));
            }
            request.setLimit(requestLimit);
            CMListMessageResponse response = new CMListMessageResponse();
            apiCaller.callFunc(request, response);

            @SuppressWarnings("rawtypes") List<Map> mailList = response.getMailList();
            if (mailList == null || mailList.isEmpty()) {
                break;
            }

            // The deadline is checked only after a non-empty page, so an empty page ends the loop
            // without the check.
            if (endExecuteTime != null && endExecuteTime < System.currentTimeMillis()) {
                throw new RuntimeException("account migrate terminate. end_execute_time=[" + new Date(endExecuteTime) + "], current_time=["
                        + new Date() + "]");
            }
            
            long lastReceivedTime = doMigrateChunkedMails(mailList, existedCmMidSet, filterReceivedTime, failedCauseRef, result);
            if (mailList.size() < requestLimit) { // last page
                break;
            }
            // Without the doubling, a full page of mails that all share the boundary time would be
            // requested again unchanged forever, e.g. 2000 then 4000. The limit never shrinks
            // back.
            if (filterReceivedTime == lastReceivedTime) { // no progress on this page, request a larger one
                requestLimit *= 2;
            }
            filterReceivedTime = lastReceivedTime;
            // The limit is checked only between pages, so the count can go past it by up to one
            // page, except in test mode where the chunk loop also checks it per mail.
            if (result.getMailMigratedCount() >= migrateMailLimit) {
                break;
            }
        }
    }


    /**
     * Holds pending tasks in submission order, at most four at a time.
     */
    private final ArrayDeque<MailMigrateTask> mailMigrateQueue = new ArrayDeque<>(4);
    private final Object mailMigrateFinishedNotifier = new Object();

    private static final Random RANDOM;
    @SuppressWarnings("unchecked")
    private long doMigrateChunkedMails(List<Map> mailList, Set<String> existedUidSet, long filterReceivedTime,
            AtomicReference<Exception> failedCauseRef, AccountMigrateResult result) throws Exception, DaoException {
        Calendar cl = Calendar.getInstance();
        // Computed once per chunk as now minus 30 days and passed to every task.
        cl.add(Calendar.DAY_OF_YEAR, -30);
        Date fidMailDeadline = new Date(cl.getTimeInMillis());//fid range deadline

        long lastReceivedTime = filterReceivedTime;

        int count = mailList.size();
        for (Map mailMap : mailList) {
            count--;
            String cmId = (String) mailMap.get("id");
            Date receiveDate = (Date) mailMap.get("receivedDate");
            if (receiveDate == null) {
                throw new IOException("no receiveDate. account=" + accountName);
            }

            // Only mails at the boundary time, or any mail before this chunk has advanced
            // lastReceivedTime, are checked against the set, because the listing starts at the
            // boundary and can return them again. The prefix up to the first ':' is stripped, e.g.
            // "acct:123" becomes "123"; a colon at the first or last position leaves the id
            // unchanged.
            if (lastReceivedTime == filterReceivedTime || receiveDate.getTime() == lastReceivedTime) {
                // remove account prefix
                String mid = cmId;
                int pos = mid.indexOf(':');
                if (pos > 0 && pos < mid.length() - 1) {
                    mid = mid.substring(pos + 1);
                }
                if (existedUidSet.contains(mid)) {
                    continue;
                }
            }
            
            if (isForTest() && result.getMailMigratedCount() >= migrateMailLimit) {
                break;
            }

            MailMigrateTask task = new MailMigrateTask(this, mailMigrateFinishedNotifier);
            task.setMailMap(mailMap);
            task.setFidMailDeadline(fidMailDeadline);
            task.setAccountResult(result);
            mailMigrateQueue.add(task);

            if (mailMigrateExecService != null) {
                // With leastFinishedCount 0 this only polls tasks that have already finished and
                // never blocks. If the queue is still full, the task falls through and runs in
                // this thread.
                if (mailMigrateQueue.size() >= 4) {
                    // Stops early once five failures are counted: the current task still runs here
                    // and the chunk ends.
                    lastReceivedTime = waitForMailTaskFinish(existedUidSet, result, lastReceivedTime, failedCauseRef, 0);
                    if (failedCauseRef.get() != null) {
                        if (mailFailedCount >= 5) {
                            task.run();
                            break;
                        }
                    }
                }
                // count is 0 only for the last mail, so the chunk never ends with that mail still
                // in the pool.
                if (count > 0) { // the last mail of the chunk runs in this thread
                    if (mailMigrateQueue.size() < 4) {
                        try {
                            mailMigrateExecService.submit(task);
                            continue;
                        } catch (RejectedExecutionException re) {
                            // run it in this thread instead
                        }
                    }
                }
            }

            task.run();
            lastReceivedTime = waitForMailTaskFinish(existedUidSet, result, lastReceivedTime, failedCauseRef, 1);
            // mailFailedCount is never reset in this class, so failures add up across chunks until
            // the limit of 5 is reached.
            if (mailFailedCount >= 5) {
                break;
            }
        }

        // Waits for every queued task, so no task from this chunk is still running when the chunk
        // returns.
        lastReceivedTime = waitForMailTaskFinish(existedUidSet, result, lastReceivedTime, failedCauseRef, -1);

        if (mailFailedCount >= 5) {
            Thread.sleep(1000);
            throw new Exception("mail migrate has exceed failed limit.");
        }

        return lastReceivedTime;
    }

    // return nextLastReceivedTime
    private long waitForMailTaskFinish(Set<String> existedCmMidSet, AccountMigrateResult result, long lastReceivedTime,
            AtomicReference<Exception> failedCauseRef, int leastFinishedCount) throws InterruptedException {
        // A negative count means drain the whole queue, waiting as long as needed.
        if (leastFinishedCount < 0) {
            leastFinishedCount = Integer.MAX_VALUE; // must all wait finish
        }
        int finishedCount = 0;
        // Results are taken only from the head, in submission order, so lastReceivedTime advances
        // in listing order even when pool tasks finish out of order.
        while (!mailMigrateQueue.isEmpty()) {
            MailMigrateTask firstTask = mailMigrateQueue.peek();
            if (firstTask.isFinished()) {
                mailMigrateQueue.poll();
                finishedCount++;
                MailMigrateResult mailResult = firstTask.getMailResult();
                if (!mailResult.isMigrateSuccess()) {
                    LOG.warn("migrate mail failed: cm_mid={}, account={}, cause={}", mailResult.getCmMid(), accountName,
                            mailResult.getFailedCause());
                    
                    mailErrLog.info("cm_mid={}, account={}, cause={}", mailResult.getCmMid(), accountName,
                            mailResult.getFailedCause());
                    
                    Throwable cause = mailResult.getFailedCause();
                    // A null cause becomes an IOException and a non-Exception Throwable is
                    // wrapped, so failedCauseRef always holds an Exception. Only the first failure
                    // is kept.
                    if (cause == null) {
                        cause = new IOException("migrate mail failed with unknown cause: cm_id=" + mailResult.getCmMid()
                                + ", account=" + accountName);
                    } else if (!(cause instanceof Exception)) {
                        cause = new RuntimeException(cause);
                    }
                    mailFailedCount++;
                    failedCauseRef.compareAndSet(null, (Exception) cause);
                } else {
                    result.setMailMigratedCount(result.getMailMigratedCount() + 1);
                    // The set only ever holds ids at the newest arrival time, e.g. successes at
                    // 10, 10, 12 leave only the id at 12.
                    if (lastReceivedTime < mailResult.getMailArrivalTime()) {
                        lastReceivedTime = mailResult.getMailArrivalTime();
                        existedCmMidSet.clear();
                    } // only record last received time uid, so not migrate too many mail
                    existedCmMidSet.add(mailResult.getCmMid());

                    LOG.trace("migrate mail success: mail_id={}, cm_mid={}", mailResult.getHmailMailId(), mailResult.getCmMid());
                }
                if (isForTest() && migrateMailRandomFail) {
                    // The chance of a forced failure is 1 in seed, so with the default limit of
                    // Integer.MAX_VALUE it is almost never hit. A forced failure does not increase
                    // mailFailedCount.
                    int seed = migrateMailLimit < 0 ? 100 : migrateMailLimit; // for test limit
                    if (RANDOM.nextInt(seed) == 1) {
                        Exception cause = new RuntimeException("force migrate mail to fail.");
                        failedCauseRef.compareAndSet(null, cause);
                    }
                }
            } else {
                if (finishedCount < leastFinishedCount) {
                    synchronized (mailMigrateFinishedNotifier) {
                        if (!firstTask.isFinished()) {
                            // The isFinished check is repeated under the lock, and the 2-second
                            // timeout makes the loop look again even if no notification arrives.
                            mailMigrateFinishedNotifier.wait(2000);
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return lastReceivedTime;
    }
}
