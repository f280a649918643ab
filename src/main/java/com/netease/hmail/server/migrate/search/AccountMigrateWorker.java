/*
 * Works on one account that exists in two systems, referred to here as cm and hmail. The doMigrate
 * entry point logs in to hmail, searches the mailbox once per configured keyword and writes the
 * distinct matching message ids to a local file. The constructor derives both account names from
 * one base name and reads a deadline, which doMigrate checks before doing anything else. The class
 * also holds routines that copy contact groups and contacts, match folders by name and create
 * missing ones, and run one task per indexList line, either on an executor or on the calling
 * thread, through a FIFO queue that the calling thread drains. Every hmail call passes
 * apiOperator, and only loginWithoutAuth assigns it.
 */
package com.netease.hmail.server.migrate.search;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.SieveField;
import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMGetAllContactsRequest;
import com.netease.hmail.server.migrate.cm.CMGetAllContactsResponse;
import com.netease.hmail.server.migrate.cm.CMGetAllGroupResponse;
import com.netease.hmail.server.migrate.cm.CMGetAllGroupsRequest;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.data.CMDataBoxFlags;
import com.netease.hmail.server.migrate.cm.data.CMDataContact;
import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;
import com.netease.hmail.server.migrate.cm.data.CMDataFolderInfo;
import com.netease.hmail.server.migrate.cm.data.CMDataGroupInfo;
import com.netease.hmail.server.migrate.hmail.HMailFolderRpcService;
import com.netease.hmail.server.migrate.hmail.HMailMboxRpcService;
import com.netease.hmail.server.migrate.hmail.HMailPabRpcService;
import com.netease.hmail.server.migrate.hmail.HMailUserRpcService;
import com.netease.hmail.server.migrate.hmail.HmailApiOperator;
import com.netease.hmail.server.migrate.remote.MailErrInfo;
import com.netease.hmail.session.rpc.busi.folder.FolderInfo;
import com.netease.hmail.session.rpc.busi.pab.PabContactInfo;
import com.netease.hmail.session.rpc.busi.pab.PabGroupInfo;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountMigrateWorker extends AbstractAccountWorker {

    /**
     * Separately named logger. The catch block in doMigrate writes each failure here as well as to
     * LOG, so logging configuration can route these failures to their own destination.
     */
    static final Logger ERROR_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.ERROR");
    /**
     * Set by the constructor to acName@hmDomain. It is used both as the login name and as the
     * suffix of the id output file, so a setter call must come before doMigrate to take effect.
     */
    private String hmailAccountName;

    public String getHmailAccountName() {
        return hmailAccountName;
    }

    public void setHmailAccountName(String hmailAccountName) {
        this.hmailAccountName = hmailAccountName;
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

    /**
     * Replaces apiOperator with the session returned for hmailAccountName. Every later hmail RPC
     * in this class passes that operator, so this call has to run first.
     */
    protected void loginWithoutAuth() throws Exception {
        apiOperator = userRpcService.login(hmailAccountName);
    }

    /**
     * Filled by doMigrateFolders with hmail system folders only, keyed by their own hmail folder
     * id. It is cleared at the start of each run.
     */
    Map<Integer, FolderInfo> cmFid2hmFolder = new HashMap<Integer, FolderInfo>();

    /**
     * Non-system hmail folders keyed by trimmed name. doMigrateFolders adds folders it creates
     * under the name exactly as built, and it clears the map at the start of each run.
     */
    Map<String, FolderInfo> userFolderMap = new HashMap<String, FolderInfo>();

    /**
     * Must be non-null before doMigrateUserContacts runs, because the group and contact fetches
     * both go through it.
     */
    CMApiFuncCaller apiCaller;

    HmailApiOperator apiOperator;

    final CMServiceProvider cmProvider;

    public static final Set<String> userInfoAttr = new HashSet<String>();
    public static final Set<String> webmailAttr = new HashSet<String>();

    /**
     * Starts at Long.MAX_VALUE so that any real timestamp compared against it is smaller.
     */
    long earliestDeliveryHistoryTime = Long.MAX_VALUE;

    /**
     * Concurrent map from a cm mail id to the delivery-history entries paired with a string.
     */
    final Map<String, List<Pair<CMDataDeliveryHistory, String>>> cmMid2History
            = new ConcurrentHashMap<String, List<Pair<CMDataDeliveryHistory, String>>>();

    final List<Pair<CMDataDeliveryHistory, String>> historyList = new ArrayList<Pair<CMDataDeliveryHistory, String>>();
    private final HMailUserRpcService userRpcService;
    private ExecutorService mailMigrateExecService;
    /**
     * Deadline in epoch milliseconds. Null means there is no deadline. It is read from
     * RpcMigrateConfig once at construction, so later config changes reach this worker only
     * through the setter.
     */
    private Long endExecuteTime = null;

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

    /**
     * In the code here it only bounds the random draw for forced test failures. At the default of
     * Integer.MAX_VALUE, a forced failure is roughly one chance in two billion per finished task.
     */
    private int migrateMailLimit = Integer.MAX_VALUE;

    public void setMigrateMailLimit(int migrateMailLimit) {
        this.migrateMailLimit = migrateMailLimit;
    }

    // for test
    private boolean forTest = false;

    public boolean isForTest() {
        return forTest;
    }

    public void setForTest(boolean forTest) {
        this.forTest = forTest;
    }

    // test: skip migrate mails
    private boolean skipMails = false;

    public boolean isSkipMails() {
        return skipMails;
    }

    public void setSkipMails(boolean skipMails) {
        this.skipMails = skipMails;
    }

    // test: random force migrate mail to fail with exception
    private boolean migrateMailRandomFail = false;

    public boolean isMigrateMailRandomFail() {
        return migrateMailRandomFail;
    }

    public void setMigrateMailRandomFail(boolean migrateMailRandomFail) {
        this.migrateMailRandomFail = migrateMailRandomFail;
    }
    /**
     * Must not be null, because the search loop and the catch block in doMigrate both dereference
     * it.
     */
    private List<String> keywords;
    protected final String cmAccountName;
    protected final String currentCmDomain;
    protected final String hmailDomain;
    /**
     * For base name acName, the base class receives acName@cmDomain, while hmailAccountName
     * becomes acName@hmDomain.
     */
    public AccountMigrateWorker(String acName, CMServiceProvider cmProvider,
                                String cmDomain, String hmDomain, List<String> keywords) {
        super(acName + "@" + cmDomain);
        this.cmProvider = cmProvider;
        this.hmailAccountName = acName + "@" + hmDomain;
        currentCmDomain = cmDomain;
        // Copies the accountName held by the base class after super has run, so it reflects
        // whatever name the base class stored.
        cmAccountName = this.accountName;
        hmailDomain = hmDomain;
        userRpcService = new HMailUserRpcService();
        this.endExecuteTime = RpcMigrateConfig.getEndExecuteTime();
        this.keywords = keywords;
    }

    static {
        // Public, mutable static sets that are filled once when the class loads.
        userInfoAttr.add("true_name");
        userInfoAttr.add("nick_name");
        userInfoAttr.add("gender");
        userInfoAttr.add("alt_email");
        userInfoAttr.add("mobile_number");
        userInfoAttr.add("province");
        userInfoAttr.add("city");
        userInfoAttr.add("anniversary");
        userInfoAttr.add("zipcode");
        userInfoAttr.add("address");
        userInfoAttr.add("homepage");

        webmailAttr.add("addo");
        webmailAttr.add("afterdel");
        webmailAttr.add("displaysender");
        webmailAttr.add("edit_mode");
        webmailAttr.add("language");
        webmailAttr.add("mailh");
        webmailAttr.add("maxlist");
        webmailAttr.add("newwindowtoreadletter");
        webmailAttr.add("op_readreceipt");
        webmailAttr.add("replyf");
        webmailAttr.add("save_sent");
        webmailAttr.add("style");
        webmailAttr.add("aftersend_saveaddr");
        // This is the second time "language" is added, and the set keeps a single entry for it.
        webmailAttr.add("language");
        webmailAttr.add("time_zone");
        webmailAttr.add("firstpage");
    }
    /**
     * Maps three action words to the byte codes 0, 1 and 2. Lookups of any other word return null.
     */
    private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE = new HashMap<String, Byte>();

    static {
        AV_ACIVE_2_DB_BYTE.put("clean", (byte) 0);
        AV_ACIVE_2_DB_BYTE.put("quarantine", (byte) 1);
        AV_ACIVE_2_DB_BYTE.put("delete", (byte) 2);
    }

    /**
     * Public, mutable lookup from lowercase field names to SieveField values. Any name not listed
     * returns null.
     */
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


        // Several words map to the same operator: "excludes" and "contains", "=" and "!=", and
        // "startsWith", "endsWith" and "match". The map alone therefore loses negation and
        // anchoring, so a caller has to keep the original word to tell them apart. "before" and
        // "after" map to the inclusive LE and GE.
        str2Operator.put("contains", Rule.Operator.CONTAINS);
        str2Operator.put("excludes", Rule.Operator.CONTAINS);
        str2Operator.put("=", Rule.Operator.IS);
        str2Operator.put("!=", Rule.Operator.IS);
        str2Operator.put("startsWith", Rule.Operator.MATCH);
        str2Operator.put("endsWith", Rule.Operator.MATCH);
        str2Operator.put("lt", Rule.Operator.LT);
        str2Operator.put("gt", Rule.Operator.GT);
        str2Operator.put("between", Rule.Operator.BETWEEN);
        str2Operator.put("before", Rule.Operator.LE);
        str2Operator.put("after", Rule.Operator.GE);
        str2Operator.put("match", Rule.Operator.MATCH);
    }


    /**
     * Works in two phases. First it builds a map from cm group id to hmail group, matching groups
     * by name and creating any that are missing. Then it fetches all cm contacts, deletes every
     * hmail contact and recreates them in batches of ten with their mapped group ids.
     */
    private void doMigrateUserContacts() throws Exception {

        Map<String, String> cmGname2Gid = new HashMap<String, String>();
        Map<String, PabGroupInfo> cmGid2hmGroup = new HashMap<String, PabGroupInfo>();

        CMGetAllGroupsRequest gRequest = new CMGetAllGroupsRequest();
        CMGetAllGroupResponse gResponse = new CMGetAllGroupResponse();
        apiCaller.callFunc(gRequest, gResponse);

        List<CMDataGroupInfo> groupList = gResponse.getGroupList();
        if (groupList != null) {
            for (CMDataGroupInfo cmGroup : groupList) {
                // Replaces each character in the class with an underscore, so "a/b" becomes "a_b".
                // If two groups end up with the same name, the later put overwrites the earlier
                // id.
                cmGroup.setGroupName(cmGroup.getGroupName().replaceAll("[,%'\"\\\\/；|<>&*]", "_"));
                cmGname2Gid.put(cmGroup.getGroupName(), cmGroup.getGroupId());
            }
        }

        HMailPabRpcService pabRpcService = new HMailPabRpcService();

        List<PabGroupInfo> pabGroups = pabRpcService.getAllGroups(apiOperator);
        if (LOG.isTraceEnabled()) {
            LOG.trace("pabgroup info cm={}, hmail={}", JSON.toJSONString(groupList), JSON.toJSONString(pabGroups));
        }
        String gname = null;
        for (PabGroupInfo group : pabGroups) {
            gname = group.getName();
            // An hmail group whose name is the quoted text "null" is compared as the bare word
            // null.
            if (gname.equals("\"null\"")) {
                gname = "null";
            }
            // Removing on a match means that after the loop the map holds only cm groups with no
            // hmail counterpart. hmail groups with no cm match are left alone.
            String gid = cmGname2Gid.remove(gname);
            if (gid == null)
                continue;
            cmGid2hmGroup.put(gid, group);
        }
        List<String> userGroupNameList = new ArrayList<String>(cmGname2Gid.keySet());
        if (!userGroupNameList.isEmpty()) {
            List<PabGroupInfo> createdGroups = new ArrayList<PabGroupInfo>(userGroupNameList.size());
            for (String name : userGroupNameList) {
                PabGroupInfo group = new PabGroupInfo();
                group.setName(name);
                createdGroups.add(group);
            }
            List<PabGroupInfo> resultList = pabRpcService.createGroups(apiOperator, createdGroups);
            for (PabGroupInfo pg : resultList) {
                // Created groups are matched back by the name the server returns. A name that
                // differs from the one sent makes remove return null, and the group is then stored
                // under a null key.
                cmGid2hmGroup.put(cmGname2Gid.remove(pg.getName()), pg);
            }
        }

        // do migrate contacts
        CMGetAllContactsRequest cRequest = new CMGetAllContactsRequest();
        // Ascending id order means contacts are recreated in cm id order. In test mode only the
        // first 20 are fetched.
        cRequest.setOrder("id");
        cRequest.setDesc(false);
        if (isForTest()) {
            cRequest.setLimit(20);
        }
        CMGetAllContactsResponse cResponse = new CMGetAllContactsResponse();
        apiCaller.callFunc(cRequest, cResponse);
        List<CMDataContact> contactList = cResponse.getContactList();
        // Returning here, before destroyAllContacts, means an empty or null cm list leaves the
        // existing hmail contacts untouched.
        if (contactList == null || contactList.isEmpty())
            return;
        if (isForTest()) {
            LOG.info("cm contacts ={}", JSON.toJSONString(contactList));
        }
        // Every hmail contact is deleted before recreation, so rerunning does not duplicate
        // contacts. A failure later in the loop leaves only the batches already sent.
        pabRpcService.destroyAllContacts(apiOperator);

        // Lenient by default, so "1990-13-01" rolls over to January 1991. Text that cannot be
        // parsed throws ParseException, which ends the method after contacts were already
        // destroyed.
        SimpleDateFormat bdFormat = new SimpleDateFormat("yyyy-MM-dd");

        final int pageSize = 10;
        List<PabContactInfo> infoList = new ArrayList<PabContactInfo>(10);
        int count = 0;
        for (CMDataContact contact : contactList) {
            List<String> gpList = contact.getGroupList();
            List<Integer> gpIds = new ArrayList<Integer>();
            if (gpList != null) {
                for (String gid : gpList) {
                    // cm group ids with no mapped hmail group are dropped from the contact's group
                    // list.
                    PabGroupInfo pg = cmGid2hmGroup.get(gid);
                    if (pg != null)
                        gpIds.add(pg.getId());
                }
            }

            // Copies a fixed set of keys. A key absent in cm is stored with a null value rather
            // than omitted. The cm key TEL;CELL;VOICE is stored as TEL;CELL.
            Map<String, Object> attrs = new HashMap<String, Object>();
            Map<String, String> cmAttrs = contact.getAttrMapping();
            attrs.put("FN", cmAttrs.get("FN"));
            attrs.put("EMAIL;PREF", cmAttrs.get("EMAIL;PREF"));
            String bdStr = cmAttrs.get("BDAY");
            if (bdStr != null) {
                // For example, "1990-05-17" becomes a Date at local midnight of that day.
                attrs.put("BDAY", bdFormat.parse(bdStr));
            }
            attrs.put("ICQ", cmAttrs.get("ICQ"));
            attrs.put("URL", cmAttrs.get("URL"));
            attrs.put("ADR;HOME", cmAttrs.get("ADR;HOME"));
            attrs.put("PC;HOME", cmAttrs.get("PC;HOME"));
            attrs.put("TEL;CELL", cmAttrs.get("TEL;CELL;VOICE"));
            attrs.put("TEL;HOME;VOICE", cmAttrs.get("TEL;HOME;VOICE"));
            attrs.put("ORGNAME", cmAttrs.get("ORGNAME"));
            attrs.put("TEL;WORK;VOICE", cmAttrs.get("TEL;WORK;VOICE"));
            attrs.put("TEL;WORK;FAX", cmAttrs.get("TEL;WORK;FAX"));
            attrs.put("ADR;WORK", cmAttrs.get("ADR;WORK"));
            attrs.put("PC;WORK", cmAttrs.get("PC;WORK"));
            attrs.put("ZS", cmAttrs.get("ZS"));
            attrs.put("JINIAN", cmAttrs.get("JINIAN"));
            attrs.put("ORG", cmAttrs.get("ORG"));
            attrs.put("TITLE", cmAttrs.get("TITLE"));
            attrs.put("EMAIL;BAK1", cmAttrs.get("EMAIL;BAK1"));

            PabContactInfo info = new PabContactInfo();
            info.setGroupIds(gpIds);
            info.setAttrs(attrs);
            infoList.add(info);

            // Flushes every ten contacts. With 23 contacts the calls carry 10, 10 and then 3 after
            // the loop, and count ends at 23. The list object is cleared and reused after each
            // call.
            if (infoList.size() >= pageSize) {
                count += infoList.size();
                pabRpcService.createContacts(apiOperator, infoList);
                infoList.clear();
            }

        }
        if (!infoList.isEmpty()) {
            count += infoList.size();
            pabRpcService.createContacts(apiOperator, infoList);
        }
        // hmNum counts contacts handed to createContacts, not contacts confirmed by hmail.
        resultLog.info("ac={}, contacts migrate, cmNum={}, hmNum={}", accountName, contactList.size(), count);

    }

    /**
     * Flattens the tree in pre-order and prefixes each child name with its parent's full name. For
     * example, A containing B containing C gives A, A_B, A_B_C. Names are changed on the original
     * objects, so a second call on the same tree prefixes again and yields A_A_B.
     */
    public static List<CMDataFolderInfo> createSingleLayerCmFolderList(List<CMDataFolderInfo> orgList) {
        return createNewSubFolderList(orgList, null);
    }

    private static List<CMDataFolderInfo> createNewSubFolderList(List<CMDataFolderInfo> subFolderList, String fatherFolderName) {
        List<CMDataFolderInfo> folderList = new LinkedList<CMDataFolderInfo>();
        for (CMDataFolderInfo folder : subFolderList) {
            folderList.add(folder);
            if (fatherFolderName != null) {
                // The rename happens before recursing, so each child's prefix already carries the
                // full path above it.
                folder.setFolderName(fatherFolderName + "_" + folder.getFolderName());
            }
            if (folder.getSubFolderList() != null) {
                folderList.addAll(createNewSubFolderList(folder.getSubFolderList(), folder.getFolderName()));
            }
        }
        return folderList;
    }


    /**
     * Rebuilds both folder maps from hmail, then walks the folders built from indexList, skipping
     * system ones. It looks up each remaining folder by trimmed name and creates it with parent 0
     * when it is absent.
     */
    private void doMigrateFolders() throws Exception {
        this.cmFid2hmFolder.clear();
        this.userFolderMap.clear();

        HMailFolderRpcService folderService = new HMailFolderRpcService();
        List<FolderInfo> folders = folderService.getAllFolders(apiOperator);
        for (FolderInfo folder : folders) {
            if (folder.isSystemFolder()) {
                this.cmFid2hmFolder.put(folder.getFolderId(), folder);
                continue;
            }
            // Keys are trimmed so that names differing only by surrounding whitespace match.
            this.userFolderMap.put(folder.getName().trim(), folder);
        }
        List<CMDataFolderInfo> folderList = createFolderList();


        for (CMDataFolderInfo info : folderList) {
            if (info.getFlags().isSystem()) {
                continue;
            }
            // Truncated before lookup and creation, so the name searched for is the same name that
            // gets created.
            if (info.getFolderName().length() > 256) {
                info.setFolderName(info.getFolderName().substring(0, 256));
            }
            FolderInfo folder = userFolderMap.get(info.getFolderName().trim());
            LOG.debug("userFolder names:{}, info.getFolderName()={}", userFolderMap.keySet(), info.getFolderName());
            if (folder == null) {
                LOG.debug("folder {} not exists, account={}, begin to create...", info.getFolderName().trim(), accountName);
                Integer folderId = folderService.createFolder(apiOperator, info.getFolderName(), 0);
                folder = new FolderInfo();
                folder.setName(info.getFolderName());
                folder.setParent(0);
                folder.setFolderId(folderId);

            }
            // This key is the name as built, untrimmed, while the initial fill used trimmed names.
            userFolderMap.put(info.getFolderName(), folder);
            LOG.info("cm_folder_name={},hm_folder_id={},account={}", info.getFolderName(), folder.getFolderId(), this.accountName);
        }
        LOG.debug("---- this.cmFid2hmFolder:{}", this.cmFid2hmFolder);
        LOG.debug("---- userFolderMap :{}", this.userFolderMap);

    }

    /**
     * Splits each index line on whitespace and uses field 2 as the numeric folder id and field 3
     * as the name. A line with fewer than four fields throws ArrayIndexOutOfBoundsException, a
     * non-numeric id throws NumberFormatException, and leading whitespace adds an empty first
     * field that shifts the positions.
     */
    public ArrayList<CMDataFolderInfo> createFolderList() throws UnsupportedEncodingException {

        ArrayList<CMDataFolderInfo> result = new ArrayList<CMDataFolderInfo>();
        for (String line : indexList) {
            String[] arr = line.split("\\s+");
            String folderId = arr[2];
            String folderName = arr[3];
            if (RpcMigrateConfig.isFolderEncoded()) {
                // URL decoding turns "%20" and "+" into spaces, so "My%20Box" becomes "My Box".
                folderName = URLDecoder.decode(folderName, "UTF-8");
            }
            CMDataFolderInfo info = new CMDataFolderInfo();
            CMDataBoxFlags flags = new CMDataBoxFlags();
            info.setFlags(flags);
            info.setFolderId(Integer.parseInt(folderId));
            info.setFolderName(folderName);
            // Both conditions are required. For example, id 5 named "Inbox" stays non-system,
            // while id 5 named "NULL" is marked system.
            if (Integer.parseInt(folderId) < 100 && folderName.equalsIgnoreCase("null")) {
                flags.setSystem(true);
            }
            result.add(info);
        }
        return result;
    }

    /**
     * One line per mail. doMigrateAllMails returns early when this is null or empty, but
     * createFolderList dereferences it with no such check.
     */
    private List<String> indexList = null;

    /**
     * Starts from received time 0 and a fresh failure reference. The first failure recorded in the
     * reference is not read back here, so mail failures show up only in logs and mailFailedCount.
     */
    private void doMigrateAllMails(AccountMigrateResult result) throws Exception {
        if (indexList == null || indexList.isEmpty()) {
            return;
        }
        long lastReceivedTime = 0L;
        AtomicReference<Exception> failedCauseRef = new AtomicReference<Exception>(null);

        lastReceivedTime = doMigrateChunkedMails(lastReceivedTime, failedCauseRef, result);
    }

    /**
     * Only the calling thread adds and polls tasks, and worker threads report completion through
     * the notifier. The capacity is only an initial size. The constant can be referenced before
     * its declaration because it is a compile-time constant.
     */
    private final ArrayDeque<MailMigrateTask> mailMigrateQueue = new ArrayDeque<MailMigrateTask>(MAIL_MIGRATE_CONCURRENCY_LIMIT);

    /**
     * Monitor shared with every task. The draining thread waits on it for at most two seconds at a
     * time.
     */
    private final Object mailMigrateFinishedNotifier = new Object();

    private int mailFailedCount = 0;

    private static final int MAIL_MIGRATE_CONCURRENCY_LIMIT = 10;

    /**
     * Queues one task per index line, and when an executor is set, submits while the queue is
     * below the configured pool size. With a pool size of 4, the fourth task fills the queue, the
     * drain removes at least two finished tasks from the head, and the task is then submitted with
     * two or fewer queued. Otherwise, or if submission is rejected, the task runs inline.
     */
    private long doMigrateChunkedMails(long filterReceivedTime, AtomicReference<Exception> failedCauseRef, AccountMigrateResult result)
            throws Exception, DaoException {
        long lastReceivedTime = filterReceivedTime;
        int count = indexList.size();
        for (String indexLine : indexList) {
            MailMigrateTask task = new MailMigrateTask(this, mailMigrateFinishedNotifier);
            task.setIndexLine(indexLine);
            task.setAccountResult(result);
            mailMigrateQueue.add(task);
            if (mailMigrateExecService != null) {
                if (mailMigrateQueue.size() >= RpcMigrateConfig.getMailPoolSize()) {
                    // Blocks until at least two tasks have left the head of the queue, or until
                    // the queue is empty.
                    lastReceivedTime = waitForMailTaskFinish(result, lastReceivedTime, failedCauseRef, 2);
                }
                if (count > 0 && mailMigrateQueue.size() < RpcMigrateConfig.getMailPoolSize()) {
                    try {
                        mailMigrateExecService.submit(task);
                        continue;
                    } catch (RejectedExecutionException re) {
                        LOG.warn("submit failed", re);
                    }
                }
            }
            // Also reached on every line when no executor is set, so this warning appears even
            // though nothing was submitted.
            LOG.warn("mail work queue submit failed, use current thread to run task");
            // Runs synchronously on this thread while the task stays in the queue, so the drain
            // below still accounts for it.
            task.run();

            lastReceivedTime = waitForMailTaskFinish(result, lastReceivedTime, failedCauseRef, 1);
        }
        // A negative count means draining until the queue is empty, so every task's result is
        // recorded before returning.
        lastReceivedTime = waitForMailTaskFinish(result, lastReceivedTime, failedCauseRef, -1);
        // waitForMailTaskFinish returns the received time unchanged, so this equals
        // filterReceivedTime.
        return lastReceivedTime;
    }

    // Takes finished tasks off the head of the queue; returns when the queue is empty or the
    // head is unfinished and at least leastFinishedCount tasks finished (negative means all).
    private long waitForMailTaskFinish(AccountMigrateResult result, long lastReceivedTime,
                                       AtomicReference<Exception> failedCauseRef, int leastFinishedCount)
            throws InterruptedException {
        // With the threshold at Integer.MAX_VALUE the break below is never taken, and the loop
        // ends only when the queue is empty.
        if (leastFinishedCount < 0) {
            leastFinishedCount = Integer.MAX_VALUE;
        }
        int finishedCount = 0;
        while (!mailMigrateQueue.isEmpty()) {
            MailMigrateTask firstTask = mailMigrateQueue.peek();
            // Tasks are removed in FIFO order only. A finished task behind an unfinished head
            // stays queued until the head finishes.
            if (firstTask.isFinished()) {
                mailMigrateQueue.poll();
                finishedCount++;
                MailMigrateResult mailResult = firstTask.getMailResult();
                // A missing cause becomes an IOException naming the mail, and a non-Exception
                // Throwable is wrapped in a RuntimeException so the cast below holds. Each failure
                // writes one JSON line to mailErrLog and increments mailFailedCount.
                if (!mailResult.isMigrateSuccess()) {
                    Throwable cause = mailResult.getFailedCause();
                    if (cause == null) {
                        cause = new IOException("migrate mail failed with unknown cause: "
                                + "cm_id=" + mailResult.getCmMid() + ", account=" + accountName);
                    } else if (!(cause instanceof Exception)) {
                        cause = new RuntimeException(cause);
                    }
                    MailErrInfo errInfo = new MailErrInfo();
                    errInfo.setAccount(this.accountName);
                    errInfo.setCmId(mailResult.getCmId());
                    errInfo.setCause(cause.getMessage());
                    mailErrLog.info(JSON.toJSONString(errInfo));
                    mailFailedCount++;
                    // compareAndSet from null keeps only the first failure cause and ignores later
                    // ones.
                    failedCauseRef.compareAndSet(null, (Exception) cause);
                } else {
                    result.setMailMigratedCount(result.getMailMigratedCount() + 1);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("migrate mail success: mail_id={}, cm_mid={}", mailResult.getHmailMailId(), mailResult.getCmMid());
                    }
                    if (resultLog.isTraceEnabled()) {
                        resultLog.trace("ac={},migratemail success, mail_id={}, cm_mid={}", accountName, mailResult.getHmailMailId(), mailResult.getCmMid());
                    }
                }

                // Forced failure for tests only. With migrateMailLimit at 100, or negative and
                // replaced by 100, nextInt(100) equals 1 for about one finished task in a hundred.
                // It sets only the failure reference, not the counts.
                if (this.isForTest() && migrateMailRandomFail) {
                    int seed = migrateMailLimit < 0 ? 100 : migrateMailLimit;
                    if (RANDOM.nextInt(seed) == 1) {
                        Exception cause = new RuntimeException("force migrate mail to fail.");
                        failedCauseRef.compareAndSet(null, cause);
                    }
                }

            } else {
                // The method breaks only when the head is unfinished and enough tasks have already
                // been removed.
                if (finishedCount >= leastFinishedCount)
                    break;
                // The finish flag is read again while holding the monitor, and the wait is capped
                // at 2000 ms, so a missed notification costs at most one timeout before the loop
                // checks again.
                synchronized (mailMigrateFinishedNotifier) {
                    if ( ! firstTask.isFinished() ) {
                        mailMigrateFinishedNotifier.wait(2000); // wait max 2000 ms to check task done
                        LOG.trace("waiting task finish, maimap={}", firstTask.getMailMap());
                    }
                }
            }
        }
        return lastReceivedTime;
    }

    /**
     * Shared static generator, used only for the forced test failures.
     */
    private static final Random RANDOM = new Random();

    @Override
    protected void doMigrate(AccountMigrateResult result)
            throws Exception {
        LOG.trace("doMigrate:{}",((endExecuteTime != null) && (endExecuteTime < System.currentTimeMillis())));
        try {
            // Once the deadline has passed, nothing else runs. The exception carries both times
            // and is caught and logged below.
            if (( endExecuteTime != null) && ( endExecuteTime < System.currentTimeMillis())) {
                throw new RuntimeException("account migrate terminate before do. end_execute_time=" + "[" + new Date(endExecuteTime)+"]" + ", current_time=" + "[" + new Date() + "]");
            }
            LOG.info("hmaildomain:{}, account: {}", hmailDomain, hmailAccountName);
            this.loginWithoutAuth();

            LOG.info("{}", apiOperator.getUid());

            HMailMboxRpcService hMailMboxRpcService = new HMailMboxRpcService();

            // A set, so a message id found by several keywords is written only once.
            Set<String> mids = new HashSet<String>();
            for (String keyword : keywords) {
                // A null result is logged as zero matches for that keyword.
                List<String> list = hMailMboxRpcService.searchMessages(apiOperator,keyword);
                if (list != null) {
                    LOG.info("searchMessages for keyword : {}  {}", keyword, list.size());
                    for (String info : list) {
                        mids.add(info);
                    }
                } else {
                    LOG.info("searchMessages for keyword : {}  0", keyword);
                }
            }
            // Written in the process's working directory and truncated on each run. Lines follow
            // HashSet iteration order, not search order.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("mids." + hmailAccountName), "UTF-8"));
            try {
                for (String mid : mids) {
                    bw.write(mid);
                    bw.write("\n");
                }
            } finally {
                // Closing in finally flushes the buffer and releases the file even if a write
                // throws.
                bw.close();
            }
        } catch (Exception e) {
            LOG.error("", e);
            ERROR_LOG.info("", e);
            // Logs only: when the result's migrated-mail count differs from the number of
            // keywords, the total, completed and remaining figures are written.
            if (result.getMailMigratedCount() != keywords.size()) {
                LOG.info("migrate not completed , account={}, total={}, completed={},{}", hmailAccountName, keywords.size(), result.getMailMigratedCount(), keywords.size() - result.getMailMigratedCount());
            }
            // Logs a warning only, when scheduled and migrated task counts differ. The result
            // itself is not changed.
            if (result.getScheduledTaskCount() != result.getMigratedScheduledTaskCount()) {
                LOG.warn("scheduled task count != migrated count, need check: scheduled_count={}, migrated_count={}, account={}",
                        result.getScheduledTaskCount(), result.getMigratedScheduledTaskCount(), accountName);
            }
        }
    }
}
