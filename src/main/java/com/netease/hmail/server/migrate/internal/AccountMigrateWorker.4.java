package com.netease.hmail.server.migrate.internal;
import com.netease.hmail.dao.DaoException;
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
import com.netease.hmail.server.migrate.SysConfig;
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
     * Rebuilt on every doMigrateFolders call. Keys are CM folder ids, except system folders, which
     * use hmail ids.
     */
    Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();
    CMApiFuncCaller apiCaller;
    final MailboxServiceImpl mbSrv;
    private final PersonalContactServiceImpl ctSrv;
    private final MailServiceImpl mailSrv;

    private ExecutorService mailMigrateExecService;
    private ExecutorService mailMigrateExecService_high;

    private boolean isConvert;

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
    private static final Logger MAIL_LOG = LoggerFactory.getLogger("mails.migrate.log");

    private String secFolderPassword = null;

    /**
     * Integer.MAX_VALUE means no cap on migrated mails.
     */
    private int migrateMailLimit = Integer.MAX_VALUE;

    /**
     * Five failures stop the current page and abort the account migration.
     */
    private int mailFailedCount = 0;
    private long night_start;
    private long night_end;

    private int mailPoolSize;
    private int mailPoolSize_high;

    @SuppressWarnings({"unchecked"})
    private void doMigrateUserContacts() throws Exception {
        // Duplicate CM group names keep only the last group id.
        Map<String/* groupName */, String/* groupId */> cmGname2Gid = new HashMap<String, String>();
        Map<String/* groupId */, PersonalGroup/* hm group object */> cmGid2hmGroup = new HashMap<String, PersonalGroup>();

        CMGetAllGroupsRequest gRequest = new CMGetAllGroupsRequest();
        CMGetAllGroupResponse gResponse = new CMGetAllGroupResponse();
        apiCaller.callFunc(gRequest, gResponse);

        List<CMDataGroupInfo> groupList = gResponse.getGroupList();
        if (groupList != null) {
            for (CMDataGroupInfo cmGroup : groupList)
                cmGname2Gid.put(cmGroup.getGroupName(), cmGroup.getGroupId());
        }

        //get exist system group
        List<PersonalSystemGroup> sysPgList = ctSrv.getAllPersonalSystemGroup();
        for (PersonalSystemGroup sysGroup : sysPgList) {
            // Removing the name means one matched to a system group is not matched again to a user
            // group or created.
            String gid = cmGname2Gid.remove(sysGroup.getNameZh());
            if (gid == null)
                continue;

            PersonalGroup pg = new PersonalGroup();
            Number gidTmp = sysGroup.getGroupId();
            pg.setGroupId(gidTmp.longValue());
            pg.setName(sysGroup.getNameZh());
            cmGid2hmGroup.put(gid, pg);
        }

        //get exist user group
        List<PersonalGroup> pgList = ctSrv.getAllGroups(account.getMainAccountId(), hmailAccountName);
        for (PersonalGroup pg : pgList) {
            String gid = cmGname2Gid.remove(pg.getName());
            if (gid != null)
                cmGid2hmGroup.put(gid, pg);
        }

        // 剩余的在我们系统中是不存在的, 创建
        List<String> userGroupNameList = new ArrayList<String>(cmGname2Gid.keySet());
        if (!userGroupNameList.isEmpty()) {
            pgList = ctSrv.createGroupsForMigrate(account.getMainAccountId(), hmailAccountName, userGroupNameList);
            for (PersonalGroup pg : pgList) {
                cmGid2hmGroup.put(cmGname2Gid.remove(pg.getName()), pg);
            }
        }

        CMGetAllContactsRequest cRequest = new CMGetAllContactsRequest();
        cRequest.setOrder("id");
        cRequest.setDesc(false);
        CMGetAllContactsResponse cResponse = new CMGetAllContactsResponse();
        apiCaller.callFunc(cRequest, cResponse);
        List<CMDataContact> contactList = cResponse.getContactList();
        // With no CM contacts, existing hmail contacts are left as they are rather than deleted.
        if (contactList == null || contactList.isEmpty())
            return;

        // 先删除我们系统里面的老数据, 再把CM的数据同步过来
        ctSrv.destroyAllContacts(account.getMainAccountId(), hmailAccountName);

        // SimpleDateFormat is not thread-safe, so it stays local. A BDAY not in yyyy-MM-dd form
        // throws ParseException and ends the contact migration. "1990-01-01" is stored as
        // local-midnight epoch millis.
        SimpleDateFormat bdFormat = new SimpleDateFormat("yyyy-MM-dd");

        for (CMDataContact contact : contactList) {
            List<String> gpList = contact.getGroupList();
            List<Long> gpIds = new ArrayList<Long>();
            if (gpList != null) {
                for (String gid : gpList) {
                    PersonalGroup pg = cmGid2hmGroup.get(gid);
                    gpIds.add(pg.getGroupId());
                }
            }

            Map<String, Object> attrs = new HashMap<String, Object>();
            // attrs: name, email, homeAddress, homeZipcode, cellTel, eMail, homeTel, orgName
            // workTel, workFax, workAddress, workZipcode, remarks, department, job
            Map<String, String> cmAttrs = contact.getAttrMapping();
            // A missing CM attribute is stored as a null value under its key.
            attrs.put("name", cmAttrs.get("FN"));
            attrs.put("email", cmAttrs.get("EMAIL;PREF"));
            String bdStr = cmAttrs.get("BDAY");
            if (bdStr != null){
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
        // 使用folder的名字匹配CM和我们系统的用户文件夹
        HashMap<String, Folder> userFolderMap = new HashMap<String, Folder>();
        cmFid2hmFolder.clear();

        Map<Integer, Folder> folders = mbSrv.getAllFolder(account.getMainAccountId());
        int hmCustomerFolders = 0;
        for (Folder folder : folders.values()) {
            // System folders are keyed by their hmail id, so CM mails in system folders resolve
            // only where CM uses the same ids.
            if (SystemFolderHelper.isSystemFolder(folder.getFolderId().intValue())) {
                cmFid2hmFolder.put(folder.getFolderId().longValue(), folder);
            } else {
                // Duplicate hmail folder names keep only the last folder.
                userFolderMap.put(folder.getName(), folder);
                hmCustomerFolders++;
            }
        }

        CMGetAllFoldersRequest request = new CMGetAllFoldersRequest();
        request.setStats(true);
        request.setThreads(false);
        CMGetFoldersResponse response = new CMGetFoldersResponse();
        apiCaller.callFunc(request, response);

        List<CMDataFolderInfo> folderList = response.getFolderList();
        // With no CM folders, only system folders stay mapped.
        if (folderList == null || folderList.isEmpty()) {
            LOG.warn("[doMigrateFolders] cm get all folder request return null");
            return;
        }

        int customerFolder = 0;
        List<CMDataFolderInfo> cmCustomerFolders = new ArrayList<CMDataFolderInfo>();
        resolveNestedFolder("", folderList, cmCustomerFolders);

        for (CMDataFolderInfo cf : cmCustomerFolders) {
            Folder folder = userFolderMap.get(cf.getFolderName());
            if (folder == null) {
                String folderName = cf.getFolderName();
                // Conflicting names get "_" before matching. An exact hmail match is tried first,
                // then the trimmed name, and only then is a folder created.
                if (ConflictUserFolder.isConflictUserFolder(cmAccountName, cf.getFolderId(), folderName)) {
                    folderName = folderName + "_";
                }

                if (userFolderMap.get(folderName) != null) {
                    folder = userFolderMap.get(folderName);
                } else if (userFolderMap.get(folderName.trim())!=null){
                    folder = userFolderMap.get(folderName.trim());
                }else {
                    try {
                        folder = mbSrv.createFolder(account.getMainAccountId(), folderName, 0);
                    } catch (Exception e) {
                        LOG.error("[doMigrateFolders] create custom folder \"{}\" in hm fail, exception: {}", folderName, e.getMessage());
                        // One failed folder creation aborts the whole migration.
                        throw new Exception("doMigrateFolders_fail");
                    }

                    LOG.info("[doMigrateFolders] create custom folder \"{}\" in hm.", folderName);
                    customerFolder++;
                }
            }

            cmFid2hmFolder.put(cf.getFolderId(), folder);
        }

        LOG.info("[doMigrateFolders] success, cm customer folders: {}, hm customer folders: {}; {} new custom folders created this time",
                new Object[]{cmCustomerFolders.size(), hmCustomerFolders, customerFolder});
    }

    /**
     * Flattens the CM folder tree in place, joining parent and child names with "_": "Work" >
     * "2020" > "Q1" becomes "Work_2020_Q1". Children are added before their parent. Names are
     * overwritten, so a list must pass through here only once.
     */
    private void resolveNestedFolder(String fatherFolderName, List<CMDataFolderInfo> folderList, List<CMDataFolderInfo> customerFolders) {
        if (fatherFolderName != null && !fatherFolderName.trim().isEmpty()) {
            fatherFolderName = fatherFolderName + "_";
        } else {
            fatherFolderName = "";
        }

        for (CMDataFolderInfo f : folderList) {
            String cmName = f.getFolderName();
            f.setFolderName(fatherFolderName + cmName);

            Integer sysFid = SystemFolderHelper.getSystemFolderId(f.getFolderName());
            // A user folder whose full name matches a system folder name gets "_" appended. Its
            // subfolders inherit the suffixed name because recursion below uses the adjusted name.
            if (!f.getFlags().isSystem() && sysFid != null) {
                LOG.warn("[convertFoldersTreeToMap] cm user folder name is the same with the system folder id:{}-name:\"{}\"", f.getFolderId(), f.getFolderName());
                f.setFolderName(f.getFolderName() + "_");
            }
            // Only these exact names are rewritten; other names ending in a space pass unchanged.
            if(f.getFolderName().equals("Core ")){
                f.setFolderName("Core _");
            } else if (f.getFolderName().equals("CORE ")){
                f.setFolderName("CORE__");
            }

            List<CMDataFolderInfo> subFolders = f.getSubFolderList();
            if (subFolders != null && subFolders.size() > 0) {
                resolveNestedFolder(f.getFolderName(), subFolders, customerFolders);
            }

            if (!f.getFlags().isSystem()) {
                customerFolders.add(f);
                LOG.info("[convertFoldersTreeToMap] cm folder id:{}-name:\"{}\" to new hm folder name:\"{}\"", new Object[]{f.getFolderId(), cmName, f.getFolderName()});
            } else {
                LOG.info("[convertFoldersTreeToMap] ignored system folder id:{}-name:\"{}\"", f.getFolderId(), f.getFolderName());
            }
        }
    }

    private void doMigrateAllMails(AccountMigrateResult result) throws Exception {
        long filterReceivedTime = Long.MIN_VALUE;

        // 找到最近迁移过的邮件的到达时间, 从这里重新开始迁移
        List<Pop3Mail> existedMailList = mailSrv.findForMigrateMail(account.getMainAccountId(), 1004);
        HashSet<String> existedCmMidSet = new HashSet<String>();
        if (existedMailList != null) {
            int count = 0;
            // Takes at least the first five mails, then keeps taking them while arrival time does
            // not fall below the last one taken. For arrivals 100,90,80,80,70,70,60 it collects
            // six UIDs, stops at 60, and the filter becomes 70.
            for (Pop3Mail mail : existedMailList) {
                if (count > 4 && filterReceivedTime > mail.getArrivalTime())
                    break;

                existedCmMidSet.add(mail.getOriginalUid());
                filterReceivedTime = mail.getArrivalTime();
                count++;
            }
        }
        // Long.MIN_VALUE means no migrated mail was found, so the first request has no start date.
        LOG.info("[doMigrateAllMails] last migrated mail arrival time: {}", filterReceivedTime);

        AtomicReference<Exception> failedCauseRef = new AtomicReference<Exception>(null);

        // A page shorter than requestLimit means CM has nothing after it.
        int requestLimit = 2000;
        int mailsCount = 0;
        do {
            //we send a <Authentication> cmd before we send the <ListMessages> cmd
            if (secFolderPassword != null) {
                CMAuthenticateRequest request = new CMAuthenticateRequest();
                request.setPassword("1");
                CMAuthenticateResponse response = new CMAuthenticateResponse();
                apiCaller.callFunc(request, response);

                if (!response.isResponseOk()) {
                    LOG.warn("[doMigrateAllMails] security folder auth failed");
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

            List<Map> mailList = response.getMailList();
            if (mailList == null || mailList.isEmpty()) {
                LOG.debug("[doMigrateAllMails] no more mails to migrate in cm");
                break;
            }

            LOG.debug("[doMigrateAllMails] get {} mails from cm to migrate this round", mailList.size());
            mailsCount += mailList.size();

            long currentTime = System.currentTimeMillis();
            // Any time at or after night_start or the configured end time aborts a non-conversion
            // run before the page is migrated.
            if ( !isConvert && (currentTime >= SysConfig.getEndExecuteTime() || currentTime >= night_start)) {
                throw new RuntimeException("account migrate terminate, current_time=[" + new Date() + "]");
            }
            long lastReceivedTime = doMigrateChunkedMails(mailList, existedCmMidSet, filterReceivedTime, failedCauseRef, result);

            if (mailList.size() < requestLimit){
                LOG.debug("[doMigrateAllMails] no more mails to migrate in cm");
                break;
            } else if (filterReceivedTime == lastReceivedTime){
                // A page made up entirely of mails received at the start time leaves
                // lastReceivedTime unchanged, so the same request would return the same page
                // forever. Doubling the limit lets the next page reach past that time.
                requestLimit = requestLimit * 2;
            }
            filterReceivedTime = lastReceivedTime;
        } while (result.getMailMigratedCount() < migrateMailLimit);

        LOG.info("[doMigrateAllMails] migrate {} mails this time totally, failed {}", mailsCount,mailFailedCount);
    }

    private final ArrayDeque<MailMigrateTask> mailMigrateQueue = new ArrayDeque<MailMigrateTask>(4);
    private final Object mailMigrateFinishedNotifier = new Object();
    private static final Random RANDOM;

    @SuppressWarnings("unchecked")
    private long doMigrateChunkedMails(List<Map> mailList, Set<String> existedUidSet, long filterReceivedTime, AtomicReference<Exception> failedCauseRef, AccountMigrateResult result) throws Exception, DaoException {
        Calendar cl = Calendar.getInstance();
        cl.add(Calendar.DAY_OF_YEAR, -30);
        // Thirty days before now by the local calendar.
        Date fidMailDeadline = new Date(cl.getTimeInMillis());
        long lastReceivedTime = filterReceivedTime;
        MailMigrateTask task;
        int count = mailList.size();
        int mailsToMigrate = 0;
        int skipped = 0;
        ExecutorService mailExecutor;

        for (Map mailMap : mailList) {
            count--;

            String cmId = (String) mailMap.get("id");
            Date receiveDate = (Date) mailMap.get("receivedDate");
            if (receiveDate == null) {
                MAIL_LOG.error("[doMigrateAllMails] mail {} has no receiveDate", cmId);
                throw new Exception("doMigrateAllMails_fail");
            }

            // 到达时间与上次迁移的最后时间相同的邮件可能已迁移过, 需检查是否已存在
            if (lastReceivedTime == filterReceivedTime || receiveDate.getTime() == lastReceivedTime) {
                String mid = cmId;
                // CM ids of the form "prefix:uid" are reduced to the part after the first colon,
                // e.g. "3:abc" to "abc". ":abc" and "abc:" stay unchanged.
                int pos = mid.indexOf(':');
                if (pos > 0 && pos < mid.length() - 1) {
                    mid = mid.substring(pos + 1);
                }

                if (existedUidSet.contains(mid)) {
                    skipped++;
                    continue; // 已传输的邮件
                }
            }
            // In test mode the page stops as soon as the limit is reached.
            if(isForTest() && result.getMailMigratedCount() >= migrateMailLimit){
                break;
            }
            task = new MailMigrateTask(this, mailMigrateFinishedNotifier);
            task.setMailMap(mailMap);
            task.setFidMailDeadline(fidMailDeadline);
            task.setAccountResult(result);
            mailsToMigrate++;

            mailMigrateQueue.add(task);
            MAIL_LOG.debug("[doMigrateAllMails] add mail {} into task queue", cmId);

            // The high pool is used only between night_start and night_end. Outside conversion
            // runs, doMigrateAllMails stops at night_start before each page, so this branch is
            // reached there only if a page crosses night_start.
            long currentTime = System.currentTimeMillis();
            int poolSize;
            if(currentTime >= night_start && currentTime < night_end){
                poolSize = mailPoolSize_high;
                mailExecutor = mailMigrateExecService_high;
            }else{
                poolSize = mailPoolSize;
                mailExecutor = mailMigrateExecService;
            }
            // Migrate.mailCounter is static and so shared by every worker. This blocks while its
            // in-flight count is at the chosen pool size, and wakes only when that object is
            // notified.
            while(Migrate.mailCounter.get()>=poolSize){
                synchronized (Migrate.mailCounter){
                    Migrate.mailCounter.wait();
                }
            }
            if (mailExecutor != null) {
                // With four tasks queued, results are collected before more are dispatched. Once
                // five failures are counted and a cause is recorded, the current task runs here
                // and the page stops.
                if (mailMigrateQueue.size() >= 4) {
                    lastReceivedTime = waitForMailTaskFinish(existedUidSet, result, lastReceivedTime, failedCauseRef, 0);
                    if (failedCauseRef.get() != null && mailFailedCount >= 5) {
                        task.run();
                        break;
                    }
                }
                // The last mail of the page (count == 0) is never submitted. It runs on this
                // thread below, so the page's results are collected before returning.
                if (count > 0 && mailMigrateQueue.size() < 4) {
                    try {
                        mailExecutor.submit(task);
                        Migrate.mailCounter.incrementAndGet();
                        continue;
                    } catch (RejectedExecutionException e) {
                        // 线程池拒绝时在当前线程执行
                    }
                }
            }

            task.run();
            lastReceivedTime = waitForMailTaskFinish(existedUidSet, result, lastReceivedTime, failedCauseRef, 1);
            if(mailFailedCount >= 5){
                break;
            }
        }

        // Collects all tasks still outstanding. The returned time becomes the next page's start
        // date.
        lastReceivedTime = waitForMailTaskFinish(existedUidSet, result, lastReceivedTime, failedCauseRef, -1);
        if(mailFailedCount >=5 ){
            Thread.sleep(1000);
            throw new Exception("mail migrate has exceed failed limit.");
        }

        LOG.info("[doMigrateAllMails] mails migrated: {}, skipped: {}", mailsToMigrate, skipped);
        return lastReceivedTime;
    }

}
