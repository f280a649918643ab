package com.netease.hmail.server.migrate.search.cm;

import cn.coremail.wmsvr.ExecutionContext;
import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.SieveField;
import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.FlagUpdateRegister;
import com.netease.hmail.dao.OrganizationService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.AccountAssistAttrSet;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.Cos;
import com.netease.hmail.dao.account.CosServiceImpl;
import com.netease.hmail.dao.account.enums.AccountStatus;
import com.netease.hmail.dao.account.enums.OverrideParam;
import com.netease.hmail.dao.contacts.PersonalContactServiceImpl;
import com.netease.hmail.dao.mailbox.AntiSpamFolderMap;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailSettings;
import com.netease.hmail.dao.mailbox.Mailbox;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.tag.TagServiceImpl;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMAbstractRequest;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMDefaultResponse;
import com.netease.hmail.server.migrate.cm.CMGetUserAttrsRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserAttrsResponse;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.CMUserLoginRequest;
import com.netease.hmail.server.migrate.cm.MoveAccountStartResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;
import com.netease.hmail.server.migrate.utils.ApiUtil;
import com.netease.hmail.server.utils.ym.YmAccountDigest;
import com.tebie.cmapp.wmsvr.WmsvrFactory;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Moves one account's settings from the CM side into hmail. It logs in on the CM side without a
 * real password and then copies user attributes and options.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {

    private Long cosId;
    private String hmailAccountName;
    private String hmailDomain;

    protected final String cmAccountName;
    protected final String currentCmDomain;

    private Long cmDomainID;

    Map<Long, Folder> cmFid2hmFolder = new HashMap<>();
    CMApiFuncCaller apiCaller;

    final CMServiceProvider cmProvider;

    protected final YmAccountDigest digest;

    long earliestDeliveryHistoryTime = Long.MAX_VALUE;
    final Map<String, List<Pair<CMDataDeliveryHistory, Long>>> cmMid2History = new ConcurrentHashMap<>();
    final List<Pair<CMDataDeliveryHistory, Long>> historyList = new ArrayList<>();

    private final AccountServiceImpl accountSrv;
    final MailboxServiceImpl mbSrv;
    private final PersonalContactServiceImpl ctSrv;
    private final TagServiceImpl tagSrv;
    private final CosServiceImpl cosSrv;
    private final OrganizationService orgSrv;

    private final ApiUtil apiUtil;

    private static Random rd = new Random(System.currentTimeMillis());

    private ExecutorService mailMigrateExecService;

    private Long endExecuteTime = null;

    private boolean forceDisabled = false;

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

    private String secFolderPassword = null;

    private int migrateMailLimit = Integer.MAX_VALUE;

    private static final int MAIL_FAILED_LIMIT = 5;
    private int mailFailedCount = 0;
    private boolean isConverted = false;

    private List<String> keywords = new ArrayList<String>();

    private static String cmapi_host;
    private static String cmapi_port;
    private MoveAccountStartResponse moveAccountStartResponse;

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public boolean isConverted() {
        return isConverted;
    }

    public void setConverted(boolean isConverted) {
        this.isConverted = isConverted;
    }

    private boolean mailSysHasNotConverted() {
        return !isConverted();
    }

    private AccountStatus cmAccountStatus = null;

    public void setMigrateMailLimit(int migrateMailLimit) {
        this.migrateMailLimit = migrateMailLimit;
    }

    private boolean forTest = false;
    private static boolean needToCheckSubsets;

    public boolean isForTest() {
        return forTest;
    }

    public void setForTest(boolean forTest) {
        this.forTest = forTest;
    }

    private boolean skipMails = false;

    public boolean isSkipMails() {
        return skipMails;
    }

    public void setSkipMails(boolean skipMails) {
        this.skipMails = skipMails;
    }

    private boolean migrateMailRandomFail = false;
    private static final Set<String> userInfoAttr;
    private static final Set<String> webmailAttr;
    private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE;
    public static Map<String, SieveField> str2Field;
    public static Map<String, Rule.Operator> str2Operator;
    private static final int MAIL_MIGRATE_CONCURRENCY_LIMIT = 4;

    public boolean isMigrateMailRandomFail() {
        return migrateMailRandomFail;
    }

    public void setMigrateMailRandomFail(boolean migrateMailRandomFail) {
        this.migrateMailRandomFail = migrateMailRandomFail;
    }

    public AccountMigrateWorker(YmAccountDigest digest, Long cosId, boolean cmLocked, CMServiceProvider provider) {
        super(digest.getAccountName() + "@" + digest.getDomainName());
        this.digest = digest;
        this.cosId = cosId;

        if (provider == null) {
            throw new NullPointerException("cmProvider is null");
        }
        cmProvider = provider;

        hmailAccountName = accountName;
        // With cmLocked, cmAccountName is accountName plus ".hmail" and the CM domain gets the
        // same suffix. Otherwise the CM domain is null and the name is unchanged.
        if (cmLocked) {
            this.currentCmDomain = digest.getDomainName() + ".hmail";
            this.cmAccountName = accountName + ".hmail";
        } else {
            this.currentCmDomain = null;
            this.cmAccountName = accountName;
        }

        this.accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
        this.mbSrv = (MailboxServiceImpl) ServiceFactory.getMailboxService();
        this.ctSrv = (PersonalContactServiceImpl) ServiceFactory.getPersonalContactService();
        this.tagSrv = (TagServiceImpl) (Object) ServiceFactory.getTagService();
        this.cosSrv = (CosServiceImpl) ServiceFactory.getCosService();
        this.orgSrv = ServiceFactory.getOrganizationService();

        // cmapi_port must hold a decimal number before any worker is built, or parseInt throws and
        // construction fails.
        apiUtil = new ApiUtil(cmapi_host, Integer.parseInt(cmapi_port), false);

    }

    /**
     * This form has no digest and takes endExecuteTime from SysConfig. The hmail name uses
     * hmailDomain, while the CM name keeps currentDomain.
     */
    public AccountMigrateWorker(String acName, CMServiceProvider provider, String currentDomain, String hmailDomain) {
        super(acName + "@" + currentDomain);
        if (provider == null) {
            throw new NullPointerException("cmProvider is null");
        }
        this.cmProvider = provider;

        this.hmailAccountName = acName + "@" + hmailDomain;
        this.currentCmDomain = currentDomain;
        this.cmAccountName = accountName;

        this.hmailDomain = hmailDomain;

        endExecuteTime = SysConfig.getEndExecuteTime();

        this.accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
        this.mbSrv = (MailboxServiceImpl) ServiceFactory.getMailboxService();
        this.ctSrv = (PersonalContactServiceImpl) ServiceFactory.getPersonalContactService();
        this.tagSrv = (TagServiceImpl) (Object) ServiceFactory.getTagService();
        this.cosSrv = (CosServiceImpl) ServiceFactory.getCosService();
        this.orgSrv = ServiceFactory.getOrganizationService();
        this.digest = null;
        apiUtil = new ApiUtil(cmapi_host, Integer.parseInt(cmapi_port), false);
    }

    public Long getCosId() {
        return cosId;
    }

    public String getHmailAccountName() {
        return hmailAccountName;
    }

    public void setHmailAccountName(String hmailAccountName) {
        this.hmailAccountName = hmailAccountName;
    }

    public Long getCmDomainID() {
        return cmDomainID;
    }

    public void setCmDomainID(Long cmdomainID) {
        this.cmDomainID = cmdomainID;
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

    protected void loginWithoutAuth() throws Exception {
        try {
            apiCaller = doCoremailLogin(cmAccountName);
        } catch (IOException ex) {
            // Only the exact result code FA_USER_SUSPENDED gets one retry, and every other failure
            // propagates. forceDisabled is set only after the second login succeeds.
            if (!ex.getMessage().equals("FA_USER_SUSPENDED")) {
                throw ex;
            }
            apiCaller = doCoremailLogin(cmAccountName);
            forceDisabled = true;
        }
    }

    
    private CMApiFuncCaller doCoremailLogin(String cmUid) throws Exception, IOException {
        MockHttpServletRequest request = new MockHttpServletRequest();
        try {
            request.setParameter("uid", cmUid);
            CMUserLoginRequest login = new CMUserLoginRequest();
            login.setPassword("fake pwd");
            login.setForceIPCheck(false); // IP check pass
            login.setForceCookieCheck(false);
            login.setReturnMainURL(false);
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("authenticatedUid", cmUid);
            // initContext must run before getCurrentContext. The finally block releases the
            // context whether the login succeeds or fails.
            cmProvider.initContext(null, null, request, null);
            ExecutionContext context = WmsvrFactory.getCurrentContext();

            // The password is a placeholder, and the uid goes in as authenticatedUid in the
            // properties map. Any result code other than S_OK (compared case-insensitively) is
            // thrown as the IOException message, which loginWithoutAuth matches.
            context.callFunc(login.getFuncName(), login.toApiParam(), properties);
            String code = context.getResultCode();
            if (!"S_OK".equalsIgnoreCase(code)) {
                throw new IOException(code);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> varMap = (Map<String, Object>) context.getResultVar();
            String sid = (String) varMap.get("sid");

            return new CMApiFuncCaller(sid, cmProvider);
        } finally {
            CMServiceProvider.releaseContext();
        }
    }

    
    protected void logout() {
        try {
            // Without a login there is nothing to end. All errors are swallowed and logged at
            // trace level, so logout never throws.
            if (apiCaller == null) {
                return;
            }
            CMAbstractRequest request = new CMAbstractRequest() {
                @Override
                public String getFuncName() {
                    return "user:logout";
                }
            };

            CMDefaultResponse response = new CMDefaultResponse();
            apiCaller.callFunc(request, response);
        } catch (Throwable th) {
            LOG.trace("logout failed: account={}", accountName);
        }
    }

    
    /**
     * Copies CM attributes into hmail in a fixed order: subsets, user info into mail settings,
     * webmail options, conversation and anti-spam folders, then forwarding, anti-spam, filters,
     * other options, signatures and antivirus. apiCaller must already be set by a login.
     */
    private void doMigrateUserAttrsAndOptions() throws Exception {
        LOG.trace("account id:{}, main account id: {}", account.getId(), account.getMainAccountId());

        Map<String, String> map = apiUtil.getUserAttr(accountName, "cos_subsets");
        String subsetsStr = map.get("cos_subsets");
        LOG.debug("account name: {}, cos_subset: {}", accountName, subsetsStr);
        // The subset check runs before any setting is written. An unknown id therefore stops the
        // migration with nothing copied, apart from an override already written for an id 40
        // earlier in the list.
        if ((subsetsStr != null) && needToCheckSubsets) {
            checkSubsets(subsetsStr);
        }

        map = apiUtil.getUserAttr(accountName, "autorepmode");
        LOG.debug("auto reply mode:{}", map.get("autorepmode"));

        CMGetUserAttrsRequest request = new CMGetUserAttrsRequest();
        for (String attr : userInfoAttr) {
            request.addAttr(attr);
        }
        CMGetUserAttrsResponse response = new CMGetUserAttrsResponse();
        apiCaller.callFunc(request, response);
        Map<String, Object> attrs = response.getRawAttrMap();
        // A missing attribute map becomes an empty one so the lookups below never hit null.
        if (attrs == null) {
            attrs = new HashMap<>();
        }

        LOG.debug("updateMailSettings: attrs = {}", attrs);
        mbSrv.updateMailSettings(account.getMainAccountId(), attrs);
        MailSettings settings = mbSrv.getMailSettings(account.getMainAccountId());
        LOG.trace("home phoneis : {}", settings.getHome_phone());

        request = new CMGetUserAttrsRequest();
        for (String attr : webmailAttr) {
            request.addAttr(attr);
        }
        response = new CMGetUserAttrsResponse();
        apiCaller.callFunc(request, response);
        attrs = response.getRawAttrMap();
        if (attrs == null) {
            attrs = new HashMap<>();
        }

        // The default of 1 is put in before the null-stripping loop, so it survives and reaches
        // updateWebmailOptions.
        if (attrs.get("afterdel") == null) {
            LOG.trace("can not read WEBMAIL_AFTERDEL: account={}", accountName);
            attrs.put("afterdel", 1);
        }

        // 移除值为空的属性
        Iterator<Map.Entry<String, Object>> attrIter = attrs.entrySet().iterator();
        // Removing through the iterator avoids ConcurrentModificationException. Null values are
        // dropped so they are not passed on as settings.
        while (attrIter.hasNext()) {
            Map.Entry<String, Object> entry = attrIter.next();
            if (entry.getValue() == null) {
                attrIter.remove();
            }
        }

        LOG.debug("updateWebmailOptions: attrs = {}", attrs);
        mbSrv.updateWebmailOptions(account.getMainAccountId(), attrs);

        // 电子邮件会话
        Object optObj = attrs.get("ntes_option");
        if (optObj != null) {
            AntiSpamFolderMap asFolderMap = null;
            String deliver = optObj.toString();
            boolean openConversation = false;
            // The 11th character controls conversation view, and anything other than '0' turns it
            // on. A string shorter than 11 characters leaves conversation off. A string shorter
            // than 13 leaves the folder map null.
            if (deliver.length() >= 11) {
                openConversation = (deliver.charAt(10) != '0');
            }

            if (deliver.length() >= 13) {
                asFolderMap = new AntiSpamFolderMap();
                // Only the 13th character is read, and it must be a decimal digit or parseInt
                // throws. Masking with 7 keeps the low three bits, so 8 becomes 0 and 9 becomes 1.
                int i = Integer.parseInt(String.valueOf(deliver.charAt(12))) & 7;
                // The low three bits of the digit act as flags: 1 is SUBSCRIBE, 2 is ADVERTISEMENT
                // and 4 is SPAM. Cases 6, 7 and 5 have no break on purpose. Each adds its own type
                // and then falls into case 2, 3 or 4. For example, 7 sets SPAM and then
                // ADVERTISEMENT and SUBSCRIBE. A break after any of those three cases would drop
                // types.
                switch (i) {
                    case 1: {
                        asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SUBSCRIBE, 1);
                        break;
                    }
                    case 6: {
                        asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SPAM, 1);
                    }
                    case 2: {
                        asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.ADVERTISEMENT, 1);
                        break;
                    }
                    case 7: {
                        asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SPAM, 1);
                    }
                    case 3: {
                        asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.ADVERTISEMENT, 1);
                        asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SUBSCRIBE, 1);
                        break;
                    }
                    case 5: {
                        asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SUBSCRIBE, 1);
                    }
                    case 4: {
                        asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SPAM, 1);
                        break;
                    }
                    // A value of 0 (digit 0 or 8) leaves no folder map, so createAntiSpamMetaData
                    // receives null.
                    default:
                        asFolderMap = null;
                        break;
                }
            }

            Mailbox mb = mbSrv.getMailbox(account.getMainAccountId());
            String antiSpamMetaData = Mailbox.createAntiSpamMetaData(mb.getAntiSpamLevel(), mb.getAntiSpamDispose(),
                    asFolderMap);
            FlagUpdateRegister flagRegister = null;
            // Mark 13 is added only when conversation view is on. Otherwise the register stays
            // null and only the anti-spam metadata is passed.
            if (openConversation) {
                flagRegister = new FlagUpdateRegister();
                flagRegister.addMark(13);
            }
            mbSrv.updateFlagsAndAntiMetaData(mb.getMailboxId(), flagRegister, antiSpamMetaData, null);
            if (openConversation) {
                LOG.debug("mailbox open mail-conversation: mbox-id={}", mb.getMailboxId());
            } else {
                LOG.debug("mailbox close mail-conversation: mbox-id={}", mb.getMailboxId());
            }
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("WEBMAIL_NTES_OPTION is null");
            }
        }

        request = new CMGetUserAttrsRequest();
        request.addAttr("forwarddes");
        request.addAttr("forwardactive");
        request.addAttr("keeplocal");
        request.addAttr("refuselist");
        request.addAttr("safelist");
        request.addAttr("autorepmode");
        request.addAttr("junkfilter");
        request.addAttr("keepspamdays");
        request.addAttr("junkpic");
        request.addAttr("autoreptext");
        request.addAttr("pref_pop_agent_accounts");
        request.addAttr("pop_limit_day");
        request.addAttr("email");
        request.addAttr("primary_email");
        request.addAttr("dn_email");
        request.addAttr("user_creation_date");
        request.addAttr("@ou");
        request.addAttr("pref_quota");
        request.addAttr("perm_recall_mail");
        request.addAttr("perm_mail_fulltext_search");

        response = new CMGetUserAttrsResponse();
        apiCaller.callFunc(request, response);
        attrs = response.getRawAttrMap();
        if (attrs == null) {
            attrs = new HashMap<String, Object>();
        }

        // 处理自动回复
        if (SysConfig.isMailFilterEnbled()) {
            doMigrateAutoReply(attrs);
        }

        Object obj = attrs.get("forwardactive");
        if (obj != null) {
            // forwardactive must be a Number. A value of 1 enables forwarding to forwarddes,
            // keeping local copies per keeplocal (0 when absent). Any other value disables
            // forwarding, and an absent attribute leaves forwarding untouched.
            if (((Number) obj).intValue() == 1) {
                String forwardDes = (String) attrs.get("forwarddes");
                Number keepLocal = (Number) attrs.get("keeplocal");
                if (keepLocal == null) {
                    keepLocal = 0;
                }
                setAutoForward(account.getMainAccountId(), 1, forwardDes, keepLocal.intValue());
            } else {
                setAutoForward(account.getMainAccountId(), 0, null, 0);
            }
        }

        // 处理反垃圾邮件
        doMigrateAntispamOptions(attrs);

        if (SysConfig.isMailFilterEnbled()) {
            // 邮件过滤器
            doMigrateMailRule(attrs);

        }
        doMigrateOthers(attrs);

        doMigrateSignatures();

        doMigrateAntivirusOptions();
    }

    
    private void doMigrateOthers(Map<String, Object> attrs) throws Exception {
        // 处理POP3每日取信限制
        Object obj = attrs.get("pop_limit_day");
        if (obj != null) {
            LOG.debug("account name: {}, pop limit day: {}", accountName, obj);
            Map<String, Object> map = new HashMap<>();
            // The option key uses a hyphen, unlike the underscore attribute name it comes from.
            map.put("pop-limit-day", obj);
            mbSrv.updateClientOptions(account.getMainAccountId(), map);
        }

        // 处理邮箱大小
        obj = attrs.get("pref_quota"); // "pref_quota":20 (单位为MB)
        if (obj != null) {
            LOG.debug("account name: {}, pref_quota: {} MB", accountName, obj);

            Cos cos = cosSrv.getCos(account.getCosId());
            // The long literal keeps the product in 64 bits, since 2048 MB is 2^31 bytes and would
            // overflow int. The attribute value must be an Integer. Example: 20 MB is 20,971,520
            // bytes, and with a cos limit of 10,485,760 bytes the extra is 10,485,760.
            long extraMailboxSize = 1048576L * ((Integer) obj).intValue() - cos.getMailBoxSizeLimit();

            LOG.debug("cos mailbox size limit: {}, set extraMailboxSize to: {} byte", cos.getMailBoxSizeLimit(),
                    extraMailboxSize);

            // Only a quota above the cos limit is written. An equal or smaller quota leaves the
            // account's extra size untouched.
            if (extraMailboxSize > 0) {
                AccountAssistAttrSet attrSet = new AccountAssistAttrSet();
                attrSet.setExtraMailboxSizeLimit(extraMailboxSize);
                orgSrv.updateAccountAssistAttribute(account.getMainAccountId(), attrSet);
            }
        }

        // 忽略 email, dn-email, Create-time, OU, primary-email, 不处理
        obj = attrs.get("email");
        obj = attrs.get("primary_email");
        obj = attrs.get("dn_email");
        obj = attrs.get("user_creation_date");
        obj = attrs.get("@ou");

        obj = attrs.get("perm_recall_mail");
        obj = attrs.get("perm_mail_fulltext_search");

    }

    private void checkSubsets(String subsetsStr) throws Exception {
        if (StringUtils.isEmpty(subsetsStr)) {
            LOG.info("accountId {}, no cos set .", account.getMainAccountId());
            return;
        }
        // Ids are compared exactly, and surrounding spaces are not trimmed. Any id not listed
        // below throws and aborts the account.
        String[] arr = subsetsStr.split(",");
        FlagUpdateRegister flagRegister = new FlagUpdateRegister();
        boolean updateFlag = false;
        for (String id : arr) {
            if ("17".equals(id)) { // limit_snd
                LOG.info("accountId {}, cos set {}: limit_snd.", account.getMainAccountId(), id);
                flagRegister.addMark(8);
                updateFlag = true;
            } else if ("18".equals(id)) { // limit_rcv
                LOG.info("accountId {}, cos set {}: limit_rcv.", account.getMainAccountId(), id);
                flagRegister.addMark(7);
                updateFlag = true;
            } else if ("19".equals(id)) { // limit_rs
                LOG.info("accountId {}, cos set {}: limit_rs.", account.getMainAccountId(), id);
                flagRegister.addMark(8);
                flagRegister.addMark(7);
                updateFlag = true;
            } else if ("33".equals(id)) {
                continue;
            } else if ("36".equals(id)) { // norecall
                LOG.warn("cos set : norecall,  this setting is a domain attribute, accountId {}",
                        account.getMainAccountId());
                continue;
            } else if ("39".equals(id)) { // del_delay
                LOG.info("accountId {}, cos set: {}, del_delay is already supported in hmail.",
                        account.getMainAccountId(), id);
                continue;
            } else if ("28".equals(id) || "30".equals(id) || "38".equals(id) || "37".equals(id)) {
                LOG.info("accountId {}, cos set: {}, ignore it.", account.getMainAccountId(), id);
                continue;
            } else if ("40".equals(id)) {
                LOG.info("accountId {}, unkonown cos set: {}", account.getMainAccountId(), id);
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put(OverrideParam.PARAM_AS_RESTRICT_LEVEL.getName(), 1);
                accountSrv.updateOverrideParams(account.getMainAccountId(), paramsMap);
                continue;
            } else {
                LOG.warn("accountId {}, unkonown cos set: {}", account.getMainAccountId(), id);
                throw new Exception("accountId " + account.getMainAccountId() + " unkonown cos set: " + id);
            }
        }
        if (updateFlag) {
            mbSrv.updateFlagsAndAntiMetaData(account.getMainAccountId(), flagRegister, null, null);
        }
    }

}
