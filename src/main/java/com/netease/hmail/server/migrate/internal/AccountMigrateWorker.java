package com.netease.hmail.server.migrate.internal;

import cn.coremail.wmsvr.ExecutionContext;
import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.SieveField;
import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.MailRuleService;
import com.netease.hmail.dao.OrganizationService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.CosServiceImpl;
import com.netease.hmail.dao.account.enums.AccountStatus;
import com.netease.hmail.dao.account.enums.AccountType;
import com.netease.hmail.dao.cache.CacheHelper;
import com.netease.hmail.dao.cache.ILocalService;
import com.netease.hmail.dao.contacts.PersonalContactServiceImpl;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.tag.TagServiceImpl;
import com.netease.hmail.server.delivery.GlobalDeliverConfig;
import com.netease.hmail.server.delivery.utils.push.IMailboxCapacityNotifier;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.cm.CMAbstractRequest;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMDefaultResponse;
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;

public class AccountMigrateWorker extends AbstractAccountWorker {
	private Long cosId;

	private String hmailAccountName;

	private String hmailDomain;

	protected final String cmAccountName;

	protected final String currentCmDomain;

	private Long cmDomainID;

	Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();

	CMApiFuncCaller apiCaller;

	final CMServiceProvider cmProvider;

	protected final YmAccountDigest digest;

	/**
	 * Long.MAX_VALUE serves as the starting value so that any real delivery time compares as
	 * earlier.
	 */
	long earliestDeliveryHistoryTime = Long.MAX_VALUE;

	final Map<String, List<Pair<CMDataDeliveryHistory, Long>>> cmMid2History = new ConcurrentHashMap<String, List<Pair<CMDataDeliveryHistory, Long>>>();

	final List<Pair<CMDataDeliveryHistory, Long>> historyList = new ArrayList<Pair<CMDataDeliveryHistory, Long>>();

	private final AccountServiceImpl accountSrv;

	final MailboxServiceImpl mbSrv;

	private final PersonalContactServiceImpl ctSrv;

	private final TagServiceImpl tagSrv;

	private final CosServiceImpl cosSrv;

	private final MailServiceImpl mailSrv;

	private final OrganizationService orgSrv;

	private final MailRuleService mrSrv;

	private final ApiUtil apiUtil;
	private static Random rd = new Random(System.currentTimeMillis());

	private ExecutorService mailMigrateExecService;
	private ExecutorService mailMigrateExecService_high;
	private boolean isConvert;

	private boolean forceDisabled = false;

	private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

	private static final Logger MAIL_LOG = LoggerFactory.getLogger("mails.migrate.log");

	private String secFolderPassword = null;

	private int migrateMailLimit = Integer.MAX_VALUE;

	// 重试计数
	private static final int MAIL_FAILED_LIMIT = 5;
	private int mailFailedCount = 0;
	// 用于判断蚁巢邮件面板已迁移的标志
	private boolean isConverted = false;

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

	private ILocalService notifiedCache = null;

	/**
	 * This starts as an empty list rather than null, so mailboxCapacityNotify can iterate it even
	 * when no notifiers were loaded.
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

	private boolean migrateMailRandomFail = false;
	private long night_start;
	private long night_end;
	private int mailPoolSize;
	private int mailPoolSize_high;

	public boolean isMigrateMailRandomFail() {
		return migrateMailRandomFail;
	}

	public void setMigrateMailRandomFail(boolean migrateMailRandomFail) {
		this.migrateMailRandomFail = migrateMailRandomFail;
	}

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
		// When cmLocked is set, the Coremail side is addressed under names with ".hmail" appended,
		// for example domain "example.com" becomes "example.com.hmail". Otherwise currentCmDomain
		// stays null.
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

		// cmapi_port must hold a decimal port number before any worker is built, because parseInt
		// throws NumberFormatException on null or non-numeric text.
		apiUtil = new ApiUtil(cmapi_host, Integer.parseInt(cmapi_port), false);
	}

	/**
	 * Here the hmail name uses hmDomain while the Coremail name uses cmDomain, and digest is left
	 * null. Only this constructor loads capacity notifiers; workers built with the other
	 * constructor keep an empty notifier list and thresholds of -1.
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

	private MoveAccountStartResponse moveAccountStartResponse;

	/**
	 * -1 remains when the mailbox-capacity-notifiers config is absent.
	 */
	private double sizeThreshod = -1;
	private double countThreshod = -1;

	private static final Set<String> userInfoAttr;
	private static final Set<String> webmailAttr;
	private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE;
	public static Map<String, SieveField> str2Field;
	public static Map<String, Rule.Operator> str2Operator;
	private static final int MAIL_MIGRATE_CONCURRENCY_LIMIT = 4;

	public double getSizeThreshod() {
		return sizeThreshod;
	}

	public double getCountThreshod() {
		return countThreshod;
	}

	/**
	 * Without the config node, the thresholds stay -1 and the notifier list is left unchanged. The
	 * cache is built at most once per worker. An empty notifier list also returns before the swap,
	 * so the previous notifiers stay active.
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
			// Entries with a blank class are skipped, and a notifier whose creation or initialize
			// fails is logged and left out.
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
		// The whole list is swapped in one atomic step, so mailboxCapacityNotify sees either the
		// old list or the new one and never a half-built list. The old notifiers are disposed only
		// after the swap, and a failed dispose is logged only at debug.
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
	 * This returns null on any failure, including a class that lacks a public no-argument
	 * constructor or does not implement IMailboxCapacityNotifier.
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
	 * Once any notifier succeeds, the account id is cached as TRUE and later calls return early
	 * while that entry stays. If every notifier fails, nothing is cached, so the next call tries
	 * again. Without a cache, every call notifies.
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
					// Throwable is caught per notifier so one failing notifier does not stop the
					// others.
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
	 * If the first login fails with FA_USER_SUSPENDED, login is tried once more, and forceDisabled
	 * is set only when that retry succeeds. Exceptions thrown inside the IOException handler are
	 * not caught by the later catch (Exception), so each path logs and throws on its own.
	 */
	protected void loginWithoutAuth() throws Exception {
		// 登陆以获取sid，后续请求都在这个sid下执行
		try {
			apiCaller = doCoremailLogin(cmAccountName);
		} catch (IOException ex) {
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

		if(hmailAccountName == null || hmailAccountName.trim().isEmpty() ) {
			hmailAccountName = this.accountName;
		} else {
			if (hmailAccountName != null && !hmailAccountName.contains("@")) {
				hmailAccountName = hmailAccountName + "@" + hmailDomain;
			}
		}

		account = accountSrv.getAccount(hmailAccountName);

		// In test mode a missing hmail account is not an error: login returns normally and account
		// stays null.
		if (forTest && account == null) {
			LOG.warn("[TEST_loginWithoutAuth] hmail account is null.");
			return;
		}

		if (account == null) {
			LOG.error("[loginWithoutAuth] account not exist in hmail, hm accountName: {}", hmailAccountName);
			throw new Exception("loginWithoutAuth_fail");
		}
		// Only NORMAL_ACCOUNT is accepted; any other account type fails the login.
		if (account.getAccountType() != AccountType.NORMAL_ACCOUNT) {
			LOG.error("[loginWithoutAuth] account type is not match, need NORMAL but MAIL_LIST. hm accountName: {}",
					hmailAccountName);
			throw new Exception("loginWithoutAuth_fail");
		}

		LOG.info("[loginWithoutAuth] success, account_id: {}, hm accountName: {}", account.getMainAccountId(),
				hmailAccountName);
	}

	/**
	 * A result code other than S_OK becomes the IOException message. loginWithoutAuth compares
	 * that message against FA_USER_SUSPENDED.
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
			ExecutionContext context = WmsvrFactory.getCurrentContext();
			context.callFunc(login.getFuncName(), login.toApiParam(), properties);
			String code = context.getResultCode();
			if (!"S_OK".equalsIgnoreCase(code)) {
				throw new IOException(code);
			}
			// The sid from the login result is carried by the returned caller, and every later
			// request runs under it.
			Map varMap = (Map) context.getResultVar();
			String sid = (String) varMap.get("sid");
			return new CMApiFuncCaller(sid, cmProvider);
		} finally {
			// This runs in finally, so the context set up by initContext is released even when
			// callFunc throws or the result code is not S_OK.
			CMServiceProvider.releaseContext();
		}
	}

	/**
	 * 登出，千万要登出
	 */
	protected void logout() {
		// When there was never a successful login, there is nothing to end. Every failure is
		// swallowed and logged only at trace, so logout never throws.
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
}
