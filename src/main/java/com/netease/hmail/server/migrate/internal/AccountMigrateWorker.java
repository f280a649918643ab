/*
 * Migrates one account from cm into the hm mailbox store. doMigrate first sends a move-start
 * request, opens a cm session by uid, and then copies account options, folders, the security
 * folder, contacts, settings, rules, signatures, agent accounts, mails, deleted mails, tags,
 * delivery history and scheduled tasks. It ends by restoring the account status and sending a
 * move-end request. cmFid2hmFolder, rebuilt by doMigrateFolders, is shared state that the rule,
 * security-folder, agent, deleted-mail and attribute-sync steps read, so folders must be migrated
 * before any of them. Mail copies run as MailMigrateTask objects in a FIFO queue of at most four,
 * submitted to a day or a night executor and drained in order by waitForMailTaskFinish, which
 * moves the resume time forward and counts failures. On any failure the session is logged out, a
 * failed result triggers rollbackFailedMigratedAccount, the status is reset and the error is
 * rethrown.
 */
package com.netease.hmail.server.migrate.internal;

import cn.coremail.wmsvr.ExecutionContext;
import com.alibaba.fastjson.JSON;
import com.netease.hmail.checkserver.archive.MessageHelper;
import com.netease.hmail.common.config.ConfigNode;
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
import com.netease.hmail.dao.MailRuleService;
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
import com.netease.hmail.dao.account.enums.AccountType;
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
import com.netease.hmail.dao.cache.CacheHelper;
import com.netease.hmail.dao.cache.ILocalService;
import com.netease.hmail.dao.contacts.PersonalContactServiceImpl;
import com.netease.hmail.dao.contacts.PersonalGroup;
import com.netease.hmail.dao.contacts.PersonalSystemGroup;
import com.netease.hmail.dao.mailbox.AntiSpamFolderMap;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailFlags;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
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
import com.netease.hmail.server.delivery.GlobalDeliverConfig;
import com.netease.hmail.server.delivery.utils.push.IMailboxCapacityNotifier;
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
import com.netease.hmail.server.migrate.remote.MailErrInfo;
import com.netease.hmail.server.migrate.utils.ApiUtil;
import com.netease.hmail.server.utils.ym.YmAccountDigest;
import com.netease.hmail.web.common.utils.MapUtils;
import com.netease.mail.archive.protocol.Message;
import com.tebie.cmapp.wmsvr.WmsvrFactory;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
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
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import tebie.applib.api.APIContext;
import tebie.applib.api.IClient;

/*
 * 一个一个的同步任务
 */
/**
 * Migration worker for one account, moving data from cm into hm.
 * <p>
 * Migrates a CM account, its mails and its agent (POP3/IMAP) accounts.
 * <p>
 * Per-account worker that replays the last seven days of cm-side mail removals and recoveries onto
 * the hm mailbox, rolls back a failed migration, and clears fake mails left by an earlier
 * migration.
 */
@SuppressWarnings("unchecked")
public class AccountMigrateWorker extends AbstractAccountWorker {
	/**
	 * Class-of-service id from the digest constructor, which is the only place that sets it. The
	 * cos that the quota and auto-reply checks use is always read from the hm account itself
	 * through account.getCosId().
	 */
	private Long cosId;

	//hmail账号名，xxx@<domain>
	// 账户名称
	private String hmailAccountName;

	/**
	 * Domain appended to hmailAccountName when that name has no '@', and passed as the domain in
	 * the archive and scheduled-mail archive calls. Only the four-argument constructor sets it,
	 * and no setter exists, so it stays null with the digest constructor.
	 */
	private String hmailDomain;

	//cm帐号名，全名：user@domain.com
	protected final String cmAccountName;

	/**
	 * Domain on the cm side. Rule conversion uses it to rewrite account addresses, and the archive
	 * request sends it as the new domain. The digest constructor sets it to null when cmLocked is
	 * false, and convertCMRuleToHMRule then rewrites no address.
	 */
	protected final String currentCmDomain;

	/**
	 * Sent with the move-start, move-end and deleted/recovered mail-log requests. Only
	 * setCmDomainID sets it, so callers must set it before doMigrate or the requests carry null
	 * (the log requests send the text "null").
	 */
	private Long cmDomainID;

    /**
     * Used when converting cm rules that refer to cm folder ids.
	 * <p>
	 * Keys are cm folder ids. An entry with a null value marks a folder that was expected but is
	 * missing, and move rules targeting it fail.
     * <p>
     * Rebuilt on every doMigrateFolders call. Keys are CM folder ids, except system folders, which
     * use hmail ids.
     * <p>
     * Maps CM folder ids to hm folders. Key 1 is used as the inbox fallback for agent accounts.
     * <p>
     * Keys are cm folder ids taken as long, so lookups must use fid.longValue().
     * doSyncFolderDelete treats the values as the folders that still exist in cm.
     * <p>
     * Maps a CM folder id to its hmail folder. It must be filled before either sync or security
     * folder migration runs, since unmapped ids are skipped.
     */
	Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();

	// cm相关
	CMApiFuncCaller apiCaller;

	/**
	 * Supplies the thread-bound execution context for in-process calls such as login and raw
	 * message data. Both constructors reject null with a NullPointerException.
	 */
	final CMServiceProvider cmProvider;

	/**
	 * Digest that the first constructor derives its names from. The second constructor sets it to
	 * null, and nothing in this class reads it after construction.
	 */
	protected final YmAccountDigest digest;

	/**
	 * Long.MAX_VALUE serves as the starting value so that any real delivery time compares as
	 * earlier.
     * <p>
     * 用户的邮件发送列表中的最早时间戳
	 */
	long earliestDeliveryHistoryTime = Long.MAX_VALUE;

    /**
     * 用户的邮件发送列表，按msgId索引
     * <p>
     * Concurrent map, while cmMid2ScheduledDate below is a plain HashMap with no locking of its
     * own.
     */
	final Map<String, List<Pair<CMDataDeliveryHistory, Long>>> cmMid2History = new ConcurrentHashMap<String, List<Pair<CMDataDeliveryHistory, Long>>>();

    /**
     * 用户的邮件发送列表
     */
	final List<Pair<CMDataDeliveryHistory, Long>> historyList = new ArrayList<Pair<CMDataDeliveryHistory, Long>>();

	// hmail相关
	private final AccountServiceImpl accountSrv;

	final MailboxServiceImpl mbSrv;

	private final PersonalContactServiceImpl ctSrv;

	private final TagServiceImpl tagSrv;

	private final CosServiceImpl cosSrv;

	private final MailServiceImpl mailSrv;

	private final OrganizationService orgSrv;

	private final MailRuleService mrSrv;

	/**
	 * Reads single cm user attributes through the API host and port loaded from
	 * conf/cmapi.properties. Here it fetches only cos_subsets, keyed by accountName rather than by
	 * the cm login name.
	 */
	private final ApiUtil apiUtil;
	private static Random rd = new Random(System.currentTimeMillis());

	/**
	 * Pool used outside the night window. The _high pool is used while the current time is in
	 * [night_start, night_end). When the chosen pool is null, doMigrateChunkedMails runs every
	 * mail on the calling thread.
	 */
	private ExecutorService mailMigrateExecService;
	private ExecutorService mailMigrateExecService_high;
	/**
	 * Convert mode. It enables the agent, delivery-history, deleted-mail, tag and archive steps in
	 * doMigrate, and it lifts the end-time and night_start checks that otherwise stop a run.
	 */
	private boolean isConvert;

	private boolean forceDisabled = false;

	/**
	 * Account-level steps log to the class logger. Per-mail events go to the named logger
	 * mails.migrate.log so they can be routed separately.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

	private static final Logger MAIL_LOG = LoggerFactory.getLogger("mails.migrate.log");

	/**
	 * Set by doMigrateSecurityFolder when the security-folder attribute carries a password. While
	 * it is non-null, every listing round in doMigrateAllMails and doSyncMigratedMailAttrs first
	 * sends an authenticate call.
	 */
	private String secFolderPassword = null;

	/**
	 * The doMigrateAllMails page loop stops once the result's migrated count reaches this value.
	 * In test mode it also caps how many tasks are queued, and waitForMailTaskFinish uses it as
	 * the range for random failure injection.
	 */
	private int migrateMailLimit = Integer.MAX_VALUE;

	// 重试计数
	private static final int MAIL_FAILED_LIMIT = 5;
    /**
     * Five failures stop the current page and abort the account migration.
     * <p>
     * Only waitForMailTaskFinish increments this, once per failed mail result.
     */
	private int mailFailedCount = 0;
	// 用于判断蚁巢邮件面板已迁移的标志
	private boolean isConverted = false;

	/**
	 * True when the account's mail system was already converted. doMigrate then skips the setup
	 * steps and cancels scheduled mails in cm instead. The flag is also sent in the move-start and
	 * move-end requests.
	 */
	public boolean isConverted() {
		return isConverted;
	}

	public void setConverted(boolean isConverted) {
		this.isConverted = isConverted;
	}

	/**
	 * Negated form so that doMigrate's guards read as "steps for an account not yet converted".
	 */
	private boolean mailSysHasNotConverted() {
		return !isConverted();
	}

	/**
	 * Status from the move-start response. doMigrateAccountOptions saves it before forcing the hm
	 * account active, and resetAccountStatus restores it afterwards. It stays null when that step
	 * is skipped for converted accounts.
	 */
	private AccountStatus cmAccountStatus = null;

	/**
	 * The default is Integer.MAX_VALUE, so without this call the page loop ends only when cm runs
	 * out of mails.
	 */
	public void setMigrateMailLimit(int migrateMailLimit) {
		this.migrateMailLimit = migrateMailLimit;
	}

	/**
	 * Test mode. It tolerates a missing hm account, widens delivery history to 30 days, caps
	 * queued mails at migrateMailLimit and allows random failure injection.
	 */
	private boolean forTest = false;

    /**
     * Static and never changed in this class, so every worker validates cos_subsets through
     * checkSubsets.
     */
    private static boolean needToCheckSubsets = true;

	public boolean isForTest() {
		return forTest;
	}

	public void setForTest(boolean forTest) {
		this.forTest = forTest;
	}

	/**
	 * Remembers, per mailbox id, that a capacity notice was already sent. It is created from the
	 * notifiers' cache config. It stays null when none is configured, and then every call to
	 * mailboxCapacityNotify notifies again.
	 */
	private ILocalService notifiedCache = null;

	/**
	 * Swapped as a whole by loadMailboxCapacityNotifier, so mailboxCapacityNotify always iterates
	 * a complete list, never a half-built one.
	 */
	private AtomicReference<List<IMailboxCapacityNotifier>> notifiersRef = new AtomicReference<List<IMailboxCapacityNotifier>>(
			new ArrayList<IMailboxCapacityNotifier>());

	private boolean skipMails = false;

	public boolean isSkipMails() {
		return skipMails;
	}

	public void setSkipMails(boolean skipMails) {
		this.skipMails = skipMails;
	}

	/**
	 * Test switch. Together with forTest, each finished mail has a 1-in-migrateMailLimit chance of
	 * recording a forced failure cause.
	 */
	private boolean migrateMailRandomFail = false;
	/**
	 * Epoch milliseconds. Reaching night_start ends a run that is not in convert mode. Between
	 * night_start and night_end the high pool and its size are used.
	 */
	private long night_start;
	private long night_end;
	/**
	 * Upper bound on the shared Migrate.mailCounter before doMigrateChunkedMails submits another
	 * task. mailPoolSize_high is the bound inside the night window.
	 */
	private int mailPoolSize;
	private int mailPoolSize_high;

	public boolean isMigrateMailRandomFail() {
		return migrateMailRandomFail;
	}

	public void setMigrateMailRandomFail(boolean migrateMailRandomFail) {
		this.migrateMailRandomFail = migrateMailRandomFail;
	}

	/**
	 * Compared with System.currentTimeMillis(), so the value must be absolute epoch milliseconds,
	 * not a time of day.
	 */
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

	public AccountMigrateWorker(YmAccountDigest digest, Long cosId, boolean cmLocked,
			CMServiceProvider cmProvider) {
		super(digest.getAccountName() + "@" + digest.getDomainName());
		this.digest = digest;
		this.cosId = cosId;
		if (cmProvider == null) {
			throw new NullPointerException("cmProvider is null");
		}
		this.cmProvider = cmProvider;
		this.hmailAccountName = this.accountName;
		if (cmLocked) {
			currentCmDomain = digest.getDomainName() + ".hmail";
			cmAccountName = this.accountName + ".hmail";
		} else {
			currentCmDomain = null;
			cmAccountName = this.accountName;
		}

		accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
		mbSrv = (MailboxServiceImpl) ServiceFactory.getMailboxService();
		ctSrv = (PersonalContactServiceImpl) ServiceFactory.getPersonalContactService();
		tagSrv = (TagServiceImpl) (Object) ServiceFactory.getTagService();
		cosSrv = (CosServiceImpl) ServiceFactory.getCosService();
		mailSrv = (MailServiceImpl) ServiceFactory.getMailService();
		orgSrv = ServiceFactory.getOrganizationService();
		mrSrv = ServiceFactory.getMailRuleService();

		// cmapi_host and cmapi_port come from the static properties block. If that file could not
		// be read, the port is null, Integer.parseInt throws NumberFormatException, and
		// construction fails.
		apiUtil = new ApiUtil(cmapi_host, Integer.parseInt(cmapi_port), false);
	}

	/**
	 * Builds the names from parts: the cm name is acName@cmDomain and the hm name is
	 * acName@hmDomain, so the two may differ. Unlike the digest constructor, this one also loads
	 * the capacity notifiers.
	 */
	public AccountMigrateWorker(String acName, CMServiceProvider cmProvider, String cmDomain, String hmDomain) {
		super(acName + "@" + cmDomain);
		if (cmProvider == null) {
			throw new NullPointerException("cmProvider is null");
		}
		this.cmProvider = cmProvider;
		this.hmailAccountName = acName + "@" +hmDomain;
		this.currentCmDomain = cmDomain;
		this.cmAccountName = this.accountName;
		this.hmailDomain = hmDomain;

		accountSrv = (AccountServiceImpl) ServiceFactory.getAccountService();
		mbSrv = (MailboxServiceImpl) ServiceFactory.getMailboxService();
		ctSrv = (PersonalContactServiceImpl) ServiceFactory.getPersonalContactService();
		tagSrv = (TagServiceImpl) (Object) ServiceFactory.getTagService();
		cosSrv = (CosServiceImpl) ServiceFactory.getCosService();
		mailSrv = (MailServiceImpl) ServiceFactory.getMailService();
		orgSrv = ServiceFactory.getOrganizationService();
		mrSrv = ServiceFactory.getMailRuleService();
		digest = null;

		apiUtil = new ApiUtil(cmapi_host, Integer.parseInt(cmapi_port), false);
		loadMailboxCapacityNotifier();
	}

	/**
	 * 信令服务地址
	 */
	private static String cmapi_host, cmapi_port;
	// The socket API that holds the security-folder attributes (conf/cmapi.properties secfolder.api.*).
	private static String secfolderApiHost = "attr-service.example";
	private static int secfolderApiPort = 6195;

	/**
	 * Saved by normalizeAccountStatus and read by doMigrateAccountOptions, so the move-start
	 * request must come before that step. If the start call fails, doMigrate aborts before the
	 * field is read.
	 */
	private MoveAccountStartResponse moveAccountStartResponse;

	/**
	 * Capacity-notice thresholds from the notifier config, or -1 when absent or when no config
	 * node exists. This class only exposes them through getters.
	 */
	private double sizeThreshod = -1;
	private double countThreshod = -1;

    /**
     * Profile attribute names fetched in the first getUserAttrs call and written to hm as mail
     * settings.
     */
    private static final Set<String> userInfoAttr = new HashSet<String>();
    /**
     * Webmail option names fetched in the second getUserAttrs call and written to hm as webmail
     * options after null values are dropped.
     */
    private static final Set<String> webmailAttr = new HashSet<String>();
    /**
     * Maps cm antivirus strategy names to the byte hm stores. A strategy name not in the map is
     * passed on as null.
     */
    private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE = new HashMap<String, Byte>();
    /**
     * Public and mutable. convertCMRuleToHMRule skips any condition whose cm field name is not a
     * key here.
     */
    public static Map<String, SieveField> str2Field = new HashMap<String, SieveField>();
    /**
     * Negated cm operators map to the positive hm operator, and setNot restores their sense.
     * startsWith and endsWith become MATCH and get a '*' from esacpseOprand. An operator missing
     * here makes the whole rule convert to null.
     */
    public static Map<String, Rule.Operator> str2Operator = new HashMap<String, Rule.Operator>();
	private static final int MAIL_MIGRATE_CONCURRENCY_LIMIT = 4;

    /**
     * Tasks in submission order. Results are consumed strictly from the head, so the resume time
     * moves forward in listing order even when later tasks finish first.
     */
    private final ArrayDeque<MailMigrateTask> mailMigrateQueue = new ArrayDeque<MailMigrateTask>(4);

    /**
     * Monitor handed to every queued task. waitForMailTaskFinish waits on it for up to two seconds
     * whenever the head task is still running.
     */
    private final Object mailMigrateFinishedNotifier = new Object();

    private static final Random RANDOM = new Random();

    /**
     * Filled by readScheduledTask with the id part after the first ':' as key.
     * doSyncMigratedMailAttrs looks up scheduled dates here by the same stripped id.
     */
    final Map<String, Date> cmMid2ScheduledDate = new HashMap<String, Date>();

    static {
        // Runs once per class load. Any failure is only logged, which leaves cmapi_host and
        // cmapi_port null and the security-folder endpoint at its defaults, so later constructor
        // calls fail on the missing port.
        try (FileInputStream fis = new FileInputStream("conf/cmapi.properties")) {
            final Properties properties = new Properties();
            properties.load(fis);
            cmapi_host = properties.getProperty("api.host");
            cmapi_port = properties.getProperty("api.port");
            secfolderApiHost = properties.getProperty("secfolder.api.host", secfolderApiHost);
            // A non-numeric secfolder.api.port throws here and is caught below. The cm API host
            // and port were already read at that point and keep their values.
            secfolderApiPort = Integer.parseInt(properties.getProperty("secfolder.api.port", String.valueOf(secfolderApiPort)));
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

        // Three strategy words map to the stored bytes 0, 1 and 2. Any other word reaching
        // doMigrateAntivirusOptions yields null.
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
        str2Operator.put(">=", Rule.Operator.GE);
        str2Operator.put("<=", Rule.Operator.LE);
        str2Operator.put("between", Rule.Operator.BETWEEN);
        // before and after become LE and GE, so a date equal to the boundary also matches.
        str2Operator.put("before", Rule.Operator.LE);
        str2Operator.put("after", Rule.Operator.GE);
        str2Operator.put("match", Rule.Operator.MATCH);
    }

	public double getSizeThreshod() {
		return sizeThreshod;
	}

	public double getCountThreshod() {
		return countThreshod;
	}

	/**
	 * Reads the mailbox-capacity-notifiers node of the global delivery config. Thresholds default
	 * to -1, and a cache is created only if none exists yet. Each notifier child is then
	 * instantiated by class name and initialized; entries with an empty class or a failing init
	 * are skipped. The new list replaces the old one atomically, and every old notifier is
	 * disposed. With no node, or with no notifier children, it returns early and keeps the
	 * previous list.
	 */
	private void loadMailboxCapacityNotifier() {
		ConfigNode config = GlobalDeliverConfig.getInstance().getMailtesNode();
		ConfigNode node = config == null ? null : config.getChild("mailbox-capacity-notifiers");
		if (node == null) {
			LOG.warn("mailbox-capacity-notifiers config not found");
			return;
		}
		sizeThreshod = node.getDouble("mailbox-size-threshold", -1);
		countThreshod = node.getDouble("mail-count-threshold", -1);
		ConfigNode cacheNode = node.getChild("cache");
		if (cacheNode != null && notifiedCache == null) {
			try {
				notifiedCache = CacheHelper.createIsolatedCache(null, cacheNode, false);
			} catch (Exception e) {
				LOG.warn("create mailbox-capacity notice cache failed, cause={}", e);
			}
		}
		List<ConfigNode> childList = node.getChildList("notifier");
		if (childList == null || childList.size() == 0) {
			LOG.warn("notifier-count is 0");
			return;
		}
		List<IMailboxCapacityNotifier> notifiers = new ArrayList<IMailboxCapacityNotifier>();
		for (ConfigNode cn : childList) {
			String clazzName = cn.getNonEmptyString("class", StringUtils.EMPTY).trim();
			if (clazzName.isEmpty()) {
				continue;
			}
			try {
				IMailboxCapacityNotifier notifier = newNotifier(clazzName);
				if (notifier != null) {
					notifier.initialize(cn);
					notifiers.add(notifier);
				}
			} catch (Exception ex) {
				LOG.warn("reload <{}>:{} failed. cause={}", new Object[] { "class", clazzName, ex });
			}
		}
		List<IMailboxCapacityNotifier> oldList = notifiersRef.getAndSet(notifiers);
		if (oldList != null) {
			for (IMailboxCapacityNotifier notifier : oldList) {
				try {
					notifier.dispose();
				} catch (Exception ex) {
					LOG.debug("dispose notifier failed. notifier={}", notifier);
				}
			}
		}
	}

	/**
	 * Uses reflection with the no-argument constructor. Any failure is logged and returns null,
	 * which the caller skips; this includes a missing class and a class that does not implement
	 * the notifier interface, since the cast throws inside the try.
	 */
	private IMailboxCapacityNotifier newNotifier(String clazzName) {
		try {
			IMailboxCapacityNotifier notifier = (IMailboxCapacityNotifier) Class.forName(clazzName).newInstance();
			return notifier;
		} catch (Exception e) {
			LOG.warn("instance clazz fail.clazz={},cause={}", new Object[] { clazzName, e.toString() });
		}
		return null;
	}

	/**
	 * Sends at most one notice per mailbox while its cache entry lives. A cached TRUE for the
	 * mailbox id returns at once, and TRUE is stored only after at least one notifier returned
	 * without throwing. A throwing notifier is logged and the remaining ones still run. Without a
	 * cache, every call notifies again.
	 */
	protected void mailboxCapacityNotify(int mailCount, long mailBoxUsedSize, int mailCountLimit, long mailBoxSizeLimit) {
		if (notifiedCache != null) {
			Object obj = notifiedCache.get(account.getMainAccountId());
			if (Boolean.TRUE.equals(obj)) {
				LOG.debug("ignore notice, acc={}", cmAccountName);
				return;
			}
		}
		boolean notified = false;
		List<IMailboxCapacityNotifier> notifiers = notifiersRef.get();
		for (IMailboxCapacityNotifier notifier : notifiers) {
			if (notifier != null) {
				try {
					notifier.notify(account, mailCount, mailBoxUsedSize, mailCountLimit, mailBoxSizeLimit);
					notified = true;
				} catch (Throwable e) {
					LOG.warn("notify mailbox capacity failed, " + cmAccountName + " " + e.getLocalizedMessage(), e);
				}
			}
		}
		if (notified && notifiedCache != null) {
			notifiedCache.set(account.getMainAccountId(), Boolean.TRUE, (Long) null);
		}
	}

	public Long getCosId() {
		return this.cosId;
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

	public void setHighMailMigrateExecService(ExecutorService mailMigrateExecService_high) {
		this.mailMigrateExecService_high = mailMigrateExecService_high;
	}

	public void setConvert(boolean isConvert) {
		this.isConvert = isConvert;
	}

	/**
	 * Opens the cm session and resolves the hm account. A login failing with code
	 * FA_USER_SUSPENDED is tried once more, and forceDisabled is set if the retry succeeds. Any
	 * other failure, or a second failure, becomes Exception("loginWithoutAuth_fail"). The hm
	 * account must then exist and be a normal account. In test mode only, a missing account
	 * returns quietly and leaves account null.
	 */
	protected void loginWithoutAuth() throws Exception {
		// 登陆以获取sid，后续请求都在这个sid下执行
		try {
			apiCaller = doCoremailLogin(cmAccountName);
		} catch (IOException ex) {
			// The IOException message is the cm result code that the login helper throws, so this
			// compares codes, not free text.
			if (!ex.getMessage().equals("FA_USER_SUSPENDED")) {
				LOG.error("[loginWithoutAuth] fail, exception: {}", ex.getMessage());
				throw new Exception("loginWithoutAuth_fail");
			} else {
				try {
					apiCaller = doCoremailLogin(cmAccountName);
					forceDisabled = true;
				} catch (Exception e) {
					LOG.error("[loginWithoutAuth] fail, exception: {}", e.getMessage());
					throw new Exception("loginWithoutAuth_fail");
				}
			}
		} catch (Exception e) {
			LOG.error("[loginWithoutAuth] fail, exception: {}", e.getMessage());
			throw new Exception("loginWithoutAuth_fail");
		}

		// An empty name falls back to accountName, the name given to the superclass. A name
		// without '@', for example u, becomes u@ followed by hmailDomain. A full address is used
		// as it is.
		if(hmailAccountName == null || hmailAccountName.trim().isEmpty() ) {
			hmailAccountName = this.accountName;
		} else {
			if (hmailAccountName != null && !hmailAccountName.contains("@")) {
				hmailAccountName = hmailAccountName + "@" + hmailDomain;
			}
		}

		account = accountSrv.getAccount(hmailAccountName);

		if (forTest && account == null) {
			LOG.warn("[TEST_loginWithoutAuth] hmail account is null.");
			return;
		}

		if (account == null) {
			LOG.error("[loginWithoutAuth] account not exist in hmail, hm accountName: {}", hmailAccountName);
			throw new Exception("loginWithoutAuth_fail");
		}
		// Only AccountType.NORMAL_ACCOUNT passes. Any other type, such as a mail list, aborts the
		// login step.
		if (account.getAccountType() != AccountType.NORMAL_ACCOUNT) {
			LOG.error("[loginWithoutAuth] account type is not match, need NORMAL but MAIL_LIST. hm accountName: {}",
					hmailAccountName);
			throw new Exception("loginWithoutAuth_fail");
		}

		LOG.info("[loginWithoutAuth] success, account_id: {}, hm accountName: {}", account.getMainAccountId(),
				hmailAccountName);
	}

	/**
	 * Calls the user-login function in process. A mock servlet request carries the uid, and the
	 * authenticatedUid property identifies the user to the call. A result other than S_OK is
	 * thrown as an IOException whose message is the code. On success, the session id from the
	 * result map is wrapped in a CMApiFuncCaller that every later cm call in this worker reuses.
	 */
	private CMApiFuncCaller doCoremailLogin(String cmUid) throws Exception, IOException {
		MockHttpServletRequest request = new MockHttpServletRequest();
		try {
			request.setParameter("uid", cmUid);
			CMUserLoginRequest login = new CMUserLoginRequest();
			// 该密码对蚁巢无任何校验，填什么都行
			login.setPassword("fake pwd");
			login.setForceIPCheck(false);
			login.setForceCookieCheck(false);
			login.setReturnMainURL(false);
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("authenticatedUid", cmUid);
			cmProvider.initContext(null, null, request, null);
			// getCurrentContext returns the context that initContext just bound to this thread.
			// Both calls must stay inside this try, because releaseContext in finally frees the
			// binding on every path.
			ExecutionContext context = WmsvrFactory.getCurrentContext();
			context.callFunc(login.getFuncName(), login.toApiParam(), properties);
			String code = context.getResultCode();
			if (!"S_OK".equalsIgnoreCase(code)) {
				throw new IOException(code);
			}
			Map varMap = (Map) context.getResultVar();
			String sid = (String) varMap.get("sid");
			return new CMApiFuncCaller(sid, cmProvider);
		} finally {
			CMServiceProvider.releaseContext();
		}
	}

	/**
	 * 登出，千万要登出
	 */
	protected void logout() {
		// A null caller means login never produced a session, so nothing is sent. Every Throwable
		// is caught and only traced, so a logout failure never replaces the exception that
		// doMigrate is about to rethrow.
		try {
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

			LOG.info("[logout] success");
		} catch (Throwable th) {
			LOG.trace("[logout] failed, cause: {}", th.toString());
		}
	}

    /**
     * Copies settings in a fixed order: cos subsets to mailbox flags, profile attributes to mail
     * settings, webmail attributes to webmail options, and the option string to conversation mode
     * and spam folders. A third batch then feeds auto-reply, auto-forward, anti-spam, mail rules,
     * quota and the POP limit, followed by signatures and antivirus. Auto-reply and forward write
     * system filters before doMigrateMailRule copies them into the new rule, so they survive. Rule
     * conversion reads cmFid2hmFolder, so doMigrateFolders must run first. Any exception skips the
     * remaining settings.
     */
    private void doMigrateUserAttrsAndOptions() throws Exception {
        // the cos subsets of the cm account decide which hm mailbox flags are set
        Map<String, String> map = apiUtil.getUserAttr(this.accountName, "cos_subsets");
        String subsetsStr = map.get("cos_subsets");
        LOG.info("[doMigrateUserAttrsAndOptions] cm account cos_subset: {}",subsetsStr);
        if (subsetsStr != null) {
            if (needToCheckSubsets) {
                checkSubsets(subsetsStr);
            }
        }

        Map<String, Object> attrs;
        CMGetUserAttrsRequest request = new CMGetUserAttrsRequest();
        for (String attr : userInfoAttr) {
            request.addAttr(attr);
        }
        CMGetUserAttrsResponse response = new CMGetUserAttrsResponse();
        apiCaller.callFunc(request, response);
        attrs = response.getRawAttrMap();
        // A null map becomes empty, so an account without these attributes still sends an empty
        // settings update.
        if(attrs == null){
            attrs = new HashMap<String, Object>();
        }
        LOG.info("[doMigrateUserAttrsAndOptions] get cm user info attr: {}", attrs);
        mbSrv.updateMailSettings(account.getMainAccountId(), attrs);
        LOG.info("[doMigrateUserAttrsAndOptions] success set hm user info attr");

        request = new CMGetUserAttrsRequest();
        for (String attr : webmailAttr) {
            request.addAttr(attr);
        }
        response = new CMGetUserAttrsResponse();
        apiCaller.callFunc(request, response);
        attrs = response.getRawAttrMap();
        if(attrs == null){
            attrs = new HashMap<String, Object>();
        }
        LOG.info("[doMigrateUserAttrsAndOptions] get cm webmail attr: {}", attrs);
        // When afterdel is missing or null it is set to 1. The null-stripping loop below therefore
        // never removes it, and hm always receives that option.
        if (attrs.get("afterdel") == null) {
            LOG.warn("[doMigrateUserAttrsAndOptions] can not read WEBMAIL_AFTERDEL, set default:1");
            attrs.put("afterdel", 1);
        }
        // Entries with null values are removed before the update, so only values cm actually
        // returned overwrite hm options.
        Iterator<Map.Entry<String, Object>> attrIter = attrs.entrySet().iterator();
        while(attrIter.hasNext()){
            Map.Entry<String, Object> entry = attrIter.next();
            if(entry.getValue() == null){
                attrIter.remove();
            }
        }
        mbSrv.updateWebmailOptions(account.getMainAccountId(), attrs);
        LOG.info("[doMigrateUserAttrsAndOptions] success set hm webmail attr");

        Object optObj = attrs.get("ntes_option");
        if (optObj != null) {
            AntiSpamFolderMap asFolderMap = null;
            boolean openConversation = false;
            // The option string is read by position: the character at index 10, if present and not
            // '0', turns conversation view on. The digit at index 12 selects the spam types to
            // set. Strings shorter than 11 or 13 characters leave the matching part unset.
            String deliver = optObj.toString();
            LOG.info("[doMigrateUserAttrsAndOptions] get cm deliver rule: {}",deliver);
            if (deliver.length() >= 11) {
                openConversation = (deliver.charAt(10) != '0');
            }
            if (deliver.length() >= 13) {
                asFolderMap = new AntiSpamFolderMap();
                // The switch decodes three bits by fall-through: 1 is subscribe, 2 is
                // advertisement, 4 is spam. For example, 6 sets spam and falls into case 2 for
                // advertisement; 7 sets spam and falls into case 3 for advertisement and
                // subscribe; 5 sets subscribe and falls into 4 for spam. 0 leaves the map null. A
                // non-digit character makes parseInt throw and aborts the step.
                int i = Integer.parseInt(String.valueOf(deliver.charAt(12))) & 7; // mask 111
                switch (i) {
                case 1:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SUBSCRIBE, 1);
                    break;
                case 6:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SPAM, 1);
                case 2:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.ADVERTISEMENT, 1);
                    break;
                case 7:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SPAM, 1);
                case 3:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.ADVERTISEMENT, 1);
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SUBSCRIBE, 1);
                    break;
                case 5:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SUBSCRIBE, 1);
                case 4:
                    asFolderMap.setType2Folder(AntiSpamFolderMap.SPAM_TYPE.SPAM, 1);
                    break;
                default:
                    asFolderMap = null;
                    break;
                }
            }
            // The anti-spam level and dispose already stored on the mailbox are kept. Only the
            // folder map part of the anti-spam metadata comes from cm.
            Mailbox mb = mbSrv.getMailbox(account.getMainAccountId());
            final String strategy = Mailbox.createAntiSpamMetaData(mb.getAntiSpamLevel(),
                    mb.getAntiSpamDispose(), asFolderMap);
            FlagUpdateRegister flagRegister = null;
            // Mark 13 is only added when cm has conversation view on. When it is off, no register
            // is passed, so this call does not set the mark.
            if (openConversation) {
                flagRegister = new FlagUpdateRegister();
                flagRegister.addMark(13);
            }
            mbSrv.updateFlagsAndAntiMetaData(mb.getMailboxId(), flagRegister, strategy, null);
            LOG.info("[doMigrateUserAttrsAndOptions] set hm mailbox {} {} "
                    + "mail-conversation, antiSpamMetaData: {}", mb.getMailboxId(),
                    openConversation ? "open" : "close", strategy);

        }else {
            LOG.warn("[doMigrateUserAttrsAndOptions] cm WEBMAIL_NTES_OPTION is null");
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
        if(attrs == null){
            attrs = new HashMap<String, Object>();  //attrs is null will cause NPE in muliple place below
        }
        LOG.info("[doMigrateUserAttrsAndOptions] get cm other attrs: {}", attrs);
        // auto reply
        doMigrateAutoReply(attrs);
        // auto forward
        Object obj = attrs.get("forwardactive");
        // forwardactive must be a Number. 1 installs a forward rule to forwarddes, keeping a local
        // copy unless keeplocal is 0; a missing keeplocal counts as 0. Any other value removes the
        // forward rule. A missing attribute leaves hm forwarding as it was.
        if (obj != null) {
            boolean enabled = ((Number) obj).intValue() == 1;
            if (enabled) {
                String forwardDes = (String) attrs.get("forwarddes");
                Number keepLocal = (Number) attrs.get("keeplocal");
                if (keepLocal == null) {
                    keepLocal = 0;
                }
                setAutoForward(account.getMainAccountId(), 1, forwardDes, keepLocal.intValue());
            } else {
                setAutoForward(account.getMainAccountId(), 0, null, 0);
            }
            LOG.info("[doMigrateUserAttrsAndOptions] set hm auto forward {} success", enabled ? "enabled" : "disabled");
        } else {
            LOG.info("[doMigrateUserAttrsAndOptions] cm auto forward attr null");
        }

        // anti-spam
        doMigrateAntispamOptions(attrs);
        doMigrateMailRule(attrs);
        doMigrateOthers(attrs);
        doMigrateSignatures();

        doMigrateAntivirusOptions();

        LOG.info("[doMigrateUserAttrsAndOptions] migrate all attrs success");
    }
    
    /**
     * pop_limit_day is stored in the client options as pop-limit-day. pref_quota is in MB and is
     * compared with the cos limit in bytes; only a positive difference is stored as extra size.
     * For example, 2048 MB against a 1 GiB cos gives 2147483648 - 1073741824 = 1073741824 extra
     * bytes. A quota at or below the cos limit stores nothing and leaves any earlier extra size in
     * place.
     */
    private void doMigrateOthers(Map<String, Object> attrs) throws Exception{
        // pop limit
        Object obj = attrs.get("pop_limit_day");
        if(obj != null){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("pop-limit-day", obj);
            mbSrv.updateClientOptions(account.getMainAccountId(), map);
            LOG.info("[doMigrateUserAttrsAndOptions] migrate pop limit day: {}", obj);
        }
        obj = attrs.get("pref_quota");
        if(obj != null){
            final Cos cos = cosSrv.getCos(account.getCosId());
            // cm unit MB hmail byte
            final long extraMailboxSize = 1024L * 1024 * ((Integer) obj) - cos.getMailBoxSizeLimit();
            LOG.info("[doMigrateUserAttrsAndOptions] cm pref_quota: {}MB, cos mailbox size limit: {}B, set extraMailboxSize to: {}B",
                    obj, cos.getMailBoxSizeLimit(), extraMailboxSize);
            if(extraMailboxSize > 0){
                AccountAssistAttrSet attrSet = new AccountAssistAttrSet();
                attrSet.setExtraMailboxSizeLimit(extraMailboxSize);
                orgSrv.updateAccountAssistAttribute(account.getMainAccountId(), attrSet);
                LOG.info("[doMigrateUserAttrsAndOptions] update hm extraMailboxSize to: {}B",extraMailboxSize);
            }else{
                LOG.info("[doMigrateUserAttrsAndOptions] no more extraMailboxSize");
            }
        }
        obj = attrs.get("email");
        obj = attrs.get("primary_email");
        obj = attrs.get("dn_email");
        obj = attrs.get("user_creation_date");
        obj = attrs.get("@ou");
        obj = attrs.get("perm_recall_mail");
        obj = attrs.get("perm_mail_fulltext_search");
    }
    
    // maps cm cos subset ids to hm mailbox flags; an unknown id aborts the migration
    private void checkSubsets(String subsetsStr) throws Exception{
        // Each comma-separated id is handled on its own, so "17,18" sets marks 8 and 7, the same
        // as "19". Ids 28, 30, 33, 36, 37, 38 and 39 are accepted without change. 40 writes the
        // restrict-level override at once, even if a later id then fails. An unrecognised id
        // throws before the collected marks are written.
        if(StringUtils.isEmpty(subsetsStr)){
            return;
        }
        // Ids are not trimmed, so "17, 18" yields " 18", which matches nothing and takes the
        // failing branch.
        String[] arr = subsetsStr.split(",");
        FlagUpdateRegister flagRegister = new FlagUpdateRegister();
        boolean updateFlag = false;
        for(String id: arr){
            if("17".equals(id)){
                flagRegister.addMark(8);
                updateFlag = true;
            }
            else if("18".equals(id)) {
                flagRegister.addMark(7);
                updateFlag = true;
            }
            else if("19".equals(id)){
                flagRegister.addMark(8);
                flagRegister.addMark(7);
                updateFlag = true;
            }
            else if("33".equals(id)){
                // nothing to change
            } 
            else if("36".equals(id)){
                // nothing to change
            } 
            else if("39".equals(id)){
                // nothing to change
            }
            else if("28".equals(id)){
                // nothing to change
            }
            else if("38".equals(id)){
                // nothing to change
            }
            else if("37".equals(id)){
                // nothing to change
            }
            else if(("30".equals(id))){
                // nothing to change
            }else if(("40".equals(id))){
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put(OverrideParam.PARAM_AS_RESTRICT_LEVEL.getName(), 1);
                accountSrv.updateOverrideParams(account.getMainAccountId(), paramsMap);
            }
            else{
                LOG.warn("[doMigrateUserAttrsAndOptions] unkonown cos set: {}", id);
                throw new Exception("doMigrateUserAttrsAndOptions_fail");
            }
        }
        if(updateFlag){
           mbSrv.updateFlagsAndAntiMetaData(account.getMainAccountId(), flagRegister, null, null);
           LOG.info("[doMigrateUserAttrsAndOptions] update hm cos flags: {}", updateFlag);
        }
    }
     
    /**
     * Rewrites the system filter script so the forward rule sits at id -200. The current system
     * filters are parsed and any old -200 rule is removed. A new always-true redirect is added
     * only when forwarding is active and the destination is non-empty. Other system rules, such as
     * the -100 auto-reply, are kept. It returns true whenever it does not throw; errors are traced
     * and rethrown.
     */
    private boolean setAutoForward(long mailboxId, int forwardActive, String forwardDes, int keeplocal)
            throws Exception {
        boolean isSuccess = false;
        try {
            Rules rules = null;
            Mailbox mb = mbSrv.getMailbox(mailboxId);
            Long ruleId = null;
            if (mb.getRuleId() != null) {
                ruleId = mb.getRuleId();
            }
            if (ruleId != null) {
                MailRule mr = mrSrv.getMailRule(ruleId, mailboxId);
                if (mr != null && StringUtils.isNotEmpty(mr.getSystemFilters())) {
                    rules = HMailRulerManager.getInstance().buildRulerFromString(mr.getSystemFilters());
                    rules.removeRule(-200);
                }
            }
            if (rules == null) {
                rules = new Rules();
            }
            if (forwardActive == 1 && StringUtils.isNotEmpty(forwardDes)) {
                Rule.RuleBuild rb = Rule.RuleBuild.newBuild("mb.forward", -200);
                rb.addCondition(Condition.ALWAYS_TRUE);
                // keeplocal 0 redirects without keeping a copy; any other value keeps one.
                rb.addAction(new RedirectMailAction(forwardDes, keeplocal == 0 ? false : true));
                rules.addRule(rb.build(true));
            }
            mbSrv.updateFilterRules(mailboxId, rules.toScript(), null);
        } catch (Exception ex) {
            LOG.trace("set auto forward error.", ex);
            throw ex;
        } finally {
            if (LOG.isDebugEnabled()) {
                LOG.debug("setAutoForward status={}", isSuccess);
            }
        }
        return true;
    }

    /**
     * Same pattern at rule id -100. Existing system filters are parsed, the old reply rule is
     * removed and a new one is always added; it is marked disabled when enabled is false, so the
     * text is still kept. Only the first condition is used, and its yyyy-MM-dd operands become
     * epoch-millisecond strings: one date gives one operand, a start and an end give two. A
     * condition with no operands leaves the rule unconditional.
     */
    private boolean setAutoReply(long mailboxId, boolean enabled, String replyContent, List<Condition> conditions)
            throws Exception {
        try {
            Rules rules = null;
            Mailbox mb = mbSrv.getMailbox(mailboxId);
            Long ruleId = null;
            if (mb.getRuleId() != null) {
                ruleId = mb.getRuleId();
            }
            if (ruleId != null) {
                MailRule mr = mrSrv.getMailRule(ruleId, mailboxId);
                if (mr != null && StringUtils.isNotEmpty(mr.getSystemFilters())) {
                    rules = HMailRulerManager.getInstance().buildRulerFromString(mr.getSystemFilters());
                    rules.removeRule(-100);
                }
            }
            if (rules == null) {
                rules = new Rules();
            }
            // A null text becomes empty, so the reply action always has content.
            if (replyContent == null) {
                replyContent = "";
            }
            Rule.RuleBuild rb = Rule.RuleBuild.newBuild("mb.reply", -100);
            if (conditions != null && !conditions.isEmpty()) {
                Condition condition = conditions.get(0);
                
                // yyyy-MM-dd is the format convertCMRuleToHMRule writes. SimpleDateFormat uses the
                // JVM default time zone, so the resulting milliseconds depend on it.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                List<String> operand = condition.getOperand();
                if (operand != null && !operand.isEmpty()) {
                    Date date = dateFormatter.parse(operand.get(0));
                    Condition.ConditionBuilder builder = Condition.ConditionBuilder.newBuilder(condition.getField()).addOp(condition.getOp())
                            .addOperand(new Long(date.getTime()).toString());

                    if (operand.size() > 1) {
                        Date end = dateFormatter.parse(operand.get(1));
                        builder.addOperand(new Long(end.getTime()).toString());
                    }

                    rb.addCondition(builder.build());
                }
            }
            rb.addAction(new AutoReplyMailAction(replyContent));

            Rule autoReplyRule = rb.build(true);
            if (!enabled) {
                autoReplyRule.setDisable(true);
            }
            rules.addRule(autoReplyRule);
            mbSrv.updateFilterRules(mailboxId, rules.toScript(), null);
        } catch (Exception ex) {
            LOG.error("set auto-reply error.", ex);
            throw ex;
        }

        return true;
    }
    
    /**
     * Notice flags form a bit set: 1 notifies the user and 2 notifies the sender, so both together
     * give 3. Each strategy word goes through AV_ACIVE_2_DB_BYTE, and a word not in that map is
     * passed as null.
     */
    private void doMigrateAntivirusOptions() throws Exception {
        CMGetAVOptionRequest avRequest = new CMGetAVOptionRequest();
        CMGetAVOptionResponse avResponse = new CMGetAVOptionResponse();
        apiCaller.callFunc(avRequest, avResponse);
        byte antiVirusNoticeFlags = 0;
        if (avResponse.isNotifyUser()) {
            antiVirusNoticeFlags |= 1;
        }
        if (avResponse.isNotifySender()) {
            antiVirusNoticeFlags |= 2;
        }
        mbSrv.modifyAntiVirusSetting(account.getMainAccountId(), avResponse.isActive(),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnSucceed()),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnFailed()),
                AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnUndeterminded()), antiVirusNoticeFlags);
        LOG.info(
                "[doMigrateUserAttrsAndOptions] get cm account antivirus options and set to hm, isNotifyUser: {}, isNotifySender: {}, isActive: {}, StrategyOnSucceed: {}, StrategyOnFailed: {}, StrategyOnUndeterminded: {}",
                avResponse.isNotifyUser(), avResponse.isNotifySender(), avResponse.isActive(),
                avResponse.getStrategyOnSucceed(), avResponse.getStrategyOnFailed(), avResponse.getStrategyOnUndeterminded());
    }
    
    /**
     * Builds a new MailRule from cm. refuselist and safelist are split on ',' into black and white
     * addresses. Each cm rule is converted in list order, and rules that convert to null are
     * dropped. The current rule's system filters are copied over so the auto-reply and forward
     * rules written just before survive the replacement. When cm has no rules, the filter script
     * stays unset. A move rule whose folder is mapped to null throws and aborts the step.
     */
    private void doMigrateMailRule(Map<String, Object> attrs) throws Exception {
        // keep the existing system filters
        MailRule oldMr = null;
        Mailbox mb = mbSrv.getMailbox(account.getMainAccountId());
        if (mb.getRuleId() != null) {
            oldMr = mrSrv.getMailRule(mb.getRuleId(), mb.getMailboxId());
        }

        CMGetMailRulesRequest mrRequest = new CMGetMailRulesRequest();
        CMGetMailRulesResponse mrResponse = new CMGetMailRulesResponse();
        apiCaller.callFunc(mrRequest, mrResponse);
        MailRule mr = new MailRule(false);
        mr.setRelatedId(account.getMainAccountId());

        String blacks = (String) attrs.get("refuselist");
        if (blacks != null) {
            // split(",") does not trim, so a value "a, b" yields " b" with its leading space.
            String[] addrs = blacks.split(",");
            mr.addBlackAddress(addrs);
        }

        String whites = (String) attrs.get("safelist");
        if (whites != null) {
            String[] addrs = whites.split(",");
            mr.addWhiteAddress(addrs);
        }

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
        if (oldMr != null) {
            mr.setSystemFilters(oldMr.getSystemFilters());
        }

        mbSrv.updateMailRule(mb.getMailboxId(), mr);
        LOG.info("[doMigrateUserAttrsAndOptions] doMigrateMailRule to hm success, blacks: {}, whites: {}, rules: {}, systemFilter: {}", blacks, whites, mr.getFilterRules(), mr.getSystemFilters());
    }


	/**
	 * Asks cm for its auto-reply rules. If any come back, only the first is converted, and it is
	 * used only when its first action is an auto-reply. It is enabled only if both the hm cos
	 * allows auto-reply and the cm rule is enabled; otherwise the text is stored disabled. With no
	 * rules it falls back to the autorepmode attribute: 1 enables, 0 disables, and any other value
	 * logs and writes nothing.
	 */
	private void doMigrateAutoReply(Map<String, Object> attrs) throws Exception {
		CMGetMailRulesRequest mrRequest = new CMGetMailRulesRequest();
		mrRequest.enableAutoReply();
		CMGetMailRulesResponse mrResponse = new CMGetMailRulesResponse();

		apiCaller.callFunc(mrRequest, mrResponse);


		if(!mrResponse.getRuleList().isEmpty()) {
			boolean isRuleExist = false;

			// 只处理第一条规则
			Iterator<CMDataRule> ruleIter = mrResponse.getRuleList().iterator();
			if(ruleIter.hasNext()) {
				CMDataRule cmRule = ruleIter.next();
				// Conversion returns null when a condition operator is unknown, and then nothing
				// is written and the not-found log follows.
				Rule rule = convertCMRuleToHMRule(cmRule, this.accountName, cmFid2hmFolder, currentCmDomain);				
				if(rule != null && rule.getAcitonList() != null && !rule.getAcitonList().isEmpty()) {
					MailAction action = rule.getAcitonList().get(0);
					if(action instanceof AutoReplyMailAction)
					{
						isRuleExist = true;
						AutoReplyMailAction replyMailAction = (AutoReplyMailAction)action;
						Cos cos = cosSrv.getCos(account.getCosId());
						/**
						 * 开启自动回复需满足两个条件：
						 * 	1. 该账户服务已开启 autoreply 服务
						 * 	2. migrate数据中开启
						 */
						if (cos.isEnableAutoReply()) {
							setAutoReply(account.getMainAccountId(), 
									!cmRule.isDisabled(), 
									replyMailAction.getReplyContent(), 
									rule.getConditions());		
						}else {
							setAutoReply(account.getMainAccountId(), 
									false, 
									replyMailAction.getReplyContent(), 
									rule.getConditions());
						}
						LOG.info("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] get cm autoreply rule and set to hm: {}", rule);
					}
				}
			}

			if(!isRuleExist){
				LOG.info("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] get cm autoreply rule null");
			}			
		} else {
			LOG.info("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] get autoreply from old method");
			Object obj = attrs.get("autorepmode");
			if(obj != null) {
				int autoRepMode = ((Number)obj).intValue();
				String autoRepText = (String) attrs.get("autoreptext");
				boolean enabled;
				if(autoRepMode == 1) {
					enabled = true;
				}
				else if(autoRepMode == 0) {
					enabled = false;
				}
				else {
					LOG.warn("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] invalid autoreply status: {}", autoRepMode);
					return;
				}
				setAutoReply(account.getMainAccountId(), enabled, autoRepText, null);
				LOG.info("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] {} autoreply, content: {}, condition: null", enabled ? "enable" : "disable", autoRepText);
			}
			else LOG.warn("[doMigrateUserAttrsAndOptions:doMigrateAutoReply] autoreply from old method null");
		}
	}

	/**
	 * Missing attributes default to junkfilter 0, keepspamdays -1 and junkpic 0. junkfilter 0 with
	 * keepspamdays 7 gives LOW; any other junkfilter 0 gives DEFAULT; 1 gives MIDDLE and 2 gives
	 * HIGH. Any other junkfilter keeps DEFAULT. Only keepspamdays 0 destroys spam; the -1 default
	 * keeps it. For example, junkfilter 1, keepspamdays 0 and junkpic 2 give MIDDLE, DESTROY and
	 * DISABLE_ALL.
	 */
	private void doMigrateAntispamOptions(Map<String, Object> attrs) throws DaoException {
		Object obj = attrs.get("junkfilter");
		int junkFilter = obj == null ? 0 : ((Number)obj).intValue(); //默认等于0
		obj = attrs.get("keepspamdays");
		int keepSpamDays = obj == null ? -1 : ((Number)obj).intValue(); //默认等于-1
		obj = attrs.get("junkpic");
		int junkPic = obj == null ? 0 : ((Number)obj).intValue(); //默认等于0

		AntiSpamLevel spamLevel = AntiSpamLevel.DEFAULT;
		
		if(junkFilter == 0 && keepSpamDays == 7) //低
			spamLevel = AntiSpamLevel.LOW;
		else if(junkFilter == 0 && keepSpamDays != 7) //默认
			spamLevel = AntiSpamLevel.DEFAULT;
		else if(junkFilter == 1) //中
			spamLevel = AntiSpamLevel.MIDDLE;
		else if(junkFilter == 2) //高
			spamLevel = AntiSpamLevel.HIGH;


		AntiSpamDispose spamDispose = null;
		
		if(keepSpamDays == 0) //直接删除
			spamDispose = AntiSpamDispose.DESTROY;
		else //保留到hotmail垃圾箱
			spamDispose = AntiSpamDispose.RESERVE;

		PicturesSafeLevel picLevel = null;
		if(junkPic == 1) //显示可信任发件人的图片
			picLevel = PicturesSafeLevel.DISABLE_SPAM;
		else if(junkPic == 2) //不显示任何图片
			picLevel = PicturesSafeLevel.DISABLE_ALL;
		else //显示所有图片
			picLevel = PicturesSafeLevel.DISPLAY_ALL;

		LOG.info("[doMigrateUserAttrsAndOptions] get cm antispam options, junkFilter: {}, keepSpamDays: {}, junkPic: {}", junkFilter, keepSpamDays, junkPic);

		mbSrv.modifyAntiSpamSetting(account.getMainAccountId(), spamLevel, spamDispose, picLevel);

		LOG.info("[doMigrateUserAttrsAndOptions] set hm antispam options success, AntiSpamLevel: {}, AntiSpamDispose: {}, PicturesSafeLevel: {}", spamLevel, spamDispose, picLevel);
	}

	/**
	 * A null list returns before anything is cleared, so hm keeps its signatures. An empty list
	 * clears them and adds none. Plain-text signatures are HTML-escaped and wrapped in pre tags;
	 * HTML ones are copied as they are. The first cm signature marked default is remembered by
	 * position, and the entry at the same position in the created list becomes signatureId.
	 */
	private void doMigrateSignatures() throws Exception, DaoException {
		CMGetUserSignaturesRequest usRequest = new CMGetUserSignaturesRequest();
		usRequest.setFilterHtml(false);
		CMGetUserSignaturesResponse usResponse = new CMGetUserSignaturesResponse();

		apiCaller.callFunc(usRequest, usResponse);
		if(usResponse.getSignList() == null) {
			LOG.info("[doMigrateUserAttrsAndOptions] account has not signature in cm");
			return;
		}

		Integer defaultIndex = null;
		List<CMDataSignature> cmSigList = usResponse.getSignList();
		List<Signature> signList = new ArrayList<Signature>(cmSigList.size());
		for(CMDataSignature cmSign : cmSigList) {
			Signature sign = new Signature();
			sign.setMailboxId(account.getMainAccountId());
			sign.setName(cmSign.getName());
			sign.setHtml(cmSign.isHtml());
			if(cmSign.isHtml())
				sign.setContent(cmSign.getContent());
			else
				sign.setContent("<pre>" + StringEscapeUtils.escapeHtml4(cmSign.getContent()) + "</pre>");
			if(defaultIndex == null && cmSign.isDefault())
				defaultIndex = cmSigList.indexOf(cmSign);

			LOG.info("[doMigrateUserAttrsAndOptions] get cm signature, name: {}, isDefault: {}, isHtml: {}, content: {}", 
					cmSign.getName(), cmSign.isDefault(), cmSign.isHtml(), cmSign.getContent());

			signList.add(sign);
		}

		// The clear happens only after every cm signature was read and converted, so a failure in
		// the loop leaves hm signatures untouched.
		accountSrv.destroyAllSignatures(account.getMainAccountId());
		LOG.info("[doMigrateUserAttrsAndOptions] clear hm signatures");

		if(signList != null && !signList.isEmpty()) {
			signList = accountSrv.createSignatureForMigrate(account.getMainAccountId(), signList);
			if(defaultIndex != null) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("signatureId", signList.get(defaultIndex).getId());
				mbSrv.updateMailSettings(account.getMainAccountId(), map);
			}
			LOG.info("[doMigrateUserAttrsAndOptions] add {} signatures into hm", signList.size());
		}
		else LOG.info("[doMigrateUserAttrsAndOptions] no signatures added into hm");
	}

	/**
	 * Converts one cm rule into an hm sieve rule with the same id, an escaped name, and the same
	 * disabled and continue flags. A condition with an unknown field or an unrecognised class is
	 * skipped, but an unknown operator makes the method return null. Most actions map one to one.
	 * forward may first add a file-into, and flags expands into up to three set-flag, label and
	 * priority actions. The method is static and reads folder mappings only from the map passed
	 * in.
	 */
	private static Rule convertCMRuleToHMRule(CMDataRule cmRule, String accountName, Map<Long, Folder> cmFid2hmFolder, String currentCmDomainName) throws Exception {
		LOG.info("[convertCMRuleToHMRule] ready to convert cm rule, id: {}", cmRule.getId());

		// 域名以 .hmail 结尾时，取去掉该后缀的原始域名
		String emailPostfix = currentCmDomainName == null ? null : "@" + currentCmDomainName;
		String originDomain = null;
		if (currentCmDomainName != null && currentCmDomainName.endsWith(".hmail")) {
			originDomain = currentCmDomainName.substring(0, currentCmDomainName.length() - ".hmail".length());

		} else {
			originDomain = currentCmDomainName;
		}
		
		int id = cmRule.getId();
		String name = escapse(cmRule.getName());
		Rule.RuleBuild ruleBb = Rule.RuleBuild.newBuild(name, id).addDisable(cmRule.isDisabled()).addContinue(cmRule.isContinue());

		List<CMDataRuleCondition> conditions = cmRule.getCondList();
		if(conditions != null && conditions.size() > 0) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

			for(CMDataRuleCondition cmCond : conditions) {
				SieveField field = str2Field.get(cmCond.getField());
				if(field == null)
					continue;

				Rule.Operator op = str2Operator.get(cmCond.getOperator());
				if(op == null)
					return null;
				
				// Account conditions always become IN over the listed addresses, whatever operator
				// cm used. That operator must still be known, because the check above runs first.
				if(field == SieveField.ACCOUNTS) {
					op = Rule.Operator.IN;
				}
				
				// != and excludes are the negated forms. The operator mapped above is positive,
				// and setNot carries the negation.
				boolean isNot = false;
				if("!=".equals(cmCond.getOperator()) || "excludes".equals(cmCond.getOperator())) {
					isNot = true;
				}

				Condition retCond = Condition.ConditionBuilder.newBuilder(field).addOp(op).build();
				retCond.setNot(isNot);
				if(cmCond instanceof CMDataRuleFromCondition)
				{
					CMDataRuleFromCondition fCond = (CMDataRuleFromCondition)cmCond;
					retCond.setIgnoreCase(fCond.isIgnoreCase());
					// 需要支持开头和结尾的通配符。
					retCond.addOperand(esacpseOprand(fCond.getOperator(), fCond.getOperand()));
				}
				else if(cmCond instanceof CMDataRuleNumCondition)
				{
					CMDataRuleNumCondition nCond = (CMDataRuleNumCondition)cmCond;
					retCond.addOperand(nCond.getOperand().toString());
				}
				else if(cmCond instanceof CMDataRuleDateCondition) {
					CMDataRuleDateCondition dCond = (CMDataRuleDateCondition)cmCond;
					// Dates are written as yyyy-MM-dd. setAutoReply parses this exact format back,
					// so the two must change together.
					if(dCond.getOperand() != null)
						retCond.addOperand(dateFormatter.format(dCond.getOperand()));
					if(dCond.getSecondOperand() != null)
						retCond.addOperand(dateFormatter.format(dCond.getSecondOperand()));
				}
				else if(cmCond instanceof CMDataRuleAccountCondition) {
					CMDataRuleAccountCondition aCond = (CMDataRuleAccountCondition)cmCond;
					List<String> accounts = aCond.getOperand();
					if(accounts == null || accounts.isEmpty()) 
						continue;
					for(String str : accounts) {
						//如果是原生用户则替换其后缀
						if(emailPostfix != null && str.length() > emailPostfix.length()) {
							int toffset = str.length() - emailPostfix.length();
							if(str.regionMatches(true, toffset, emailPostfix, 0, emailPostfix.length())) {
								str = str.substring(0, toffset) + "@" + originDomain;
							}
						}
						retCond.addOperand(str);
					}
				}
				else if(cmCond instanceof CMDataRuleStrCondition)
				{
					CMDataRuleStrCondition sCond = (CMDataRuleStrCondition)cmCond;
					retCond.setIgnoreCase(sCond.isIgnoreCase());
					// 需要支持开头和结尾的通配符。
					retCond.addOperand(esacpseOprand(sCond.getOperator(), sCond.getOperand()));
				}
				else
				{
					LOG.warn("[convertCMRuleToHMRule] unknown mail rule condition");
					continue;
				}
				LOG.info("[convertCMRuleToHMRule] converted rule condition: {}", retCond.toScript());
				ruleBb.addCondition(retCond);
			}
		}
		else LOG.warn("[convertCMRuleToHMRule] rule without condition");

		List<CMDataRuleAction> actions = cmRule.getActionList();
		if(actions != null)
		{
			for(CMDataRuleAction action : actions)
			{
				String type = action.getType();
				Map<String, Object> params = action.getParams();
				if(params == null)
					params = new HashMap<String, Object>();

				MailAction newAction = null;
				if("discard".equals(type))
				{
					newAction = new DiscardMailAction();
				}
				else if("reject".equals(type))
				{
					String content = (String) params.get("content");
					newAction = new RejectMailAction(content);
				}
				else if("forward".equals(type))
				{
					String target = (String) params.get("target");
					Boolean keepLocal = (Boolean) params.get("keepLocal");
					newAction = new RedirectMailAction(target);
					// Only an explicit false skips the local copy. A missing keepLocal still adds
					// file-into(1) ahead of the redirect.
					if(!Boolean.FALSE.equals(keepLocal))
					{
						// 保留本地副本：在转发前加一条 FileInto action
						FileIntoMailAction fileIntoAction = new FileIntoMailAction(1); 
						ruleBb.addAction(fileIntoAction);
					}
				}
				else if("reply".equals(type))
				{
					String content = (String) params.get("content");
					newAction = new AutoReplyMailAction(content);
				}
				else if("move".equals(type))
				{
					// A missing target becomes cm folder 1. The map tells apart two kinds of miss:
					// a key present with a null value throws convertCMRuleToHMRule_fail, while an
					// absent key falls back to the folder mapped at 1.
					Number target = (Number) params.get("target");
					if(target == null)
					{
						target = 1;
						LOG.warn("[convertCMRuleToHMRule] move rule action without target, use inbox: {}", target);
					}
					Folder folder = cmFid2hmFolder.get(target.longValue());
					if(folder == null)
					{
						if(cmFid2hmFolder.containsKey(target.longValue()))
						{
							LOG.error("[convertCMRuleToHMRule] move rule action fail: migrate missed folder: {}", target);
							throw new Exception("convertCMRuleToHMRule_fail");
						}
						folder = cmFid2hmFolder.get(1L);
						LOG.warn("[convertCMRuleToHMRule] move rule action without target: missing target folder: {}, use inbox: {}", target, folder.getFolderId());
					}
					newAction = new FileIntoMailAction(folder.getFolderId());
				}
				else if("flags".equals(type))
				{
					Map value = MapUtils.getMap(params, "value");
					if(value == null) continue;
					Boolean read = MapUtils.getBool(value, "read");
					Boolean top = MapUtils.getBool(value, "top");
					String priority = MapUtils.getString(value, "priority");
					String label0 = MapUtils.getString(value, "label0");
					
					// read and top set their bit whenever present, whatever their value: 1 for
					// read and 0x40000 for top, the same bits doSyncMigratedMailAttrs uses. label0
					// and priority must parse as bytes, or the conversion throws
					// NumberFormatException.
					long mailflags = 0;
					if(read != null)
						mailflags |= 1L;
					if(top != null)
						mailflags |= 0x40000L;
					if(mailflags != 0) {
						SetFlagAction flagAction = new SetFlagAction(mailflags);
						flagAction.setDisable(action.isDisabled());
						ruleBb.addAction(flagAction);
					}
					if(label0 != null) {
						SetLabelAction labelAction = new SetLabelAction(Byte.parseByte(label0));
						labelAction.setDisable((action.isDisabled()));
						ruleBb.addAction(labelAction);
					}
					if(priority != null) {
						SetMailPriorityAction priorityAction = new SetMailPriorityAction(Byte.parseByte(priority));
						priorityAction.setDisable(action.isDisabled());
						ruleBb.addAction(priorityAction);
					}
					LOG.info("[convertCMRuleToHMRule] converted rule action, type: {}", type);
					// continue skips the shared tail below, because the flag, label and priority
					// actions were already added here with their own disable flags.
					continue;
				}
				else
				{
					LOG.warn("[convertCMRuleToHMRule] unsupported action type: {}", type);
					continue;
				}
				newAction.setDisable(action.isDisabled());
				LOG.info("[convertCMRuleToHMRule] converted rule action: {}", newAction.script());
				ruleBb.addAction(newAction);
			}
		}
		else LOG.warn("[convertCMRuleToHMRule] rule without action");

		return ruleBb.build();
	}

	private static String escapse(String str){
		if(str == null) return null;
		StringBuilder sb = new StringBuilder();
    	for(int i = 0; i < str.length(); i++){
    		char ch = str.charAt(i);
    		switch (ch) {
    		case '#':
    		case '@':
    		case '\\':
    			sb.append("\\").append(ch);
    			break;
    		default:
    			sb.append(ch);
    		}
    	}
    	return sb.toString();
    }
	
	/**
	 * For startsWith and endsWith, each literal '*' in the operand is replaced by four backslashes
	 * and a '*', then a wildcard '*' is added at the open end. For example, startsWith ab*c gives
	 * ab\\\\*c* and endsWith ab gives *ab. Other operators return the operand unchanged.
	 */
	private static String esacpseOprand(String operation, String operand) {
		if("startsWith".equals(operation)) {
			operand = operand.replaceAll("\\*", "\\\\\\\\\\\\\\\\*");
			return operand + "*";
		} else if("endsWith".equals(operation)) {
			operand = operand.replaceAll("\\*", "\\\\\\\\\\\\\\\\*");
			return "*" + operand;
		}
		return operand;
	}

    /**
     * Maps cm group ids to hm groups by name. Names matching a system group's nameZh reuse that
     * system group, names matching an existing personal group reuse it, and the rest are created
     * in one batch. Contacts are then listed by ascending id. An empty list returns before
     * anything is deleted; otherwise all hm contacts are destroyed and each cm contact is
     * recreated with its group ids. Groups are never deleted, so hm groups missing in cm remain.
     */
    @SuppressWarnings({"unchecked"})
    private void doMigrateUserContacts() throws Exception {
        Map<String/* groupName */, String/* groupId */> cmGname2Gid = new HashMap<String, String>();
        Map<String/* groupId */, PersonalGroup/* hm group object */> cmGid2hmGroup = new HashMap<String, PersonalGroup>();

        CMGetAllGroupsRequest gRequest = new CMGetAllGroupsRequest();
        CMGetAllGroupResponse gResponse = new CMGetAllGroupResponse();
        apiCaller.callFunc(gRequest, gResponse);

        List<CMDataGroupInfo> groupList = gResponse.getGroupList();
        if (groupList != null) {
            // Duplicate group names in cm collapse to one entry, and the later id wins.
            for (CMDataGroupInfo cmGroup : groupList)
                cmGname2Gid.put(cmGroup.getGroupName(), cmGroup.getGroupId());
        }

        //get exist system group
        List<PersonalSystemGroup> sysPgList = ctSrv.getAllPersonalSystemGroup();
        for (PersonalSystemGroup sysGroup : sysPgList) {
            // remove() consumes each matched name, so that name is not created again in the batch
            // below.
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
                // Each created group is matched back to its cm id through its name.
                cmGid2hmGroup.put(cmGname2Gid.remove(pg.getName()), pg);
            }
        }

        CMGetAllContactsRequest cRequest = new CMGetAllContactsRequest();
        cRequest.setOrder("id");
        cRequest.setDesc(false);
        CMGetAllContactsResponse cResponse = new CMGetAllContactsResponse();
        apiCaller.callFunc(cRequest, cResponse);
        List<CMDataContact> contactList = cResponse.getContactList();
        if (contactList == null || contactList.isEmpty())
            return;

        // 先删除我们系统里面的老数据, 再把CM的数据同步过来
        ctSrv.destroyAllContacts(account.getMainAccountId(), hmailAccountName);

        SimpleDateFormat bdFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Every cm group id a contact refers to must have been mapped above, because its hm group
        // id is read from cmGid2hmGroup.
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
            attrs.put("name", cmAttrs.get("FN"));
            attrs.put("email", cmAttrs.get("EMAIL;PREF"));
            String bdStr = cmAttrs.get("BDAY");
            if (bdStr != null){
                // BDAY must be yyyy-MM-dd. Any other format throws ParseException and aborts the
                // step after hm contacts were already cleared.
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

    /**
     * Rebuilds cmFid2hmFolder. Each hm system folder is keyed by its own id. Each cm custom
     * folder, flattened by resolveNestedFolder, is matched to an hm user folder by exact name,
     * then by the conflict-renamed name, then by the trimmed name, and is created only if none
     * matches. A failed create aborts with doMigrateFolders_fail. An empty cm list leaves only
     * system folders mapped. hm folders missing in cm are left to doSyncFolderDelete.
     */
    private void doMigrateFolders() throws Exception {
        // 使用folder的名字匹配CM和我们系统的用户文件夹
        HashMap<String, Folder> userFolderMap = new HashMap<String, Folder>();
        cmFid2hmFolder.clear();

        Map<Integer, Folder> folders = mbSrv.getAllFolder(account.getMainAccountId());
        int hmCustomerFolders = 0;
        for (Folder folder : folders.values()) {
            if (SystemFolderHelper.isSystemFolder(folder.getFolderId().intValue())) {
                cmFid2hmFolder.put(folder.getFolderId().longValue(), folder);
            } else {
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
                // ConflictUserFolder decides, per account and cm folder id, whether a '_' must be
                // appended. The renamed name is looked up again before any folder is created.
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
     * Flattens the cm tree depth first and renames folders in place. Each name gets its parent's
     * final name and '_' in front; for example, Work containing Reports becomes Work_Reports, and
     * a child x of Reports becomes Work_Reports_x. A non-system folder whose full name equals a
     * system folder name gets '_' appended, and two specific names ending in a space get fixed
     * replacements. Children are added before their parent. System folders are recursed into but
     * not added.
     */
    private void resolveNestedFolder(String fatherFolderName, List<CMDataFolderInfo> folderList, List<CMDataFolderInfo> customerFolders) {
        // A null, empty or blank parent means top level, so there is no prefix and no leading '_'.
        if (fatherFolderName != null && !fatherFolderName.trim().isEmpty()) {
            fatherFolderName = fatherFolderName + "_";
        } else {
            fatherFolderName = "";
        }

        for (CMDataFolderInfo f : folderList) {
            String cmName = f.getFolderName();
            f.setFolderName(fatherFolderName + cmName);

            Integer sysFid = SystemFolderHelper.getSystemFolderId(f.getFolderName());
            if (!f.getFlags().isSystem() && sysFid != null) {
                LOG.warn("[convertFoldersTreeToMap] cm user folder name is the same with the system folder id:{}-name:\"{}\"", f.getFolderId(), f.getFolderName());
                f.setFolderName(f.getFolderName() + "_");
            }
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

    /**
     * Copies mails in pages ordered by ascending received date, resuming after mails already
     * migrated. Each page of up to requestLimit mails goes through doMigrateChunkedMails, which
     * returns the newest arrival time migrated, and that time becomes the next start date. The
     * loop ends on an empty page, a short page, or once migrateMailLimit mails are counted. Five
     * failed mails throw out of doMigrateChunkedMails and end the run.
     */
    private void doMigrateAllMails(AccountMigrateResult result) throws Exception {
        long filterReceivedTime = Long.MIN_VALUE;

        // 找到最近迁移过的邮件的到达时间, 从这里重新开始迁移
        List<Pop3Mail> existedMailList = mailSrv.findForMigrateMail(account.getMainAccountId(), 1004);
        HashSet<String> existedCmMidSet = new HashSet<String>();
        if (existedMailList != null) {
            int count = 0;
            for (Pop3Mail mail : existedMailList) {
                // The resume scan takes at least five uids, then keeps going while arrival times
                // are not earlier than the previous one. For example, with arrival times t9, t8,
                // t7, t6, t5, t5, t4, the first five are taken, the second t5 is taken as well,
                // and t4 stops the scan. The start date is then t5, and those six uids seed the
                // skip set.
                if (count > 4 && filterReceivedTime > mail.getArrivalTime())
                    break;

                existedCmMidSet.add(mail.getOriginalUid());
                filterReceivedTime = mail.getArrivalTime();
                count++;
            }
        }
        LOG.info("[doMigrateAllMails] last migrated mail arrival time: {}", filterReceivedTime);

        AtomicReference<Exception> failedCauseRef = new AtomicReference<Exception>(null);

        int requestLimit = 2000;
        int mailsCount = 0;
        do {
            //we send a <Authentication> cmd before we send the <ListMessages> cmd
            if (secFolderPassword != null) {
                // Sent again for every page. A failed authentication only logs, and the listing
                // still runs.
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
            // Without a previous migration there is no start filter. With one, the page may
            // include mails at the boundary time, and doMigrateChunkedMails skips those already in
            // the uid set.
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
            // Outside convert mode the run stops when the configured end time or night_start is
            // reached, checked once per page. The exception propagates to doMigrate, which rolls
            // back when the result is not successful.
            if ( !isConvert && (currentTime >= SysConfig.getEndExecuteTime() || currentTime >= night_start)) {
                throw new RuntimeException("account migrate terminate, current_time=[" + new Date() + "]");
            }
            long lastReceivedTime = doMigrateChunkedMails(mailList, existedCmMidSet, filterReceivedTime, failedCauseRef, result);

            // A short page means cm has nothing more. A full page whose newest migrated time
            // equals the start date made no progress, for example when more than 2000 mails share
            // one received time. The limit then doubles to 4000, 8000 and so on, until one page
            // gets past that time.
            if (mailList.size() < requestLimit){
                LOG.debug("[doMigrateAllMails] no more mails to migrate in cm");
                break;
            } else if (filterReceivedTime == lastReceivedTime){
                requestLimit = requestLimit * 2;
            }
            filterReceivedTime = lastReceivedTime;
        } while (result.getMailMigratedCount() < migrateMailLimit);

        LOG.info("[doMigrateAllMails] migrate {} mails this time totally, failed {}", mailsCount,mailFailedCount);
    }

    /**
     * Turns one page into MailMigrateTask objects and runs them with bounded parallelism. A mail
     * is checked against the uid set only while no newer mail has been migrated in this page, or
     * when its received time equals the newest one, and matches are skipped. Each task enters the
     * queue before it is submitted or run here. Every task receives the date 30 days back as its
     * deadline. After the loop all queued tasks are awaited, and five or more failures throw after
     * a one-second pause.
     */
    @SuppressWarnings("unchecked")
    private long doMigrateChunkedMails(List<Map> mailList, Set<String> existedUidSet, long filterReceivedTime, AtomicReference<Exception> failedCauseRef, AccountMigrateResult result) throws Exception, DaoException {
        Calendar cl = Calendar.getInstance();
        cl.add(Calendar.DAY_OF_YEAR, -30);
        Date fidMailDeadline = new Date(cl.getTimeInMillis());
        long lastReceivedTime = filterReceivedTime;
        MailMigrateTask task;
        int count = mailList.size();
        int mailsToMigrate = 0;
        int skipped = 0;
        ExecutorService mailExecutor;

        for (Map mailMap : mailList) {
            // After the decrement, count holds the number of mails left. A value of 0 marks the
            // last mail of the page, which is never submitted and runs on this thread.
            count--;

            String cmId = (String) mailMap.get("id");
            Date receiveDate = (Date) mailMap.get("receivedDate");
            // A mail without a received date aborts the page and, through doMigrateAllMails, the
            // migration.
            if (receiveDate == null) {
                MAIL_LOG.error("[doMigrateAllMails] mail {} has no receiveDate", cmId);
                throw new Exception("doMigrateAllMails_fail");
            }

            // 到达时间与上次迁移的最后时间相同的邮件可能已迁移过, 需检查是否已存在
            if (lastReceivedTime == filterReceivedTime || receiveDate.getTime() == lastReceivedTime) {
                // Ids look like prefix:uid, and only the part after the first ':' is compared; for
                // example, 1:abc becomes abc. Values such as :abc or abc: are kept whole.
                String mid = cmId;
                int pos = mid.indexOf(':');
                if (pos > 0 && pos < mid.length() - 1) {
                    mid = mid.substring(pos + 1);
                }

                if (existedUidSet.contains(mid)) {
                    skipped++;
                    continue; // 已传输的邮件
                }
            }
            // In test mode, mails already migrated plus tasks still queued may not exceed
            // migrateMailLimit.
            if(isForTest() && result.getMailMigratedCount() + mailMigrateQueue.size() >= migrateMailLimit){
                break;
            }
            task = new MailMigrateTask(this, mailMigrateFinishedNotifier);
            task.setMailMap(mailMap);
            task.setFidMailDeadline(fidMailDeadline);
            task.setAccountResult(result);
            mailsToMigrate++;

            mailMigrateQueue.add(task);
            MAIL_LOG.debug("[doMigrateAllMails] add mail {} into task queue", cmId);

            long currentTime = System.currentTimeMillis();
            int poolSize;
            // The night window, and with it the pool and pool size, is re-evaluated for every
            // mail, so one page can switch pools partway through.
            if(currentTime >= night_start && currentTime < night_end){
                poolSize = mailPoolSize_high;
                mailExecutor = mailMigrateExecService_high;
            }else{
                poolSize = mailPoolSize;
                mailExecutor = mailMigrateExecService;
            }
            // Migrate.mailCounter is static and so shared by every worker. This blocks while its
            // in-flight count is at the chosen pool size, and rechecks when that object is
            // notified or after 2 seconds.
            while(Migrate.mailCounter.get()>=poolSize){
                synchronized (Migrate.mailCounter){
                    if (Migrate.mailCounter.get()>=poolSize) {
                        Migrate.mailCounter.wait(2000);
                    }
                }
            }
            if (mailExecutor != null) {
                // With four tasks queued, finished tasks at the head are drained without waiting
                // (least count 0). If failures have reached five, the current task is still run
                // here before breaking. Otherwise it would stay queued without ever running, and
                // the final wait would never see it finish.
                if (mailMigrateQueue.size() >= 4) {
                    lastReceivedTime = waitForMailTaskFinish(existedUidSet, result, lastReceivedTime, failedCauseRef, 0);
                    if (failedCauseRef.get() != null && mailFailedCount >= 5) {
                        task.run();
                        break;
                    }
                }
                // A task is submitted only while the queue has fewer than four entries and this is
                // not the page's last mail. A RejectedExecutionException falls through to running
                // the task here. The counter is incremented only after a successful submit.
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

            // Inline path: waits until at least one task at the head has finished, then stops the
            // page once failures reach five.
            task.run();
            lastReceivedTime = waitForMailTaskFinish(existedUidSet, result, lastReceivedTime, failedCauseRef, 1);
            if(mailFailedCount >= 5){
                break;
            }
        }

        // A negative count means wait for all, so every task of the page is finished and counted
        // before the newest time is returned.
        lastReceivedTime = waitForMailTaskFinish(existedUidSet, result, lastReceivedTime, failedCauseRef, -1);
        if(mailFailedCount >=5 ){
            Thread.sleep(1000);
            throw new Exception("mail migrate has exceed failed limit.");
        }

        LOG.info("[doMigrateAllMails] mails migrated: {}, skipped: {}", mailsToMigrate, skipped);
        return lastReceivedTime;
    }

    // 等待前面提交的异步邮件迁移任务结束，如果任务成功则将cm邮件id添加到existedCmMidSet中
    private long waitForMailTaskFinish(Set<String> existedCmMidSet, AccountMigrateResult result, long lastReceivedTime,
            AtomicReference<Exception> failedCauseRef, int leastFinishedCount) throws InterruptedException {

        // Results are taken strictly from the head, so a finished task behind a running head must
        // wait. leastFinishedCount 0 only drains heads already finished; 1 blocks until one more
        // finishes; -1 becomes Integer.MAX_VALUE and empties the queue. On success the uid joins
        // the skip set, and when the mail's arrival time is newer than lastReceivedTime the set is
        // cleared first. It therefore holds only uids at the newest time; for example, times 5, 5,
        // 7 leave only the third uid.
        if (leastFinishedCount < 0) {
            leastFinishedCount = Integer.MAX_VALUE;
        }

        int finishedCount = 0;
        while (!mailMigrateQueue.isEmpty()) {

            MailMigrateTask firstTask = mailMigrateQueue.peek();
            if (firstTask.isFinished()) {
                mailMigrateQueue.poll();
                ++finishedCount;

                MDC.put("KEY", getAccountName());
                MailMigrateResult mailResult = firstTask.getMailResult();
                if (!mailResult.isMigrateSuccess()) {
                    MAIL_LOG.error("[doMigrateAllMails] migrate mail {} failed, cause: {}", mailResult.getCmMid(),
                            mailResult.getFailedCause());
                    // 迁移邮件失败
                    Throwable cause = mailResult.getFailedCause();
                    // A null cause becomes an IOException that names the mail, and a Throwable
                    // that is not an Exception is wrapped, so failedCauseRef always holds an
                    // Exception.
                    if (cause == null) {
                        cause = new IOException("migrate mail failed with unknown cause: cm_id=" + mailResult.getCmMid() + ", account="
                                + accountName);
                    } else if (!(cause instanceof Exception)) {
                        cause = new RuntimeException(cause);
                    }
                    // the failed-mail log that ErrMailMigrateService redoes
                    MailErrInfo errInfo = new MailErrInfo();
                    errInfo.setAccount(accountName);
                    errInfo.setCmId(mailResult.getCmId());
                    errInfo.setCause(cause.getMessage());
                    mailErrLog.info(JSON.toJSONString(errInfo));

                    ++mailFailedCount;
                    // compareAndSet keeps only the first failure cause, while mailFailedCount
                    // counts every failure.
                    failedCauseRef.compareAndSet(null, (Exception) cause);

                } else {
                    result.setMailMigratedCount(result.getMailMigratedCount() + 1);

                    if (lastReceivedTime < mailResult.getMailArrivalTime()) {
                        lastReceivedTime = mailResult.getMailArrivalTime();

                        existedCmMidSet.clear();
                    }

                    existedCmMidSet.add(mailResult.getCmMid());
                }

                // Test-only injection sets a cause but does not raise mailFailedCount. With a
                // limit L, one finished mail in L on average triggers it, and a negative limit
                // uses 100.
                if (isForTest() && migrateMailRandomFail) {
                    int seed = this.migrateMailLimit < 0 ? 100 : this.migrateMailLimit;
                    if (RANDOM.nextInt(seed) == 1) {
                        Exception cause = new RuntimeException("force migrate mail to fail.");
                        failedCauseRef.compareAndSet(null, cause);
                    }
                }

            } else if (finishedCount < leastFinishedCount) {
                // 等待任务结束
                synchronized (mailMigrateFinishedNotifier) {
                    // The check is repeated inside the monitor, so a task that finished just
                    // before this point is not waited on. The two-second timeout bounds the wait
                    // if a notification is missed.
                    if (!firstTask.isFinished()) {
                        // 最多等待2秒后重新检查
                        mailMigrateFinishedNotifier.wait(2000);
                    }
                }

            } else {
                break;
            }
        }
        return lastReceivedTime;
    }

    // 迁移账户内的所有代收邮箱
    private void doMigrateAgentAccount(AccountMigrateResult result) throws Exception {
        // Recreates cm POP3 and IMAP collection accounts in hm. Listing the accounts or reading
        // the encoded passwords fails the whole step. After that each agent is handled in its own
        // try, so one bad agent is logged and the rest continue. An hm agent that already exists
        // with the same email is updated only in the fields that differ. IMAP agents then store
        // the highest cm uid; POP3 agents get every cm uid not already known in hm.
        List<CMDataPOPAccountInfo> agentList = null;
        AgentServiceImpl agentSrv = (AgentServiceImpl) ServiceFactory.getAgentService();
        // 获取cm代收账号列表
        try {
            CMGetPOPAccountsRequest request = new CMGetPOPAccountsRequest();
            request.setStats(true);
            CMGetPOPAccountsResponse response = new CMGetPOPAccountsResponse();
            apiCaller.callFunc(request, response);
            agentList = response.getAccountList();
            if (agentList == null || agentList.isEmpty()) {
                LOG.info("[doMigrateAgentAccount] account has no agent account in cm");
                return;
            }
        } catch (Exception ex) {
            LOG.error("[doMigrateAgentAccount] get agent account in cm fail, exception: {}", ex.getMessage());
            throw new Exception("doMigrateAgentAccount_fail");
        }

        // 获取代收账户的原始密码密文
        Map<String, String> encodedPwdMap = null;
        CMPopAccountExReader popExReader = new CMPopAccountExReader();
        try {
            encodedPwdMap = popExReader.readPopPasswords(cmAccountName);
        } catch (Exception ex) {
            LOG.error("[doMigrateAgentAccount] get agent account in cm fail: read passwords error, exception: {}", ex.getMessage());
            throw new Exception("doMigrateAgentAccount_fail");
        }

        // Passwords and uid lists read above are keyed by lower-cased user name, so every lookup
        // below lower-cases agent.getUserName().
        LOG.info("[doMigrateAgentAccount] account has {} agent accounts got in cm", agentList.size());
        // 遍历所有代收账户
        for (CMDataPOPAccountInfo agent : agentList) {
            LOG.info("[doMigrateAgentAccount] migrate agent account: {}", agent);

            try {
                // 获取代收账户的UIDL
                if ("imap".equalsIgnoreCase(agent.getType())) {

                    // 获取IMAP的UIDL
                    Map<String, Map<String, String>> uidlMap = popExReader.readImapUidls(cmAccountName);

                    // 尝试创建同名文件夹
                    Folder folder = cmFid2hmFolder.get(agent.getFolderId());
                    // An IMAP agent without a mapped folder gets a new folder named after its user
                    // name. If creation fails, an existing folder with that name is used
                    // (case-insensitive, last match wins), and otherwise the folder mapped at 1.
                    if (folder == null) {
                        try {
                            folder = mbSrv.createFolder(this.account.getMainAccountId(), agent.getUserName(), 0);
                            LOG.info("[doMigrateAgentAccount] create agent folder {}, id: {}", folder.getName(), folder.getFolderId());

                        } catch (Exception ex) {
                            // 创建失败时查找同名文件夹，找不到则使用inbox
                            folder = null;
                            Map<Integer, Folder> allFolders = ServiceFactory.getFolderService().getAllFolder(this.account.getMainAccountId());
                            for (Folder userFolder : allFolders.values()) {
                                if (userFolder.getName().equalsIgnoreCase(agent.getUserName())) {
                                    folder = userFolder;
                                }
                            }

                            if (folder == null) {
                                // 没查找到用户文件夹
                                LOG.warn("[doMigrateAgentAccount] cannot find or create agent folder {}, use inbox",
                                        agent.getUserName());
                                folder = cmFid2hmFolder.get(1L);
                            }
                        }
                    }
                    LOG.info("[doMigrateAgentAccount] use agent folder {}, id: {}", folder.getName(), folder.getFolderId());

                    // Flags from cm: authentication, delegated send and SSL only when explicitly
                    // true; anti-spam filtering unless ignoreAntispam is true; mail kept on the
                    // server unless leaveOnServer is explicitly false; auto-receive always on.
                    AgentAccountFlags flags = new AgentAccountFlags();
                    flags.setEnableAuthFlag(Boolean.TRUE.equals(agent.getAuthenticated()));
                    flags.setEnableAutoFilter(!Boolean.TRUE.equals(agent.getIgnoreAntispam()));
                    flags.setEnableAutoReceive(true);
                    flags.setEnableBackupFlag(!Boolean.FALSE.equals(agent.getLeaveOnServer()));
                    flags.setEnableSendFlag(Boolean.TRUE.equals(agent.getDelegatedSend()));
                    flags.setEnableSsl(Boolean.TRUE.equals(agent.getUseSSL()));

                    // Missing ports default to 143 for IMAP here and to 110 for POP3 below. A
                    // missing encoded password fails only this agent.
                    int port = agent.getPort() == null ? 143 : agent.getPort();
                    String encodedPwd = encodedPwdMap == null ? null : encodedPwdMap.get(agent.getUserName().toLowerCase());
                    if (encodedPwd == null) {
                        // 未成功获取密码密文
                        LOG.error("[doMigrateAgentAccount] agent account {} encodedPwd is null", agent.getUserName());
                        throw new Exception("doMigrateAgentAccount_fail");
                    }
                    String pwd = CMPopPasswordDecoder.decodePassword(encodedPwd);

                    // 用户没设置别名时默认把收件人邮箱@前字段设为别名
                    if (agent.getName() == null || agent.getName().isEmpty()) {
                        // Default alias: the part before '@', or the whole user name when '@' is
                        // missing or is the first character.
                        String userName = agent.getUserName();
                        int pos = userName.indexOf('@');
                        if (pos <= 0) {
                            agent.setName(userName);
                        } else {
                            agent.setName(userName.substring(0, pos));
                        }
                    }

                    // 创建IMAP代收账户
                    AgentAccount agentAccount = new AgentAccount();
                    Map<String, AgentMail> uidlInHmail = null;
                    try {
                        // 更新AgentAccount对象的设置项
                        agentAccount.setFlagsValue(flags.getFlagsValue());
                        agentAccount.setPassword(pwd);

                        agentAccount = agentSrv.createAgentAccount(this.account.getMainAccountId(), folder.getFolderId(),
                                agent.getUserName(), pwd, agent.getServer(), port, agent.getName(), 90000L,
                                flags.getFlagsValue());
                        LOG.info("[doMigrateAgentAccount] create agent account {}", agentAccount.getEmail());
                    } catch (DaoException ex) {
                        // 代收存在
                        if (ex.getErrorCode() == ErrorCode.ARGS_AGENT_ACCOUNT_EMAIL_EXIST) {
                            agentAccount = agentSrv.getAgentAccount(this.account.getMainAccountId(), agent.getUserName());
                            if (agentAccount == null) {
                                LOG.error(
                                        "[doMigrateAgentAccount] create agent account fail, mailbox_id: {}, email: {}, exception: {}",
                                        this.account.getMainAccountId(), agent.getUserName(), ex.getMessage());
                                throw new Exception("doMigrateAgentAccount_fail");
                            }

                            LOG.info("[doMigrateAgentAccount] get exist agent account {} in hm", agentAccount.getEmail());

                            Map<String, String> attrs = new HashMap<>();
                            // 对比之前存在的代收属性跟现有代收属性
                            if (!agentAccount.getFolderId().equals(folder.getFolderId())) {
                                attrs.put("fid", folder.getFolderId().toString());
                            }
                            if (!agentAccount.getPassword().equals(pwd)) {
                                attrs.put("password", pwd);
                            }
                            if (!agentAccount.getServerAddress().equalsIgnoreCase(agent.getServer())) {
                                attrs.put("server", agent.getServer());
                            }
                            if (agentAccount.getServerPort() != port) {
                                attrs.put("port", String.valueOf(port));
                            }
                            if (agentAccount.getFlagsValue() != flags.getFlagsValue()) {
                                attrs.put(AgentAccount.FIELD_FLAGS, String.valueOf(flags.getFlagsValue()));
                            }

                            if (!attrs.isEmpty()) {
                                agentSrv.updateAgentAccount(agentAccount.getMailboxId(), agentAccount.getAgentId(), attrs);
                            }
                            try {
                                uidlInHmail = agentSrv.getAgentMailsByAgentId(agentAccount.getMailboxId(), agentAccount.getAgentId());
                            } catch (Exception ex2) {
                                uidlInHmail = new HashMap<>();
                            }
                        } else {
                            LOG.error("[doMigrateAgentAccount] create agent account fail, exception: {}", ex.getMessage());

                            // 创建代收账户失败
                            throw new Exception("doMigrateAgentAccount_fail");
                        }
                    }

                    // 迁移邮件UIDL数据
                    if (uidlInHmail == null) {
                        // 空列表
                        uidlInHmail = new HashMap<String, AgentMail>();
                    }
                    LOG.info("[doMigrateAgentAccount] {} mails already in agent account of hm", uidlInHmail.size());

                    // The IMAP last uid is the largest numeric uid across the agent's cm folders;
                    // for example, 12, 40 and 7 give 40. It stays 0 when cm has none. A
                    // non-numeric uid throws and fails only this agent.
                    Long lastUid = 0L;
                    Map<String, String> folderUidMap = new HashMap<>();
                    // IMAP UIDLs, like passwords and POP3 UIDLs, are keyed by the lower-cased name.
                    if (uidlMap != null && !uidlMap.isEmpty() && uidlMap.containsKey(agent.getUserName().toLowerCase())) {
                        folderUidMap = uidlMap.get(agent.getUserName().toLowerCase());
                        for (String uid : folderUidMap.values()) {
                            if (lastUid < Long.valueOf(uid)) {
                                lastUid = Long.valueOf(uid);
                            }
                        }
                        LOG.info("[doMigrateAgentAccount] {} agent mails in cm, last uid: {}", folderUidMap.size(), lastUid);
                    }

                    // 迁移代收元数据
                    if (agentAccount != null) {
                        Map<String, Object> metaMaps = new HashMap<>();
                        metaMaps.put(AgentAccountMetaSubData.AGENT_TYPE.getName(), AgentAccountType.IMAP.getValue());
                        if (agent.getLimitDays() != null && agent.getLimitDays() != 0) {
                            metaMaps.put(AgentAccountMetaSubData.POP_LIMIT_DAYS.getName(), agent.getLimitDays().longValue());
                        }
                        metaMaps.put(AgentAccountMetaSubData.IMAP_LAST_UID.getName(), lastUid);
                        try {
                            agentSrv.updateAgentAccountMetaData(agentAccount.getMailboxId(), agentAccount.getAgentId(), metaMaps);

                            AgentMailRecord record = new AgentMailRecord(this.account.getMainAccountId(), agentAccount.getAgentId());
                            Map<String, Long> agentmails = new HashMap<>();
                            AgentMailFlags lastUidFlag = new AgentMailFlags();
                            lastUidFlag.setMigrateCMMail(true);
                            agentmails.put(String.valueOf(lastUid), lastUidFlag.getFlagsValue());
                            agentSrv.appendAllAgentMails(record, agentmails);

                        } catch (Exception ex) {
                            LOG.warn("[doMigrateAgentAccount] update hm agent meta data failed, agent: {},exception: {}", agent.getName(),
                                    ex.getMessage());
                        }
                    }

                } else if ("pop3".equalsIgnoreCase(agent.getType())) {
                    // 获取POP3的UIDL
                    Map<String, List<String>> uidlMap = popExReader.readPopUidls(cmAccountName);

                    // POP3 agents use the mapped folder or the folder mapped at 1; no folder is
                    // created for them.
                    Folder folder = cmFid2hmFolder.get(agent.getFolderId());
                    if (folder == null) {
                        folder = cmFid2hmFolder.get(1L);
                    }
                    LOG.info("[doMigrateAgentAccount] use agent folder {}, id: {}", folder.getName(), folder.getFolderId());

                    AgentAccountFlags flags = new AgentAccountFlags();
                    flags.setEnableAuthFlag(Boolean.TRUE.equals(agent.getAuthenticated()));
                    flags.setEnableAutoFilter(!Boolean.TRUE.equals(agent.getIgnoreAntispam()));
                    flags.setEnableAutoReceive(true);
                    flags.setEnableBackupFlag(!Boolean.FALSE.equals(agent.getLeaveOnServer()));
                    flags.setEnableSendFlag(Boolean.TRUE.equals(agent.getDelegatedSend()));
                    flags.setEnableSsl(Boolean.TRUE.equals(agent.getUseSSL()));

                    int pop3Port = agent.getPort() == null ? 110 : agent.getPort();
                    String encodedPwd = encodedPwdMap == null ? null : encodedPwdMap.get(agent.getUserName().toLowerCase());
                    if (encodedPwd == null) {
                        // 未成功获取密码密文
                        LOG.error("[doMigrateAgentAccount] agent account {} encodedPwd is null", agent.getUserName());
                        throw new Exception("doMigrateAgentAccount_fail");
                    }
                    String pwd = CMPopPasswordDecoder.decodePassword(encodedPwd);

                    // 用户没设置别名时默认把收件人邮箱@前字段设为别名
                    if (agent.getName() == null || agent.getName().isEmpty()) {
                        String userName = agent.getUserName();
                        int pos = userName.indexOf('@');
                        if (pos <= 0) {
                            agent.setName(userName);
                        } else {
                            agent.setName(userName.substring(0, pos));
                        }
                    }

                    // 创建POP3代收账户
                    AgentAccount agentAccount = null;
                    Map<String, AgentMail> uidlInHmail = null;
                    try {
                        agentAccount = agentSrv.createAgentAccount(this.account.getMainAccountId(), folder.getFolderId(),
                                agent.getUserName(), pwd, agent.getServer(), pop3Port, agent.getName(), 90000L,
                                flags.getFlagsValue());
                        LOG.info("[doMigrateAgentAccount] create agent account {}", agentAccount.getEmail());
                    } catch (DaoException ex) {
                        // 代收存在
                        if (ex.getErrorCode() == ErrorCode.ARGS_AGENT_ACCOUNT_EMAIL_EXIST) {
                            agentAccount = agentSrv.getAgentAccount(this.account.getMainAccountId(), agent.getUserName());
                            if (agentAccount == null) {
                                LOG.error(
                                        "[doMigrateAgentAccount] create agent account fail, mailbox_id: {}, email: {}, exception: {}",
                                        this.account.getMainAccountId(), agent.getUserName(), ex.getMessage());
                                throw new Exception("doMigrateAgentAccount_fail");
                            }

                            Map<String, String> attrs = new HashMap<>();
                            // 对比之前存在的代收属性跟现有代收属性
                            if (!agentAccount.getFolderId().equals(folder.getFolderId())) {
                                attrs.put("fid", folder.getFolderId().toString());
                            }
                            if (!agentAccount.getPassword().equals(pwd)) {
                                attrs.put("password", pwd);
                            }
                            if (!agentAccount.getServerAddress().equalsIgnoreCase(agent.getServer())) {
                                attrs.put("server", agent.getServer());
                            }
                            if (agentAccount.getServerPort() != pop3Port) {
                                attrs.put("port", String.valueOf(pop3Port));
                            }
                            if (agentAccount.getFlagsValue() != flags.getFlagsValue()) {
                                attrs.put(AgentAccount.FIELD_FLAGS, String.valueOf(flags.getFlagsValue()));
                            }

                            if (!attrs.isEmpty()) {
                                agentSrv.updateAgentAccount(agentAccount.getMailboxId(), agentAccount.getAgentId(), attrs);
                            }
                            try {
                                uidlInHmail = agentSrv.getAgentMailsByAgentId(agentAccount.getMailboxId(), agentAccount.getAgentId());
                            } catch (Exception ex2) {
                                uidlInHmail = null;
                            }
                        } else {
                            // 创建代收账户失败
                            LOG.error("[doMigrateAgentAccount] create agent account fail, exception: {}", ex.getMessage());
                            throw new Exception("doMigrateAgentAccount_fail");
                        }
                    } finally {
                        // 迁移代收元数据
                        if (agentAccount != null) {
                            Map<String, Object> metaMaps = new HashMap<>();
                            if (agent.getLimitDays() != null && agent.getLimitDays() != 0) {
                                metaMaps.put(AgentAccountMetaSubData.POP_LIMIT_DAYS.getName(), agent.getLimitDays());
                            }
                            if (agent.getType() != null) {
                                metaMaps.put(AgentAccountMetaSubData.AGENT_TYPE.getName(), AgentAccountType.POP3.getValue());
                            }
                            try {
                                agentSrv.updateAgentAccountMetaData(agentAccount.getMailboxId(), agentAccount.getAgentId(), metaMaps);
                            } catch (Exception ex) {
                                LOG.error("[doMigrateAgentAccount] update hm agent meta data failed, agent: {},exception: {}", agent.getName(),
                                        ex.getMessage());
                            }
                        }
                    }

                    // 迁移邮件UIDL数据
                    List<String> uidl = uidlMap == null ? null : uidlMap.get(agent.getUserName().toLowerCase());
                    if (uidl == null || uidl.isEmpty()) {
                        // 取不到UIDL
                        LOG.warn("[doMigrateAgentAccount] agent account {} uidl in cm is empty", agent.getUserName());

                    } else {
                        // 转形为uidl
                        Map<String, Long> mailUidWithFlags = new HashMap<>(uidl.size() + 1, 1);
                        AgentMailFlags uidFlags = new AgentMailFlags();

                        for (String uid : uidl) {
                            // Only cm uids not already in hm are appended, with default flags.
                            // Each hm match is removed as it is found, and a null or empty hm map
                            // appends everything. Duplicate cm uids collapse in the map.
                            if (uidlInHmail == null || uidlInHmail.isEmpty() || uidlInHmail.remove(uid) == null) {
                                // uid不重复
                                mailUidWithFlags.put(uid, uidFlags.getFlagsValue());
                            }
                        }

                        LOG.info("[doMigrateAgentAccount] {} agent mails ready to append to hm", mailUidWithFlags.size());

                        AgentMailRecord currentRecord = new AgentMailRecord(agentAccount.getMailboxId(), agentAccount.getAgentId());
                        agentSrv.appendAllAgentMails(currentRecord, mailUidWithFlags);
                    }

                } else {
                    LOG.warn("[doMigrateAgentAccount] unknown agent type: {}", agent.getType());
                }

            } catch (Exception ex) {
                // 单个代收账户失败不影响其他代收账户
                LOG.error("[doMigrateAgentAccount] migrate agent account {} fail, type: {}, exception: {}", agent.getName(), agent.getType(),
                        ex.getMessage());
            }
        }

        LOG.info("[doMigrateAgentAccount] all finished");
    }

    /**
     * Builds one hm delivery status for this mailbox from a cm history entry. The sender is always
     * this worker's account name. A message type that DeliveryMailType cannot convert falls back
     * to UNKNOWN. mailId may be null for entries that matched no mail. The entry's modtime must be
     * non-null.
     */
    private void addCmDeliveryStatusToHmail(CMDataDeliveryHistory history, Long mailId, MailDeliveryStatusService mdsSrv) throws DaoException {
        MailDeliveryStatus status = new MailDeliveryStatus();
        status.setDeliveryCount(history.getCnt());
        status.setDeliveryUid(history.getTid());
        status.setMailboxId(account.getMainAccountId());
        status.setMailId(mailId);
        DeliveryMailType mt;
        try {
            mt = DeliveryMailType.valueOf((short)history.getMsgType());
        } catch (Exception ex) {
            //转换出错，默认使用UNKNOWN
            mt = DeliveryMailType.UNKNOWN;
        }
        status.setMailType(mt);
        status.setRecipient(history.getTo());
        status.setSender(accountName);
        status.setStatus((short)history.getResult());
        status.setStatusModTime(history.getModtime().getTime());
        status.setSubject(history.getSubj());
        mdsSrv.createDeliveryStatus(status, true);
    }

    /**
     * Synchronized on the worker, so concurrent callers do not interleave writes. Each pair gets
     * the hm mail id before its status is written, which also marks it as handled for
     * doMigrateRemainingDeliveryHistories. A failure on one entry is logged, the id stays set, and
     * the next entry is tried.
     */
    synchronized void migrateDeliveryHistory(List<Pair<CMDataDeliveryHistory, Long>> pairList, Mail mail) {
        MailDeliveryStatusService mdsSrv = ServiceFactory.getDeliveryStatusService();
        for (Pair<CMDataDeliveryHistory, Long> pair : pairList) {
            try {
                CMDataDeliveryHistory history = pair.getFirst();
                pair.setSecond(mail.getMailId());
                addCmDeliveryStatusToHmail(history, pair.getSecond(), mdsSrv);
            } catch (Throwable th) {
                LOG.warn("[doMigrateDeliveryHistories] add delivery status failed, hmid: {}, cause: {}", mail.getMailId(), th.toString());
            }
        }
    }

    /**
     * Second pass over all cm history in the window. Entries whose pair never got a mail id,
     * because no hm mail matched or the message id was null, are written without one, so each
     * entry is written once between the two passes.
     */
    private void doMigrateRemainingDeliveryHistories() {
        if (historyList.isEmpty()) return;
        MailDeliveryStatusService mdsSrv = ServiceFactory.getDeliveryStatusService();
        for (Pair<CMDataDeliveryHistory, Long> pair : historyList) {
            try {
                CMDataDeliveryHistory history = pair.getFirst();
                if (pair.getSecond() != null) continue;
                /**
                 * 未对应到hm邮件的记录，不带邮件id写入
                 */
                addCmDeliveryStatusToHmail(history, pair.getSecond(), mdsSrv);
            } catch (Throwable th) {
                LOG.warn("add delivery status failed: account={}, cause={}", accountName, th.toString());
            }
        }
    }


    /** 读取cm的发送记录，放入本地List */
    private void readMailDeliveryHistory() throws Exception {
        // Loads cm delivery history within limitDays: 15 days, or 30 in test mode, requesting 1000
        // entries per day plus 100, which is 15100 for 15 days. Only when cm returns entries are
        // all of the mailbox's hm delivery statuses destroyed first. Entries older than the cutoff
        // are then dropped. Each remaining entry goes into historyList and, if it has a message
        // id, is grouped in cmMid2History under the id after the first ':'.
        // earliestDeliveryHistoryTime tracks the oldest grouped entry.
        int limitDays = 15;
        if (isForTest()){
            limitDays = 30;
        }
        CMListDeliveryHistoryRequest request = new CMListDeliveryHistoryRequest();
        request.setStart(0);
        request.setLimit(1000 * limitDays + 100);
        CMListDeliveryHistoryResponse response = new CMListDeliveryHistoryResponse();

        apiCaller.callFunc(request, response);

        cmMid2History.clear();
        historyList.clear();
        // This local list shadows the field, so the field is reached as this.historyList below.
        List<CMDataDeliveryHistory> historyList = response.getHistoryList();
        if (historyList != null && !historyList.isEmpty()) {
            LOG.info("[readMailDeliveryHistory] get {} delivery history from cm", historyList.size());
            //先删除老的delivery history列表
            try {
                List<MailDeliveryStatus> migratedStatusList = ServiceFactory.getDeliveryStatusService()
                        .getAllDeliveryStatus((Long) null, account.getMainAccountId(), null, null, null);
                if(migratedStatusList != null && !migratedStatusList.isEmpty()) {
                    for (MailDeliveryStatus status : migratedStatusList) {
                        ServiceFactory.getDeliveryStatusService()
                                .destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
                    }
                }
                LOG.info("[readMailDeliveryHistory] get and destroy all delivery history in hm");
            } catch (Exception e) {
                LOG.warn("[readMailDeliveryHistory] get and destroy all delivery history in hm fail, exception: {}", e.getMessage());
            }


            // Cutoff: the hour and minute are set to zero but seconds and milliseconds are kept,
            // then limitDays days are subtracted from today.
            Calendar cl = Calendar.getInstance();
            cl.set(Calendar.HOUR_OF_DAY, 0);
            cl.set(Calendar.MINUTE, 0);
            cl.add(Calendar.DAY_OF_YEAR, 0 - limitDays);
            Date deadline = new Date(cl.getTimeInMillis());

            for (CMDataDeliveryHistory history : historyList) {
                if (history.getModtime().before(deadline)) {
                    continue;//如果已经超过limitDays天，则跳过
                }

                Pair<CMDataDeliveryHistory, Long> pair = new Pair<CMDataDeliveryHistory, Long>(history, null);
                this.historyList.add(pair);

                String mid = history.getMsgid();
                if (mid != null) {
                    int pos = mid.indexOf(':');
                    if (pos > 0 && pos < mid.length() - 1) {
                        mid = mid.substring(pos + 1);
                    }

                    List<Pair<CMDataDeliveryHistory, Long>> pairs = cmMid2History.get(mid);
                    if (pairs == null) {
                        pairs = new ArrayList<Pair<CMDataDeliveryHistory, Long>>();
                        cmMid2History.put(mid, pairs);
                    }
                    pairs.add(pair);

                    if (earliestDeliveryHistoryTime > history.getModtime().getTime()) {
                        earliestDeliveryHistoryTime = history.getModtime().getTime();
                    }
                }
            }  //end-of for

            LOG.info("[readMailDeliveryHistory] finished, history in cm: {}, correspond mails: {}", this.historyList.size(), cmMid2History.size());
        } else {
            LOG.info("[readMailDeliveryHistory] get nothing from cm");
        }
    }

    /**
     * Runs the steps in a fixed order. Account setup steps run only when the mail system is not
     * yet converted, conversion steps also need isConvert, and doMigrateAllMails always runs. On
     * both exits logout runs and a failed result triggers rollbackFailedMigratedAccount. Once
     * move-start succeeded, resetAccountStatus sends the status and move-end; if that fails, its
     * exception replaces the original one.
     */
    @Override
    protected void doMigrate(AccountMigrateResult result) throws Exception /*throws uncaught Exceptions */ {
        boolean startMigrate = false;
        try {
            long currentTime = System.currentTimeMillis();
            // Checked before any cm call. A run started outside the window therefore leaves no
            // trace, and since startMigrate is still false, no move-end request follows.
            if( !isConvert && (currentTime >= SysConfig.getEndExecuteTime() || currentTime >= night_start)){
                LOG.info("out of migrate time, account={}", cmAccountName);
                throw new RuntimeException("account migrate terminate, current_time=["+new Date()+"]");
            }
            normalizeAccountStatus();
            startMigrate = true;
            /**
             * 1.登陆Hmail
             */
            loginWithoutAuth();
            result.setHmailAccountId(account.getMainAccountId());

            if (mailSysHasNotConverted()) {
                /**
                 * 2.用户基础信息（新用户，必须同步初始化，存储手机/备注/email等信息到用户表）
                 */
                doMigrateAccountOptions(moveAccountStartResponse);

                /**
                 * 初始化完账号后，做删除邮件和还原邮件的对账操作
                 */
                doSyncRemoveMail(); //2.1 同步删除邮件
                // The recovery sync runs after the removal sync, so a mail both deleted and
                // recovered in the seven-day window ends up unremoved.
                doSyncRecoverRemovedMails(); //2.2 同步还原邮件
            } else {
                LOG.info("[doMigrateAccountOptions] skipped");
                LOG.info("[doSyncRemoveMail] skipped");
                LOG.info("[doSyncRecoverRemovedMails] skipped");
            }

            /**
             * 3.对所有文件夹做初始化
             */
            doMigrateFolders();
            // The folder count is the map size, with system folders included.
            result.setFolderCount(cmFid2hmFolder.size());

            /**
             * 3.1 对保密文件夹做初始化
             */
            doMigrateSecurityFolder();

            if (mailSysHasNotConverted()) {
                /**
                 * 4.属性表、代理表、保密空间等用户属性搬迁
                 */
                doMigrateUserContacts();
                doMigrateUserAttrsAndOptions(); //具体属性包括：全局属性(hmail_mgr_user)、用户属性(hmail_mgr_attrs)、用户配置(hmail_mgr_options)、代理表、别名、保密空间、定制主题色
            } else {
                LOG.info("[doMigrateUserAttrsAndOptions] skipped");
            }

            if (isConvert && mailSysHasNotConverted()) {
                //初始化别名、代理信息
                doMigrateAgentAccount(result);
            } else {
                LOG.info("[doMigrateAgentAccount] skipped");
            }

            // The scheduled dates read here are looked up by doSyncMigratedMailAttrs inside
            // doMigrateTags, and the delivery history is consumed in step 8, so both reads must
            // come before those steps.
            if (isConvert && mailSysHasNotConverted()) {
                /**
                 * 准备发送队列
                 */
                readMailDeliveryHistory();
                readScheduledTask();
            } else {
                LOG.info("[readMailDeliveryHistory] skipped");
            }

            /**
             * 5.邮件的搬迁
             */
            doMigrateAllMails(result);

            /**
             * 6.移动删除邮件
             */
            if (isConvert) {
                // Runs whenever isConvert is set, even for converted accounts, unlike the
                // neighbouring conversion steps.
                doMigrateRemovedMails(result);
            } else {
                LOG.info("[doMigrateRemovedMails] skipped");
            }

            if (isConvert && mailSysHasNotConverted()) {
                /**
                 * 7.标签搬迁
                 */
                doMigrateTags(result);
            } else {
                LOG.info("[doMigrateTags] skipped");
            }

            if (isConvert && mailSysHasNotConverted()) {
                /**
                 * 8.邮件发送列表
                 */
                doMigrateDeliveryHistories();
                // The remaining pass must follow doMigrateDeliveryHistories, which marks the
                // matched entries it has written.
                doMigrateRemainingDeliveryHistories();
            } else {
                LOG.info("[doMigrateDeliveryHistories] skipped");
            }

            if (isConvert && mailSysHasNotConverted()) {
                /**
                 * 9.归档邮件
                 */
                doSyncFolderDelete(); //9.1 删除文件夹同步
                doMigrateArchive(); //9.2 归档邮件信息
            } else {
                LOG.info("[doSyncFolderDelete] skipped");
                LOG.info("[doMigrateArchive] skipped");
            }

            // Converted accounts get their hm scheduled mails cancelled in cm instead of the setup
            // steps.
            if (!mailSysHasNotConverted()){
                /**
                 * 10.停用定时任务，并将相关邮件归档
                 */
                doCleanScheduledTask();
            } else {
                LOG.info("[doCleanScheduledTask] skipped");
            }

        } catch (Throwable e) {
            // Same cleanup as the normal exit below. The original Throwable is rethrown unless
            // resetting the status fails, in which case resetAccountStatus_fail is thrown instead.
            logout();
            result.setCause(e);
            if (!result.isSuccess()) {
                rollbackFailedMigratedAccount();
            }
            try {
                if(startMigrate) resetAccountStatus();
            } catch (Exception ex){
                LOG.error("[resetAccountStatus] failed, exception: {}", ex.getMessage());
                throw new Exception("resetAccountStatus_fail");
            }
            throw e;
        }

        // Normal exit: the session is logged out, rollback happens only if the result still
        // reports failure, and the status is reset when move-start had succeeded.
        logout();
        if (!result.isSuccess()) {
            rollbackFailedMigratedAccount();
        }
        try {
            if(startMigrate) resetAccountStatus();
        } catch (Exception ex){
            LOG.error("[resetAccountStatus] failed, exception: {}", ex.getMessage());
            throw new Exception("resetAccountStatus_fail");
        }
    }

    /**
     * For converted accounts, it cancels in cm each mail that has an hm scheduled task, using the
     * hm mail's original uid. Then, when the mailbox has an archive record of an archive type, it
     * sends those hm mails to the archive. Each half catches its own errors and only logs, so this
     * step never fails the migration. A summary lookup failure skips only that task.
     */
    private void doCleanScheduledTask() {
        ScheduledTaskService stSrv = ServiceFactory.getScheduledTaskService();
        List<String> cmScheduledId = new LinkedList<>();
        List<Long> hmScheduledMId = new LinkedList<>();
        try {
            List<ScheduledTask> schedTasks = stSrv.getScheduledTasksByMailbox(account.getMainAccountId());
            if(schedTasks == null||schedTasks.isEmpty()){
                LOG.info("[doCleanScheduledTask] no scheduled task migrated to hm");
                return;
            }

            for(ScheduledTask task : schedTasks) {
                try {
                    // Only tasks whose mail summary is found contribute, and the cm uid and hm
                    // mail id lists stay aligned by position.
                    MailSummary taskMailSumm = ServiceFactory.getMailService().getMailSummary(account.getMainAccountId(), task.getMailId());
                    if(taskMailSumm != null){
                        cmScheduledId.add(taskMailSumm.getOriginalUid());
                        hmScheduledMId.add(taskMailSumm.getMailId());
                    }
                }catch(Exception ex){
                    LOG.warn("[doCleanScheduledTask] get hm scheduled mail failed, task_id={}", task.getTaskId());
                }
            }
            LOG.info("[doCleanScheduledTask] {} mails related to scheduled task in cm&hm", cmScheduledId.size());
            if(cmScheduledId.isEmpty()){
                return;
            }
            CMCancelScheduledMsgRequest request = new CMCancelScheduledMsgRequest();
            request.setMailIdList(cmScheduledId);
            CMCancelScheduledMsgResponse response = new CMCancelScheduledMsgResponse();
            apiCaller.callFunc(request, response);
            LOG.info("[doCleanScheduledTask] canceled {} scheduled mails in cm", cmScheduledId.size());
        }catch(Exception e) {
            LOG.warn("[doCleanScheduledTask] failed, exception: {}", e.getMessage());
        }

        try {
            ArchiveAccountRecord record = ServiceFactory.getArchiveAccountService().getArchiveAccount(account.getMainAccountId());
            // Archiving is skipped unless a record exists and its type counts as archive;
            // cancelling in cm has already happened at this point.
            if (record == null || !ArchiveAccountRecord.ArchiveType.isArchive(record.getArchiveType()) ) {
                LOG.info("[doCleanScheduledTask] no archive record in hm");
                return;
            }
            LOG.info("[doCleanScheduledTask] {} scheduled mails ready to archive", hmScheduledMId.size());
            for (Long mailId: hmScheduledMId) {
                try {
                    Mail mail = mailSrv.getMail(account.getMainAccountId(), mailId);
                    MessageHelper.setMailStruct(mail, mail.getMailStructValue());
                    Message message = MessageHelper.handlerArchiveMail(hmailDomain, hmailAccountName, mail);
                    MessageHelper.sendMessage(hmailDomain, hmailAccountName, account.getMainAccountId(), Collections.singletonList(message));
                    MAIL_LOG.info("[doCleanScheduledTask] archive scheduled mail {} success", mailId);
                } catch (Exception ex) {
                    LOG.warn("[doCleanScheduledTask] archive scheduled mail {} failed, exception: {}", mailId, ex.getMessage());
                }
            }
            LOG.info("[doCleanScheduledTask] finished");
        }catch(Exception ex){
            LOG.warn("[doCleanScheduledTask] failed, exception: {}", ex.getMessage());
        }
    }

    /**
     * Recreates cm's deleted mails in hm as header-only mails carrying META_FAKE, but only when
     * the cm user has recovery turned on. Each remaining mail is built from its list attributes,
     * added, removed unless hm already placed it in the trash, and written to the delete history.
     * A failing mail is logged and its file deleted. Failures of the status check, the listing or
     * the hm lookup abort with doMigrateRemovedMails_fail.
     */
    private void doMigrateRemovedMails(AccountMigrateResult result) throws Exception {
        //判断用户是否开启了邮件找回
        try {
            GetUserRecoverStatusRequest request = new GetUserRecoverStatusRequest();
            request.setAccount(cmAccountName);
            GetUserRecoverStatusResponse response = (GetUserRecoverStatusResponse) request.execute();
            // The recovery status comes from a separate request, not from the cm session, and a
            // null or non-OK answer fails the step.
            if (response == null || !response.isResponseOk()) {
                LOG.error("[doMigrateRemovedMails] get user recover status failed");
                throw new Exception("doMigrateRemovedMails_fail");
            }

            if (!response.isRecoverStatus()) {
                return;
            }
            LOG.info("[doMigrateRemovedMails] user open the recover options");

        } catch (Exception ex) {
            LOG.error("[doMigrateRemovedMails] get user recover status failed, exception: {}", ex.getMessage());
            throw new Exception("doMigrateRemovedMails_fail");
        }

        //获取删除邮件列表
        try {
            //获取cm账号已删除邮件
            CMListDeletedMessagesRequest request = new CMListDeletedMessagesRequest();
            CMListDeletedMessagesResponse response = new CMListDeletedMessagesResponse();
            apiCaller.callFunc(request, response);
            if (response == null || !response.isResponseOk()) {
                LOG.error("[doMigrateRemovedMails] get deleted mails from cm failed");
                throw new Exception("doMigrateRemovedMails_fail");
            }
            List<Map> mailList = response.getMailList();
            if (mailList == null || mailList.isEmpty()) {
                LOG.info("[doMigrateRemovedMails] no deleted mails in cm");
                return;
            }

            //过滤已同步到hm的删除邮件
            Map<String, Map> cmDeletedMail = new HashMap<String, Map>();
            for (Map cmMail : mailList) {
                String cmId = (String) cmMail.get("id");
                String mid = cmId;
                int pos = mid.indexOf(':');
                if (pos > 0 && pos < mid.length() - 1) {
                    mid = mid.substring(pos + 1);//去掉冒号前的前缀
                }
                // Keys are the id after the first ':', so duplicate stripped ids collapse to one
                // entry.
                cmDeletedMail.put(mid, cmMail);
            }

            LOG.info("[doMigrateRemovedMails] {} deleted mails in cm", cmDeletedMail.size());
            if (cmDeletedMail.isEmpty()) {
                return;
            }

            // hm removed-mail ids are gathered per folder and per delete type. Their summaries
            // with original uids are then compared with the cm set, so mails added by an earlier
            // run are not added again.
            List<Long> delMailIds = new LinkedList<Long>();
            //获取hm中所有的删除邮件
            Map<Integer, Folder> allFolders = ServiceFactory.getFolderService().getAllFolder(account.getMainAccountId());
            for (Integer fid : allFolders.keySet()) {
                for (MailDelRecordType type : MailDelRecordType.values()) {
                    List<Long> ids = mailSrv.findRemovedMailIdByFolderId(account.getMainAccountId(), fid, type, null);
                    if (ids == null || ids.isEmpty()) {
                        continue;
                    }
                    delMailIds.addAll(ids);
                }
            }

            //过滤已同步的删除邮件
            if (!delMailIds.isEmpty()) {
                List<MailSummary> removedMailSummary = mailSrv.getAllMailSummaries(account.getMainAccountId(), delMailIds,
                        true, true, null, true, false);
                if (removedMailSummary == null) {
                    LOG.error("[doMigrateRemovedMails] get removed mails summary from hm failed");
                    throw new Exception("get removed mail summary failed");
                }

                //移走已存在的删除邮件
                for (MailSummary summ : removedMailSummary) {
                    if (cmDeletedMail.containsKey(summ.getOriginalUid())) {
                        cmDeletedMail.remove(summ.getOriginalUid());
                    }
                }
            }

            if (cmDeletedMail.isEmpty()) {
                LOG.info("[doMigrateRemovedMails] all deleted mail record has migrated");
                return;
            }

            LOG.info("[doMigrateRemovedMails] {} deleted mails need to sync into hm", cmDeletedMail.size());
            for (String cmMid : cmDeletedMail.keySet()) {
                MAIL_LOG.info("[doMigrateRemovedMails] migrating deleted mail {}", cmMid);
                try {
                    Map mailMap = cmDeletedMail.get(cmMid);
                    Number fid = (Number) mailMap.get("fid");
                    Number label0 = (Number) mailMap.get("label0");
                    Map<String, Boolean> flagsMap = (Map<String, Boolean>) mailMap.get("flags");

                    Date receiveDate = (Date) mailMap.get("receivedDate");//接收日期
                    if (receiveDate == null) {
                        throw new IOException("no receiveDate. account=" + cmAccountName);
                    }
                    Date sentDate = (Date) mailMap.get("sentDate");//发送日期
                    if (sentDate == null) {
                        MAIL_LOG.info("[doMigrateRemovedMails] mail {} sentDate missing, use receiveDate", cmMid);
                        sentDate = receiveDate;
                    }
                    Date modifyDate = (Date) mailMap.get("modifiedDate");//修改日期
                    if (modifyDate == null) {
                        MAIL_LOG.info("[doMigrateRemovedMails] mail {} modifyDate missing, use receiveDate", cmMid);
                        modifyDate = receiveDate;
                    }
                    Date defer = (Date) mailMap.get("defer");//延迟处理时间
                    List<String> tag = (List<String>) mailMap.get("tag");//邮件标签
                    Number priority = (Number) mailMap.get("priority");//优先级
                    Number backgroundColor = (Number) mailMap.get("backgroundColor");//背景颜色

                    // Every deleted mail starts from an empty incoming mail, and headers come
                    // later from readFakeMailData.
                    Mail mail = MailHelper.createEmptyIncomingMail(false);
                    mail.setOrgId(account.getOrgId());
                    mail.setMailboxId(account.getMainAccountId());
                    mail.setModifyTime(modifyDate.getTime());

                    String subject = (String) mailMap.get("subject");//主题
                    mail.setSubject(subject);

                    String to = (String) mailMap.get("to");//收件人(MULTI_ADDRESS)
                    mail.setRecipient(to);

                    String from = (String) mailMap.get("from");//发件人(ADDRESS)
                    mail.setSender(from);

                    //设置文件夹
                    Folder folder = cmFid2hmFolder.get(fid.longValue());
                    Integer hmFolderId = null;
                    if (folder == null && SystemFolderHelper.isDynamicFolder(fid.intValue())) {
                        hmFolderId = fid.intValue(); //部分系统文件夹(如已发送)
                    } else if (folder == null) {
                        MAIL_LOG.warn("[doMigrateRemovedMails] cm folder id {}, not found hmail fodler, use inbox, mid: {}", fid, cmMid);
                        hmFolderId = 1; //收件箱
                    } else {
                        hmFolderId = folder.getFolderId();
                    }
                    mail.setFolderId(hmFolderId);

                    // label0 must be present in the cm attributes. A missing value throws here,
                    // and only this mail fails.
                    mail.setLabel(label0.byteValue());//label
                    int mPriority = priority == null ? 3 : priority.intValue();//优先, 默认普通(3)
                    mail.setPriority(mPriority);
                    if (backgroundColor != null) {
                        mail.setBackgroundColor(backgroundColor.byteValue());//背景颜色
                    }

                    //设置邮件元数据
                    Map<String, Object> mailMetaData = new HashMap<String, Object>();

                    //设置Flags
                    Set<String> ownerAddress = null;
                    if (flagsMap != null) {
                        int attachmentType = 0;

                        // Each set cm flag adds one hm bit. The decimals equal the hex values used
                        // in doSyncMigratedMailAttrs; for example, 262144 is 0x40000 and
                        // 2199023255552 is 0x20000000000. Real and inline attachments become bits
                        // 1 and 2 of the attachment type. Unlike the sync path, FLAG_ATTACHED and
                        // any attachment type also mark bit 4 here.
                        for (Map.Entry<String, Boolean> entry : flagsMap.entrySet()) {
                            CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue());
                            if (!flag.isSet()) continue; // a flag the source sends as false is not set
                            switch (flag.getType()) {
                            case FLAG_SCHEDUAL://定时发
                                mail.markFlags(2L);
                                break;
                            case FLAG_REPLIED://已回复
                                mail.markFlags(32L);
                                break;
                            case FLAG_FORWARDED://已转发
                                mail.markFlags(64L);
                                break;
                            case FLAG_DRAFT://草稿
                                mail.markFlags(128L);
                                break;
                            case FLAG_FLAGGED://邮件标旗
                                mail.markFlags(1024L);
                                break;
                            case FLAG_DELETED://已删除(未清除)
                                mail.markFlags(2048L);
                                break;
                            case FLAG_RCPT_QUEUED://正在发送
                                mail.markFlags(32768L);
                                break;
                            case FLAG_RCPT_FAILED://发送失败
                                mail.markFlags(131072L);
                                break;
                            case FLAG_RCPT_SUCCEED://发送成功
                                mail.markFlags(65536L);
                                break;
                            case FLAG_POP_READ://POP收取
                                mail.markFlags(8192L);
                                break;
                            case FLAG_READ://已读
                                mail.markFlags(1L);
                                break;
                            case FLAG_TOP://邮件置顶
                                mail.markFlags(262144L);
                                break;
                            case FLAG_ENCRYPTED://邮件是加密的
                                mail.markFlags(16L);
                                break;
                            case FLAG_SIGNED://邮件是签名的
                                mail.markFlags(8L);
                                break;
                            case FLAG_ATTACHED://带有附件
                                mail.markFlags(4L);
                                break;
                            case FLAG_LINK_ATTACHED://链接附件
                                mail.markFlags(4194304L);
                                break;
                            case FLAG_REAL_ATTACHED://真正附件
                                attachmentType |= 0x1;
                                break;
                            case FLAG_INLINE_ATTACHED://内嵌附件
                                attachmentType |= 0x02;
                                break;
                            case FLAG_LOCKED://邮件锁住(无法编辑的草稿)
                                //hmail暂无相关标记
                                break;
                            case FLAG_DEFER_HANDLE://邮件需要延迟处理
                                mail.markFlags(8796093022208L);
                                break;
                            default:
                                MAIL_LOG.warn("[doMigrateRemovedMails] unsupported cm mail flag: {}, raw-flag: {}, cm mail: {}", flag.getType(), entry.getKey(), cmMid);//不支持
                            }
                        }
                        if (attachmentType != 0) {
                            //先设为有附件
                            mail.markFlags(4L);
                            mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
                        }
                    }

                    //邮件上下文属性
                    Map<String, Object> ctrlsMap = (Map<String, Object>) mailMap.get("ctrls");
                    if (ctrlsMap != null) {
                        String ctrlStr = (String) ctrlsMap.get("RulesType");//邮件来源
                        if (ctrlStr != null) {
                            // The mail is trusted only if none of the ';'-separated items is one
                            // of the two fake markers. Any such item leaves the flag off, while a
                            // string without them, even an empty one, sets it.
                            boolean isFaithMail = false;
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
                                mail.markFlags(2199023255552L);
                            }
                        }
                    }

                    //其它
                    Object encPwd = mailMap.get("encpwd");
                    // cm's encpwd value is encrypted again with PasswordChiperUtil before it is
                    // stored in the metadata.
                    if (encPwd != null) {
                        //安全邮箱密码
                        mailMetaData.put(MetaSubData.META_DATA_SECURITY_PASSWORD.getName(),
                                PasswordChiperUtil.encrypt(encPwd.toString()));
                    }
                    Object memo = mailMap.get("memo");
                    if (memo != null) {
                        mailMetaData.put(MetaSubData.META_DATA_MEMO.getName(), memo);
                    }
                    Object composeExtra = mailMap.get("composeExtra");
                    if (composeExtra instanceof Map) {
                        Object rcptOne = ((Map) composeExtra).get("showOneRcpt");
                        if (Boolean.TRUE.equals(rcptOne)) {
                            mailMetaData.put(MetaSubData.META_SHOW_ONE_RCPT.getName(), 1); //1表示需要显示
                        }
                    }

                    Object accounts = mailMap.get("accounts");
                    if (accounts instanceof List) {//邮件所属多账号(Account)
                        ownerAddress = new HashSet<String>();
                        for (Object v : (List) accounts) {
                            if (v == null) {
                                continue;
                            }
                            // Owner addresses are trimmed and lower-cased, and null entries are
                            // skipped.
                            ownerAddress.add(StringUtils.trimToEmpty(v.toString()).toLowerCase());
                        }
                    }

                    Object rootId = mailMap.get("rootid");//根邮件id
                    if (rootId != null) {
                        mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
                    }

                    //设置已删除邮件标记
                    mailMetaData.put(MetaSubData.META_FAKE.getName(), new Integer(1)); //删除邮件
                    if (!mailMetaData.isEmpty()) {
                        mail.setMetaData(mailMetaData);
                    }

                    try {
                        readFakeMailData(cmMid, mail, true);//仅解析邮件头
                        // The returned mail id drives the read-back, the removal and the
                        // delete-history row below.
                        Long mailId = mbSrv.addMailForMigrate(mail, receiveDate, cmMid, ownerAddress);
                        mail.setMailId(mailId);

                        //是否清除自动删除的邮件
                        Mail migratedMail = mailSrv.getMail(mailId, true);
                        // A null read-back is treated as a failed add, so the catch below deletes
                        // the stored file.
                        if (migratedMail == null) {
                            throw new Exception("migrated fake mail failed. ");
                        }
                        if (!migratedMail.isRemoved()) {//未自动移到回收站
                            LOG.info("[doMigrateRemovedMails] remove removed_migrated mail, subj={}, rcpt={}, from={}, date={}", migratedMail.getSubject(),
                                    migratedMail.getRecipient(), migratedMail.getSender(), migratedMail.getSendTime());
                            mbSrv.removeMail(account.getMainAccountId(), mailId, MailDelRecordType.RM_TYPE_WEB.getValue(), "127.0.0.1");//记录到删除邮件列表
                        }
                        //记录到mail_del_history表
                        MailDelHistoryRecord delRecord = new MailDelHistoryRecord();
                        // The history row copies cm's sender, subject, recipients and dates, keeps
                        // the hm folder chosen above, and records the cm login name as user email.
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
                    } catch (Throwable th) {
                        // On any failure the stored file is deleted and errors from that are
                        // ignored. The error is rethrown as an Exception, so the outer catch logs
                        // it and moves on to the next mail.
                        try {
                            MailHelper.deleteMailFile(mail);
                        } catch (Throwable t) {
                        }
                        if (th instanceof Exception) {
                            throw (Exception) th;
                        } else {
                            throw new Exception(th);
                        }
                    }
                } catch (Exception ex) {
                    LOG.warn("[doMigrateRemovedMails] migrate deleted mail {} failed, exception: {}", cmMid, ex.getMessage());
                }
            }

            LOG.info("[doMigrateRemovedMails] finished, migrated deleted mails: {}", cmDeletedMail.size());
        } catch (Exception ex) {
            LOG.error("[doMigrateRemovedMails] failed when migrating deleted mails, exception: {}", ex.getMessage());
            throw new Exception("doMigrateRemovedMails_fail");
        }
    }

    /**
     * Fetches raw message data from cm with the session id through the in-process context,
     * captures it in a mock response, and parses it into the mail's message descriptor through
     * StoredIOHandler. A non-OK result discards the response, and only FS_UNKNOWN throws. Without
     * a response, a ten-byte zero-filled array is parsed instead. With fake set only headers are
     * split. Parse errors are logged at debug level and swallowed, and endOutput runs on every
     * path.
     */
    private void readFakeMailData(String mid, Mail mail, boolean fake) throws Exception {
        CMGetMsgDataRequest request = new CMGetMsgDataRequest();
        request.setMailId(mid);
        request.setPartId(null);

        MockHttpServletRequest mRequest = new MockHttpServletRequest();
        Map<String, Object> params = (Map<String, Object>) request.toApiParam();
        mRequest.setParameters(params);
        MockHttpServletResponse mResponse = new MockHttpServletResponse();
        try {
            cmProvider.initContext(apiCaller.getSid(), null, mRequest, mResponse);
            ExecutionContext context = WmsvrFactory.getCurrentContext();
            // The context is released in finally before parsing starts, so the body must be fully
            // captured in the mock response by this point.
            context.callFunc(request.getFuncName(), null);
            if (!context.isResultOK()) {
                //设空, 已删除邮件可能连头部都不存在
                mResponse = null;
                if (context.getResultCode().equals("FS_UNKNOWN")) {
                    throw new IOException("readMailData failed: code=" + context.getResultCode());
                }
            }
        } finally {
            CMServiceProvider.releaseContext();
        }

        //写入并解析邮件
        MessageDescriptor msgDesc = mail.getMessageDescriptor();
        IMessageIOHandler ioHandler = new StoredIOHandler();
        try {
            byte[] emptyContent = new byte[10];
            if (mResponse == null) {
                if (fake) {
                    LOG.info("[doMigrateRemovedMails] readFakeMailData get msg response is null, mid={}", mid);
                } else {
                    LOG.warn("[doMigrateRemovedMails] readFakeMailData get msg response is null, mid={}", mid);
                }
            }
            IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(new ByteArrayInputStream(mResponse == null ? emptyContent : mResponse.getContentAsByteArray()),
                    mail.getMessageDescriptor(), ioHandler);
            if (fake) {
                splitter.setOnlyMeassageHeader(true);
            }
            splitter.split(true);
        } catch (Exception ex) {
            LOG.debug(ex.getLocalizedMessage(), ex);
            return;
        } finally {
            ioHandler.endOutput(msgDesc);
        }

    }

    /**
     * Deletes hm user folders that no longer correspond to any cm folder. The values of
     * cmFid2hmFolder are the set still present in cm. System folders are skipped, and a folder
     * that still holds mails is kept with a warning. Errors are logged and never fail the
     * migration.
     */
    private void doSyncFolderDelete() {
        //同步文件夹删除
        if (cmFid2hmFolder == null || cmFid2hmFolder.isEmpty()) {
            LOG.info("[doSyncFolderDelete] no folder to sync");
            return;
        }

        try {
            Map<Integer, Folder> hmailAllFolders =
                    ServiceFactory.getFolderService().getAllFolder(account.getMainAccountId());

            //cm还有的文件夹
            Set<Integer> hmFolders = new HashSet<Integer>();
            // Values are the hm folders, so this builds hm folder ids, system folders included.
            for (Long cmfid : cmFid2hmFolder.keySet()) {
                hmFolders.add(cmFid2hmFolder.get(cmfid).getFolderId());
            }
            LOG.info("[doSyncFolderDelete] account has {} folders in cm and {} now in hm", hmFolders.size(), hmailAllFolders
                    .size());

            //检查hm中已存在而cm中已删除的文件夹
            int deletedFolder = 0;

            //比较是否需要同步删除
            for (Integer fid : hmailAllFolders.keySet()) {
                if (SystemFolderHelper.isSystemFolder(fid)) {//忽略系统文件夹
                    continue;
                }

                if (hmFolders.contains(fid)) {//cm中存在
                    continue;
                }

                List<Long> mailInFolder;
                mailInFolder = mailSrv.findMailIdByFolderId(account.getMainAccountId(), fid, (byte) (0), null, null);
                if (mailInFolder != null && !mailInFolder.isEmpty()) {
                    LOG.warn("[doSyncFolderDelete] folder {} in hmail cannot be deleted, it still has mails!", hmailAllFolders
                            .get(fid).getName(), fid);
                    continue;
                }

                //文件夹可以被删除
                LOG.info("[doSyncFolderDelete] folder {} is empty and ready to be deleted, fid={}", hmailAllFolders.get(fid)
                        .getName(), fid);
                ++deletedFolder;
                ServiceFactory.getMailboxService().destroyFolder(account.getMainAccountId(), fid);
            }
            LOG.info("[doSyncFolderDelete] finished, deletedFolder: {}", deletedFolder);
        } catch (Exception ex) {
            LOG.info("[doSyncFolderDelete] failed, cause: {}", ex.getMessage());
        }
    }

    /**
     * Matches each grouped cm message id to an hm mail by original uid across all summaries; the
     * last matching summary wins. Its history entries are then written through
     * migrateDeliveryHistory. An unmatched id is only logged and left for the remaining pass. Only
     * a failure of the summary fetch aborts the step, and with no hm mails it returns early,
     * leaving everything to the remaining pass.
     */
    private void doMigrateDeliveryHistories() throws Exception {
        if (cmMid2History != null && !cmMid2History.isEmpty()) {
            try {
                List<MailSummary> allMailSummary = mailSrv
                        .findMailSummaryByCondition(account.getMainAccountId(), null, null,
                                true, null, -1);

                if (allMailSummary == null || allMailSummary.isEmpty()) {
                    return;
                }

                for (String cmMid : cmMid2History.keySet()) {
                    try {
                        List<Pair<CMDataDeliveryHistory, Long>> historyList = cmMid2History.get(cmMid);
                        Mail mail = null;
                        for (MailSummary summ : allMailSummary) {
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
                throw new Exception("doMigrateDeliveryHistories_fail");
            }
        } else {
            LOG.info("[doMigrateDeliveryHistories] no cm history to migrate");
        }
    }

    /**
     * Asks the archive service to move this account. It sends the local part of the cm name, the
     * hm domain as domain and currentCmDomain as the new domain. A null or non-OK response, or any
     * error, fails with doMigrateArchive_fail.
     */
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
            if (response == null || response.isResponseOk() == false) {
                LOG.error("[doMigrateArchive] migrate archive request returned nothing");
                throw new Exception("doMigrateArchive_fail");
            }
        } catch (Exception ex) {
            LOG.warn("[doMigrateArchive] failed, exception: {}", ex.getMessage());
            throw new Exception("doMigrateArchive_fail");
        }

        LOG.info("[doMigrateArchive] send migrate archive request success");
    }

    /**
     * First restores the cm status on hm: NORMAL activates, DISABLED or DELETED disables, and
     * anything else only warns. A null status, as when doMigrateAccountOptions did not run,
     * changes nothing. Then it sends move-end with the local name, domain id and converted flag. A
     * null or error response throws resetAccountStatus_fail.
     */
    protected void resetAccountStatus() throws Exception {
        {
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
     * Sends move-start for the local part of the cm name with the domain id and converted flag,
     * and keeps the response for doMigrateAccountOptions. Any error, including a null or non-OK
     * response, becomes normalizeAccountStatus_fail, which aborts doMigrate before login.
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

            moveAccountStartResponse = response;
        } catch (Exception ex) {
            LOG.error("[normalizeAccountStatus] fail, exception: {}", ex.getMessage());
            throw new Exception("normalizeAccountStatus_fail");
        }

        LOG.info("[normalizeAccountStatus] success");
    }

    /**
     * Applies the move-start response. Three booleans set account marks 33, 32 and 10, each only
     * when true. An expire time is copied when present. A non-null status is saved for
     * resetAccountStatus, and the hm account is activated for the rest of the run.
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
        if (isYixin != null && isYixin) {
            flagUpdateRegister.addMark(33);
        }

        if (isSms != null && isSms) {
            flagUpdateRegister.addMark(32);
        }

        if (isPushMail != null && isPushMail) {
            flagUpdateRegister.addMark(10);
        }

        if (!flagUpdateRegister.isEmpty()) {
            mbSrv.updateFlagsAndAntiMetaData(account.getMainAccountId(), flagUpdateRegister, null,
                    null);
            LOG.info("[doMigrateAccountOptions] set account flags: {}", flagUpdateRegister);
        } else {
            LOG.warn("[doMigrateAccountOptions] account flags null");
        }

        if (expTime != null) {
            accountSrv.updateAccountExpireTime(account.getMainAccountId(), expTime.getTime());
            LOG.info("[doMigrateAccountOptions] set account expTime: {}", expTime.getTime());
        } else {
            LOG.warn("[doMigrateAccountOptions] account expTime null");
        }

        if (status != null) {
            cmAccountStatus = status;

            orgSrv.activeAccount(account.getMainAccountId());
            LOG.info("[doMigrateAccountOptions] active account status");
        } else {
            LOG.info("[doMigrateAccountOptions] account status null");
        }

        LOG.info("[doMigrateAccountOptions] success");
    }

    /**
     * Loads scheduled mails from cm into cmMid2ScheduledDate, keyed by the id after the first ':'.
     * Entries without a scheduled date or an id are skipped. The map is cleared after the call
     * returns, so an empty answer leaves it empty, while a failed call keeps the old contents.
     */
    private void readScheduledTask() throws Exception {
        final CMSearchScheduledMsgRequest request = new CMSearchScheduledMsgRequest();
        request.setLimit(-1);
        request.setWindowSize(1);

        final CMSearchScheduledMsgResponse response = new CMSearchScheduledMsgResponse();
        this.apiCaller.callFunc(request, response);

        this.cmMid2ScheduledDate.clear();

        final List<Map<String, Object>> mailMapList = response.getMsgMapList();

        if (mailMapList == null || mailMapList.isEmpty()) {
            return;
        }

        for (Map<String, Object> mailMap : mailMapList) {
            final Date scheduledDate = (Date) mailMap.get("scheduledDate");
            if (null == scheduledDate) {
                continue;
            }

            String mid = (String) mailMap.get("id");
            if (null != mid) {
                // keep only the part after the first ':'
                final int pos = mid.indexOf(':');
                if (pos > 0 && pos < mid.length() - 1) {
                    mid = mid.substring(pos + 1);
                }
                this.cmMid2ScheduledDate.put(mid, scheduledDate);
            }
        }

        LOG.info("coremail scheduled task: count={}, account={}", this.cmMid2ScheduledDate.size(),
                this.accountName);
    }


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
            return Boolean.TRUE.equals(showOneRcpt);

        } catch (final Throwable th) {
            LOG.debug("tryReadCmDraftShowOneRcptFlag failed. cm_mid=" + id + ", account="
                    + this.accountName, th);
            return false;
        }
    }

    /**
     * Creates the hm scheduled-send task for a migrated mail. A null date or mail only warns. A
     * non-null lookup for the mail returns early. A date already past is counted as migrated but
     * not created. Otherwise subject and recipients, cut to 384 characters, and the show-one-rcpt
     * flag are stored as JSON parameters; a failure is logged and rethrown. Synchronized, so two
     * callers on this worker cannot both pass the lookup for one mail.
     */
    synchronized void migrateScheduledTask(final String cmId, String cmMid, final Mail mail, final Date scheduledDate,
                                           final AccountMigrateResult result) throws Exception {

        final ScheduledTaskService stSrv = ServiceFactory.getScheduledTaskService();

        if (null == scheduledDate || null == mail) {
            LOG.warn("something wrong at migrate scheduled task.account={}", this.cmAccountName);
        } else {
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
                // StringUtils.left keeps the first 384 characters and passes null through
                // unchanged.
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
                throw ex;
            }

            LOG.info("add scheduled task success: cm_mid={}, mail_id={}, date={}, account={}", cmMid,
                    mail.getMailId(), scheduledDate, this.accountName);
            result.incMigratedScheduledTaskCount();
        }
    }

	/**
	 * Unlocks a cm account with an HTTP GET to SysConfig's unlock URL, with the trimmed,
	 * URL-encoded full name appended. It drives httpcore directly on one socket: 3 s connect
	 * timeout, 15 s read timeout, port 80 when the URL gives none, and the content, host and
	 * connection interceptors. Success needs status 200 and a body reading true, ignoring case,
	 * once control and whitespace characters are stripped. Anything else throws IOException.
	 */
	public static void unlockCoremailAccount(final String fullName) throws Exception {
		if (fullName == null || fullName.trim().isEmpty())
			throw new NullPointerException("domain name is null or empty");

		Socket socket = new Socket();
		try {
			HttpParams connParams = new SyncBasicHttpParams();
			HttpProtocolParams.setVersion(connParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(connParams, "UTF-8");

			HttpProcessor httpproc = new ImmutableHttpProcessor(new HttpRequestInterceptor[] { new RequestContent(),
					new RequestTargetHost(), new RequestConnControl() });
			HttpRequestExecutor httpexecutor = new HttpRequestExecutor();

			URI httpUri = new URI(
					SysConfig.getUnlockUserUrl()
							+ URLEncoder.encode(fullName.trim(), "UTF-8"));
			HttpHost host = new HttpHost(httpUri.getHost(), httpUri.getPort());
			HttpContext context = new BasicHttpContext(null);
			context.setAttribute(org.apache.http.protocol.ExecutionContext.HTTP_TARGET_HOST, host);

			DefaultHttpClientConnection conn = new DefaultHttpClientConnection();

			HttpConnectionParams.setSoTimeout(connParams, 15000);
			socket.setSoTimeout(15000);

			// HttpHost keeps -1 when the URL has no port, so 80 is used then.
			int port = (host.getPort() == -1) ? 80 : host.getPort();
			socket.connect(new InetSocketAddress(host.getHostName(), port), 3000);
			conn.bind(socket, connParams);
			context.setAttribute(org.apache.http.protocol.ExecutionContext.HTTP_CONNECTION, conn);

			BasicHttpRequest request = new BasicHttpRequest("GET", httpUri.toString());
			request.setParams(connParams);
			httpexecutor.preProcess(request, httpproc, context);
			HttpResponse response = httpexecutor.execute(request, conn, context);
			response.setParams(connParams);
			httpexecutor.postProcess(response, httpproc, context);

			int code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK)
				throw new IOException("Http response code=" + code);

			String body = EntityUtils.toString(response.getEntity());
			if (!StringUtils.stripControlAndWhiteSpaceChars(body).equalsIgnoreCase("true"))
				throw new IOException("HTTP unlockuser response: " + body + " uid=" + fullName);
		} finally {
			// The socket is closed on every path, and errors from close are ignored, so they
			// cannot hide the request's own exception.
			try {
				socket.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Replaces hm tags with cm's. It reads cm tags, removes every existing hm tag, and creates one
	 * per distinct cm name with its color and visibility. Next it runs doSyncMigratedMailAttrs
	 * over all hm mails. Then, for each tag, cm lists its mails and every hm mail whose original
	 * uid equals the cm id after ':' is marked. A tag whose listing fails is counted and skipped.
	 * With no cm tags, hm tags are still cleared and the sync still runs.
	 */
	private void doMigrateTags(AccountMigrateResult result) throws Exception {
		Map<String, Integer> hmTagMap = new HashMap<>();
		List<CMMessageTag> cmTags = null;
		int tagErr = 0;
		try {
			cmTags = readCMTags();
			if (cmTags == null || cmTags.isEmpty())
				LOG.info("[doMigrateTags] Tag migrate done, no tags");
		} catch (Exception ex) {
			LOG.error("[doMigrateTags] get cm tags failed, exception: {}", ex.getMessage());
			throw new Exception("doMigrateTags_fail");
		}

		Account hmAccount = null;
		List<Tag> hmTags = null;
		try {
			hmAccount = accountSrv.getAccount(this.hmailAccountName);
			hmTags = tagSrv.getTagList(hmAccount.getId());
			// 迁移前先清除以前的hmtags
			if (hmTags != null && !hmTags.isEmpty()) {
				LOG.info("[doMigrateTags] clear {} old tags in hm", hmTags.size());
				for (Tag t : hmTags)
					tagSrv.removeTag(hmAccount.getMainAccountId(), t.getTagId());
			}
			if (cmTags != null && !cmTags.isEmpty()) {
				for (CMMessageTag cmTag : cmTags) {
					// Names already created in this run are skipped, so duplicate cm tag names
					// produce one hm tag.
					if (!hmTagMap.containsKey(cmTag.getName())) {
						TagAssistAttrSet attr = new TagAssistAttrSet();
						attr.setColor(cmTag.getColor());
						if (cmTag.getShow() != null)
							attr.setHide(!cmTag.getShow());
						Tag hmTag = tagSrv.createTag(hmAccount.getId(), cmTag.getName(), attr);
						hmTagMap.put(hmTag.getTagName(), hmTag.getTagId());
						LOG.info("[doMigrateTags] create new tag {} in hm", hmTag.getTagName());
					} else {
						LOG.warn("[doMigrateTags] ignore duplicate tag {} in hm", cmTag.getName());
					}
				}
			}
		} catch (Exception ex) {
			LOG.error("[doMigrateTags] create hmail tags failed, exception: {}", ex.getMessage());
			throw new Exception("doMigrateTags_fail");
		}

		List<MailSummary> allMailSummary = null;
		try {
			allMailSummary = mailSrv.findMailSummaryByCondition(hmAccount.getId(), null, null, true, null, -1);
			doSyncMigratedMailAttrs(allMailSummary, result);

		} catch (Exception ex) {
			LOG.error("[doMigrateTags] sync migrated mail attrs failed, exception: {}", ex.getMessage());
			throw new Exception("doMigrateTags_fail");
		}

		if (cmTags != null && !cmTags.isEmpty()) {
			for (CMMessageTag cmTag : cmTags) {
				try {
					CMListMessageRequest listReq = new CMListMessageRequest();
					listReq.setOrder("receivedDate");
					listReq.setDesc(false);
					listReq.setTagList(Collections.singletonList(cmTag.getName()));
					CMListMessageResponse listRet = new CMListMessageResponse();
					apiCaller.callFunc(listReq, listRet);
					List<Map> mails = listRet.getMailList();
					if (mails != null && !mails.isEmpty()) {
						for (Map mail : mails) {
							String cmId = null;
							try {
								cmId = (String) mail.get("id");
								// CM ids may carry a "prefix:" before the original uid
								String hmId = cmId;
								int x = hmId.indexOf(':');
								if (x > 0 && x < hmId.length() - 1)
									hmId = hmId.substring(x + 1);
								// The scan covers all summaries for each cm mail, so every hm mail
								// with that original uid is tagged, not only the first.
								for (MailSummary mailStatus : allMailSummary) {
									if (hmId.equals(mailStatus.getOriginalUid())) {
										tagSrv.markMail(hmAccount.getId(), mailStatus.getMailId(),
												mailStatus.getMailSize(), hmTagMap.get(cmTag.getName()));
										MAIL_LOG.info("[doMigrateTags] set tag {} for mail {} in hm, cmid {}",
												new Object[] { cmTag.getName(), mailStatus.getMailId(), cmId });
									}
								}
							} catch (Exception ex) {
								MAIL_LOG.error("[doMigrateTags] migrate tag for mail fail, cm_mid {}, exception: {}",
										cmId, ex.getMessage());
							}
						}
					}

				} catch (Exception ex) {
					LOG.error("[doMigrateTags] get cm tag='{}' mails failed", cmTag.getName());
					tagErr++;
				}
			}

			LOG.info("[doMigrateTags] migrate {} tags finished, failed: {}", cmTags.size(), tagErr);
		}
	}

	/**
	 * Re-reads every cm mail page by page and updates the hm mail with the same original uid:
	 * folder, priority, label, background, antivirus status, flags, metadata, scheduled-send task
	 * and defer time. Paging follows doMigrateAllMails: ascending received date, 2000 per page,
	 * the start date moved to the newest time seen, and the limit doubled when a full page does
	 * not move it. A per-mail error is logged and that mail skipped.
	 */
	private void doSyncMigratedMailAttrs(List<MailSummary> allMailSummary, AccountMigrateResult result) throws Exception {
		if (allMailSummary == null || allMailSummary.isEmpty()) return;
		long filterReceivedTime = Long.MIN_VALUE;
	    long lastReceivedTime = Long.MIN_VALUE;
	    
	    if (this.secFolderPassword != null) {
	    	CMAuthenticateRequest request = new CMAuthenticateRequest();
	        request.setPassword("1");
	        CMAuthenticateResponse response = new CMAuthenticateResponse();
	        this.apiCaller.callFunc(request, response);
	        if (!response.isResponseOk()) {
	        	LOG.warn("[doSyncMigratedMailAttrs] security folder auth failed");
	        }
	    }  

	    LOG.info("[doSyncMigratedMailAttrs] start sync");
		int requestLimit = 2000;
	    
		while (true) {
			CMListMessageRequest request = new CMListMessageRequest();
			request.setOrder("receivedDate");
		    if (filterReceivedTime != Long.MIN_VALUE) request.setFilterReceivedStartDate(new Date(filterReceivedTime));
		    request.setDesc(false);
		    request.setLimit(requestLimit);
		            
		    CMListMessageResponse response = new CMListMessageResponse();
		    this.apiCaller.callFunc(request, response);
		            
		    List<Map> mailList = response.getMailList();
		    if (mailList == null || mailList.isEmpty()) break;
		        
		    for (Map mailMap : mailList) {
		    	try {
			        String cmId = (String)mailMap.get("id");
			        int pos = cmId.indexOf(':');
			        if (pos > 0 && pos < cmId.length() -1) cmId = cmId.substring(pos + 1);
			        MAIL_LOG.info("[doSyncMigratedMailAttrs] deal with cm mail {}", cmId);
			                 
			        Long hmailMid = null;
			        Integer hmFolderId = null;
			        Mail mail = null;
			        
			        // The first summary whose original uid equals the stripped cm id wins; cm
			        // mails with no hm copy are skipped.
			        for (MailSummary mailSumm : allMailSummary) {
			        	
			        	if (mailSumm.getOriginalUid() != null && mailSumm.getOriginalUid().equals(cmId)) {
			        		hmailMid = mailSumm.getMailId();
			        		hmFolderId = mailSumm.getFolderId();
			        		break;
			        	}
			        }
			        
			        if (hmailMid == null) {
			        	MAIL_LOG.warn("[doSyncMigratedMailAttrs] cannot find mail in hm, cm_id: {}", cmId);
			            continue;
			        }
			       
			        mail = mailSrv.getMail(hmailMid, false);
			        if (mail == null){
			        	MAIL_LOG.warn("[doSyncMigratedMailAttrs] cannot find mail in hm, hm_id: {}", hmailMid);
			            continue;
			        }
			        MAIL_LOG.info("[doSyncMigratedMailAttrs] get cm mail {} in hm, id {}", cmId, mail.getMailId());			        
			        
			        // move mail to correct folder
			        int fid = (Integer)mailMap.get("fid");
			        // Without a mapping the mail moves to the raw cm id only when hm treats it as
			        // a dynamic folder; otherwise it stays where it is.
			        Folder hmailNewFolder = this.cmFid2hmFolder.get((long)fid);
			        if (hmailNewFolder == null) {
			            if (SystemFolderHelper.isDynamicFolder(fid)) {
			            	this.mbSrv.moveMail(mail.getMailboxId(), mail.getMailId(), fid);
			            	MAIL_LOG.info("[doSyncMigratedMailAttrs] move mail {} to dynamic folder {} in hm", cmId, fid);
			            } else {
			            	MAIL_LOG.warn("[doSyncMigratedMailAttrs] cannot find cm_fid({}) to hmail folder, do nothing", fid);
			            }
			        } else if (!hmFolderId.equals(hmailNewFolder.getFolderId())) {
			        	MAIL_LOG.info("[doSyncMigratedMailAttrs] move mail {} from folder {} to {} in hm", cmId, hmFolderId, hmailNewFolder.getFolderId());
			        	this.mbSrv.moveMail(mail.getMailboxId(), mail.getMailId(), hmailNewFolder.getFolderId());
			        }			        	          
			        
			        Date receiverdDate = (Date)mailMap.get("receivedDate");
					// Only mails matched in hm reach this point, so only they move the next page's
					// start date forward.
					if (receiverdDate.getTime() > lastReceivedTime) {
					    lastReceivedTime = receiverdDate.getTime();
					}
					Date sentDate = (Date)mailMap.get("sentDate");
					if (sentDate == null) {
						MAIL_LOG.warn("[doSyncMigratedMailAttrs] mail {} missing sentDate, use receiverdDate", cmId);
						sentDate = receiverdDate;
					}
					Number label0 = (Number)mailMap.get("label0");
		            Number backgroundColor = (Number)mailMap.get("backgroundColor");
		            Number priority = (Number)mailMap.get("priority");	
		            
		            String avStatus = (String)mailMap.get("antiVirusStatus");		           
										
					// update extra info
					this.mailSrv.updateMailExtraInfo(
							mail.getMailboxId(), 
							mail.getMailId(), 
							priority == null ? (short) 3 : priority.shortValue(), 
							label0 == null ? (short) 0 : label0.shortValue(), 
							backgroundColor == null ? (short) 0 : backgroundColor.shortValue(),
							avStatus,
							null);
					
					// update flags
					Map<String, Boolean> flagsMap = (Map<String, Boolean>)mailMap.get("flags");
					// Bits collected here are the same ones doMigrateRemovedMails marks, written
					// in hex. Both FLAG_ATTACHED and FLAG_LOCKED add nothing.
					Long flagValue = Long.valueOf(0);
					int attachmentType = 0;
					if (flagsMap != null) {
						for (Map.Entry<String, Boolean> entry : flagsMap.entrySet()) {
							CMDataFlag flag = new CMDataFlag(entry.getKey(), entry.getValue());	
							if (!flag.isSet()) continue; // a flag the source sends as false is not set
							switch (flag.getType()) {
					        case FLAG_SCHEDUAL:
				                flagValue |= 2L;
				                break;
				            case FLAG_REPLIED:
				                flagValue |= 0x20L;
				                break;
				            case FLAG_FORWARDED:
				                flagValue |= 0x40L;
				                break;
				            case FLAG_DRAFT:
				                flagValue |= 0x80L;
				                break;
				            case FLAG_FLAGGED:
				                flagValue |= 0x400L;
				                break;
				            case FLAG_DELETED:
				                flagValue |= 0x800L;
				                break;
				            case FLAG_RCPT_QUEUED:
				                flagValue |= 0x8000L;
				                break;
				            case FLAG_RCPT_FAILED:
				                flagValue |= 0x20000L;
				                break;
				            case FLAG_RCPT_SUCCEED:
				                flagValue |= 0x10000L;
				                break;
				            case FLAG_POP_READ:
				                flagValue |= 0x2000L;
				                break;
				            case FLAG_READ:
				                flagValue |= 1L;
				                break;
				            case FLAG_TOP:
				                flagValue |= 0x40000L;
				                break;
				            case FLAG_ENCRYPTED:
				        	    flagValue |= 0x10L;
					            break;
					        case FLAG_SIGNED:
						        flagValue |= 8L;
					            break;
				            case FLAG_ATTACHED:
				            case FLAG_LOCKED:
				                // ignore these flags.
				                break;
				            case FLAG_LINK_ATTACHED:
			                    flagValue |= 0x400000L;
				                break;
				            case FLAG_REAL_ATTACHED:
				            	attachmentType |= 1;
				            	break;
				            case FLAG_INLINE_ATTACHED:
				            	attachmentType |= 2;
				            	break;
				            case FLAG_DEFER_HANDLE:
				            	flagValue |= 0x80000000000L;
				            	break;
				            default:
				            	LOG.warn("[doSyncMigratedMailAttrs] unsupported cm mail flag: {}, raw-flag: {}, cm mail: {}, hm mail: {}", 
				            			flag.getType(), entry.getKey(), cmId, mail.getMailId());
				                break;
							}


						}						

						// a mail is trusted only if it has rules and none of them marks it as fake
						Map<String, Object> ctrlsMap = (Map<String, Object>) mailMap.get("ctrls");
						if (ctrlsMap != null) {
							String ctrlStr = (String) ctrlsMap.get("RulesType");
							if (ctrlStr != null) {
								boolean isFaithMail = false;
								String[] ruleItems = ctrlStr.trim().split(";");
								for (String rule : ruleItems) {
									if (rule.equals("ntesfake") || rule.equals("fake")) {
										isFaithMail = false;
										break;
									}
									isFaithMail = true;
								}
								if (isFaithMail) flagValue |= 0x20000000000L;
							}
						}

						// Only the collected bits are passed as marks, and nothing is sent when
						// none were collected. The faith check above runs only when cm returned a
						// flags map.
						if (flagValue != 0) {
							FlagUpdateRegister flagRegister = new FlagUpdateRegister();
							flagRegister.addMarks(flagValue);
							this.mbSrv.modifyMailFlags(mail.getMailboxId(), mail.getMailId(), flagRegister);
						}
				    }
					
					// update metadata
					Map<String, Object> mailMetaData = new HashMap<>();
					if (attachmentType != 0)
		            	mailMetaData.put(MetaSubData.META_DATA_MAIL_ATTACHMENT_TYPE.getName(), attachmentType);
					// cm recall codes 3, 5 and 4 become SUCCESS, PARTSUC and FAIL. Any other code
					// logs and stores nothing.
					String rclStatus = MapUtils.getString(mailMap, "rclStatus");
					if (rclStatus != null) {
					if ("3".equals(rclStatus))
					    	mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "SUCCESS");
					else if ("5".equals(rclStatus))
					    	mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "PARTSUC");
					else if ("4".equals(rclStatus))
					    	mailMetaData.put(MetaSubData.META_DATA_MAIL_RECALL_STATUS.getName(), "FAIL");
					    else 
				    	LOG.warn("[doSyncMigratedMailAttrs] unknow rclStatus, mboxid {}, hmid {}", mail.getMailboxId(), mail.getMailId());
					}
					
					Object memo = mailMap.get("memo");
					if (memo != null) mailMetaData.put(MetaSubData.META_DATA_MEMO.getName(), memo);
					
					Object composeExtra = mailMap.get("composeExtra");
					if (composeExtra instanceof Map) {
					    Object rcptOne = ((Map) composeExtra).get("showOneRcpt");
					    if (Boolean.TRUE.equals(rcptOne))
					    	mailMetaData.put(MetaSubData.META_SHOW_ONE_RCPT.getName(), 1);
					}
				    
					Object rootId = mailMap.get("rootid");
					if (rootId != null)
						mailMetaData.put(MetaSubData.META_CM_ROOT_ID.getName(), rootId.toString());
					
					Object encPwd = mailMap.get("encpwd");
					if (encPwd != null)
						mailMetaData.put(MetaSubData.META_DATA_SECURITY_PASSWORD.getName(), PasswordChiperUtil.encrypt(encPwd.toString()));
					

					// Metadata is written even when the map is empty.
					this.mailSrv.updateMailMetadata(mail.getMailboxId(), mail.getMailId(), mailMetaData);
					
					MailFlags flag = new MailFlags(flagValue);
					// A scheduled-send task is created only in convert mode, for mails flagged
					// scheduled with no queued, succeeded or failed delivery flag. The date comes
					// from readScheduledTask, and a missing date only warns inside
					// migrateScheduledTask.
					if (flag.isScheduleDelivery() 
							&& !flag.isRcptQueued() 
							&& !flag.isRcptSucceed() 
							&& !flag.isRcptFailed()
							&& this.isConvert) {

						Mail schedMail = this.mailSrv.getMail(hmailMid, true);
						String cmFullMid = "id:" + cmId;
						migrateScheduledTask(cmFullMid, cmId, schedMail, cmMid2ScheduledDate.get(cmId), result);
					}
					
					Date defer = (Date)mailMap.get("defer");
						
					// A non-negative defer time is applied. Otherwise a mail already deferred in
					// hm has its defer cancelled, so hm ends up matching cm.
					if (defer != null && defer.getTime() >= 0) {
						this.mbSrv.delayHandle(mail.getMailboxId(), mail.getMailId(), defer.getTime());
					} else if (mail.isDeferHandle()) {
						this.mbSrv.cancelDelayHandle(mail.getMailboxId(), mail.getMailId());
					}
		    	} catch (Exception ex) {
		    		String cmId = (String)mailMap.get("id");
		    		LOG.warn("[doSyncMigratedMailAttrs] fail, cmid {}", cmId);
		    	}			    
		    }
		        
		    // A short page ends the loop, and a page that moved the start date forward advances it
		    // for the next round.
		    if (mailList.size() < requestLimit) break;
		    if (lastReceivedTime > filterReceivedTime) filterReceivedTime = lastReceivedTime;
		    else requestLimit *= 2; // a full page that does not advance the start date would come again
		}
		
		LOG.info("[doSyncMigratedMailAttrs] finish sync");
		return;
	}
	
	/**
	 * Parses cm's tag list, in which each tag is a positional list: 0 name; 1 attribute map with
	 * color and show (1 shown, 0 hidden, other values leave it unset); 2 message count; 3 size as
	 * Long; 4 thread count. Further positions are ignored, and shorter lists leave the remaining
	 * fields unset. Returns null, not an empty list, when cm has no tags.
	 */
	private List<CMMessageTag> readCMTags() throws Exception {
		CMListTagsRequest request = new CMListTagsRequest();
		request.setStats(false);
		request.setThreads(false);
		
		CMListTagsResponse response = new CMListTagsResponse();
		this.apiCaller.callFunc(request, response);
		
		List tagList = response.getTags();
		if (tagList == null || tagList.isEmpty()) {
			LOG.info("[doMigrateTags] get nothing user define tags from cm");
			return null;
		}
		
		List<CMMessageTag> cmTags = new ArrayList<>();
		for (Object obj : tagList) {
			List listObj = (List)obj;
			
			CMMessageTag tag = new CMMessageTag();
			for (int i = 0; i < listObj.size(); ++i) {
				switch (i) {
				case 0:
					tag.setName((String) listObj.get(i));
					break;
				case 1: {
					Map<String, Integer> attr = (Map<String, Integer>) listObj.get(i);
					if (attr.containsKey("color"))
						tag.setColor(attr.get("color"));
					if (attr.containsKey("show")) {
						int show = attr.get("show");
						if (show == 1) {
							tag.setShow(true);
						} else if (show == 0) {
							tag.setShow(false);
						}
					}
					break;
				}
				case 2:
					tag.setMessageCount((Integer) listObj.get(i));
					break;
				case 3:
					tag.setMessageSize((Long) listObj.get(i));
					break;
				case 4:
					tag.setThreadCount((Integer) listObj.get(i));
					break;
				default:
					break;
				}
			}
			
			cmTags.add(tag);
		}
		
		return cmTags;
	}
	
	private void doMigrateSecurityFolder() throws Exception {
		IClient client = null;
		try {
			Socket socket = new Socket(secfolderApiHost, secfolderApiPort);
			client = APIContext.getClient(socket);
		} catch (Exception ex) {
			LOG.error("[doMigrateSecurityFolder] get APIClinet failed, exception: {}", ex.getMessage());
			throw new Exception("doMigrateSecurityFolder_fail");
		}
		
		try {
			String cmUserAtDomain = this.cmAccountName;
			// The attribute is read for the cm login name, which may carry the .hmail suffix.
			APIContext ret = client.getAttrs(cmUserAtDomain, "def_sec_folder");
			if (ret.getRetCode() != 0) {
				LOG.warn("[doMigrateSecurityFolder] get sec_folder failed, code={}, msg={}",
						ret.getRetCode(), ret.getErrorInfo());
				
				return;
			}
			
			String apiRet = ret.getResult();
			if (apiRet == null) {
				LOG.info("[doMigrateSecurityFolder] no security folder"); 
				return;
			}
			LOG.info("[doMigrateSecurityFolder] get security folder response: {}", apiRet);
				
			Account hmailAccount = this.account;
	  
			String defSecFolder = URLDecoder.decode(apiRet, "UTF-8");
			if (defSecFolder.indexOf("=") <= 0) {
				LOG.error("[doMigrateSecurityFolder] def_sec_folder format error, def_sec_folder: {}", defSecFolder);
				throw new Exception("doMigrateSecurityFolder_fail");
			}
				
			defSecFolder = defSecFolder.substring(defSecFolder.indexOf("=") + 1);				
			
			String[] args = defSecFolder.split("&");
			String password = null;
			Boolean enabled = false;
			int folders = 0;
			List<Integer> folderIds = new LinkedList<>();
			List<String> nfFolders = new LinkedList<>();
			List<String> apps = null;
				
			// Empty pieces, and pieces with no key or no value, are skipped with a warning.
			for (String arg : args) {
				if (arg == null || StringUtils.isEmpty(arg)) continue;
					
				int where = arg.indexOf("=");
				if (where <= 0 || (where == arg.length() - 1)) { 
					LOG.warn("[doMigrateSecurityFolder] skip sec_folder attr entry, entry: {}", arg);
					continue; 
				}
					
					
				String key = arg.substring(0, where).trim();
				String value = arg.substring(where + 1).trim();
					
				if (key.equalsIgnoreCase("password")) {
					// The password is the text after the {enc2} marker's length, and setting
					// secFolderPassword here triggers the authenticate calls in the later
					// listings. A value without the marker stops parsing of all later entries.
					int start = value.indexOf("{enc2}");
						if (start < 0 || start == (value.length() - 1)) {
							LOG.warn("[doMigrateSecurityFolder] security should start with {enc2}");
							break;
						}
						
						password = value.substring("{enc2}".length()).trim();
	
						this.secFolderPassword = password;
				} else if (key.equalsIgnoreCase("target")) {
						String targets = value;
						String[] fidList = targets.split(",");
						folders = fidList.length;
						// @nf entries are passed through as they are. Numeric ids are mapped to hm
						// folders, and unmapped ones only warn. A non-numeric id throws and fails
						// the step.
						for (String fid : fidList) {
							if (fid.equals("@nf")) {
								nfFolders.add(fid);
							} else {
								Long cmFolderId = Long.parseLong(fid.trim());
								if (this.cmFid2hmFolder.get(cmFolderId) == null) {
									LOG.warn("[doMigrateSecurityFolder] cm sec_folder id not found in hm, cm_folder_id: {}", cmFolderId);
								} else {
									folderIds.add(this.cmFid2hmFolder.get(cmFolderId).getFolderId());
								}
							}
						}
					} else if (key.equalsIgnoreCase("disabled")) {
						// disabled=1 means the lock is off; any other value means it is on.
						if (value.equals("1"))
							enabled = false;
						else {
							enabled = true;
						}
					} else {
						LOG.warn("[doMigrateSecurityFolder] unknown sec_folder attr, key={}, value={}", key, value);
					}
				}
				
				// With a password, the safe-lock settings are written with the mapped folders, and
				// the enabled state is only logged. Without a password, a disabled lock is
				// cancelled, and an enabled one changes nothing.
				if (password != null) {
					this.mbSrv.modifySafeLockSettings(hmailAccount.getId(), password, folderIds, nfFolders, apps, false);
					LOG.info("[doMigrateSecurityFolder] success, folders: {}, password {} null, {}.", folders, 
							(password == null ? "is" : "not"), (enabled ? "enabled" : "canceled"));
				} else if (!enabled) {
					this.mbSrv.cancelSafeLock(hmailAccount.getId());
					LOG.info("[doMigrateSecurityFolder] password is null and sec_folder canceled");
				} else {
					LOG.warn("[doMigrateSecurityFolder] password is null but sec_folder enabled");
				}
		
		} catch (Exception ex) {
			LOG.error("[doMigrateSecurityFolder] fail, exception: {}", ex.getMessage());
			throw new Exception("doMigrateSecurityFolder_fail");
		} finally {
			// The client wraps the socket opened above and is closed on every path once it was
			// obtained.
			client.close();
		}
		
		return;
	}	
	
	/**
	 * 同步已恢复的邮件
	 * @throws Exception
	 */
	private void doSyncRecoverRemovedMails() throws Exception {
		
		// Replays cm mail recoveries from the start of the day seven days back until now. cm
		// answers with a set of recovered mail ids per local account name. Mails found in hm by
		// original uid are unremoved there when currently removed, and they leave the set either
		// way. The ids left have no hm mail at all and are fetched from cm and migrated again. The
		// local account variable shadows the field, so the field is reached as this.account.
		String account = null;
		if(cmAccountName.contains("@")) {
			account = cmAccountName.substring(0, cmAccountName.indexOf("@"));
		} else {
			account = cmAccountName;
		}
		// The start is formatted as a date only, so the window begins at midnight of that day,
		// while the end carries the current time.
		Calendar cl = Calendar.getInstance();
		cl.add(Calendar.DAY_OF_YEAR, -7);
		Date startDate = new Date(cl.getTimeInMillis());
		String start = DateFormatUtils.format(startDate, "yyyy-MM-dd");
		String end = DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
		Set<String> cmMids = null;
		
        GetUnDeleteMailLogsRequest request = new GetUnDeleteMailLogsRequest();
        request.setAccounts(account);
        request.setDomainId(String.valueOf(this.cmDomainID));
        request.setStart(start);
        request.setEnd(end);
        LOG.info("[doSyncRecoverRemovedMails] get cm recover removed mail history request: {}", request);
        GetUnDeleteMailLogsResponse response = (GetUnDeleteMailLogsResponse) request.execute();
        
        // Keys of the response map are the local account name, the same value sent with
        // setAccounts.
        if(null == response.getUnDeletedMails() || !response.getUnDeletedMails().containsKey(account)) { 
            LOG.info("[doSyncRecoverRemovedMails] cm recover removed mail history null");
            return; 
        }
        else {
        	cmMids = (Set<String>) response.getUnDeletedMails().get(account);
        	if(null == cmMids || cmMids.isEmpty()) {
                LOG.info("[doSyncRecoverRemovedMails] cm recover removed mail history null");
        		return;
        	} else {
                LOG.info("[doSyncRecoverRemovedMails] get cm recover removed mail history size: {}", cmMids.size());
        		//首先处理在hm权存在的邮件,向hm权发recover请求
        		List<Long> hmMids = new LinkedList<Long>();
                List<MailSummary> allMailSummary = new LinkedList<MailSummary>();
        		try {
        			Iterator<Folder> folderIt = ServiceFactory.getFolderService()
        				.getAllFolder(this.account.getMainAccountId()).values().iterator();
        			for (; folderIt.hasNext();) {
        				Folder folder = folderIt.next();
        				List<MailSummary> folderMailSumm = this.mailSrv.findMailSummaryByFolderId(
        						this.account.getMainAccountId(), folder.getFolderId(), null, null, -1L, true);
        				if (folderMailSumm!=null&&!folderMailSumm.isEmpty())
        					allMailSummary.addAll(folderMailSumm);
        			}
        			List<Long> allMailId = new LinkedList<Long>();
        			for (MailSummary summ :allMailSummary)
        				allMailId.add(summ.getMailId());
    				List<MailSummary> mailSummaryWithOrigID = new LinkedList<MailSummary>();
    				// Summaries are collected per folder first, then fetched again by id so that
    				// each carries its original uid.
    				if(!allMailId.isEmpty())
    					mailSummaryWithOrigID = this.mailSrv.getAllMailSummaries(
    							this.account.getMainAccountId(), allMailId, true, true, null, true, false);
    				for(MailSummary summary : mailSummaryWithOrigID) {
                        // remove() also shrinks the response set, so after the loop it holds only
                        // ids with no mail in hm, and the final log counts those.
                        if(cmMids.contains(summary.getOriginalUid())) {
                        	if(summary.isRemoved())
                        	hmMids.add(summary.getMailId());
                        	cmMids.remove(summary.getOriginalUid());
                        }
    	        	}
        		} catch (Exception ex) {
        			LOG.info("[doSyncRecoverRemovedMails] get mails in hm to recover fail, exception: {}", ex.getMessage());
            		throw new Exception("doSyncRecoverRemovedMails_fail");
        		} finally {
        			allMailSummary = null;
        		}
        		
        		// hm recoveries run first, and any failure there throws before the missing mails
        		// are fetched from cm.
        		recoverRemovedMail(hmMids);
        		
        		//向邮件服务器请求邮件
        		if(!cmMids.isEmpty())
        			doMigrateUnremovedMail(cmMids);
                LOG.info("[doSyncRecoverRemovedMails] recover mails in hm success, mails recovered: {}", cmMids.size());
                return;
        		
        	}
        }
	}
	
	/**
	 * 恢复已被删除的邮件
	 * @param cmMid
	 * @throws Exception
	 */
	private void doMigrateUnremovedMail(Collection<String> cmMid) throws Exception {
		
		// Fetches message info for the given cm ids in one call and runs a MailMigrateTask for
		// each one on this thread, without a notifier. An empty answer throws. A mail whose task
		// throws is logged and the rest continue. The count includes mails whose task ran without
		// throwing, whatever the task's own result says.
		if(null == cmMid || cmMid.isEmpty())
			return;
		
		CMGetMsgInfoRequest request = new CMGetMsgInfoRequest();
		request.setMids(cmMid.toArray(new String[]{}));
		
		CMListMessageResponse resp = new CMListMessageResponse();
		apiCaller.callFunc(request, resp);
		
        List<Map> mailList = resp.getMailList();
		if(mailList == null || mailList.isEmpty()) {
        	LOG.info("[doSyncRecoverRemovedMails] get mails to recover from cm to hm fail");
        	throw new Exception("doSyncRecoverRemovedMails_fail");
        }
		LOG.info("[doSyncRecoverRemovedMails] get mails to recover from cm to hm success, size: {}", mailList.size());
		
		int mailRecovered = 0;
		for (Map mailMap: mailList) {
        	String cmId = null;
        	try {
           		cmId = (String)mailMap.get("id");
        		MailMigrateTask task = new MailMigrateTask(this, null);
                task.setMailMap(mailMap);
				task.run();
				if (!task.isFinished())
					Thread.sleep(100);
				else
					LOG.info("[doSyncRecoverRemovedMails] success recover mail {} from cm to hm", cmId);
				++mailRecovered;
        	} catch (Exception ex) {
        		LOG.warn("[doSyncRecoverRemovedMails] recover mail {} from cm to hm fail", cmId);
        	} 
        }
		
        LOG.info("[doSyncRecoverRemovedMails] success recover {} mails from cm to hm", mailRecovered);
		
	}
	
	/**
	 * 恢复hm权的邮件
	 * @param midList
	 * @throws Exception
	 */
	private void recoverRemovedMail(List<Long> midList) throws Exception {
		
		// Unremoves each hm mail and keeps going after failures, so one bad id does not stop the
		// others. If any failed, it throws once at the end.
		if(null == midList || midList.isEmpty())
			return;
		
		boolean success = true;
		for(Long mid : midList) {
			try {
				this.mbSrv.unremoveMail(this.account.getId(), mid);
				LOG.info("[doSyncRecoverRemovedMails] recover mail {} in hm success", mid);
			} catch (Exception ex) {
				success = false;
				LOG.error("[doSyncRecoverRemovedMails] recover mail {} in hm fail, exception: {}", mid, ex.getMessage());
			}
		}
		
		if(!success) {
			LOG.error("[doSyncRecoverRemovedMails] recover mails in hm fail");
			throw new Exception("doSyncRecoverRemovedMails_fail");
		}
		
	}
	
	/**
	 * 同步已删除的邮件
	 * @throws Exception
	 */
	private void doSyncRemoveMail() throws Exception {
	
		// Replays cm deletions from the last seven days onto hm. The response gives, per original
		// uid, the client IP, a precode and the delete time. Every hm summary whose original uid
		// appears in the IP or precode map is removed with the delete type from
		// convertPrecodeToDelRecoredType, that IP and the cm delete time. A null response returns.
		// A failure listing hm mails aborts with doSyncRemoveMail_fail, while a failure on one
		// mail is logged and skipped.
		String account = null;
		if(cmAccountName.contains("@")) {
			account = cmAccountName.substring(0, cmAccountName.indexOf("@"));
		} else {
			account = cmAccountName;
		}
		Calendar cl = Calendar.getInstance();
		cl.add(Calendar.DAY_OF_YEAR, -7);
		Date startDate = new Date(cl.getTimeInMillis());
		String start = DateFormatUtils.format(startDate, "yyyy-MM-dd");
		String end = DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
		
        GetDeleteMailLogsRequest request = new GetDeleteMailLogsRequest();
	    request.setDomainId(String.valueOf(this.cmDomainID));
	    request.setAccounts(account);
	    request.setEnd(end);
	    request.setStart(start);
        LOG.info("[doSyncRemoveMail] get cm removed mail history request: {}", request);
        GetDeleteMailLogsResponse response = (GetDeleteMailLogsResponse) request.execute();
		Map<String, String> deletedCMMailIP = new HashMap<String, String>();
		Map<String, String> deletedCMMailPrecode = new HashMap<String, String>();
		Map<String, String> deletedCMMailDeleteTime = new HashMap<String, String>();
		// A null response is only logged, and the step ends without removing anything.
		if(response == null) {
            LOG.info("[doSyncRemoveMail] cm removed mail history null");
			return;
		} else { 
			if(null != response.getDeletedMails())
			deletedCMMailIP = response.getDeletedMails();
			if(null != response.getPrecodes())
			deletedCMMailPrecode = response.getPrecodes();
			if(null != response.getDeleteTimeMap())
			deletedCMMailDeleteTime = response.getDeleteTimeMap();
            LOG.info("[doSyncRemoveMail] get cm removed mail history size: {}", deletedCMMailIP.size());
		}
		
		//首先获取hmail中的邮件,与返回的deletedCMMailIDs集合比较
		Map<Long,String> hmailMids = new HashMap<Long,String>();
		List<MailSummary> allMailSummary = null;
		try {
			allMailSummary = this.mailSrv.findMailSummaryByCondition(this.account.getId(), null, null, true, null, -1);
			String origUid = null;	
			String clientIP = null;
			String precode = null;
			String deleteTime = null;
			for(MailSummary summary : allMailSummary) {
				origUid = summary.getOriginalUid();
				if(deletedCMMailIP.containsKey(origUid) || deletedCMMailPrecode.containsKey(origUid)) {
					clientIP = deletedCMMailIP.get(origUid);
					precode = deletedCMMailPrecode.get(origUid);
					deleteTime = deletedCMMailDeleteTime.get(origUid);
					// The three values are packed as ip|precode@time and split again at the first
					// '|' and the first '@'; for example, a, 104 and t give a|104@t. A missing
					// value becomes the text null, so a missing precode fails parseInt and that
					// mail is skipped.
					hmailMids.put(summary.getMailId(), clientIP + "|" + precode + "@" + deleteTime);
				}
			}
		} catch (Exception ex) {
			LOG.error("[doSyncRemoveMail] get mails in hmail to delete fail, exception: {}", ex.getMessage());
			throw new Exception("doSyncRemoveMail_fail");
		} finally {
			allMailSummary = null;
		}
		
		LOG.info("[doSyncRemoveMail] get mails in hmail to delete success, size: {}", hmailMids.size());
        
		List<Long> successSyncMids = new LinkedList<Long>();
		try {
			Iterator<Long> iter = hmailMids.keySet().iterator();
			for (;iter.hasNext();) {
				Long hmailMailId = iter.next();
		        MailDelRecordType removedFlagValue = null;
		        String originalClientIP = null;
		        String originalPrecode = null;
		        String originalDeleteTime = null;
		    	try {
					String deletedMailInfo = hmailMids.get(hmailMailId);
					int pos = deletedMailInfo.indexOf("|");
					int pos2 = deletedMailInfo.indexOf("@");
					originalClientIP = deletedMailInfo.substring(0,pos);
					originalPrecode = deletedMailInfo.substring(pos+1,pos2);
					originalDeleteTime = deletedMailInfo.substring(pos2+1);
				    DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    // The delete time must be yyyy-MM-dd HH:mm:ss and is read in the JVM default
				    // time zone; another format skips the mail.
				    Date dt = dfm.parse(originalDeleteTime);
					removedFlagValue = convertPrecodeToDelRecoredType(originalPrecode);
					
					this.mbSrv.removeMail(this.account.getId(), hmailMailId, 
							removedFlagValue.getValue(), originalClientIP, Long.valueOf(dt.getTime()));
					LOG.info("[doSyncRemoveMail] remove mail {} in hm", hmailMailId);
					successSyncMids.add(hmailMailId);
		    	} catch (Exception ex) {
		           LOG.warn("[doSyncRemoveMail] remove mail {} in hm fail", hmailMailId);
		    	}				
			}
		} catch (Exception ex) {
			LOG.error("[doSyncRemoveMail] fail, exception: {}", ex.getMessage());
			throw new Exception("doSyncRemoveMail_fail");
		} 
		
		LOG.info("[doSyncRemoveMail] success, delete {} mails in hm", successSyncMids.size());	
	}
	
	/**
	 * Maps cm delete codes: 101 to POP3, 103 to IMAP, 104 and 600 to web, 306 to automatic
	 * maintenance, and anything else to unknown. A non-numeric code throws NumberFormatException,
	 * which the caller turns into a skipped mail.
	 */
	private MailDelRecordType convertPrecodeToDelRecoredType(String originalPrecode) throws Exception {
		int code = Integer.parseInt(originalPrecode);
		MailDelRecordType delRecordType = MailDelRecordType.RM_TYPE_UNKNOWN;
		switch(code) {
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
			break;	
		}
		return delRecordType;
	}
	
	/**
	 * 
	 * 回退迁移失败帐号的资源
	 *  1.删除邮箱提醒任务
	 *  2.删除邮件投递状态
	 *  3.删除导入代缴帐号
	 *  4.删除归档帐户信息
	 */
	private void rollbackFailedMigratedAccount() {
		
		// Removes per-mailbox data a failed run may have created: all scheduled tasks, all
		// delivery statuses and all agent accounts of the mailbox, plus closing archiving when an
		// archive record exists. Each of the four parts catches its own errors, so a failure only
		// skips that part; this includes a null account after a failed login. Mails, folders,
		// contacts, tags and settings are left in place.
		LOG.info("[rollbackFailedMigratedAccount] start");
		try {
			//delete mailbox scheduled task
			try {
				ScheduledTaskService schedSrv = ServiceFactory.getScheduledTaskService();
				// Every scheduled task of the mailbox is destroyed, not only those this run
				// created, and each failing task is logged and skipped.
				List<ScheduledTask> taskList = schedSrv.getScheduledTasksByMailbox(account.getMainAccountId());
				for (ScheduledTask task : taskList) {
					try {
						schedSrv.destroyScheduledTask(task.getTaskId(), task.getMailboxId());
					} catch (Exception ex) {
						LOG.warn("[rollbackFailedMigratedAccount] roll back account scheduled task failed, task_id={}", 
							task.getTaskId());
					}
				}
				LOG.info("[rollbackFailedMigratedAccount] destroied {} scheduled tasks", taskList.size());
			} catch (Exception ex) {
				LOG.warn("[rollbackFailedMigratedAccount] get scheduled tasks failed, exception: {}", ex.getMessage());
			}
			
			//delete mail delivery status
			try {
				List<MailDeliveryStatus> migratedStatusList = ServiceFactory.getDeliveryStatusService()
					.getAllDeliveryStatus((Long)null, account.getMainAccountId(), null, null, null);
				for (MailDeliveryStatus status : migratedStatusList) { 
					try {
						ServiceFactory.getDeliveryStatusService()
							.destoryDeliveryStatus(status.getDeliveryId(), status.getMailboxId());
					} catch (Exception ex) {
						LOG.warn("[rollbackFailedMigratedAccount] destroied delivery status failed, delivery_id={}, exception: {}", 
								status.getDeliveryId(), ex.getMessage());
					}
				}
				LOG.info("[rollbackFailedMigratedAccount] destroied {} delivery status", migratedStatusList.size());
			} catch (Exception ex) {
				LOG.warn("[rollbackFailedMigratedAccount] get delivery status failed, exception: {}", ex.getMessage());
			}
				
			//delete agent account
			try {
				// Every agent account of the mailbox is destroyed, including ones that existed
				// before and were only updated by doMigrateAgentAccount.
				List<AgentAccount> migratedAgentList = ServiceFactory.getAgentService().getAgentAccountList(account.getMainAccountId());
				for (AgentAccount agent : migratedAgentList) {
					try {
						ServiceFactory.getAgentService()
							.destroyAgentAccount(agent.getMailboxId(), agent.getAgentId());
					} catch (Exception ex) {
						LOG.warn("[rollbackFailedMigratedAccount] destroy agent account failed, agent_id={}, exception: {}", 
								agent.getAgentId(), ex.getMessage());
					}
				}
				LOG.info("[rollbackFailedMigratedAccount] destroied {} agent account", migratedAgentList.size());
			} catch (Exception ex) {
				LOG.warn("[rollbackFailedMigratedAccount] get agent account list failed, exception: {}", ex.getMessage());
			}
			
			try {
				// Archiving is closed only when a record exists, whatever its type.
				if (ServiceFactory.getArchiveAccountService().getArchiveAccount(account.getMainAccountId()) != null) {
					ServiceFactory.getArchiveAccountService().closeArchive(account.getMainAccountId());
					LOG.info("[rollbackFailedMigratedAccount] close archive success");
				} else {
					LOG.info("[rollbackFailedMigratedAccount] no archive to close");
				}
			} catch (Exception ex) {
				LOG.warn("[rollbackFailedMigratedAccount] close archive failed, exception: {}", ex.getMessage());
			}
		} catch (Exception ex) {
			LOG.warn("[rollbackFailedMigratedAccount] failed, exception: {}", new Object[]{ex.getStackTrace()});
		}
	}



	/**
	 * 清理上次迁移时发给用户的假邮件
	 * 只有在确认用户在恢复过程中的情况下才移除假邮件
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private void cleanFakeMailInMailbox() throws Exception {
		
		try {
			GetUserRecoverStatusRequest request = new GetUserRecoverStatusRequest();
			request.setAccount(cmAccountName); 
			GetUserRecoverStatusResponse response = (GetUserRecoverStatusResponse) request.execute();
			if(null == response || ! response.isResponseOk()) {
				LOG.error("get user recover status failed, account={}", cmAccountName);
				throw new Exception("get user recover status failed. ");
			}
			if(! response.isRecoverStatus()) {
				return;
			}
		} catch (Exception e) {
			throw e;
		}
		
		List<MailSummary> mailSummries = null;
		try {
			mailSummries = mailSrv.findMailSummaryByCondition(account.getMainAccountId(), null, null, false, null, -1);
			for (MailSummary summ : mailSummries) {
				Map<String, Object> meta = Mail.getMapMetaData(summ.getMetadata());
				if(meta.containsKey(MetaSubData.META_FAKE.getName())) {
					try {
						if(! summ.isRemoved()) {
							mbSrv.removeMail(account.getMainAccountId(), summ.getMailId(), 
									MailDelRecordType.RM_TYPE_WEB.getValue(), "127.0.0.1");
							LOG.info("remove fake mail success. mb_id={}, mid={}, fid={}", 
									new Object[]{summ.getMailboxId(), summ.getMailId(), summ.getFolderId()});
						}
					} catch (Exception e) {
						LOG.error("remove fake mail error. mb_id={}, mid={}, folder={}, cause={}", 
							new Object[]{account.getMainAccountId(), summ.getMailId(), summ.getFolderId(), e.getMessage()});
					}
				}
			}
		} catch (DaoException e) {
			LOG.warn("clean fake mail failed. account={}, cause={}", cmAccountName, e.getMessage());
		} finally {
			mailSummries = null;
		}
	}
}
