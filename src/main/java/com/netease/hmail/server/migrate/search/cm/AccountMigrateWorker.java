package com.netease.hmail.server.migrate.search.cm;

import cn.coremail.wmsvr.ExecutionContext;
import com.netease.hmail.checkserver.archive.MessageHelper;
import com.netease.hmail.common.filter.Condition;
import com.netease.hmail.common.filter.HMailRulerManager;
import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.Rules;
import com.netease.hmail.common.filter.SieveField;
import com.netease.hmail.common.filter.action.AutoReplyMailAction;
import com.netease.hmail.common.filter.action.DiscardMailAction;
import com.netease.hmail.common.filter.action.FileIntoMailAction;
import com.netease.hmail.common.filter.action.MailAction;
import com.netease.hmail.common.filter.action.RedirectMailAction;
import com.netease.hmail.common.filter.action.RejectMailAction;
import com.netease.hmail.common.filter.action.SetFlagAction;
import com.netease.hmail.common.filter.action.SetLabelAction;
import com.netease.hmail.common.filter.action.SetMailPriorityAction;
import com.netease.hmail.common.json.JSONUtils;
import com.netease.hmail.common.parser.IMimeSplitter;
import com.netease.hmail.common.parser.MessageDescriptor;
import com.netease.hmail.common.parser.MimeParserFactory;
import com.netease.hmail.common.parser.io.IMessageIOHandler;
import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.common.utils.PasswordChiperUtil;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.FlagUpdateRegister;
import com.netease.hmail.dao.MailDeliveryStatusService;
import com.netease.hmail.dao.MailboxService;
import com.netease.hmail.dao.OrganizationService;
import com.netease.hmail.dao.ScheduledTaskService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.AccountAssistAttrSet;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.Cos;
import com.netease.hmail.dao.account.CosServiceImpl;
import com.netease.hmail.dao.account.MailRule;
import com.netease.hmail.dao.account.Signature;
import com.netease.hmail.dao.account.enums.AccountStatus;
import com.netease.hmail.dao.account.enums.AgentAccountMetaSubData;
import com.netease.hmail.dao.account.enums.AgentAccountType;
import com.netease.hmail.dao.account.enums.OverrideParam;
import com.netease.hmail.dao.agent.AgentAccount;
import com.netease.hmail.dao.agent.AgentAccountFlags;
import com.netease.hmail.dao.agent.AgentMail;
import com.netease.hmail.dao.agent.AgentMailFlags;
import com.netease.hmail.dao.agent.AgentMailRecord;
import com.netease.hmail.dao.agent.AgentServiceImpl;
import com.netease.hmail.dao.archive.ArchiveAccountRecord;
import com.netease.hmail.dao.contacts.PersonalContactServiceImpl;
import com.netease.hmail.dao.contacts.PersonalGroup;
import com.netease.hmail.dao.contacts.PersonalSystemGroup;
import com.netease.hmail.dao.mailbox.AntiSpamFolderMap;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailFlags;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailSettings;
import com.netease.hmail.dao.mailbox.Mailbox;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.ScheduledTask;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.accessory.MailDelHistoryRecord;
import com.netease.hmail.dao.mailbox.accessory.MailDeliveryStatus;
import com.netease.hmail.dao.mailbox.enums.AntiSpamDispose;
import com.netease.hmail.dao.mailbox.enums.AntiSpamLevel;
import com.netease.hmail.dao.mailbox.enums.DeliveryMailType;
import com.netease.hmail.dao.mailbox.enums.MailDelRecordType;
import com.netease.hmail.dao.mailbox.enums.MetaSubData;
import com.netease.hmail.dao.mailbox.enums.PicturesSafeLevel;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailHelper;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.mailbox.mail.Pop3Mail;
import com.netease.hmail.dao.mailbox.mail.StoredIOHandler;
import com.netease.hmail.dao.tag.Tag;
import com.netease.hmail.dao.tag.TagAssistAttrSet;
import com.netease.hmail.dao.tag.TagServiceImpl;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.ConflictUserFolder;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMAbstractRequest;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMAuthenticateRequest;
import com.netease.hmail.server.migrate.cm.CMAuthenticateResponse;
import com.netease.hmail.server.migrate.cm.CMCancelScheduledMsgRequest;
import com.netease.hmail.server.migrate.cm.CMCancelScheduledMsgResponse;
import com.netease.hmail.server.migrate.cm.CMDefaultResponse;
import com.netease.hmail.server.migrate.cm.CMGetAVOptionRequest;
import com.netease.hmail.server.migrate.cm.CMGetAVOptionResponse;
import com.netease.hmail.server.migrate.cm.CMGetAllContactsRequest;
import com.netease.hmail.server.migrate.cm.CMGetAllContactsResponse;
import com.netease.hmail.server.migrate.cm.CMGetAllFoldersRequest;
import com.netease.hmail.server.migrate.cm.CMGetAllGroupResponse;
import com.netease.hmail.server.migrate.cm.CMGetAllGroupsRequest;
import com.netease.hmail.server.migrate.cm.CMGetFoldersResponse;
import com.netease.hmail.server.migrate.cm.CMGetMailRulesRequest;
import com.netease.hmail.server.migrate.cm.CMGetMailRulesResponse;
import com.netease.hmail.server.migrate.cm.CMGetMsgDataRequest;
import com.netease.hmail.server.migrate.cm.CMGetMsgInfoRequest;
import com.netease.hmail.server.migrate.cm.CMGetPOPAccountsRequest;
import com.netease.hmail.server.migrate.cm.CMGetPOPAccountsResponse;
import com.netease.hmail.server.migrate.cm.CMGetUserAttrsRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserAttrsResponse;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesResponse;
import com.netease.hmail.server.migrate.cm.CMListDeletedMessagesRequest;
import com.netease.hmail.server.migrate.cm.CMListDeletedMessagesResponse;
import com.netease.hmail.server.migrate.cm.CMListDeliveryHistoryRequest;
import com.netease.hmail.server.migrate.cm.CMListDeliveryHistoryResponse;
import com.netease.hmail.server.migrate.cm.CMListMessageRequest;
import com.netease.hmail.server.migrate.cm.CMListMessageResponse;
import com.netease.hmail.server.migrate.cm.CMListTagsRequest;
import com.netease.hmail.server.migrate.cm.CMListTagsResponse;
import com.netease.hmail.server.migrate.cm.CMPopAccountExReader;
import com.netease.hmail.server.migrate.cm.CMPopPasswordDecoder;
import com.netease.hmail.server.migrate.cm.CMSearchScheduledMsgRequest;
import com.netease.hmail.server.migrate.cm.CMSearchScheduledMsgResponse;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.CMSimpleRestoreDraftRequest;
import com.netease.hmail.server.migrate.cm.CMSimpleRestoreDraftResponse;
import com.netease.hmail.server.migrate.cm.CMUserLoginRequest;
import com.netease.hmail.server.migrate.cm.GetDeleteMailLogsRequest;
import com.netease.hmail.server.migrate.cm.GetDeleteMailLogsResponse;
import com.netease.hmail.server.migrate.cm.GetUnDeleteMailLogsRequest;
import com.netease.hmail.server.migrate.cm.GetUnDeleteMailLogsResponse;
import com.netease.hmail.server.migrate.cm.GetUserRecoverStatusRequest;
import com.netease.hmail.server.migrate.cm.GetUserRecoverStatusResponse;
import com.netease.hmail.server.migrate.cm.MigrateArchiveRequest;
import com.netease.hmail.server.migrate.cm.MigrateArchiveResponse;
import com.netease.hmail.server.migrate.cm.MoveAccountEndRequest;
import com.netease.hmail.server.migrate.cm.MoveAccountEndResponse;
import com.netease.hmail.server.migrate.cm.MoveAccountStartRequest;
import com.netease.hmail.server.migrate.cm.MoveAccountStartResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataContact;
import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;
import com.netease.hmail.server.migrate.cm.data.CMDataFlag;
import com.netease.hmail.server.migrate.cm.data.CMDataFolderInfo;
import com.netease.hmail.server.migrate.cm.data.CMDataGroupInfo;
import com.netease.hmail.server.migrate.cm.data.CMDataPOPAccountInfo;
import com.netease.hmail.server.migrate.cm.data.CMDataRule;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleAccountCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleAction;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleDateCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleFromCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleNumCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataRuleStrCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataSignature;
import com.netease.hmail.server.migrate.cm.data.CMMessageTag;
import com.netease.hmail.server.migrate.utils.ApiUtil;
import com.netease.hmail.server.utils.ym.YmAccountDigest;
import com.netease.hmail.web.common.utils.MapUtils;
import com.netease.mail.archive.protocol.Message;
import com.tebie.cmapp.wmsvr.WmsvrFactory;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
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
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import tebie.applib.api.APIContext;
import tebie.applib.api.IClient;

/**
 * Moves one account's settings from the CM side into hmail. It logs in on the CM side without a
 * real password and then copies user attributes and options.
 * <p>
 * Migrates one CM account's agent accounts and sent-mail delivery history into hmail.
 * <p>
 * Account worker that logs in to the Coremail side without a password, runs a full-text search per
 * keyword and writes the union of matching mail ids to a per-account file.
 * <p>
 * Migrates one account through the CM API into hmail services. Instance fields hold state for that
 * one account. The static tables and the API host and port are shared by all workers.
 * <p>
 * Migrates one account's tags and per-mail attributes from the cm side into hmail, matching mails
 * by the original uid stored on each hmail mail summary.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {

    private Long cosId;

    private String hmailAccountName;

    private String hmailDomain;

    protected final String cmAccountName;

    protected final String currentCmDomain;

    private Long cmDomainID;

    /**
     * Maps a CM folder id to the local folder used by move rules. Key 1 is the fallback target.
     * <p>
     * Maps a CM folder id to its hmail folder, filled again on each folder migration.
     * <p>
	 * Maps a Coremail folder id to the local Folder; the removed-mail pass falls back to a dynamic
	 * folder id or to folder 1 when a key is absent.
     * <p>
	 * key:
	 Long: cmfid
	 value:
	 Folder: hmail folder
     * <p>
     * Keyed by cm folder id; a cm folder with no entry is either a dynamic folder or is left where
     * it is.
     */
    Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();

    CMApiFuncCaller apiCaller;

    final CMServiceProvider cmProvider;

    protected final YmAccountDigest digest;

    /**
     * Starts at Long.MAX_VALUE so the first kept history always replaces it. It stays at that
     * value if no kept history has a message id.
     */
    long earliestDeliveryHistoryTime = Long.MAX_VALUE;

    /**
     * Values are the same Pair objects held in historyList, so setting a pair's mail id through
     * this map is visible there too. Keys are CM message ids with any prefix up to the first ':'
     * removed.
     * <p>
	 * Keyed by CM mail id. Each value pairs a delivery history with a Long.
     */
    final Map<String, List<Pair<CMDataDeliveryHistory, Long>>> cmMid2History = new ConcurrentHashMap<String, List<Pair<CMDataDeliveryHistory, Long>>>();

	/**
	 * doMigrateDeliveryHistories declares a local of the same name, so this field is not used
	 * there.
	 */
    final List<Pair<CMDataDeliveryHistory, Long>> historyList = new ArrayList<Pair<CMDataDeliveryHistory, Long>>();

    private final AccountServiceImpl accountSrv;

    final MailboxServiceImpl mbSrv;

    private final PersonalContactServiceImpl ctSrv;

    private final TagServiceImpl tagSrv;

    private final CosServiceImpl cosSrv;

    private final OrganizationService orgSrv;

    private final ApiUtil apiUtil;

    private static Random rd = new Random(System.currentTimeMillis());

    private ExecutorService mailMigrateExecService;

	/* after special moment, no longer execute migrate */
    /**
     * Null means no deadline.
     */
    private Long endExecuteTime = null;

    private boolean forceDisabled = false;

    private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

    private String secFolderPassword = null;

    private int migrateMailLimit = Integer.MAX_VALUE;

    private static final int MAIL_FAILED_LIMIT = 5;

    private int mailFailedCount = 0;// mail migrate failed count, if failedCount >= 5, throw exception for re-migrate

    private boolean isConverted = false;

	/**
	 * Each entry is searched separately; with an empty list no search runs and the output file is
	 * still created, empty.
	 */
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

	/**
	 * Stays null until doMigrateAccountOptions sees a status. resetAccountStatus changes the
	 * account state only when it is non-null.
	 */
    private AccountStatus cmAccountStatus = null;

    public void setMigrateMailLimit(int migrateMailLimit) {
        this.migrateMailLimit = migrateMailLimit;
    }

    private boolean forTest = false;

	private static boolean needToCheckSubsets = true;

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

	/**
	 * 只要在coremail能读到，就认为是应该做的item
	 * 
	 */
	private static final Set<String> userInfoAttr = new HashSet<String>();

	private static final Set<String> webmailAttr = new HashSet<String>();

    /**
     * Maps a CM antivirus strategy string to its stored byte.
     * <p>
	 * A name not listed here makes get return null. Unboxing that null into a byte throws
	 * NullPointerException.
     */
	private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE = new HashMap<String, Byte>();

    /**
     * Source condition field name to Sieve field. Names not found here drop only their condition.
     */
	public static Map<String, SieveField> str2Field = new HashMap<String, SieveField>();

    /**
     * Source operator string to rule operator. Operators not found here drop the whole rule.
     */
	public static Map<String, Rule.Operator> str2Operator = new HashMap<String, Rule.Operator>();

    private static final int MAIL_MIGRATE_CONCURRENCY_LIMIT = 4;

    /**
     * Holds pending tasks in submission order, at most four at a time.
     */
    private final ArrayDeque<MailMigrateTask> mailMigrateQueue = new ArrayDeque<>(4);

    private final Object mailMigrateFinishedNotifier = new Object();

	private static final Random RANDOM = new Random();

	/**
	 * key = cm mid
	 * value = date
	 */
	final Map<String, Date> cmMid2ScheduledDate = new HashMap<String, Date>();

	static {
		// Runs once per class load. Any failure, such as a missing or unreadable file, is only
		// logged, and cmapi_host and cmapi_port stay null. A missing key also leaves its value
		// null.
		try {
			FileInputStream fis = new FileInputStream("conf/cmapi.properties");
			Properties properties = new Properties();
			properties.load(fis);
			cmapi_host = properties.getProperty("api.host");
			cmapi_port = properties.getProperty("api.port");
			fis.close();
			LOG.info("cmapi host: {}, port: {}", cmapi_host, cmapi_port);
		} catch (Exception exception) {
			LOG.error("{}", exception);
		}
	}

	static {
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
	}

	static {
		AV_ACIVE_2_DB_BYTE.put("clean", (byte) 0);
		AV_ACIVE_2_DB_BYTE.put("quarantine", (byte) 1);
		AV_ACIVE_2_DB_BYTE.put("delete", (byte) 2);
	}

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
		str2Field.put("receivedDate", SieveField.RECEIVEDATE);

		// Several keys share one Operator: "contains"/"excludes", "="/"!=", "lt"/"<", and
		// "startsWith"/"endsWith"/"match". The Operator alone therefore does not keep those
		// distinctions. "before" and "after" map to the inclusive LE and GE.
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
		str2Operator.put("before", Rule.Operator.LE);
		str2Operator.put("after", Rule.Operator.GE);
		str2Operator.put("match", Rule.Operator.MATCH);
	}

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
        // the hmail account the mail tasks and the redo job work on (null when the target lacks it)
        account = accountSrv.getAccount(hmailAccountName);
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


    private boolean setAutoForward(long mailboxId, int forwardActive, String forwardDes, int keeplocal)
            throws Exception {
        boolean isSuccess = false;
        MailboxService mbSrv = ServiceFactory.getMailboxService();
        try {
            Rules rules = null;
            Mailbox mb = mbSrv.getMailbox(mailboxId);

            Long ruleId = null;
            if (mb.getRuleId() != null) {
                ruleId = mb.getRuleId();
            }

            if (ruleId != null) {
                MailRule mr = ServiceFactory.getMailRuleService().getMailRule(ruleId, mailboxId);
                if (mr != null && StringUtils.isNotEmpty(mr.getSystemFilters())) {
                    rules = HMailRulerManager.getInstance().buildRulerFromString(mr.getSystemFilters());
                    // System filters hold both the forward rule (id -200) and the auto-reply rule
                    // (id -100). Only the old forward rule is removed, so the other system rules
                    // survive, and calling this again replaces the forward rule instead of adding
                    // a second one.
                    rules.removeRule(-200);
                }
            }

            if (rules == null) {
                rules = new Rules();
            }

            // When forwarding is off or has no destination, nothing is re-added, so the removal
            // above leaves the mailbox with no forward rule.
            if (forwardActive == 1 && StringUtils.isNotEmpty(forwardDes)) {
                Rule.RuleBuild rb = Rule.RuleBuild.newBuild("mb.forward", -200);
                rb.addCondition(Condition.ALWAYS_TRUE);
                rb.addAction(new RedirectMailAction(forwardDes, keeplocal != 0));
                rules.addRule(rb.build(true));
            }

            mbSrv.updateFilterRules(mailboxId, rules.toScript(), null);

        } catch (Exception ex) {
            LOG.trace("set auto forward error.", ex);
            throw ex;
        } finally {
            LOG.debug("setAutoForward status={}", isSuccess);
        }
        return true;
    }

    private boolean setAutoReply(long mailboxId, boolean enabled, String replyContent, List<Condition> conditions)
            throws Exception {
        MailboxService mbSrv = ServiceFactory.getMailboxService();
        try {
            Rules rules = null;
            Mailbox mb = mbSrv.getMailbox(mailboxId);
            Long ruleId = null;
            if (mb.getRuleId() != null) {
                ruleId = mb.getRuleId();
            }
            if (ruleId != null) {
                MailRule mr = ServiceFactory.getMailRuleService().getMailRule(ruleId, mailboxId);
                if (mr != null && StringUtils.isNotEmpty(mr.getSystemFilters())) {
                    rules = HMailRulerManager.getInstance().buildRulerFromString(mr.getSystemFilters());
                    // Removing id -100 first keeps a single auto-reply rule and leaves the forward
                    // rule (-200) and any other system rules in place.
                    rules.removeRule(-100);
                }
            }
            if (rules == null) {
                rules = new Rules();
            }
            if (replyContent == null) {
                replyContent = "";
            }
            Rule.RuleBuild rb = Rule.RuleBuild.newBuild("mb.reply", -100);
            // Only the first condition and its first operand are used. The operand must be in
            // yyyy-MM-dd form, which is the form convertCMRuleToHMRule writes for date conditions.
            // It is stored as epoch milliseconds for midnight in the default time zone. Any other
            // form throws ParseException, which aborts the whole update.
            if (conditions != null && !conditions.isEmpty()) {
                Condition condition = conditions.get(0);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                List<String> operand = condition.getOperand();
                if (operand != null && !operand.isEmpty()) {
                    Date date = dateFormatter.parse(operand.get(0));
                    rb.addCondition(
                            Condition.ConditionBuilder.newBuilder(condition.getField()).addOp(condition.getOp())
                                    .addOperand(new Long(date.getTime()).toString()).build());
                }
            }
            rb.addAction(new AutoReplyMailAction(replyContent));
            Rule autoReplyRule = rb.build(true);
            // A disabled rule is still stored, so the reply text is kept if the user turns it back
            // on.
            if (!enabled) {
                autoReplyRule.setDisable(true);
            }
            rules.addRule(autoReplyRule);

            mbSrv.updateFilterRules(mailboxId, rules.toScript(), null);
            return true;
        } catch (Exception ex) {
            LOG.error("set auto-reply error.", ex);
            throw ex;
        }
    }

    private void doMigrateAntivirusOptions() throws Exception {
        CMGetAVOptionRequest avRequest = new CMGetAVOptionRequest();
        CMGetAVOptionResponse avResponse = new CMGetAVOptionResponse();
        apiCaller.callFunc(avRequest, avResponse);
        // Bit 0x01 means notify the user and 0x02 means notify the sender. Both together give 3.
        byte antiVirusNoticeFlags = 0;
        if (avResponse.isNotifyUser()) {
            antiVirusNoticeFlags |= 0x01;
        }
        if (avResponse.isNotifySender()) {
            antiVirusNoticeFlags |= 0x02;
        }

        // Strategy strings are translated through AV_ACIVE_2_DB_BYTE. A string that is not in the
        // map passes null.
        mbSrv.modifyAntiVirusSetting(account.getMainAccountId(), avResponse.isActive(),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnSucceed()),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnFailed()),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnUndeterminded()), antiVirusNoticeFlags);
    }

    private void doMigrateMailRule(Map<String, Object> attrs) throws Exception {
        MailRule oldMr = null;
        Mailbox mb = mbSrv.getMailbox(account.getMainAccountId());
        if (mb.getRuleId() != null) {
            oldMr = ServiceFactory.getMailRuleService().getMailRule(mb.getRuleId(), mb.getMailboxId());
        }

        CMGetMailRulesRequest mrRequest = new CMGetMailRulesRequest();
        CMGetMailRulesResponse mrResponse = new CMGetMailRulesResponse();
        apiCaller.callFunc(mrRequest, mrResponse);

        MailRule mr = new MailRule(false);
        mr.setRelatedId(account.getMainAccountId());

        String blacks = (String) attrs.get("refuselist");
        if (blacks != null) {
            // Entries are split on commas without trimming, so "a, b" keeps the leading space on "
            // b".
            String[] addrs = blacks.split(",");
            mr.addBlackAddress(addrs);
        }
        String whites = (String) attrs.get("safelist");
        if (whites != null) {
            String[] addrs = whites.split(",");
            mr.addWhiteAddress(addrs);
        }
        // Rules that fail conversion (null) are skipped. With an empty rule list, no filter script
        // is set on the new MailRule.
        if (!mrResponse.getRuleList().isEmpty()) {
            Rules rulers = new Rules();
            for (CMDataRule cmRule : mrResponse.getRuleList()) {
                Rule rule = convertCMRuleToHMRule(cmRule, accountName, cmFid2hmFolder, currentCmDomain);
                if (rule != null) {
                    rulers.addRule(rule);
                }
            }
            mr.setFilterRules(rulers.toScript());
        }

        // The new MailRule replaces the old one. The system filters (forward and auto-reply) are
        // copied over so this step does not wipe what setAutoForward and setAutoReply wrote.
        if (oldMr != null) {
            mr.setSystemFilters(oldMr.getSystemFilters());
        }
        mbSrv.updateMailRule(mb.getMailboxId(), mr);
    }

    @SuppressWarnings("unchecked")
    private void doMigrateAutoReply(Map<String, Object> attrs) throws Exception {
        CMGetMailRulesRequest mrRequest = new CMGetMailRulesRequest();
        mrRequest.enableAutoReply();
        CMGetMailRulesResponse mrResponse = new CMGetMailRulesResponse();
        apiCaller.callFunc(mrRequest, mrResponse);

        // The loop always breaks after the first rule. If that rule has no AutoReplyMailAction as
        // its first action, nothing is migrated, and the attrs fallback below is not tried either.
        if (!mrResponse.getRuleList().isEmpty()) {
            // only the first auto-reply rule is migrated
            for (CMDataRule cmRule : mrResponse.getRuleList()) {
                Rule rule = convertCMRuleToHMRule(cmRule, accountName, cmFid2hmFolder, currentCmDomain);
                if (rule != null && rule.getAcitonList() != null && !rule.getAcitonList().isEmpty()) {
                    MailAction action = (MailAction) rule.getAcitonList().get(0);
                    if (action instanceof AutoReplyMailAction) {
                        AutoReplyMailAction replyMailAction = (AutoReplyMailAction) action;
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("AutoReplyMailAction:{}", replyMailAction.getReplyContent());
                        }
                        Cos cos = cosSrv.getCos(account.getCosId());
                        // When the class of service disallows auto-reply, the text is still
                        // migrated but the rule is stored disabled.
                        if (cos.isEnableAutoReply()) {
                            setAutoReply(account.getMainAccountId(), cmRule.isDisabled() ? false : true,
                                    replyMailAction.getReplyContent(), rule.getConditions());
                        } else {
                            setAutoReply(account.getMainAccountId(), false, replyMailAction.getReplyContent(),
                                    rule.getConditions());
                        }
                    }
                }
                break;
            }
        } else {
            LOG.info("get autoreply from old method,using attrs");
            Object obj = attrs.get("autorepmode");
            if (obj != null) {
                int autoRepMode = ((Number) obj).intValue();
                String autoRepText = (String) attrs.get("autoreptext");
                if (autoRepMode == 1) {
                    setAutoReply(account.getMainAccountId(), true, autoRepText, null);
                } else if (autoRepMode == 0) {
                    setAutoReply(account.getMainAccountId(), false, autoRepText, null);
                }
            }
        }
    }

    private void doMigrateAntispamOptions(Map<String, Object> attrs) throws DaoException {
        Object obj = attrs.get("junkfilter");
        // Absent keys default to 0, except keepspamdays, which defaults to -1 so an absent value
        // cannot match 7 or 0.
        int junkFilter = (obj == null ? 0 : ((Number) obj).intValue());
        obj = attrs.get("keepspamdays");
        int keepSpamDays = (obj == null ? -1 : ((Number) obj).intValue());
        obj = attrs.get("junkpic");
        int junkPic = (obj == null ? 0 : ((Number) obj).intValue());

        AntiSpamLevel spamLevel = AntiSpamLevel.DEFAULT;
        // junkfilter 0 maps to LOW only with a 7-day keep period, and to DEFAULT otherwise. Values
        // 1 and 2 map to MIDDLE and HIGH. Anything else stays DEFAULT.
        if (junkFilter == 0 && keepSpamDays == 7) {
            spamLevel = AntiSpamLevel.LOW;
        } else if (junkFilter == 0 && keepSpamDays != 7) {
            spamLevel = AntiSpamLevel.DEFAULT;
        } else if (junkFilter == 1) {
            spamLevel = AntiSpamLevel.MIDDLE;
        } else if (junkFilter == 2) {
            spamLevel = AntiSpamLevel.HIGH;
        }

        AntiSpamDispose spamDispose = AntiSpamDispose.RESERVE;
        // A keep period of 0 destroys spam whatever the level.
        if (keepSpamDays == 0) {
            spamDispose = AntiSpamDispose.DESTROY;
        }

        PicturesSafeLevel picLevel = PicturesSafeLevel.DISPLAY_ALL;
        // junkpic 1 hides pictures in spam and 2 hides all pictures. Other values show all.
        if (junkPic == 1) {
            picLevel = PicturesSafeLevel.DISABLE_SPAM;
        } else if (junkPic == 2) {
            picLevel = PicturesSafeLevel.DISABLE_ALL;
        }

        mbSrv.modifyAntiSpamSetting(account.getMainAccountId(), spamLevel, spamDispose, picLevel);
    }

    private void doMigrateSignatures() throws Exception, DaoException {
        CMGetUserSignaturesRequest usRequest = new CMGetUserSignaturesRequest();
        usRequest.setFilterHtml(false);
        CMGetUserSignaturesResponse usResponse = new CMGetUserSignaturesResponse();
        apiCaller.callFunc(usRequest, usResponse);

        // A null list returns before anything is deleted, so existing signatures stay. An empty
        // list still goes on to delete them all.
        if (usResponse.getSignList() == null) {
            return;
        }
        Integer defaultIndex = null;
        List<Signature> signList = new ArrayList<Signature>(usResponse.getSignList().size());
        for (CMDataSignature cmSign : usResponse.getSignList()) {
            Signature sign = new Signature();
            sign.setMailboxId(account.getMainAccountId());
            sign.setName(cmSign.getName());
            if (cmSign.isHtml()) {
                sign.setContent(cmSign.getContent());
            } else {
                // Plain-text signatures are wrapped in pre tags so their line breaks survive as
                // HTML.
                sign.setContent("<pre>" + StringEscapeUtils.escapeHtml4(cmSign.getContent()) + "</pre>");
            }
            // Only the first signature marked default is used.
            if (defaultIndex == null && cmSign.isDefault()) {
                defaultIndex = signList.size(); // 找到第一个默认签名
            }
            signList.add(sign);
        }
        // Existing signatures are removed before the new ones are created, so a rerun does not
        // duplicate them.
        accountSrv.destroyAllSignatures(account.getMainAccountId());
        if (signList != null && !signList.isEmpty()) {
            signList = accountSrv.createSignatureForMigrate(account.getMainAccountId(), signList);
            if (defaultIndex != null) {
                Map<String, Object> map = new HashMap<String, Object>();
                // The default is picked by its input position, so the returned list must keep the
                // input order.
                map.put("signatureId", signList.get(defaultIndex).getId());
                mbSrv.updateMailSettings(account.getMainAccountId(), map);
            }
        }
    }

    private static Rule convertCMRuleToHMRule(CMDataRule cmRule, String accountName,
            Map<Long, Folder> cmFid2hmFolder, String currentCmDomainName) throws IOException {
        // includes "@"
        String emailPostfix = currentCmDomainName == null ? null : ("@" + currentCmDomainName);
        String originDomain = null;

        // A domain ending in ".hmail" is mapped back to its base, e.g. "a.com.hmail" becomes
        // "a.com", so addresses under it are rewritten.
        if (currentCmDomainName != null && currentCmDomainName.endsWith(".hmail")) {
            originDomain = currentCmDomainName.substring(0, currentCmDomainName.length() - ".hmail".length());
        } else {
            originDomain = currentCmDomainName;
        }

        int id = cmRule.getId();
        String name = escapse(cmRule.getName());
        Rule.RuleBuild ruleBb = Rule.RuleBuild.newBuild(name, id).addDisable(cmRule.isDisabled())
                .addContinue(cmRule.isContinue());
        List<CMDataRuleCondition> conditions = cmRule.getCondList();
        if (conditions != null && conditions.size() > 0) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            for (CMDataRuleCondition cmCond : conditions) {
                SieveField field = str2Field.get(cmCond.getField());
                // An unmapped field drops only this condition, so the rule may end up matching
                // more mail than before.
                if (field == null) {
                    continue;
                }
                Rule.Operator op = str2Operator.get(cmCond.getOperator());
                if (op == null) {
                    // An unmapped operator drops the whole rule, not just this condition. Callers
                    // skip null results.
                    return null;
                }
                // Account conditions are always stored as IN, whatever operator the source used.
                // The negation flag below still applies.
                if (field == SieveField.ACCOUNTS) {
                    op = Rule.Operator.IN;
                }
                boolean isNot = false;
                // Negation is carried only by these two operator strings. The mapped operator
                // itself stays positive.
                if ("!=".equals(cmCond.getOperator()) || "excludes".equals(cmCond.getOperator())) {
                    isNot = true;
                }

                Condition retCond = Condition.ConditionBuilder.newBuilder(field).addOp(op).build();
                retCond.setNot(isNot);
                if (cmCond instanceof CMDataRuleFromCondition) {
                    CMDataRuleFromCondition fCond = (CMDataRuleFromCondition) cmCond;
                    retCond.setIgnoreCase(fCond.isIgnoreCase());
                    retCond.addOperand(esacpseOprand(fCond.getOperator(), fCond.getOperand()));
                } else if (cmCond instanceof CMDataRuleNumCondition) {
                    CMDataRuleNumCondition nCond = (CMDataRuleNumCondition) cmCond;
                    retCond.addOperand(nCond.getOperand().toString());
                } else if (cmCond instanceof CMDataRuleDateCondition) {
                    CMDataRuleDateCondition dCond = (CMDataRuleDateCondition) cmCond;
                    if (dCond.getOperand() != null) {
                        retCond.addOperand(dateFormatter.format(dCond.getOperand()));
                    }

                    if (dCond.getSecondOperand() != null) {
                        retCond.addOperand(dateFormatter.format(dCond.getSecondOperand()));
                    }
                } else if (cmCond instanceof CMDataRuleAccountCondition) {
                    CMDataRuleAccountCondition aCond = (CMDataRuleAccountCondition) cmCond;
                    List<String> accounts = aCond.getOperand();
                    // An account condition with no accounts is dropped, not added with no
                    // operands.
                    if (accounts == null || accounts.isEmpty()) {
                        continue;
                    }
                    for (String str : accounts) {
                        if (emailPostfix != null && str.length() > emailPostfix.length()) {
                            int toffset = str.length() - emailPostfix.length();
                            if (str.regionMatches(true, toffset, emailPostfix, 0, emailPostfix.length())) {
                                str = str.substring(0, toffset) + "@" + originDomain;
                            }
                        }
                        retCond.addOperand(str);
                    }
                } else if (cmCond instanceof CMDataRuleStrCondition) {
                    CMDataRuleStrCondition sCond = (CMDataRuleStrCondition) cmCond;
                    retCond.setIgnoreCase(sCond.isIgnoreCase());
                    retCond.addOperand(esacpseOprand(sCond.getOperator(), sCond.getOperand()));
                } else {
                    // Unknown condition types are dropped, but the rest of the rule is kept.
                    LOG.warn("unknown mail rule: rule_id={}, rule_name={}, account={}", id, name, accountName);
                    continue;
                }
                ruleBb.addCondition(retCond);
            }
        }

        List<CMDataRuleAction> actions = cmRule.getActionList();
        if (actions != null) {
            for (CMDataRuleAction action : actions) {
                String type = action.getType();
                LOG.info("convertCMRuleToHMRule:{}", type);
                Map<String, Object> params = action.getParams();
                // An empty map lets the params.get calls below return null instead of failing.
                if (params == null) {
                    params = new HashMap<String, Object>();
                }

                MailAction hmAction;
                if ("discard".equals(type)) {
                    hmAction = new DiscardMailAction();
                } else if ("reject".equals(type)) {
                    String content = (String) params.get("content");
                    hmAction = new RejectMailAction(content);

                } else if ("forward".equals(type)) {
                    // @"target" : (bool)"keepLocal"
                    String target = (String) params.get("target");
                    Boolean keepLocal = (Boolean) params.get("keepLocal");
                    hmAction = new RedirectMailAction(target);

                    // A missing keepLocal counts as true. Only an explicit false skips the local
                    // copy. The copy is filed into folder 1 and is added ahead of the redirect.
                    if (!Boolean.FALSE.equals(keepLocal)) {// keepLocal选项为False后才不保存
                        FileIntoMailAction fileIntoAction = new FileIntoMailAction(1);
                        ruleBb.addAction(fileIntoAction);
                    }
                } else if ("reply".equals(type)) {
                    String content = (String) params.get("content");
                    hmAction = new AutoReplyMailAction(content);
                } else if ("move".equals(type)) {
                    Number target = (Number) params.get("target");
                    // A move with no target falls back to CM folder id 1.
                    if (target == null) {
                        LOG.warn("move rule with NULL target. account={}", accountName);
                        target = 1;
                    }
                    // TODO:移动到目录，有可能cm的目录不存在
                    Folder folder = cmFid2hmFolder.get(target.longValue());
                    // A key that is present with a null value is a fatal error for this rule and
                    // aborts conversion. An absent key falls back to the folder mapped from CM id
                    // 1.
                    if (folder == null) {
                        if (cmFid2hmFolder.containsKey(target.longValue())) {
                            throw new IOException(
                                    "can not migrate mail_rule_move: missing target folder, cm_folder exist. cm_fid="
                                            + target + ", account=" + accountName);
                        } else {
                            LOG.warn("can not migratxe mail_rule_move: missing target folder. cm_fid=" + target
                                    + ", account=" + accountName);
                            folder = cmFid2hmFolder.get(1L);
                        }
                    }
                    hmAction = new FileIntoMailAction(folder.getFolderId());
                } else if ("flags".equals(type)) {
                    LOG.info("convertCMRuleToHMRule: params {}", params);
                    Map value = MapUtils.getMap(params, "value");
                    if (value == null) {
                        continue;
                    }
                    Boolean read = MapUtils.getBool(value, "read");
                    Boolean top = MapUtils.getBool(value, "top");
                    String priority = MapUtils.getString(value, "priority");
                    String label0 = MapUtils.getString(value, "label0");
                    long mailflags = 0;
                    // The presence of read or top sets its bit, even when the value is false. Both
                    // together give 0x40001.
                    if (read != null) {
                        mailflags |= 0x01;
                    }
                    if (top != null) {
                        mailflags |= 0x40000;
                    }
                    if (mailflags != 0) {
                        hmAction = new SetFlagAction(mailflags);
                        hmAction.setDisable(action.isDisabled());
                        ruleBb.addAction(hmAction);
                    }
                    if (label0 != null) {
                        // Label and priority must parse as a byte (-128..127), otherwise
                        // NumberFormatException aborts the conversion.
                        hmAction = new SetLabelAction(Byte.parseByte(label0));
                        hmAction.setDisable(action.isDisabled());
                        ruleBb.addAction(hmAction);
                    }
                    if (priority != null) {
                        hmAction = new SetMailPriorityAction(Byte.parseByte(priority));
                        hmAction.setDisable(action.isDisabled());
                        ruleBb.addAction(hmAction);
                    }
                    // Each flag action has already been added with its own disable state, so the
                    // shared add below is skipped.
                    continue;
                } else {
                    LOG.warn("convertCMRuleToHMRule: unsupported action type{}", type);
                    continue;
                }
                // The disable state is taken from the source action on every path that reaches
                // this line.
                hmAction.setDisable(action.isDisabled());
                ruleBb.addAction(hmAction);
            }
        }

        return ruleBb.build();
    }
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

	@Override
	protected void doMigrate(AccountMigrateResult result) throws Exception {
		
		boolean startMigrate = false;
		try {
			// A null endExecuteTime means no cutoff; past the cutoff the run fails before login,
			// but logout in the finally block still runs.
			if (endExecuteTime != null && System.currentTimeMillis() > endExecuteTime) {
			    LOG.debug("out of migrate time, account={}", cmAccountName);
			    throw new RuntimeException("account migrate terminate. " + 
			            "end_execute_time=[" + new Date(endExecuteTime) + "], " +
			            "current_time=[" + new Date() + "]");
			}
			startMigrate = true;
			loginWithoutAuth();
			
			LOG.info("login without auth..");

            // A set, so a mail matched by several keywords is written once.
            Set<String> mids = new HashSet<String>();
            for(String keyword : keywords) {
                Map<String, Object> params = WmsvrFactory.createParamsObj();
                //1.enable fts.ext support
                params.put("fts.ext", true);
                //2.pattern
                params.put("pattern", keyword);
                //3.fts.fields
                params.put("fts.fields", "from,to,subj,cont,aname");
                //4.fts.recursion: search all children
                params.put("recursive", true);
                int[] fis = new int[] { 1, 2, 3, 4 };
                Object object = apiCaller.callFunc("mbox:searchMessages", params);
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>) object;
                LOG.info("searchMessages for keyword {} size: {}", keyword, list == null ? 0 : list.size());
                if(list != null && list.size() > 0) {
                    mids.addAll(list);
                }
            }
            
            new File("mids").mkdirs();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("mids/mids." + cmAccountName), "UTF-8"));
            for(String mid : mids)
            {   
                bw.write(cmAccountName + "," + mid);
                bw.write("\n");
                
            }
            bw.close();
		} finally {
			// Runs on every exit path, including the cutoff exception thrown before login.
			logout();
			if (!result.isSuccess()) {
			}
		}
	}
	
	//clean client scheduled task
	private void doCleanScheduledTask() {
	    // Cancels on Coremail the scheduled mails this mailbox already holds, then sends those
	    // mails to the archive when the account is archived.
	    ScheduledTaskService stSrv = ServiceFactory.getScheduledTaskService();
	    List<String> cmScheduledId = new LinkedList<String>();
	    List<Long> hmScheduledMId = new LinkedList<Long>(); 
	    try {
	        List<ScheduledTask> schedTasks = stSrv.getScheduledTasksByMailbox(account.getMainAccountId());
	        // No tasks, or no resolvable summaries below, returns before the archive step as well.
	        if(schedTasks == null || schedTasks.isEmpty()) {
	            return;
	        }
	        for(ScheduledTask task : schedTasks) {
	            // A task whose summary lookup fails is logged and skipped; the rest are still
	            // cancelled.
	            try {
	                MailSummary taskMailSumm = ServiceFactory.getMailService().getMailSummary(account.getMainAccountId(), task.getMailId());
	                if(taskMailSumm != null) {
	                    cmScheduledId.add(taskMailSumm.getOriginalUid());
	                    hmScheduledMId.add(taskMailSumm.getMailId());
	                }
	            }catch(Exception ex) {
	                LOG.warn("get hm scheduled mail failed, task_id={}, account={}", task.getTaskId(), cmAccountName);
	            }
	        }
	        if(cmScheduledId.isEmpty()) {
	            return;
	        }
	        // One request cancels all collected original uids at once.
	        CMCancelScheduledMsgRequest request = new CMCancelScheduledMsgRequest();
	        request.setMailIdList(cmScheduledId);
	        CMCancelScheduledMsgResponse response = new CMCancelScheduledMsgResponse();
	        this.apiCaller.callFunc(request, response);
	    }catch(Exception e) {
	        LOG.warn("cancel coremail scheduled task failed, account={}", cmAccountName);
	    }
	    
	    // Runs even when the cancel call above failed; only the local mail ids gathered before any
	    // failure are archived.
	    try {
            ArchiveAccountRecord record = ServiceFactory.getArchiveAccountService().getArchiveAccount(account.getMainAccountId());
            if (record == null || !ArchiveAccountRecord.ArchiveType.isArchive(record.getArchiveType())) {
                return;
            }
	        for(Long mailId : hmScheduledMId)
	        {
	            // Per-mail try, so one archive failure does not stop the others.
	            try {
	                Mail mail = ServiceFactory.getMailService().getMail(account.getMainAccountId(), mailId);
	                MessageHelper.setMailStruct(mail, mail.getMailStructValue());
	                Message message = MessageHelper.handlerArchiveMail(hmailDomain, hmailAccountName, mail);
	                MessageHelper.sendMessage(hmailDomain, hmailAccountName, account.getMainAccountId(), Collections.singletonList(message));
	            }catch(Exception ex) {
	                LOG.warn("archive scheduled task failed, account={}, mail_id={}", cmAccountName, mailId);
	            }
	        }
	    }catch(Exception ex) {
	        LOG.warn("add scheduled task to archive failed, account={}", cmAccountName);
	    }
	}
	
	//迁移已删除邮件
    @SuppressWarnings("unchecked")
    private void doMigrateRemovedMails(AccountMigrateResult result) throws Exception
	{
	    // A failed status lookup aborts the removed-mail pass with an exception; recovery turned
	    // off returns quietly.
	    try {
	        GetUserRecoverStatusRequest request = new GetUserRecoverStatusRequest();
	        request.setAccount(cmAccountName);
	        GetUserRecoverStatusResponse response = (GetUserRecoverStatusResponse)request.execute();
	        if(response == null || !response.isResponseOk()) {
	            LOG.error("get user recover status failed, account={}", cmAccountName);
	            throw new Exception("get user recover status failed. ");
	        }
	        if(!response.isRecoverStatus()) {
	            return;
	        }else {
	            LOG.info("user open the recover options, account={}, domain={}", cmAccountName, currentCmDomain);
	        }
	    }catch(Exception ex) {
	        throw ex;
	    }
        //查granduser中已删除邮件列表
        try {
            // Failure to list deleted mails, or to read local removed summaries, aborts the pass;
            // a failure on a single mail only skips that mail.
            CMListDeletedMessagesRequest request = new CMListDeletedMessagesRequest();
            CMListDeletedMessagesResponse response = new CMListDeletedMessagesResponse();
            this.apiCaller.callFunc(request, response);
            if(response == null || !response.isResponseOk()) {
                LOG.error("get deleted mails failed, {}", cmAccountName);
                throw new Exception("get deleted mails failed.");
            }
            List<Map> mailList = response.getMailList();
            if(mailList == null || mailList.isEmpty()) {
                LOG.debug("no deleted mail, account={}", cmAccountName);
                return;
            }
            Map<String, Map> cmDeletedMail = new HashMap<String, Map>();
            for(Map cmMail : mailList) {
                //keep the part after the first ':' as mail id
                String cmId = (String)cmMail.get("id");
                String mid = cmId;
                // Only the first ':' splits: "f:123" becomes "123" and "a:b:c" becomes "b:c"; a
                // leading or trailing colon, as in ":x" or "x:", keeps the id whole.
                int pos = mid.indexOf(':');
                if(pos > 0 && pos < mid.length() - 1) {
                    mid = mid.substring(pos + 1);
                }
                // When two ids reduce to the same key, the later entry replaces the earlier.
                cmDeletedMail.put(mid, cmMail);
            }
            LOG.debug("coremail deleted mail size={}, account={}", cmDeletedMail.size(), cmAccountName);
            if(cmDeletedMail.isEmpty()) {
                return;
            }
            //本地已有记录则不重复迁移
            List<Long> delMailIds = new LinkedList<Long>();
            // Gathers local removed mails across every folder and every delete type, so ids
            // already migrated by a previous run are not added again.
            Map<Integer, Folder> allFolders = ServiceFactory.getFolderService().getAllFolder(account.getMainAccountId());
            for(Integer fid : allFolders.keySet()) {
                for(MailDelRecordType type : MailDelRecordType.values()){
                    List<Long> ids = ServiceFactory.getMailService().findRemovedMailIdByFolderId(
                            account.getMainAccountId(), 
                            fid, 
                            type, 
                            null
                        );
                    if(ids == null || ids.isEmpty()) {
                        continue;
                    }
                    delMailIds.addAll(ids);
                }
            }
            if(!delMailIds.isEmpty()) {
                List<MailSummary> removedMailSummary = ServiceFactory.getMailService().getAllMailSummaries(
                        account.getMainAccountId(),
                        delMailIds,
                        true,
                        true,
                        null,
                        true,
                        false
                    );
                // Removed ids that yield no summaries abort the pass instead of re-adding every
                // mail.
                if(removedMailSummary == null || removedMailSummary.isEmpty()) {
                    LOG.warn("get removed mail summary failed! account={}", cmAccountName);
                    throw new Exception("get removed mail summary failed");
                }
                for(MailSummary summ : removedMailSummary) {
                    // Matches on the original uid, which is the stripped Coremail id passed to
                    // addMailForMigrate below.
                    if(cmDeletedMail.containsKey(summ.getOriginalUid())) {
                        cmDeletedMail.remove(summ.getOriginalUid());
                    }
                }
            }
            if(cmDeletedMail.isEmpty()) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("all deleted mail record has migrated. account={}", cmAccountName);
                }
                return;
            }
            /* sync removed mail */
            LOG.trace("need to sync removed mails: {}", cmDeletedMail.size());
            for(String cmMid : cmDeletedMail.keySet()) {
                try {
                    Map mailMap = cmDeletedMail.get(cmMid);
                    // fid and label0 must be present; a missing one throws on unboxing and the
                    // per-mail catch skips the mail.
                    Number fid = (Number)mailMap.get("fid");
                    Number label0 = (Number)mailMap.get("label0");
                    Map<String, Boolean> flagsMap = (Map<String, Boolean>)mailMap.get("flags");
                    Date receiveDate = (Date)mailMap.get("receivedDate");
                    // receivedDate is required; sentDate and modifiedDate fall back to it when
                    // absent.
                    if(receiveDate == null) {
                        throw new IOException("no receiveDate. account=" + cmAccountName);
                    }
                    Date sentDate = (Date)mailMap.get("sentDate");
                    if(sentDate == null) {
                        LOG.trace("sentDate missing. mid={}, account={}", cmMid, cmAccountName);
                        sentDate = receiveDate;
                    }
                    Date modifyDate = (Date)mailMap.get("modifiedDate");
                    if(modifyDate == null) {
                        LOG.trace("modifyDate missing. mid={}, account={}", cmMid, cmAccountName);
                        modifyDate = receiveDate;
                    }
                    //defer
                    Date defer = (Date)mailMap.get("defer");
                    //tag
                    List<String> tag = (List<String>)mailMap.get("tag");
                    //priority
                    Number priority = (Number)mailMap.get("priority");
                    //bg_color
                    Number backgroundColor = (Number)mailMap.get("backgroundColor");
                    
                    /* 构造待删除邮件，同时设置文件数据 */
                    Mail mail = MailHelper.createEmptyIncomingMail(false);
                    mail.setOrgId(account.getOrgId());
                    mail.setMailboxId(account.getMainAccountId());
                    mail.setModifyTime(modifyDate.getTime());
                    //subject
                    String subject = (String)mailMap.get("subject");
                    mail.setSubject(subject);
                    //rcpt
                    String to = (String)mailMap.get("to");
                    mail.setRecipient(to);
                    //sender
                    String from = (String)mailMap.get("from");
                    mail.setSender(from);
                    
                    //coremail文件夹ID
                    Folder folder = this.cmFid2hmFolder.get(fid.longValue());
                    //对应的hmail文件夹ID
                    Integer hmFolderId = null;
                    if(folder == null && SystemFolderHelper.isDynamicFolder(fid.intValue())) {
                        hmFolderId = fid.intValue();
                    }else if(folder == null) {
                        LOG.warn("cm folder id {}, not found hmail fodler, use inbox. mid={}, account={}",
                                fid, cmMid, cmAccountName
                            );
                        hmFolderId = 1;
                    }else {
                        hmFolderId = folder.getFolderId();
                    }
                    mail.setFolderId(hmFolderId);
                    
                    //label0
                    mail.setLabel(label0.byteValue());
                    // A missing priority defaults to 3.
                    mail.setPriority(priority == null ? 3 : priority.intValue());
                    if(backgroundColor != null) {
                        mail.setBackgroundColor(backgroundColor.byteValue());
                    }
                    Map<String, Object> mailMetaData = new HashMap<>(); 
                    Set<String> ownerAddress = null;
                    if(flagsMap != null){
                        int attachmentType = 0;
                        // Each recognised Coremail flag sets one value through markFlags;
                        // FLAG_LOCKED is accepted and dropped, other types are only logged.
                        for(Map.Entry<String, Boolean> entry : flagsMap.entrySet()) {
                            CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue());
                            switch(flag.getType()) {
                                case FLAG_SCHEDUAL:
                                    mail.markFlags(2L);
                                    break;
                                case FLAG_REPLIED:
                                    mail.markFlags(32L);
                                    break;
                                case FLAG_FORWARDED:
                                    mail.markFlags(64L);
                                    break;
                                case FLAG_DRAFT:
                                    mail.markFlags(128L);
                                    break;
                                case FLAG_FLAGGED:
                                    mail.markFlags(1024L);
                                    break;
                                case FLAG_DELETED:
                                    mail.markFlags(2048L);
                                    break;
                                case FLAG_RCPT_QUEUED:
                                    mail.markFlags(32768L);
                                    break;
                                case FLAG_RCPT_FAILED:
                                    mail.markFlags(131072L);
                                    break;
                                case FLAG_RCPT_SUCCEED:
                                    mail.markFlags(65536L);
                                    break;
                                case FLAG_POP_READ:
                                    mail.markFlags(8192L);
                                    break;
                                case FLAG_READ:
                                    mail.markFlags(1L);
                                    break;
                                case FLAG_TOP:
                                    mail.markFlags(262144L);
                                    break;
                                case FLAG_ENCRYPTED:
                                    mail.markFlags(16L);
                                    break;
                                case FLAG_SIGNED:
                                    mail.markFlags(8L);
                                    break;
                                case FLAG_ATTACHED:
                                    mail.markFlags(4L);
                                    break;
                                case FLAG_LINK_ATTACHED:
                                	mail.markFlags(4194304L);
                                	break;
                                case FLAG_REAL_ATTACHED:
                                    // Real and inline attachment flags combine: real gives 1,
                                    // inline gives 2, both give 3.
                                    attachmentType |= 1;
                                    break;
                                case FLAG_INLINE_ATTACHED:
                                    attachmentType |= 2;
                                    break;
                                case FLAG_LOCKED:
                                    break;
                                case FLAG_DEFER_HANDLE:
                                    mail.markFlags(8796093022208L);
                                    break;
                                default:
                                    LOG.warn("unable migrate mail-flags: mid={}, flag={}, raw-flag={}", 
                                            cmMid, flag.getType(), entry.getKey()
                                        );
                            }
                        }
                        // Any real or inline attachment also sets the same flag value as
                        // FLAG_ATTACHED and records the combined type in metadata.
                        if(attachmentType != 0) {
                            mail.markFlags(4L);
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
                        }
                    }
                    //control
                    
                    Map<String, Object> ctrlsMap = (Map<String, Object>)mailMap.get("ctrls");
                    if(ctrlsMap != null) {
                        String ctrlStr = (String)ctrlsMap.get("RulesType");
                        if(ctrlStr != null) {
                            boolean isFaithMail = false;
                            // The flag is set only when no rule equals "ntesfake" or "fake": "a;b"
                            // sets it, "a;fake" does not, and an empty RulesType yields one empty
                            // rule and so sets it.
                            String[] ruleItems = ctrlStr.trim().split(";");
                            for(String rule : ruleItems) {
                                if(rule.equals("ntesfake") || rule.equals("fake")) {
                                    isFaithMail = false;
                                    break;
                                }else {
                                    isFaithMail = true;
                                }
                            }
                            if(isFaithMail) {
                                mail.markFlags(2199023255552L);
                            }
                        }
                    }
                    //其他附加信息
                    //encpwd
                    Object encPwd = mailMap.get("encpwd");
                    // The password is stored only in encrypted form.
                    if(encPwd != null) {
                        mailMetaData.put(
                                MetaSubData.META_DATA_SECURITY_PASSWORD.getName(), 
                                PasswordChiperUtil.encrypt(encPwd.toString())
                            );
                    }
                    //memo
                    Object memo = mailMap.get("memo");
                    if(memo != null) {
                        mailMetaData.put(
                                MetaSubData.META_DATA_MEMO.getName(), 
                                memo
                            );
                    }
                    //composeExtra
                    Object composeExtra = mailMap.get("composeExtra");
                    if(composeExtra instanceof Map) {
                        Object rcptOne = ((Map)composeExtra).get("showOneRcpt");
                        if(Boolean.TRUE.equals(rcptOne)) {
                            mailMetaData.put(
                                    MetaSubData.META_SHOW_ONE_RCPT.getName(), 
                                    1
                                );
                        }
                    }
                    //accounts
                    Object accounts = mailMap.get("accounts");
                    // Addresses are trimmed and lower-cased and nulls skipped; if accounts is not
                    // a list, ownerAddress stays null for addMailForMigrate.
                    if(accounts instanceof List) {
                        ownerAddress = new HashSet<String>();
                        for(Object v : (List)accounts) {
                            if(v == null) {
                                continue;
                            }
                            v = StringUtils.trimToEmpty(v.toString()).toLowerCase();
                            ownerAddress.add( v.toString() );
                        }
                    }
                    
                    //rootid
                    Object rootId = mailMap.get("rootid");
                    if(rootId != null) {
                        mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
                    }
                    
                    // META_FAKE is always set, so the metadata map is never empty and is always
                    // attached.
                    mailMetaData.put(MetaSubData.META_FAKE.getName(), new Integer(1));
                    
                    if(!mailMetaData.isEmpty()) {
                        mail.setMetaData(mailMetaData);
                    }
                    
                    // The body must be read before addMailForMigrate, since it fills the mail's
                    // message descriptor.
                    try {
                        //设置MessageDecriptor，构造phyMail
                        this.readFakeMailData(cmMid, mail, true);
                        Long mailId = mbSrv.addMailForMigrate(mail, receiveDate, cmMid, ownerAddress);
                        mail.setMailId(mailId);
                        Mail migratedMail = ServiceFactory.getMailService().getMail(mailId, true);
                        if(migratedMail == null) {
                            throw new Exception("migrated fake mail failed. ");
                        }
                        // The mail is removed only if it was stored as not removed, with web as
                        // the delete type and a loopback address as the source.
                        if(!migratedMail.isRemoved()) {
                            //将当前邮件从文件夹中删除，保持与grandclound中的状态相同
                            LOG.info("remove removed_migrated mail, subj={}, rcpt={}, from={}, date={}",
                                    migratedMail.getSubject(), migratedMail.getRecipient(), 
                                    migratedMail.getSender(), migratedMail.getSendTime()
                                );
                            ServiceFactory.getMailboxService().removeMail(
                                    account.getMainAccountId(),
                                    mailId, 
                                    MailDelRecordType.RM_TYPE_WEB.getValue(),
                                    "127.0.0.1"
                                );
                        }    
                        //插入已删除历史记录
                        MailDelHistoryRecord delRecord = new MailDelHistoryRecord();
                        delRecord.setMailId(mailId);
                        delRecord.setMailboxId(account.getMainAccountId());
                        delRecord.setDelType(MailDelRecordType.RM_TYPE_WEB);
                        delRecord.setMailFrom(from);
                        delRecord.setSubject(subject);
                        delRecord.setUserEmail(cmAccountName);
                        delRecord.setArrivalTime(receiveDate.getTime());
                        delRecord.setSendTime(sentDate.getTime());
                        delRecord.setMailTo(to);
                        delRecord.setFolderId(hmFolderId);
                        ServiceFactory.getMailDelHistoryService().createDelRecord(delRecord);
                    }catch(Throwable th) {
                        // Deletes the stored mail file on best effort and ignores errors from
                        // that; any Throwable is rethrown as an Exception so the per-mail catch
                        // logs it and moves on.
                        try {
                            MailHelper.deleteMailFile(mail);
                        }catch(Throwable ignor) {
                        }
                        if(th instanceof Exception) {
                            throw (Exception)th;
                        }
                        throw new Exception(th);
                    }
                }catch(Exception ex) {
                    LOG.warn("migrate deleted mail failed, cm_mid={}, account={}, cause={}",
                            cmMid, cmAccountName, ex
                        );
                    LOG.error(ex.toString(), ex);
                }
            }  
        }catch(Exception ex) {
            LOG.error("migrate account deleted mail failed. account={}", cmAccountName);
            throw ex;
        }
	}
	
	//读取已删除邮件store文件
    private void readFakeMailData(String mid, Mail mail, boolean fake) throws Exception{
        CMGetMsgDataRequest request = new CMGetMsgDataRequest();
        request.setMailId(mid);
        request.setPartId(null);
        MockHttpServletRequest mRequest = new MockHttpServletRequest();
        Map params = (Map)request.toApiParam();
        mRequest.setParameters(params);
        
        MockHttpServletResponse mResponse = new MockHttpServletResponse();
        try {
            // The context must be released in finally, or it stays bound to the current thread
            // after a failed call.
            cmProvider.initContext(this.apiCaller.getSid(), null, mRequest, mResponse);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            context.callFunc(request.getFuncName(), null);
            // A failed call drops the response; only FS_UNKNOWN throws, any other failure
            // continues with placeholder content.
            if (!context.isResultOK()) {
                mResponse = null;
                if(context.getResultCode().equals("FS_UNKNOWN")) 
                    throw new IOException("readMailData failed: code=" + context.getResultCode());
            }
        } finally {
            CMServiceProvider.releaseContext();
        }
        
        MessageDescriptor msgDesc = mail.getMessageDescriptor();    
        IMessageIOHandler   ioHandler    =    new StoredIOHandler();
        try{
            // Ten zero bytes are parsed in place of the body when there is no response, so the
            // descriptor is still built.
            byte[]    emptyContent = new byte[10];
            if(mResponse == null) {
                if(fake) {
                    LOG.info("readFakeMailData get msg response is null, mid={}, acount={}", mid, cmAccountName);
                }else {
                    LOG.warn("readFakeMailData get msg response is null, mid={}, acount={}", mid, cmAccountName);
                }
            }
            IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(
                    new ByteArrayInputStream(mResponse == null ? emptyContent : mResponse.getContentAsByteArray()), 
                    mail.getMessageDescriptor(), 
                    ioHandler
                );
            if(fake) {
                splitter.setOnlyMeassageHeader(true);
            }
            // Parse errors are logged at debug and swallowed, so a bad body does not fail the
            // mail.
            splitter.split(true);
        }catch(Exception ex){
            LOG.debug(ex.getLocalizedMessage(), ex);
        }finally{
            // Always ends output so the descriptor is completed even when splitting failed.
            ioHandler.endOutput(msgDesc);
        }
    }

	/**
	 * Destroys hmail non-system folders that no CM folder maps to, but only when they hold no
	 * mail. The early return on an empty map matters: without it, every empty non-system folder
	 * would be destroyed. Errors are only logged and never thrown.
	 */
	private void doSyncFolderDelete() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("sync folder delete.");
		}
		if (cmFid2hmFolder == null || cmFid2hmFolder.isEmpty()) {
			return;
		}
		try {
			Map<Integer, Folder> hmailAllFolders = ServiceFactory.getFolderService().getAllFolder(account.getMainAccountId());
			Set<Integer> hmFolders = new HashSet<Integer>();
			for (Long cmfid : cmFid2hmFolder.keySet()) {
				hmFolders.add(cmFid2hmFolder.get(cmfid).getFolderId());
			}

			for (Integer fid : hmailAllFolders.keySet()) {
				// System folders are never destroyed, even when no CM folder maps to them.
				if (SystemFolderHelper.isSystemFolder(fid.intValue())) {
					continue;
				}
				if (!hmFolders.contains(fid)) {
					List<Long> mailInFolder = ServiceFactory.getMailService().findMailIdByFolderId(account.getMainAccountId(), fid, (byte) 0, null, null);
					if (mailInFolder == null || mailInFolder.isEmpty()) {
						if (LOG.isTraceEnabled()) {
							LOG.trace("folder {} may delete, fid={}, account={}", new Object[] { hmailAllFolders.get(fid).getName(), fid, cmAccountName });
						}
						ServiceFactory.getMailboxService().destroyFolder(account.getMainAccountId(), fid);
					} else {
						LOG.warn("cm no folder '{}', folder in hmail has mails! account={}", hmailAllFolders.get(fid).getName(), cmAccountName);
					}
				}
			}
		} catch (Exception ex) {
			LOG.warn("do sync deleted folder failed, account={}, cause={}", cmAccountName, ex);
		}
	}

	/**
	 * For each CM mail id, scans all summaries for an equal original uid. The scan does not stop
	 * at a match, so getMail runs for every match and the last one wins. A failure for one mail is
	 * logged and skipped. Only a failure to read the summaries is rethrown.
	 */
	private void doMigrateDeliveryHistories() throws Exception {
		if (cmMid2History == null || cmMid2History.isEmpty()) {
			return;
		}
		try {
			List<MailSummary> allMailSummary = ServiceFactory.getMailService().findMailSummaryByCondition(account.getMainAccountId(), null, null, true, null, -1);
			if (allMailSummary == null || allMailSummary.isEmpty()) {
				return;
			}
			for (String cmMid : cmMid2History.keySet()) {
				try {
					List<Pair<CMDataDeliveryHistory, Long>> historyList = cmMid2History.get(cmMid);
					Mail mail = null;
					for (MailSummary summ : allMailSummary) {
						if (summ.getOriginalUid() != null && summ.getOriginalUid().equals(cmMid)) {
							mail = ServiceFactory.getMailService().getMail(account.getMainAccountId(), summ.getMailId());
						}
					}
					if (mail == null) {
						LOG.warn("migrate delviery history, but not found mail in hmail, account={}, cmmid={}", cmAccountName, cmMid);
						continue;
					}
					migrateDeliveryHistory(historyList, mail);
				} catch (Exception ex) {
					LOG.warn("mail migrate delivery history failed, account={}, cmmid={}", cmAccountName, cmMid);
				}
			}
		} catch (Exception ex) {
			LOG.warn("migrate delviery histories failed, account={}", cmAccountName);
			throw ex;
		}
		
	}

	private void doMigrateArchive() throws Exception {
		MigrateArchiveRequest request = new MigrateArchiveRequest();
		MigrateArchiveResponse response = null;
		try {
			String accountName = cmAccountName;
			if (cmAccountName.contains("@")) {
				accountName = cmAccountName.substring(0, cmAccountName.indexOf("@"));
			}
			request.setAccountName(accountName);
			request.setDomain(hmailDomain);
			request.setNewDomain(currentCmDomain);
			response = (MigrateArchiveResponse) request.execute();
			// A null response and a non-ok response both count as failure. The exception is logged
			// and rethrown to the caller.
			if(response == null || !response.isResponseOk()){
				throw new Exception("do migrate archive failed.");
			} else {
				LOG.trace("migrate archive success, account={}", cmAccountName);
			}
		} catch (Exception ex) {
			LOG.warn("migrate archive failed, account={}", cmAccountName);
			throw ex;
		}
	}
	
	/**
	 * The remembered CM status is applied before the end request is sent, so it takes effect even
	 * if that request fails. DELETED is applied as disabled, not removed. With no remembered
	 * status, the account state is left alone.
	 */
	protected void resetAccountStatus() throws Exception{
		if(cmAccountStatus != null){
			LOG.info("account status is {}", cmAccountStatus);
			if(cmAccountStatus == AccountStatus.NORMAL){
				orgSrv.activeAccount(account.getMainAccountId());
			} else if(cmAccountStatus == AccountStatus.DISABLED){
				orgSrv.disableAccount(account.getMainAccountId());
			} else if(cmAccountStatus == AccountStatus.DELETED){
				orgSrv.disableAccount(account.getMainAccountId());
			} else {
				LOG.warn("unkown account status");
			}
		}
		MoveAccountEndRequest request = new MoveAccountEndRequest();
		MoveAccountEndResponse respone = null;
		try {
			String accountName = null;
			if(cmAccountName.contains("@")){
				accountName = cmAccountName.substring(0, cmAccountName.indexOf('@'));
			} else {
				accountName = cmAccountName;
			}
			request.setAccountName(accountName);
			request.setDomainID(cmDomainID);
			respone = (MoveAccountEndResponse) request.execute();
			if(respone == null || !respone.isResponseOk()){
				LOG.warn("request move account end failed, account={}", cmAccountName);
				throw new Exception("move account end error.");
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Sends the move-start request for the local part of the account name. A null or non-ok
	 * response throws and leaves moveAccountStartResponse unchanged.
	 */
	protected void normalizeAccountStatus() throws Exception{
		MoveAccountStartRequest request = new MoveAccountStartRequest();
		MoveAccountStartResponse response = null;
		try {
			String accountName = null;
			if(cmAccountName.contains("@")){
				accountName = cmAccountName.substring(0, cmAccountName.indexOf('@'));
			} else {
				accountName = cmAccountName;
			}
			request.setAccountName(accountName);
			request.setDomainID(cmDomainID);
			response = (MoveAccountStartResponse) request.execute();
			if(response == null || !response.isResponseOk()){
				LOG.warn("request move account start failed, account={}", cmAccountName);
				throw new Exception("move account start error.");
			}
			moveAccountStartResponse = response;
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Each Boolean counts only when non-null and true. All set marks go out in one flag update,
	 * and none is sent when no mark was set. The status is only remembered here. The account is
	 * activated now whatever the status is, and resetAccountStatus applies the remembered status
	 * at the end.
	 */
	private void doMigrateAccountOptions(MoveAccountStartResponse response) throws Exception{
		//Status Datetime Boolean Boolean Boolean
		AccountStatus status = response.getStatus();
		Date expTime = response.getExpireTime();
		Boolean isYixin = response.getIsYiXin();
		Boolean isSms = response.getIsSms();
		Boolean isPushMail = response.getIsPushMail();
		LOG.info("doMigrateAccountOptions response: {}", response);
		FlagUpdateRegister flagUpdateRegister = new FlagUpdateRegister();
		if(isYixin != null && isYixin){
			flagUpdateRegister.addMark(33);
		}
		if(isSms != null && isSms){
			flagUpdateRegister.addMark(32);
		}
		if(isPushMail != null && isPushMail){
			flagUpdateRegister.addMark(10);	
		}
		if(!flagUpdateRegister.isEmpty()){
			mbSrv.updateFlagsAndAntiMetaData(account.getMainAccountId(), flagUpdateRegister, null, null);
		}
		if(expTime != null){
			accountSrv.updateAccountExpireTime(account.getMainAccountId(), expTime.getTime());
		}
		if(status != null){
			cmAccountStatus = status;
			orgSrv.activeAccount(account.getMainAccountId());
		}
	}

	private void readScheduledTask() throws Exception {
		CMSearchScheduledMsgRequest request = new CMSearchScheduledMsgRequest();
		request.setLimit(-1);
		request.setWindowSize(1);

		CMSearchScheduledMsgResponse response = new CMSearchScheduledMsgResponse();
		this.apiCaller.callFunc(request, response);

		// Cleared only after callFunc returns, so a call that throws leaves the previous entries
		// in place.
		cmMid2ScheduledDate.clear();
		List<Map<String, Object>> mailMapList = response.getMsgMapList();
		if (mailMapList == null || mailMapList.isEmpty()) {
			return;
		}
		for (Map<String, Object> mailMap : mailMapList) {
			// Entries without a date or id are skipped. A value of another type throws
			// ClassCastException and aborts the whole read.
			Date scheduledDate = (Date) mailMap.get("scheduledDate");
			if (scheduledDate == null) {
				continue;
			}
			String mid = (String) mailMap.get("id");
			if (mid == null) {
				continue;
			}

			// Keeps the part after the first colon, so "abc:123" becomes "123". A colon in first
			// or last place leaves the id whole: ":123" and "abc:" are kept as they are.
			int pos = mid.indexOf(':');
			if (pos > 0 && pos < mid.length() - 1) {
				mid = mid.substring(pos + 1);
			}

			cmMid2ScheduledDate.put(mid, scheduledDate);
		}
		LOG.info("coremail scheduled task: count={}, account={}", cmMid2ScheduledDate.size(),
				accountName);
	}

	/**
	 * Best effort only. Any failure, including a null compose info or a non-Boolean value, yields
	 * false and is logged at debug level.
	 */
	private boolean tryReadCmDraftShowOneRcptFlag(String id) {
		if (id == null)
			return false;
		try {
			CMSimpleRestoreDraftRequest request = new CMSimpleRestoreDraftRequest();
			request.setId(id);

			CMSimpleRestoreDraftResponse response = new CMSimpleRestoreDraftResponse();
			this.apiCaller.callFunc(request, response);

			Map<String, Object> composeInfo = response.getComposeInfo();
			Boolean showOneRcpt = (Boolean) composeInfo.get("showOneRcpt");
			return Boolean.TRUE.equals(showOneRcpt);
		} catch (Throwable th) {
			LOG.debug("tryReadCmDraftShowOneRcptFlag failed. cm_mid=" + id + ", account=" + accountName,
					th);
		}
		return false;
	}

	/**
	 * Synchronized on this worker, so the existing-task check and the create step cannot
	 * interleave between two calls on the same worker, which would otherwise create duplicate
	 * tasks for one mail. A null date or mail returns without counting. An existing task returns
	 * without counting. An expired date is counted as migrated although no task is created.
	 */
	synchronized void migrateScheduledTask(String cmId, String cmMid, Mail mail, Date scheduledDate,
			AccountMigrateResult result) throws Exception {
		ScheduledTaskService stSrv = ServiceFactory.getScheduledTaskService();
		if (scheduledDate == null || mail == null) {
			LOG.warn("something wrong at migrate scheduled task.account={}",cmAccountName);
			return;
		} else {
			if (stSrv.getScheduledTasksByMail(mail.getMailId(), mail.getMailboxId()) != null) {
				LOG.trace("schedule task has migrated: cm_mid={}, mail_id={}, date={}, account={}",
						new Object[] { cmMid, mail.getMailId(), scheduledDate, accountName });
				return;
			}

			if (scheduledDate.getTime() < System.currentTimeMillis()) {
				LOG.warn("ignore expired scheduled task: cm_mid={}, mail_id={}, date={}, account={}",
						new Object[] { cmMid, mail.getMailId(), scheduledDate, accountName });
				result.incMigratedScheduledTaskCount();
				return;
			}

			try {
				Map<String, Object> scheduledParameter = new HashMap<String, Object>();
				// Subject and recipients are each cut to their first 384 characters before being
				// stored as task JSON.
				scheduledParameter.put("subject", StringUtils.left(mail.getDbSubject(),
						384));
				scheduledParameter.put("to", StringUtils.left(mail.getDbRecipient(),
						384));
				if (mail.isShowOneRcpt())
					scheduledParameter.put("show-one-rcpt", true);
				StringBuilder tempSb = new StringBuilder();
				JSONUtils.appendMapToJSON(scheduledParameter, tempSb);

				stSrv.createScheduledMailTask(mail.getMailId(), account.getMainAccountId(),
						scheduledDate.getTime(), tempSb.toString());
			} catch (Exception ex) {
				LOG.error("add scheduled task failed: cm_mid={}, mail_id={}, date={}, account={}",
						new Object[] { cmMid, mail.getMailId(), scheduledDate, accountName });
				throw ex;
			}

			LOG.info("add scheduled task success: cm_mid={}, mail_id={}, date={}, account={}",
					new Object[] { cmMid, mail.getMailId(), scheduledDate, accountName });
			result.incMigratedScheduledTaskCount();
		}
	}
	
	/**
	 * Connects with a 3 s connect timeout and a 15 s read timeout. Succeeds only on HTTP 200 with
	 * a body equal to "true", ignoring case, control characters and whitespace. Any other outcome
	 * throws. The socket is closed in every case.
	 */
	public static void unlockCoremailAccount(String accountName) throws Exception {
		// A null or blank name throws before any socket work.
		if(accountName == null || accountName.trim().isEmpty())
			throw new NullPointerException("domain name is null or empty");
		
		Socket socket = new Socket();
		
		try {
	        HttpParams params = new SyncBasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");
	        
	        ImmutableHttpProcessor processor = new ImmutableHttpProcessor(
	                new HttpRequestInterceptor[] {
	                        new RequestContent(),
	                        new RequestTargetHost(),
	                        new RequestConnControl()
	                });
	        HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
	    	URI httpUri = new URI("http://unlock-service.example/ym/tmp/unlockuser.jsp?password=PASSWORD_PLACEHOLDER&uid=" + URLEncoder.encode(accountName.trim(), "UTF-8"));
	    	HttpHost host = new HttpHost(httpUri.getHost(), httpUri.getPort());
	    	HttpContext context = new BasicHttpContext(null);
	    	context.setAttribute("http.target_host", host);
	    	DefaultHttpClientConnection httpConn = new DefaultHttpClientConnection();
	    	HttpConnectionParams.setSoTimeout(params, 15000);
	    	socket.setSoTimeout(15000);

	        // A URI without a port gives -1, so port 80 is used.
	        int port = host.getPort() == -1 ? 80 : host.getPort();
	        socket.connect(new InetSocketAddress(host.getHostName(), port),
	                3000);

	        httpConn.bind(socket, params);
	    	context.setAttribute("http.connection", httpConn);
	    	
	    	BasicHttpRequest request = new BasicHttpRequest("GET", httpUri.toString());
	    	request.setParams(params);
	    	
	    	httpexecutor.preProcess(request, processor, context);
	    	HttpResponse response = httpexecutor.execute(request, httpConn, context);
	    	response.setParams(params);
	        httpexecutor.postProcess(response, processor, context);

	    	int statusCode = response.getStatusLine().getStatusCode();
	    	if(statusCode != 200)
	    		throw new IOException("Http response code="+statusCode);
	        String result = EntityUtils.toString(response.getEntity());
	        if (!StringUtils.stripControlAndWhiteSpaceChars(result).equalsIgnoreCase("true"))
	        	throw new IOException("HTTP unlockuser response: " + result + " uid=" + accountName);
		} finally {
			try {
				socket.close();
			} catch (Throwable ex) {
				// ignore
			}
		}
	}

    /**
     * Rebuilds the account's hmail tags from the cm tags, syncs the attributes of every migrated
     * mail, then marks tagged mails. The attribute sync runs even when cm has no tags.
     */
    private void doMigrateTags(AccountMigrateResult result) throws Exception {
        // get all tags in cm
        Map<String, Integer> hmTagMap = new HashMap<String, Integer>();
        List<CMMessageTag> tags = null;
        try {
            tags = readCMTags();
            // An empty or missing tag list is not an error: the attribute sync below must still
            // run.
            if (tags == null || tags.isEmpty()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Tag migrate done, no tags.");
                }
            }
        } catch (Exception ex) {
            LOG.error("migatet tags error, get cm tags failed, account={}", this.cmAccountName);
            throw ex;
        }

        // create hmail tag whth the same color and name
        Account hmAccount = null;
        List<Tag> hmTags = null;
        List<MailSummary> allMailSummary = null;
        try {
            // clean existed tags for existed hmail account
            hmAccount = this.accountSrv.getAccount(this.hmailAccountName);
            hmTags = this.tagSrv.getTagList(hmAccount.getId());
            // Any tags already on the hmail account are removed first, so a rerun starts from the
            // cm tags alone instead of adding to earlier ones.
            if (hmTags != null && !hmTags.isEmpty()) {
                LOG.debug("account={} already has tags, tag_number={}", this.hmailAccountName, hmTags.size());
                for (Tag t : hmTags) {
                    this.tagSrv.removeTag(hmAccount.getMainAccountId(), t.getTagId());
                }
            }

            // create hmail tags
            if (tags != null && !tags.isEmpty()) {
                for (CMMessageTag tag : tags) {
                    // Tag names are the key, so a name that cm returns twice creates one hmail
                    // tag.
                    if (!hmTagMap.containsKey(tag.getName())) {
                        TagAssistAttrSet attr = new TagAssistAttrSet();
                        attr.setColor(tag.getColor());
                        // Visibility is only set when cm sent show as 0 or 1; otherwise the
                        // attribute's default is kept.
                        if (tag.getShow() != null) {
                            attr.setHide(!tag.getShow());
                        }
                        Tag newTag = this.tagSrv.createTag(hmAccount.getId(), tag.getName(), attr);
                        hmTagMap.put(newTag.getTagName(), newTag.getTagId());
                    }
                }
            }

            // load all mail summaries of the account, matched to cm mails by original uid
            allMailSummary = ServiceFactory.getMailService().findMailSummaryByCondition(hmAccount.getId(), null, null,
                    true, null, -1);
            
        } catch (Exception ex) {
            LOG.error("migrate tags error, create hmail tags failed, account={}, cause={}", this.cmAccountName, ex);
            throw ex;
        }

        // do sync migrated mails' attrs with cm
        try {
            doSyncMigratedMailAttrs(allMailSummary, result);
        } catch (Exception ex) {
            LOG.warn("do sync migrated mail attrs failed, account={}, {}", this.cmAccountName, ex);
            throw ex;
        }

        // retrive mails of each tag, then set tag to hmail mail
        if (tags == null || tags.isEmpty()) {
            return;
        }
        // A failure for one tag, or for one mail within it, is logged and skipped, so the rest of
        // the tags are still applied.
        for (CMMessageTag tag : tags) {
            try {
                CMListMessageRequest request = new CMListMessageRequest();
                request.setOrder("receivedDate");
                request.setDesc(false);
                request.setTagList(Collections.singletonList(tag.getName()));
                CMListMessageResponse response = new CMListMessageResponse();
                apiCaller.callFunc(request, response);
                List<Map> mailList = response.getMailList();
                if (mailList == null || mailList.isEmpty()) {
                    // tag without mails
                    continue;
                }

                for (Map cmMsgInfo : mailList) {
                    String cmId = null;
                    try {
                        cmId = (String) cmMsgInfo.get("id");
                        String mid = cmId;
                        // Strips a prefix up to the first colon, for example "id:123" becomes
                        // "123". An id whose colon is first or last is used unchanged.
                        int pos = mid.indexOf(':');
                        if (pos > 0 && pos < mid.length() - 1) {
                            mid = mid.substring(pos + 1);
                        }

                        // get hmail mail id by cm mid
                        for (MailSummary summary : allMailSummary) {
                            if (mid.equals(summary.getOriginalUid())) {
                                this.tagSrv.markMail(hmAccount.getId(), summary.getMailId(), summary.getMailSize(),
                                        hmTagMap.get(tag.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        LOG.error("migrate mail tag error, account={}, cm_mid={}, tag={}", this.cmAccountName, cmId,
                                tag.getName());
                    }
                }
            } catch (Exception ex) {
                LOG.error("migrate tag error, get cm tag='{}' mails failed, account={}", tag.getName(),
                        this.cmAccountName);
            }
        }
    }

    /**
     * Pages through all cm mails in ascending receivedDate order and copies folder, extra info,
     * flags, metadata, schedule and defer state onto the matching hmail mail. Each mail is handled
     * in its own try block, so one bad mail is logged and skipped.
     */
    private void doSyncMigratedMailAttrs(List<MailSummary> allMailSummary, AccountMigrateResult result) throws Exception {
        if (allMailSummary == null || allMailSummary.isEmpty()) {
            return;
        }
        // Long.MIN_VALUE means no start-date filter yet, so the first page begins at the oldest
        // mail.
        long filterReceivedTime = Long.MIN_VALUE;
        long lastReceivedTime = Long.MIN_VALUE;

        if (this.secFolderPassword != null) {
            LOG.trace("auth security folder password, account={}", this.cmAccountName);
            // authenticate the security password once
            CMAuthenticateRequest request = new CMAuthenticateRequest();
            request.setPassword("1");
            CMAuthenticateResponse response = new CMAuthenticateResponse();
            apiCaller.callFunc(request, response);
            if (response.isResponseOk()) {
                LOG.trace("SyncMailAttrs Authenticate ok, account={}", this.cmAccountName);
            } else {
                LOG.warn("security folder auth failed, account={}", this.cmAccountName);
            }
        }

        // A page shorter than this limit is taken as the last page.
        int requestLimit = 2000;
        while (true) {
            CMListMessageRequest request = new CMListMessageRequest();
            request.setOrder("receivedDate");
            if (filterReceivedTime != Long.MIN_VALUE) {
                request.setFilterReceivedStartDate(new Date(filterReceivedTime));
            }
            request.setDesc(false);
            request.setLimit(requestLimit);
            CMListMessageResponse response = new CMListMessageResponse();
            apiCaller.callFunc(request, response);
            List<Map> mailList = response.getMailList();
            if (mailList == null || mailList.isEmpty()) {
                break;
            }

            for (Map mailMap : mailList) {
                try {
                    String cmId = (String) mailMap.get("id");
                    // Same prefix strip as in the tag loop, so ids match the stored original uid.
                    int pos = cmId.indexOf(':');
                    if (pos > 0 && pos < cmId.length() - 1) {
                        cmId = cmId.substring(pos + 1);
                    }
                    // get hmail mail id by cm mid
                    Long hmailMid = null;
                    Integer hmFolderId = null;
                    Mail mail = null;
                    for (MailSummary mailSumm : allMailSummary) {
                        if (mailSumm.getOriginalUid() != null && mailSumm.getOriginalUid().equals(cmId)) {
                            hmailMid = mailSumm.getMailId();
                            hmFolderId = mailSumm.getFolderId();
                            break;
                        }
                    }
                    if (hmailMid == null) {
                        LOG.warn("not found hmail mid, cm_id={}, account={}", cmId, this.cmAccountName);
                        continue;
                    } else {
                        mail = ServiceFactory.getMailService().getMail(hmailMid, false);
                        if (mail == null) {
                            LOG.trace("mail may deleted.hm_mail_id={}, account={}", hmailMid, this.cmAccountName);
                            continue;
                        }
                    }

                    // move mail to new folder
                    int fid = (Integer) mailMap.get("fid");
                    // The int fid is widened to Long to match the map's key type; an Integer key
                    // would never be found.
                    Folder hmailNewFolder = this.cmFid2hmFolder.get(Long.valueOf(fid));
                    if (hmailNewFolder == null) {
                        // 不支持的folder类型，可能是动态folders
                        if (SystemFolderHelper.isDynamicFolder(fid)) {
                            this.mbSrv.moveMail(mail.getMailboxId(), mail.getMailId(), fid);
                        } else {
                            LOG.warn("Sync mail attr, can not find cm_fid({}) to hmail folder, {}", fid, this.cmAccountName);
                        }
                    } else if (!hmFolderId.equals(hmailNewFolder.getFolderId())) {
                        LOG.trace("sync mail new folder, orig_fid={}, new_fid={}, cm_mid={}, account={}", hmFolderId,
                                hmailNewFolder.getFolderId(), cmId, this.accountName);
                        this.mbSrv.moveMail(mail.getMailboxId(), mail.getMailId(), hmailNewFolder.getFolderId());
                    }

                    // re-set m.receivedDate for next cycle filter
                    Date receiverdDate = (Date) mailMap.get("receivedDate");
                    // Tracks the newest receivedDate of this page; it becomes the start filter of
                    // the next page.
                    if (receiverdDate.getTime() > lastReceivedTime) {
                        lastReceivedTime = receiverdDate.getTime();
                    }

                    // update mail's extra info
                    Date sentDate = (Date) mailMap.get("sentDate");
                    if (sentDate == null) {
                        LOG.trace("sentDate missing. mid={}, account={}", cmId, this.cmAccountName);
                        // Without a sentDate the receivedDate is used, so the scheduled-task step
                        // below still gets a date.
                        sentDate = receiverdDate;
                    }
                    Number label0 = (Number) mailMap.get("label0");
                    Number backgroundColor = (Number) mailMap.get("backgroundColor");
                    Number priority = (Number) mailMap.get("priority");
                    String avStatus = (String) mailMap.get("antiVirusStatus");
                    // A missing priority, label0 or backgroundColor throws on unboxing, and the
                    // whole mail is skipped by the catch below.
                    ServiceFactory.getMailService().updateMailExtraInfo(mail.getMailboxId(), mail.getMailId(), priority.shortValue(),
                            label0.shortValue(), backgroundColor.shortValue(), avStatus, null);

                    // set mails's flags
                    Map<String, Boolean> flagsMap = (Map<String, Boolean>) mailMap.get("flags");
                    // Built as a bit mask; for example read plus replied gives 1 | (1 << 5) = 33.
                    Long flagValue = 0L;
                    int attachmentType = 0;
                    if (flagsMap != null) {
                        for (Map.Entry<String, Boolean> entry : flagsMap.entrySet()) {
                            CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue());
                            switch (flag.getType()) {
                                case FLAG_READ:
                                    flagValue |= 1;
                                    break;
                                case FLAG_SIGNED:
                                    flagValue |= 1 << 3;
                                    break;
                                case FLAG_ENCRYPTED:
                                    flagValue |= 1 << 4;
                                    break;
                                case FLAG_REPLIED:
                                    flagValue |= 1 << 5;
                                    break;
                                case FLAG_FORWARDED:
                                    flagValue |= 1 << 6;
                                    break;
                                case FLAG_DRAFT:
                                    flagValue |= 1 << 7;
                                    break;
                                case FLAG_SCHEDUAL:
                                    flagValue |= 1 << 1;
                                    break;
                                case FLAG_ATTACHED:
                                // These flags have no hmail bit and are dropped without a warning.
                                case FLAG_LOCKED:
                                    // 对实现无影响,跳过即可
                                    break;
                                case FLAG_TOP:
                                    // Shifts up to 1 << 30 fit an int and widen correctly to long.
                                    flagValue |= 1 << 18;
                                    break;
                                case FLAG_DELETED:
                                    flagValue |= 1 << 11;
                                    break;
                                case FLAG_RCPT_QUEUED:
                                    flagValue |= 1 << 15;
                                    break;
                                case FLAG_RCPT_SUCCEED:
                                    flagValue |= 1 << 16;
                                    break;
                                case FLAG_RCPT_FAILED:
                                    flagValue |= 1 << 17;
                                    break;
                                case FLAG_FLAGGED:
                                    flagValue |= 1 << 10;
                                    break;
                                case FLAG_REAL_ATTACHED:
                                    // Attachment kinds go to metadata, not to the flag mask: real
                                    // is 1, inline is 2, both together 3.
                                    attachmentType |= 1;
                                    break;
                                case FLAG_INLINE_ATTACHED:
                                    attachmentType |= 2;
                                    break;
                                case FLAG_LINK_ATTACHED:
                                    // Shifts past bit 30 must use 1L: an int shift count wraps
                                    // modulo 32, so 1 << 43 would set bit 11.
                                    flagValue |= 1L << 22;
                                    break;
                                case FLAG_POP_READ:
                                    flagValue |= 1 << 13;
                                    break;
                                case FLAG_DEFER_HANDLE:
                                    flagValue |= 1L << 43;
                                    break;
                                default:
                                    LOG.warn("unable migrate mail-flags: mid={}, flag={}, raw-flag={}", mail.getMailId(), flag.getType(), entry.getKey());
                                    break;
                            }
                        }
                        // Only read when the flags map is present.
                        Map<String, Object> ctrlsMap = (Map<String, Object>) mailMap.get("ctrls");
                        if (ctrlsMap != null) {
                            String ctrlStr = (String) ctrlsMap.get("RulesType");
                            if (ctrlStr != null) {
                                boolean isFaithMail = false;
                                // Bit 41 is set only when every rule item differs from "ntesfake"
                                // and "fake"; a fake item anywhere clears it and stops the scan.
                                String[] ruleItems = ctrlStr.trim().split(";");
                                for (String rule : ruleItems) {
                                    if (rule.equals("ntesfake") || rule.equals("fake")) {
                                        isFaithMail = false;
                                        break;
                                    } else {
                                        isFaithMail = true;
                                    }
                                }
                                
                                if (isFaithMail) {
                                    flagValue |= 1L << 41;
                                }
                            }
                        }
                        
                        // A zero mask is not written, so mails without flags keep their current
                        // hmail flags.
                        if (flagValue != 0L) {
                            FlagUpdateRegister flagRegister = new FlagUpdateRegister();
                            flagRegister.addMarks(flagValue);
                            ServiceFactory.getMailboxService().modifyMailFlags(mail.getMailboxId(), mail.getMailId(), flagRegister);
                        }
                    }

                    // set mail meta datas
                    Map<String, Object> mailMetaData = new HashMap<String, Object>();
                    if (attachmentType != 0) {
                        mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
                    }

                    String rclStatus = MapUtils.getString(mailMap, "rclStatus");
                    LOG.info("rclStatus set={}", rclStatus);
                    // sync mail recall status
                    if (rclStatus != null) {
                        // Only recall codes 3, 4 and 5 are mapped; any other value is logged and
                        // no recall status is stored.
                        if ("3".equals(rclStatus)) {
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "SUCCESS");
                        } else if ("5".equals(rclStatus)) {
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "PARTSUC");
                        } else if ("4".equals(rclStatus)) {
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "FAIL");
                        } else {
                            LOG.warn("unknow rclStatus, mboxid={}, mailid={}", mail.getMailboxId(), mail.getMailId());
                        }
                    }

                    // sync mail extra
                    Object memo = mailMap.get("memo");
                    if (memo != null) {
                        mailMetaData.put(MetaSubData.META_DATA_MEMO.getName(), memo);
                    }

                    Object composeExtra = mailMap.get("composeExtra");
                    if (composeExtra instanceof Map) {
                        Object rcptOne = ((Map) composeExtra).get("showOneRcpt");
                        // Only a Boolean true is stored; a string "true" or any other value is
                        // ignored.
                        if (Boolean.TRUE.equals(rcptOne)) {
                            mailMetaData.put(MetaSubData.META_SHOW_ONE_RCPT.getName(), 1);
                        }

                    }
                    Object rootId = mailMap.get("rootid");
                    if (rootId != null) {
                        mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
                    }
                    Object encPwd = mailMap.get("encpwd");
                    if (encPwd != null) {
                        // The cm value is stored encrypted, never as received.
                        mailMetaData.put(MetaSubData.META_DATA_SECURITY_PASSWORD.getName(), PasswordChiperUtil.encrypt(encPwd.toString()));

                    }

                    // update mail meta data
                    ServiceFactory.getMailService().updateMailMetadata(mail.getMailboxId(), mail.getMailId(), mailMetaData);

                    MailFlags flag = new MailFlags(flagValue);
                    // A schedule flag with none of the three receipt flags means delivery is still
                    // pending, so the task is recreated on this side.
                    if (flag.isScheduleDelivery() && !flag.isRcptQueued() && !flag.isRcptSucceed() && !flag.isRcptFailed()) {
                        if (SysConfig.isScheduleTaskEnabled()) {
                            // Read again with the second argument true, after the flag and
                            // metadata updates above.
                            Mail schedMail = ServiceFactory.getMailService().getMail(hmailMid, true);
                            // Restores the "id:" prefix removed earlier.
                            String cmFullMid = "id:" + cmId;
                            this.migrateScheduledTask(cmFullMid, cmId, schedMail, sentDate, result);
                        }
                    }

                    // sync scheduled defer mail
                    Date defer = (Date) mailMap.get("defer");
                    // A non-negative defer time sets the delay. A missing or negative one cancels
                    // only if the hmail mail is currently deferred.
                    if (defer != null && defer.getTime() >= 0) {
                        ServiceFactory.getMailboxService().delayHandle(mail.getMailboxId(), mail.getMailId(), defer.getTime());
                    } else if ((defer == null || defer.getTime() < 0) && mail.isDeferHandle()) {
                        ServiceFactory.getMailboxService().cancelDelayHandle(mail.getMailboxId(), mail.getMailId());
                    }
                } catch (Exception ex) {
                    String cmId = (String) mailMap.get("id");
                    LOG.warn("sync migrated mail attrs failed, cm_mailid={}, account={}", cmId, this.cmAccountName);
                }
            }

            if (mailList.size() < requestLimit) {
                // no more
                break;
            } else if (lastReceivedTime > filterReceivedTime) {
                filterReceivedTime = lastReceivedTime;
            }
        }
    }

    /**
     * Reads the user tags from cm. Returns null rather than an empty list when there are none.
     */
    private List<CMMessageTag> readCMTags() throws Exception {
        CMListTagsRequest request = new CMListTagsRequest();
        request.setStats(false);
        request.setThreads(false);
        CMListTagsResponse response = new CMListTagsResponse();
        apiCaller.callFunc(request, response);
        List<List> tagList = response.getTags();
        if (tagList == null || tagList.isEmpty()) {
            LOG.trace("no user defined tags, account={}", this.cmAccountName);
            return null;
        }

        List<CMMessageTag> cmTags = new ArrayList<CMMessageTag>();
        for (List listObj : tagList) {
            CMMessageTag tag = new CMMessageTag();
            for (int i = 0; i < listObj.size(); i++) {
                // Each tag arrives as a positional list: name, attribute map, message count,
                // message size, thread count. Shorter lists leave the missing fields unset.
                switch (i) {
                    case 0:
                        tag.setName((String) listObj.get(i));
                        break;
                    case 1:
                        Map<String, Integer> attr = (Map<String, Integer>) listObj.get(i);
                        if (attr.containsKey("color")) {
                            tag.setColor(attr.get("color"));
                        }
                        if (attr.containsKey("show")) {
                            int show = attr.get("show");
                            // Any value other than 0 or 1 leaves show unset.
                            if (show == 1) {
                                tag.setShow(true);
                            } else if (show == 0) {
                                tag.setShow(false);
                            }
                        }
                        break;
                    case 2:
                        tag.setMessageCount((Integer) listObj.get(i));
                        break;
                    case 3:
                        tag.setMessageSize((Long) listObj.get(i));
                        break;
                    case 4:
                        tag.setThreadCount((Integer) listObj.get(i));
                        break;
                }
            }
            cmTags.add(tag);
        }
        return cmTags;
    }
    
	private void doMigrateSecurityFolder() throws Exception{
		IClient client = null;
		try {
			// If the client cannot be obtained, the exception is rethrown here, so the finally
			// block below only ever sees a non-null client.
			client = APIContext.getClient(new Socket("remote-service.example",6195));
			if(LOG.isTraceEnabled()){
				LOG.trace("do migrate security folder, account={}", cmAccountName);
			}
		} catch (Exception ex) {
			LOG.error("migrate security folder, get APIClinet failed, account={}", cmAccountName);
			throw ex;
		}

		try {
			String cmUserAtDomain = this.cmAccountName;
			APIContext ret = client.getAttrs(cmUserAtDomain, "def_sec_folder");
			if (ret.getRetCode() == 0) {
				String apiRet = ret.getResult();
				// A successful call with no result means the account has no security folder;
				// nothing is changed.
				if (apiRet == null) {
					LOG.trace("no security folder, account={}", cmAccountName);
					return;
				}
				LOG.trace("hmail account={}, result={}", hmailAccountName, apiRet);
				Account hmailAccount = account;
				String defSecFolder = URLDecoder.decode(apiRet, "UTF-8");
				// Everything up to and including the first "=" is dropped; without an "=" after
				// the first character the attribute cannot be parsed and the migration fails.
				if (defSecFolder.indexOf("=") <= 0) {

					LOG.warn("def_sec_folder format errorr, account={}, def_sec_folder={}", cmAccountName, defSecFolder);
					throw new Exception("security folder migrate failed, def_sec_folder error.");
				}
				defSecFolder = defSecFolder.substring(defSecFolder.indexOf("=") + 1);

				String[] args = defSecFolder.split("&");
				String password = null;
				Boolean enabled = false;
				List<Integer> folderIds = new LinkedList<>();
				List<String> nfFolders = new LinkedList<>();
				List<String> apps = null;

				for (String arg : args) {
					if (arg == null || StringUtils.isEmpty(arg)){
						continue;
					}
						
					int where = arg.indexOf("=");
					// Entries without a key or with an empty value are skipped, not treated as
					// errors.
					if (where <= 0 || (where == arg.length() - 1)) {
						LOG.warn("skip security folder attr entry.account={}, entry={}", cmAccountName, arg);
						continue;
					}
					String key = arg.substring(0, where).trim();
					String value = arg.substring(where + 1).trim();

					if (key.equalsIgnoreCase("password")) {
						int start = value.indexOf("{enc2}");
						// A password without the "{enc2}" marker stops parsing of all remaining
						// entries, so any later target or disabled entry is ignored.
						if (start < 0 || start == value.length() - 1) {
							LOG.warn("security should start with {enc2}, account={}, password={}", cmAccountName, "******");
							break;
						}
						// The first six characters are dropped as the "{enc2}" prefix and the rest
						// is stored as the password.
						password = value.substring("{enc2}".length()).trim();
						this.secFolderPassword = password;
					} else if (key.equalsIgnoreCase("target")) {
						String targets = value;
						// Targets are comma separated; "@nf" is passed on as is, and any other
						// entry must parse as a number or the whole migration fails.
						for (String fid : targets.split(",")) {
							if (fid.equals("@nf")) {
								nfFolders.add(fid);

							} else {
								Long cmFolderId = Long.parseLong(fid.trim());
								// Source folder ids with no entry in cmFid2hmFolder are logged and
								// left out, so the map must be filled before this runs.
								if (this.cmFid2hmFolder.get(cmFolderId) == null) {
									LOG.warn("coremail security folder id not found hmail folder, account={}, cm_folder_id={}", cmAccountName, cmFolderId);
								} else {
									folderIds.add(this.cmFid2hmFolder.get(cmFolderId).getFolderId());
								}
							}
						}
					} else if (key.equalsIgnoreCase("disabled")) {
						// Only "1" disables; any other value enables. With no disabled entry,
						// enabled stays false.
						if (value.equals("1")) {
							enabled = false;
						} else {
							enabled = true;
						}
					} else {
						LOG.warn("unknown security folder attr. account={}, key={}, value={}", cmAccountName, key, value);
					}

				}

				// Settings are written only when a password was found.
				if (password != null) {
					this.mbSrv.modifySafeLockSettings(hmailAccount.getId(), password, folderIds, nfFolders, apps, false);
				}

				LOG.info("security : password {}, enabled {}.", password != null ? "******" : null, enabled);
				// Unless a password was found and the lock is enabled, any lock on the hmail
				// account is cancelled, even right after the settings were written.
				if (password != null && enabled) {
				} else {
					this.mbSrv.cancelSafeLock(hmailAccount.getId());
					return;
				}
			} else {
				LOG.warn("Get User Attrs 'security folder' failed, account={}, code={}, msg={}", cmAccountName, ret.getRetCode(), ret.getErrorInfo());
				return;
			}

		} catch (Exception ex) {
			LOG.error("migrate securtiy failed, account={}, cause={}", this.cmAccountName, ex);
			throw ex;
		} finally {
			client.close();
		}

	}
	
    /**
     * Mails undeleted at the source within the last seven days: those found removed in hmail are
     * recovered, and those not in hmail at all are migrated afresh.
     */
    private void doSyncRecoverRemovedMails() throws Exception{
    	String account = null;
    	if(cmAccountName.contains("@")){
    		// The source logs are keyed by the part before "@", so the same key is used for the
    		// request and the lookup below.
    		account = cmAccountName.substring(0, cmAccountName.indexOf("@"));
    	}else{
    		account = cmAccountName;
    	}
    	Calendar cl = Calendar.getInstance();
    	// The window starts at midnight seven days back, since only the date is formatted.
    	cl.add(Calendar.DAY_OF_YEAR, -7);
    	Date startDate = new Date(cl.getTimeInMillis());
    	String start = DateFormatUtils.format(startDate, "yyyy-MM-dd");
    	String end = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
    	Set<String> cmMids = null;
    	GetUnDeleteMailLogsRequest request = new GetUnDeleteMailLogsRequest();
    	request.setAccounts(account);
    	request.setDomainId(String.valueOf(this.cmDomainID));
    	request.setStart(start);
    	request.setEnd(end);
    	
    	GetUnDeleteMailLogsResponse response = (GetUnDeleteMailLogsResponse)request.execute();
    	if(response.getUnDeletedMails() != null && response.getUnDeletedMails().containsKey(account)){
    		cmMids = response.getUnDeletedMails().get(account);
    		if(cmMids != null && !cmMids.isEmpty()){
    		}else{
    			LOG.warn("get undeletedMail ids is null, account={}", cmAccountName);
    			return;
    		}
    	}else{
    		if(LOG.isTraceEnabled()){
    			LOG.trace("account={} no undelete record", this.cmAccountName);
    		}
    		return;
    	}
    	List<Long> hmMids = new LinkedList<Long>();
    	List<MailSummary> allMailSummary = new LinkedList<MailSummary>();
    	try {
    		for (Folder folder : ServiceFactory.getFolderService().getAllFolder(this.account.getMainAccountId()).values()) {
    			List<MailSummary> folderMailSumm =  ServiceFactory.getMailService().findMailSummaryByFolderId(this.account.getMainAccountId(), folder.getFolderId(), null, null, -1L, true);
    			if(folderMailSumm != null && (!folderMailSumm.isEmpty())){
    				allMailSummary.addAll(folderMailSumm);
    			}
    		}
    		List<Long> allMailId = new LinkedList<Long>();
    		for(MailSummary summ:allMailSummary){
    			allMailId.add(summ.getMailId());
    		}
    		List<MailSummary> mailSummaryWithOrigID = new LinkedList<MailSummary>();
    		if(!allMailId.isEmpty()){
    			mailSummaryWithOrigID = ServiceFactory.getMailService().getAllMailSummaries(this.account.getMainAccountId(), allMailId, true, true, null, true, false);
    		}
    		
    			for(MailSummary summary:mailSummaryWithOrigID){
    				// Matches are made on the original source uid. Every matched id is taken out
    				// of cmMids whether or not it was removed, so only ids unknown to hmail are
    				// left.
    				if(cmMids.contains(summary.getOriginalUid())){
    					if(summary.isRemoved()){
    						hmMids.add(summary.getMailId());
    					}
    					cmMids.remove(summary.getOriginalUid());
    				}
    			}
    		
    	} catch (Exception ex) {
    		LOG.error("do Sync DeleteRecovery failed, account={}, cause={}", this.cmAccountName, ex);
    		throw ex;
    	}finally{
    		allMailSummary = null;
    	}
    	
    	// Recovery runs first; if any recovery fails, the exception stops the migration of the
    	// remaining ids.
    	this.recoverRemovedMail(hmMids);
    	if(!cmMids.isEmpty()){
    		this.doMigrateUnremovedMail(cmMids);
    	}
    }
	
    /**
     * Fetches message info for the given source ids and migrates each mail in turn on this thread.
     */
    private void doMigrateUnremovedMail(Collection<String> cmMid) throws Exception{
    	if(LOG.isTraceEnabled()){
    		LOG.trace("doMigrateUnremovedMail: add unremoved mail, size={}, account={}", cmMid.size(), cmAccountName);
    	}
    	if(cmMid == null || cmMid.isEmpty()){
    		return;
    	}
    	
    	CMGetMsgInfoRequest request = new CMGetMsgInfoRequest();
    	request.setMids(cmMid.toArray(new String[0]));
		CMListMessageResponse resp = new CMListMessageResponse();
		apiCaller.callFunc(request, resp);
		List<Map> mailList = resp.getMailList();
		// An empty answer for a non-empty id list is treated as a failure of the whole step.
		if (mailList == null || mailList.isEmpty()) {
			LOG.warn("get cm msg info failed, account={}", cmAccountName);
			throw new Exception("get cm msg info failed");
		}

		if (LOG.isTraceEnabled()) {
			LOG.trace("get cm msg info size:{}", mailList.size());
		}

		for (Map mailMap : mailList) {
			String cmId = null;
			try {
				cmId = (String) mailMap.get("id");
				MailMigrateTask task = new MailMigrateTask(this, null);
				task.setMailMap(mailMap);
				task.run();
				// An unfinished task gets a 100 ms pause and is not retried; the loop moves on to
				// the next mail.
				if (!task.isFinished()) {
					Thread.sleep(100);
					continue;
				}
				if (LOG.isTraceEnabled()) {
					LOG.trace("migrate unremoved mail done. cm_mid={}, account={}", cmId, cmAccountName);
				}
			} catch (Exception ex) {
				LOG.warn("add unremoved mail faild, account={}, cm_mid={}", cmAccountName, cmId);
			}
		}
	}
	
	/**
	 * Tries every mail before reporting, so one failure does not leave later mails unrecovered;
	 * any failure then raises a single exception.
	 */
	private void recoverRemovedMail(List<Long> midList) throws Exception{
		if(midList == null || midList.isEmpty()){
			return;
		}
		boolean success = true;
		for(Long mid : midList){
			try{
				if(LOG.isTraceEnabled()){
					LOG.trace("recover deleted mail with full content, mid={}, account={}", mid, cmAccountName);
				}

				this.mbSrv.unremoveMail(this.account.getId(), mid);
			}catch(Exception ex){
				success = false;
				LOG.error("unremove mail failed, account={}, hmail_mid={}", this.hmailAccountName, mid);
			}
		}
		if(!success){
			LOG.warn("recover deleted mail failed, account={}", cmAccountName);
			throw new Exception("recover deleted mail failed");
		}
	}
    
	/**
	 * Replays source deletions from the last seven days on the matching hmail mails, keeping the
	 * client IP and the delete source code.
	 */
	private void doSyncRemoveMail() throws Exception{
		String account = null;
    	if(cmAccountName.contains("@")){
    		account = cmAccountName.substring(0, cmAccountName.indexOf("@"));
    	}else{
    		account = cmAccountName;
    	}
    	Calendar cl = Calendar.getInstance();
    	cl.add(Calendar.DAY_OF_YEAR, -7);
    	Date startDate = new Date(cl.getTimeInMillis());
    	String start = DateFormatUtils.format(startDate, "yyyy-MM-dd");
    	String end = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
    	GetDeleteMailLogsRequest request = new GetDeleteMailLogsRequest();
    	request.setDomainId(String.valueOf(this.cmDomainID));
    	request.setAccounts(account);
    	request.setEnd(end);
    	request.setStart(start);
    	GetDeleteMailLogsResponse response = (GetDeleteMailLogsResponse) request.execute();
    	Map<String, String> deletedCMMailIP = new HashMap<String, String>();
    	Map<String, String> deletedCMMailPrecode = new HashMap<String, String>();
    	if(response != null){
    		if(response.getDeletedMails() != null){
    			deletedCMMailIP =  response.getDeletedMails();
    		}
    		if(response.getPrecodes() != null){
    			deletedCMMailPrecode = response.getPrecodes();
    		}
    		
    		Map<Long, String> hmailMids = new HashMap<Long, String>();
    		List<MailSummary> allMailSummary = null;
    		try{
    			allMailSummary = ServiceFactory.getMailService().findMailSummaryByCondition(this.account.getId(), null, null, true, null, -1);
    			String origUid = null;
    			String clientIP = null;
    			String precode = null;
    			for(MailSummary summary:allMailSummary){
    				origUid = summary.getOriginalUid();
    				// A mail is matched if either map has its original uid; a missing half is
    				// joined as the text "null".
    				if(deletedCMMailIP.containsKey(origUid)|| deletedCMMailPrecode.containsKey(origUid)){
    					clientIP = deletedCMMailIP.get(origUid);
    					precode = deletedCMMailPrecode.get(origUid);
    					hmailMids.put(summary.getMailId(), clientIP + ":" + precode);
    				}
    			}
    		}catch(Exception ex){
    			LOG.error("sync delete mail failed.");
    			throw ex;
    		}finally{
    			allMailSummary = null;
    		}
    		//sync removed mail
    		List<Long> successSyncMids = new LinkedList<Long>();
    		try{
    			Account hmailAccount = this.accountSrv.getAccount(this.hmailAccountName);
    			for(Long hmailMailId : hmailMids.keySet()){
    				MailDelRecordType removedFlagValue = null;
    				String originalClientIP = null;
    				String originalPrecode = null;
    				// Failures are per mail: a bad entry, including a "null" precode that cannot
    				// be parsed, is logged and skipped.
    				try{
    					String deletedMailInfo = hmailMids.get(hmailMailId);
    					// the client IP may itself contain ':' (IPv6), the precode never does
    					int pos = deletedMailInfo.lastIndexOf(":");
    					originalClientIP = deletedMailInfo.substring(0, pos);
    					originalPrecode = deletedMailInfo.substring(pos + 1);
    					
    					removedFlagValue = this.convertPrecodeToDelRecoredType(originalPrecode);
    					
    					this.mbSrv.removeMail(hmailAccount.getId(), hmailMailId, removedFlagValue.getValue(), originalClientIP);
    					LOG.info("remove mail success, account={}, hm_mid={}", cmAccountName, hmailMailId);
    					successSyncMids.add(hmailMailId);
    				}catch(Exception ex){
    					LOG.warn("sync deleted mail failed, account={}, hm_mid={}, user_ip={}", cmAccountName, hmailMailId, originalClientIP);
    				}
    			}
    		}catch(Exception ex){
    			LOG.error("sync deleted mail error, account={}, cause={}", this.cmAccountName, ex);
    			throw ex;
    		}finally{
    			// Reports how many deletions were applied, also when the loop ended in an
    			// exception.
    			LOG.info("{} success sync deleted mail: {}", cmAccountName, successSyncMids.size());
    		}
    	}
	}
	
	/**
	 * Maps a source delete code to a hmail delete type: 101 POP3, 103 IMAP, 104 and 600 web, 306
	 * automatic maintenance, anything else unknown. A non-numeric code throws
	 * NumberFormatException.
	 */
	private MailDelRecordType convertPrecodeToDelRecoredType(String originalPrecode) throws Exception{
		int code = Integer.parseInt(originalPrecode);
		MailDelRecordType delRecordType = MailDelRecordType.RM_TYPE_UNKNOWN;
		switch(code){
		case 101:
			delRecordType = MailDelRecordType.RM_TYPE_POP3;
			break;
		case 103:
			delRecordType = MailDelRecordType.RM_TYPE_IMAP;
			break;
		case 104:
		case 600:
			delRecordType = MailDelRecordType.RM_TYPE_WEB;
			break;
		case 306:
			delRecordType = MailDelRecordType.RM_TYPE_MAINTAIN_AUTO;
			break;
		default:
			delRecordType = MailDelRecordType.RM_TYPE_UNKNOWN;
		}
		return delRecordType;
	}
	
	/**
	 * Undoes what migration created for the account: scheduled tasks, delivery statuses, agent
	 * accounts, then the archive. Every step and item is independent; failures are logged and
	 * never thrown.
	 */
	private void rollbackFailedMigratedAccount(){
    	LOG.trace("roll back failed migrated account, account={}", this.cmAccountName);
    	try{
    		//step1: remove scheduled task
    		try{
    			ScheduledTaskService schedSrv = ServiceFactory.getScheduledTaskService();
    			List<ScheduledTask> taskList = schedSrv.getScheduledTasksByMailbox(this.account.getMainAccountId());
    			for (ScheduledTask task : taskList) {
    				try {
    					schedSrv.destroyScheduledTask(task.getTaskId(), task.getMailboxId());
    				} catch (Exception ex) {
    					LOG.warn("roll back account scheduled task failed, task_id={}, account={}", task.getTaskId(), cmAccountName);
    				}
    			}
    		}catch(Exception ex){
    			LOG.warn("roll back scheduled task failed, get scheduled task error, account={}, cause={}", cmAccountName, ex);
    		}
    		
    		//step2: remove delivery
    		try{
    			List<MailDeliveryStatus> migratedStatusList = ServiceFactory.getDeliveryStatusService().getAllDeliveryStatus((Long) null, account.getMainAccountId(), null, null, null);
    			for(MailDeliveryStatus status:migratedStatusList){
    				try{
    					ServiceFactory.getDeliveryStatusService().destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
    				}catch(Exception ex){
    					LOG.warn("roll back account delivery status failed, delivery_id={}, account={}", status.getDeliveryId(), cmAccountName);
    				}
    			}
    		}catch(Exception ex){
    			LOG.warn("roll back delivery stauts failed, get delivery status error, account={}, cause={}", cmAccountName, ex);
    		}
    		
    		//step3: remove account agent account
    		try{
    			List<AgentAccount> migratedAgentList = ServiceFactory.getAgentService().getAgentAccountList(account.getMainAccountId());
    			for(AgentAccount agent:migratedAgentList){
    				try{
    					ServiceFactory.getAgentService().destroyAgentAccount(agent.getMailboxId(), agent.getAgentId());
    				}catch(Exception ex){
    					LOG.warn("roll back account agent account failed, agent_id={}, account={}", agent.getAgentId(), cmAccountName);
    				}
    			}
    		}catch(Exception ex){
    			LOG.warn("roll back agent account failed, get agent account list error, account={}, cause={}", cmAccountName, ex);
    		}
    		
    		//step4: remove archive
    		try{
    			// The archive is closed only if one exists for the main account.
    			if((ServiceFactory.getArchiveAccountService().getArchiveAccount(account.getMainAccountId())) != null){
    				ServiceFactory.getArchiveAccountService().closeArchive(account.getMainAccountId());
    			}
    		}catch(Exception ex){
    			LOG.warn("roll back archive failed, account={}, cause={}", cmAccountName, ex);
    		}
    	}catch(Exception ex){
    		LOG.warn("roll back migrated account error, account={}, cause={}", cmAccountName, new Object[]{ex.getStackTrace()});
    	}
	}
	
	/**
	 * Runs only when the source reports the account in recover status; if that status cannot be
	 * read, the step fails.
	 */
	private void cleanFakeMailInMailbox() throws Exception{
		try{
			GetUserRecoverStatusRequest request = new GetUserRecoverStatusRequest();
			request.setAccount(cmAccountName);
			GetUserRecoverStatusResponse response = (GetUserRecoverStatusResponse)request.execute();
			if(response == null || (!response.isResponseOk())){
				LOG.error("get user recover status failed, account={}", cmAccountName);
				throw new Exception("get user recover status failed. ");
			}
			
			if(!response.isRecoverStatus()){
				return;
			}
		}catch(Exception ex){
			throw ex;
		}
		
		List<MailSummary> mailSummries = null;
		try{
			// clean fake mail in mailbox
			Map<String, Object> meta;
			try {
				mailSummries = ServiceFactory.getMailService().findMailSummaryByCondition(this.account.getMainAccountId(), null, null, false, null, -1);
				for (MailSummary summ : mailSummries) {
					meta = Mail.getMapMetaData(summ.getMetadata());
					// Fake mails are recognised by the META_FAKE metadata key.
					if (meta.containsKey(MetaSubData.META_FAKE.getName())) {
						try {
							// Already removed fake mails are left alone; others are removed as a
							// web delete from the loopback address.
							if (!summ.isRemoved()) {
								ServiceFactory.getMailboxService().removeMail(this.account.getMainAccountId(), summ.getMailId(), MailDelRecordType.RM_TYPE_WEB.getValue(), "127.0.0.1");
								LOG.info("remove fake mail success. mb_id={}, mid={}, fid={}", summ.getMailboxId(), summ.getMailId(), summ.getFolderId());
							}
						} catch (Exception ex) {
							LOG.error("remove fake mail error. mb_id={}, mid={}, folder={}, cause={}", this.account.getMainAccountId(), summ.getMailId(), summ.getFolderId(), ex.getMessage());
						}
					}
				}
			} catch (DaoException e) {
				LOG.warn("clean fake mail failed. account={}, cause={}", this.cmAccountName, e.getMessage());
			}
			
		}catch(Throwable ex){
			throw ex;
		}finally{
			mailSummries = null;
		}
	}

}
