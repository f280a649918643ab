/*
 * Migrates one mailbox account from a CM source, reached through a CMApiFuncCaller session, into
 * an HMail target, reached through an HmailApiOperator and a set of RPC service wrappers.
 * doMigrate logs in, rebuilds the folder map, optionally copies contacts, user attributes, filter
 * rules, signatures and POP agent accounts, then reads delivery history and scheduled tasks, pages
 * through the mail list by received time and logs out. Each mail becomes a MailMigrateTask, run
 * either on an optional executor or inline. The tasks are drained in submission order so that the
 * resume point stored in MigratedMailInfo only moves past mails that have finished.
 * cmFid2hmFolder, cmMid2History, historyList and cmMid2ScheduledDate are package-private and are
 * filled before any MailMigrateTask is built with this worker. doRemigrate repeats the setup for
 * an explicit list of message ids and runs their tasks one by one on the calling thread.
 */
package com.netease.hmail.server.migrate.remote;

import cn.coremail.wmsvr.ExecutionContext;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.filter.Condition;
import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.SieveField;
import com.netease.hmail.common.filter.action.AutoReplyMailAction;
import com.netease.hmail.common.filter.action.DiscardMailAction;
import com.netease.hmail.common.filter.action.FileIntoMailAction;
import com.netease.hmail.common.filter.action.MailAction;
import com.netease.hmail.common.filter.action.RedirectMailAction;
import com.netease.hmail.common.filter.action.RejectMailAction;
import com.netease.hmail.common.utils.Md5Utils;
import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.mailbox.Mailbox;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMAbstractRequest;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMDefaultResponse;
import com.netease.hmail.server.migrate.cm.CMGetATOptionRequest;
import com.netease.hmail.server.migrate.cm.CMGetATOptionResponse;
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
import com.netease.hmail.server.migrate.cm.CMGetMsgInfoRequest;
import com.netease.hmail.server.migrate.cm.CMGetPOPAccountsRequest;
import com.netease.hmail.server.migrate.cm.CMGetPOPAccountsResponse;
import com.netease.hmail.server.migrate.cm.CMGetUserAttrsRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserAttrsResponse;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesRequest;
import com.netease.hmail.server.migrate.cm.CMGetUserSignaturesResponse;
import com.netease.hmail.server.migrate.cm.CMListDeliveryHistoryRequest;
import com.netease.hmail.server.migrate.cm.CMListDeliveryHistoryResponse;
import com.netease.hmail.server.migrate.cm.CMListMessageRequest;
import com.netease.hmail.server.migrate.cm.CMListMessageResponse;
import com.netease.hmail.server.migrate.cm.CMPopAccountExReader;
import com.netease.hmail.server.migrate.cm.CMSearchMessageRequest;
import com.netease.hmail.server.migrate.cm.CMSearchMessageResponse;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.CMSimpleRestoreDraftRequest;
import com.netease.hmail.server.migrate.cm.CMSimpleRestoreDraftResponse;
import com.netease.hmail.server.migrate.cm.CMUserLoginRequest;
import com.netease.hmail.server.migrate.cm.data.CMDataContact;
import com.netease.hmail.server.migrate.cm.data.CMDataDateCondition;
import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;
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
import com.netease.hmail.server.migrate.hmail.HMailAgentRpcService;
import com.netease.hmail.server.migrate.hmail.HMailFolderRpcService;
import com.netease.hmail.server.migrate.hmail.HMailMigrateRpcService;
import com.netease.hmail.server.migrate.hmail.HMailPabRpcService;
import com.netease.hmail.server.migrate.hmail.HMailRuleRpcService;
import com.netease.hmail.server.migrate.hmail.HMailSystemFolderMap;
import com.netease.hmail.server.migrate.hmail.HMailUserRpcService;
import com.netease.hmail.server.migrate.hmail.HmailApiOperator;
import com.netease.hmail.server.migrate.utils.CmScheduledMailUtil;
import com.netease.hmail.session.rpc.busi.agent.AgentAccountInfo;
import com.netease.hmail.session.rpc.busi.folder.FolderInfo;
import com.netease.hmail.session.rpc.busi.mbox.MessageMetaInfo;
import com.netease.hmail.session.rpc.busi.misc.ListMigratedMessagesReqParam;
import com.netease.hmail.session.rpc.busi.misc.MigrateDeliveryHistoryReqParam;
import com.netease.hmail.session.rpc.busi.misc.MigrateSchedTaskReqParam;
import com.netease.hmail.session.rpc.busi.pab.PabContactInfo;
import com.netease.hmail.session.rpc.busi.pab.PabGroupInfo;
import com.netease.hmail.session.rpc.busi.user.MailDeliveryHistoryRecord;
import com.netease.hmail.session.rpc.busi.user.SignatureItem;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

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

/**
 * The superclass constructor receives the CM address acName@cmDomain, and the accountName,
 * resultLog, mailErrLog, errRedoSuccessLog and lockObj used below are inherited rather than
 * declared here.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {

	/**
	 * Starts as acName@hmDomain; the setter can replace it, and loginWithoutAuth falls back to
	 * accountName when it is null or blank.
	 */
	private String hmailAccountName;
	/**
	 * Always equals the inherited accountName, i.e. the CM address built in the constructor.
	 */
	protected final String cmAccountName;
	protected final String currentCmDomain;
	protected final String hmailDomain;

	/**
	 * Maps a CM folder id to the target FolderInfo. doMigrateFolders clears and rebuilds it, and
	 * the rule conversion and agent account steps resolve target folders through it, so it must be
	 * filled first; key 1 serves as the fallback folder in both of those steps.
	 */
	Map<Long, FolderInfo> cmFid2hmFolder = new HashMap<Long, FolderInfo>();

	/**
	 * Null until loginWithoutAuth succeeds; logout checks for null so it can run in a finally
	 * block even after a failed login.
	 */
	CMApiFuncCaller apiCaller;
	HmailApiOperator apiOperator;
	final CMServiceProvider cmProvider;

	/**
	 * 追迁的起始时间
	 */
	long earliestDeliveryHistoryTime = Long.MAX_VALUE;
	/**
	 * Keyed by the message id with any "prefix:" part removed; each list holds the same Pair
	 * objects that are in historyList, so setting a pair's second value through one structure is
	 * visible through the other.
	 */
	final Map<String, List<Pair<CMDataDeliveryHistory, String>>> cmMid2History = new ConcurrentHashMap<String, List<Pair<CMDataDeliveryHistory, String>>>();
	/**
	 * One pair per recent, not-yet-recorded delivery history entry; the second value holds the
	 * target mail id once migrateDeliveryHistory has handled it and stays null otherwise.
	 */
	final List<Pair<CMDataDeliveryHistory, String>> historyList = new ArrayList<Pair<CMDataDeliveryHistory, String>>();
	private final HMailUserRpcService userRpcService;

	private static Random rd = new Random(System.currentTimeMillis());

	/**
	 * When null, every mail task in doMigrateChunkedMails runs on the calling thread.
	 */
	private ExecutorService mailMigrateExecService;

	/**
	 * 迁移账号的结束时间
	 */
	private Long endExecuteTime = null;

	private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

	// only used in test mode
	private int migrateMailLimit = Integer.MAX_VALUE;

	/**
	 * Only read when forTest is set: the paging loop and the chunk loop both stop once the
	 * migrated count reaches it, and the random failure option uses it as its bound.
	 */
	public void setMigrateMailLimit(int migrateMailLimit) {
		this.migrateMailLimit = migrateMailLimit;
	}

	/**
	 * Besides the flags that depend on it, test mode lowers the mail page size from 2000 to 200
	 * and the contact request limit to 20.
	 */
	private boolean forTest = false;

	public boolean isForTest() {
		return forTest;
	}

	public void setForTest(boolean forTest) {
		this.forTest = forTest;
	}

	/**
	 * Takes effect only together with forTest; doMigrate then returns after the agent account
	 * step, so delivery history and scheduled tasks are not read either.
	 */
	private boolean skipMails = false;

	/**
	 * skip mail migration (but still do other migration steps) Only used in
	 * test.
	 */
	public boolean isSkipMails() {
		return skipMails;
	}

	public void setSkipMails(boolean skipMails) {
		this.skipMails = skipMails;
	}

	/**
	 * Checked only in test mode, inside waitForMailTaskFinish, where it may plant a forced failure
	 * cause after a finished task.
	 */
	private boolean migrateMailRandomFail = false;

	public boolean isMigrateMailRandomFail() {
		return migrateMailRandomFail;
	}

	public void setMigrateMailRandomFail(boolean migrateMailRandomFail) {
		this.migrateMailRandomFail = migrateMailRandomFail;
	}

	/**
	 * Grows by a random 0 to 49 for each queued task across all chunks of this worker, and each
	 * task gets the running total.
	 */
	private Long virtualTime = 0L;
	/**
	 * May be null from the caller; doMigrateAllMails then replaces it with a fresh instance and
	 * resumes from the beginning.
	 */
	private MigratedMailInfo migratedInfo;

	public AccountMigrateWorker(String acName, CMServiceProvider cmProvider, MigratedMailInfo migratedInfo,
			String cmDomain, String hmDomain) {
		super(acName + "@" + cmDomain);
		this.migratedInfo = migratedInfo;
		if (cmProvider == null)
			throw new NullPointerException("cmProvider is null");
		this.cmProvider = cmProvider;
		this.hmailAccountName = acName + "@" + hmDomain;
		this.currentCmDomain = cmDomain;
		this.cmAccountName = this.accountName;
		this.hmailDomain = hmDomain;
		userRpcService = new HMailUserRpcService();

		endExecuteTime = SysConfig.getEndExecuteTime();
	}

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

	/**
	 * migration process must end at this time
	 */
	public Long getEndExecuteTime() {
		return endExecuteTime;
	}

	/**
	 * migration process must end at this time
	 */
	public void setEndExecuteTime(Long endExecuteTime) {
		this.endExecuteTime = endExecuteTime;
	}

	/**
	 * Retries the CM login with no delay: count reaches 4 on the fourth failure, so four attempts
	 * are made before the last exception is rethrown. The target operator is fetched only after a
	 * successful login.
	 */
	protected void loginWithoutAuth() throws Exception {
		int count = 0;
		while (true) {
			try {
				apiCaller = doCoremailLogin(this.cmAccountName);
			} catch (Exception e) {
				LOG.warn("login coremail failed", e);
				if (++count > 3)
					throw e;
				continue;
			}
			break;
		}
		// Covers a setter call that blanked the target name; the source address is used instead.
		if (this.hmailAccountName == null || this.hmailAccountName.trim().isEmpty())
			hmailAccountName = accountName;

		// Every later call to the target RPC services needs this operator.
		apiOperator = userRpcService.getUser(this.hmailAccountName);
	}

	/**
	 * Logs in inside the process rather than over the network: a mock servlet request carries the
	 * uid, cmProvider sets up the thread's execution context, and the login function is called
	 * with the uid also given as the authenticatedUid property. The returned sid becomes the
	 * session of the new CMApiFuncCaller. The whole span from initContext to releaseContext holds
	 * lockObj, so other callers locking the same object cannot interleave with it.
	 */
	private CMApiFuncCaller doCoremailLogin(String cmUid) throws Exception, IOException {
		CMApiFuncCaller caller;
		synchronized (lockObj) {
			MockHttpServletRequest request = new MockHttpServletRequest();
			try {
				request.setRemoteAddr("10.4.14.147");
				request.setParameter("uid", cmUid);
				CMUserLoginRequest login = new CMUserLoginRequest();
				login.setPassword("fake pwd");
				login.setForceIPCheck(false);
				login.setForceCookieCheck(false);
				login.setReturnMainURL(false);

				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("authenticatedUid", cmUid);
				cmProvider.initContext(null, null, request, null);
				ExecutionContext context = WmsvrFactory.getCurrentContext();
				context.callFunc(login.getFuncName(), login.toApiParam(), properties);
				// Any result code other than S_OK (compared without case) becomes an IOException
				// carrying the code and message, which loginWithoutAuth counts as a failed
				// attempt.
				String code = context.getResultCode();
				if (!"S_OK".equalsIgnoreCase(code)) {
					throw new IOException(code + ":" + context.getOtherResult("message"));
				}

				@SuppressWarnings("unchecked")
				Map<String, ?> varMap = (Map<String, ?>) context.getResultVar();
				String sid = (String) varMap.get("sid");
				caller = new CMApiFuncCaller(sid, cmProvider);
			} finally {
				// Runs on failure too, so the thread is not left holding a half-built context when
				// the exception reaches loginWithoutAuth.
				CMServiceProvider.releaseContext();
			}
		}
		return caller;
	}

	/**
	 * Sends user:logout through an anonymous request with only a function name. Every Throwable is
	 * swallowed and logged at trace level, so the finally blocks that call this never replace the
	 * original exception.
	 */
	protected void logout() {
		try {
			if (apiCaller == null)
				return;
			CMAbstractRequest request = new CMAbstractRequest() {
				@Override
				public String getFuncName() {
					return "user:logout";
				}
			};
			CMDefaultResponse response = new CMDefaultResponse();
			apiCaller.callFunc(request, response);
		} catch (Throwable th) {
			LOG.trace("logout failed: account={}", this.accountName);
		}
	}

	/**
	 * Attribute names fetched in the first batch of doMigrateUserAttrsAndOptions; null or empty
	 * values are dropped before copying.
	 */
	public static final Set<String> userInfoAttr = new HashSet<String>();
	static {
		userInfoAttr.add("true_name"); // 真实姓名
		userInfoAttr.add("nick_name"); // 用户别名
		userInfoAttr.add("gender"); // 性别
		userInfoAttr.add("alt_email");
		userInfoAttr.add("mobile_number"); // 手机号码
		userInfoAttr.add("province"); // 用户所属的省
		userInfoAttr.add("city"); // 用户所属的城市
		userInfoAttr.add("anniversary"); // 生日
		userInfoAttr.add("zipcode"); // 邮政编码
		userInfoAttr.add("address");
		userInfoAttr.add("homepage");
	}

	/**
	 * Attribute names fetched in the second batch; "language" is added twice and the set keeps one
	 * entry.
	 */
	public static final Set<String> webmailAttr = new HashSet<String>();
	static {
		webmailAttr.add("addo"); // 邮件地址簿
		webmailAttr.add("afterdel"); // 删除邮件后的动作
		webmailAttr.add("displaysender"); // 邮件列表显示内容
		webmailAttr.add("edit_mode"); // 邮件编辑模式
		webmailAttr.add("language"); // 邮件发送语言
		webmailAttr.add("mailh"); // 显示邮件的屏数
		webmailAttr.add("maxlist"); // 邮件列表每页显示邮件的数量,需要搬迁
		webmailAttr.add("newwindowtoreadletter"); // 打开邮件是否新开窗口
		webmailAttr.add("op_readreceipt"); // 阅读邮件的确认处理方式
		webmailAttr.add("replyf"); // 邮件回复时收件人默认填充内容
		webmailAttr.add("save_sent"); // 发送邮件后是否保存邮件
		webmailAttr.add("style"); // 皮肤样式
		webmailAttr.add("aftersend_saveaddr"); // 发送邮件后保存邮件地址的方式
		webmailAttr.add("language"); // 语言
		webmailAttr.add("time_zone"); // 时区ID
		webmailAttr.add("firstpage"); // 登陆后邮箱首页
	}

	/**
	 * Turns the antivirus strategy names into the byte codes passed to
	 * Mailbox.createAntiVirusMetaData; a name not in the map yields null.
	 */
	private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE;
	static {
		AV_ACIVE_2_DB_BYTE = new HashMap<String, Byte>();
		AV_ACIVE_2_DB_BYTE.put("clean", (byte) 0);
		AV_ACIVE_2_DB_BYTE.put("quarantine", (byte) 1);
		AV_ACIVE_2_DB_BYTE.put("delete", (byte) 2);
	}

	private static final String EMAIL_ADDRESS_DELIMITER = ";";

	private static final int MAIL_MIGRATE_CONCURRENCY_LIMIT = 10;

	/**
	 * Copies three batches of source attributes, then antispam options, filter rules (when
	 * enabled), signatures and antivirus options, in that order. An exception in any step before
	 * the antivirus step ends the method and skips the rest; doMigrate catches and logs it. Only
	 * the antivirus step has its own catch.
	 */
	private void doMigrateUserAttrsAndOptions() throws Exception {
		CMGetUserAttrsRequest request;
		CMGetUserAttrsResponse response;
		Map<String, Object> attrs;

		// user_info
		request = new CMGetUserAttrsRequest();
		for (String attr : userInfoAttr) {
			request.addAttr(attr);
		}
		response = new CMGetUserAttrsResponse();

		apiCaller.callFunc(request, response);

		// copy attrs
		attrs = response.getRawAttrMap();
		if (attrs == null)
			attrs = new HashMap<String, Object>();

		// check null
		Iterator<Map.Entry<String, Object>> iterator = attrs.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> attr = iterator.next();
			if (attr.getValue() == null || attr.getValue().equals("")) {
				iterator.remove();
			}
		}

		resultLog.info("ac={},user info :{}", this.accountName, attrs);
		if (!attrs.isEmpty()) {
			userRpcService.setAttrs(apiOperator, attrs);
		}

		// webmail
		request = new CMGetUserAttrsRequest();
		for (String attr : webmailAttr) {
			request.addAttr(attr);
		}
		response = new CMGetUserAttrsResponse();
		apiCaller.callFunc(request, response);
		attrs = response.getRawAttrMap();
		if (attrs == null)
			attrs = new HashMap<String, Object>();
		// must make sure afterdel not null
		if (attrs.get("afterdel") == null) {
			LOG.trace("can not read WEBMAIL_AFTERDEL: account={}", this.accountName);
			// With the default, the second batch is never empty, so its setAttrs call below always
			// carries at least afterdel.
			attrs.put("afterdel", 1);
		}

		// Unlike the first batch, only nulls are dropped here; empty strings are sent as they are.
		iterator = attrs.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			if (entry.getValue() == null) {
				iterator.remove();
			}
		}

		// 每页邮件数量最多100
		if (attrs.get("maxlist") != null) {
			// The value is cast to Number, so a non-numeric maxlist throws; 200 becomes 100 while
			// 50 is kept.
			Number maxList = (Number) attrs.get("maxlist");
			if (maxList.intValue() > 100) {
				attrs.put("maxlist", 100);
			}
		}

		userRpcService.setAttrs(apiOperator, attrs);
		resultLog.info("ac={},webmail info :{}", this.accountName, attrs);

		// The third batch is not copied as a whole; the steps below each pick their own keys out
		// of it.
		request = new CMGetUserAttrsRequest();
		request.addAttr("forwarddes");
		request.addAttr("forwardactive");
		request.addAttr("keeplocal");
		request.addAttr("refuselist");
		request.addAttr("safelist");

		request.addAttr("autorepmode");
		request.addAttr("junkfilter");

		request.addAttr("rejectjunk");
		request.addAttr("keepspamdays");

		request.addAttr("autoreptext");

		response = new CMGetUserAttrsResponse();
		apiCaller.callFunc(request, response);
		attrs = response.getRawAttrMap();
		if (attrs == null)
			attrs = new HashMap<String, Object>();

		resultLog.info("ac={},other info from cm :{}", this.accountName, attrs);

		Object obj;

		// auto reply
		obj = attrs.get("autorepmode");
		// Mode 1 enables and 0 disables the auto reply with the source text; any other mode is
		// logged but changes nothing on the target.
		if (obj != null) {
			int autoRepMode = ((Number) obj).intValue();
			String autoRepText = (String) attrs.get("autoreptext");
			HMailRuleRpcService ruleRpcService = new HMailRuleRpcService();
			if (autoRepMode == 1) {
				ruleRpcService.setAutoReply(apiOperator, true, autoRepText);
			} else if (autoRepMode == 0) {
				ruleRpcService.setAutoReply(apiOperator, false, autoRepText);
			}
			resultLog.info("ac={}, auto reply info: mode={}, text={}", this.accountName, autoRepMode, autoRepText);
		}

		// forward
		obj = attrs.get("forwardactive");
		// Forwarding is sent only when forwardactive is present; the target and keep-local flag go
		// along only when their keys are in the response.
		if (obj != null) {
			Map<String, Object> forwardAttrs = new HashMap<String, Object>();
			forwardAttrs.put("forwardactive", obj);
			if (attrs.containsKey("forwarddes"))
				forwardAttrs.put("forwarddes", attrs.get("forwarddes"));
			if (attrs.containsKey("keeplocal"))
				forwardAttrs.put("keeplocal", attrs.get("keeplocal"));

			userRpcService.setAttrs(apiOperator, forwardAttrs);
			resultLog.info("ac={}, autoforward={}", this.accountName, forwardAttrs);
		}

		// AT options
		doMigrateAntispamOptions(attrs);

		// rules
		if (SysConfig.isMailFilterEnbled()) {
			// Rule conversion resolves move targets through cmFid2hmFolder, so doMigrateFolders
			// must have run before this call.
			doMigrateMailRule(attrs);
		}

		// signatures
		doMigrateSignatures();

		// AV options
		try {
			// Antivirus failures are only logged, so they never fail the account.
			doMigrateAntivirusOptions();
		} catch (Exception ex) {
			resultLog.info("ac={}, migrate antivirus failed. cause={}", cmAccountName, ex.getMessage());
		}
	}

	/**
	 * Builds the notice flags as a bit mask: notifying the user sets 0x1 and notifying the sender
	 * sets 0x2, so both give 3.
	 */
	private void doMigrateAntivirusOptions() throws Exception {
		CMGetAVOptionRequest avRequest = new CMGetAVOptionRequest();
		CMGetAVOptionResponse avResponse = new CMGetAVOptionResponse();

		apiCaller.callFunc(avRequest, avResponse);
		byte antiVirusNoticeFlags = 0;
		if (avResponse.isNotifyUser())
			antiVirusNoticeFlags |= 0x1;
		if (avResponse.isNotifySender())
			antiVirusNoticeFlags |= 0x2;

		String options = Mailbox.createAntiVirusMetaData(AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnSucceed()),
				AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnFailed()),
				AV_ACIVE_2_DB_BYTE.get(avResponse.getStrategyOnUndeterminded()), antiVirusNoticeFlags);

		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("antivirus_active", Boolean.valueOf(avResponse.isActive()));
		attrs.put("antivirus_option", options);
		userRpcService.setAttrs(apiOperator, attrs);
		resultLog.info("ac={}, AVOptions migration, cm={}, hm={}", this.accountName, JSON.toJSONString(avResponse),
				attrs);
	}

	/**
	 * Lowercases the comma-separated refuse and safe lists into semicolon lists and converts each
	 * source rule. Rules the converter rejects (null) are dropped. When the source has no rules at
	 * all, updateRules receives a null list along with the two list strings.
	 */
	private void doMigrateMailRule(Map<String, Object> attrs) throws Exception {
		CMGetMailRulesRequest mrRequest = new CMGetMailRulesRequest();
		CMGetMailRulesResponse mrResponse = new CMGetMailRulesResponse();

		apiCaller.callFunc(mrRequest, mrResponse);
		String blacks = (String) attrs.get("refuselist");
		StringBuilder hmBlackListSb = new StringBuilder();
		if (blacks != null) {
			String[] addrs = blacks.split(",");
			for (String addr : addrs) {
				hmBlackListSb.append(addr.toLowerCase()).append(EMAIL_ADDRESS_DELIMITER);
			}
		}

		String whites = (String) attrs.get("safelist");
		StringBuilder hmWhiteListSb = new StringBuilder();
		if (whites != null) {

			String[] addrs = whites.split(",");
			for (String addr : addrs) {
				hmWhiteListSb.append(addr.toLowerCase()).append(EMAIL_ADDRESS_DELIMITER);
			}
		}

		List<Rule> rules = null;
		// getRuleList is expected to be non-null here; an empty list leaves rules null rather than
		// empty.
		if (!mrResponse.getRuleList().isEmpty()) {
			rules = new ArrayList<Rule>(mrResponse.getRuleList().size());

			for (CMDataRule cmRule : mrResponse.getRuleList()) {
				Rule rule = convertCMRuleToHMRule(cmRule, this.accountName, cmFid2hmFolder, currentCmDomain);
				if (rule != null) {
					rules.add(rule);
				}
			}
		}
		HMailRuleRpcService ruleRpcService = new HMailRuleRpcService();
		ruleRpcService.updateRules(apiOperator, rules, hmBlackListSb.toString(), hmWhiteListSb.toString());
	}

	/**
	 * Acts only when the source reports a junk filter value: junkfilter is always set to 0 on the
	 * target, and keepspamdays 7 is added only when the source value is 0.
	 */
	private void doMigrateAntispamOptions(Map<String, Object> attrs) throws Exception {
		CMGetATOptionRequest atRequest = new CMGetATOptionRequest();
		CMGetATOptionResponse atResponse = new CMGetATOptionResponse();

		apiCaller.callFunc(atRequest, atResponse);
		Map<String, Object> antispamAttrs = new HashMap<String, Object>();
		if (atResponse.getJunkFilter() != null) {
			if (atResponse.getJunkFilter().intValue() == 0) {
				antispamAttrs.put("keepspamdays", 7);
			}
			antispamAttrs.put("junkfilter", 0);
			userRpcService.setAttrs(apiOperator, antispamAttrs);
			resultLog.info("ac={}, ATOption migratiron, cmAtOptions.junkFilter={}, hmAtOptions={}",
					this.accountName, atResponse.getJunkFilter(), antispamAttrs);
		}
	}

	/**
	 * Replaces the target signatures with the source ones. A null source list returns before
	 * anything is deleted, so the target keeps its signatures; an empty list deletes them all and
	 * creates none.
	 */
	private void doMigrateSignatures() throws Exception, DaoException {
		CMGetUserSignaturesRequest usRequest = new CMGetUserSignaturesRequest();
		CMGetUserSignaturesResponse usResponse = new CMGetUserSignaturesResponse();

		apiCaller.callFunc(usRequest, usResponse);
		if (usResponse.getSignList() == null)
			return;

		List<SignatureItem> signList = new ArrayList<SignatureItem>(usResponse.getSignList().size());
		for (CMDataSignature cmSign : usResponse.getSignList()) {
			SignatureItem sign = new SignatureItem();
			sign.setName(cmSign.getName());
			sign.setHtml(cmSign.isHtml());
			sign.setContent(cmSign.getContent());
			sign.setDefault(cmSign.isDefault());

			signList.add(sign);
		}

		// Destroying first makes a rerun replace the signatures instead of adding duplicates.
		userRpcService.destroyAllSignatures(apiOperator);
		if (signList != null && !signList.isEmpty()) {
			userRpcService.createSignatures(apiOperator, signList);
		}
		resultLog.info("ac={}, signatures migration, cmSize={}, hmSize={}", this.accountName,
				usResponse.getSignList().size(), signList.size());
	}

	/**
	 * Builds one target Rule from a source rule, escaping the name and copying the disabled and
	 * continue flags. Conditions with an unknown field, an unknown subclass, an empty account
	 * list, an empty string operand or a disabled flag are left out, but an unknown operator makes
	 * the whole rule null. Move actions resolve folders through cmFid2hmFolder and throw
	 * IOException when a mapped key holds a null folder.
	 */
	private static Rule convertCMRuleToHMRule(CMDataRule cmRule, String accountName,
			Map<Long, FolderInfo> cmFid2hmFolder, String currentCmDomainName) throws IOException {
		int id = cmRule.getId();
		String name = escapse(cmRule.getName());
		Rule.RuleBuild ruleBb = Rule.RuleBuild.newBuild(name, id).addDisable(cmRule.isDisabled())
				.addContinue(cmRule.isContinue());
		Condition retCond;

		List<CMDataRuleCondition> conditions = cmRule.getCondList();
		if (LOG.isTraceEnabled())
			LOG.trace("cm rule={}", JSON.toJSONString(cmRule));
		if (conditions != null && conditions.size() > 0) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			SieveField field;
			Rule.Operator op;
			for (CMDataRuleCondition cmCond : conditions) {
				// Unknown fields drop only this condition; the rest of the rule survives.
				field = str2Field.get(cmCond.getField());
				if (field == null)
					continue;
				// "!="对应IS(not)
				op = str2Operator.get(cmCond.getOperator());
				// An operator missing from str2Operator makes the caller drop the whole rule.
				if (op == null) {
					return null;
				}
				// Account conditions always use IN, whatever operator the source gave.
				if (field == SieveField.ACCOUNTS) {
					op = Rule.Operator.IN;
				}
				boolean isNot = false;
				// "!=" and "excludes" share IS and CONTAINS with "=" and "contains" in
				// str2Operator; this flag is what tells them apart.
				if ("!=".equals(cmCond.getOperator()) || "excludes".equals(cmCond.getOperator()))
					isNot = true;
				Condition.ConditionBuilder cBuilder = Condition.ConditionBuilder.newBuilder(field);
				cBuilder.addOp(op);
				retCond = cBuilder.build();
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
					// Dates are written as yyyy-MM-dd; a second operand, as for "between", adds a
					// second date.
					retCond.addOperand(dateFormatter.format(dCond.getOperand()));
					if (dCond.getSecondOperand() != null)
						retCond.addOperand(dateFormatter.format(dCond.getSecondOperand()));
				} else if (cmCond instanceof CMDataRuleAccountCondition) {
					CMDataRuleAccountCondition aCond = (CMDataRuleAccountCondition) cmCond;
					List<String> accounts = aCond.getOperand();
					// An account condition without accounts is skipped entirely rather than added
					// with no operand.
					if (accounts == null || accounts.isEmpty()) {
						continue;
					}
					for (String str : accounts) {
						retCond.addOperand(str);
					}
				} else if (cmCond instanceof CMDataRuleStrCondition) {
					CMDataRuleStrCondition sCond = (CMDataRuleStrCondition) cmCond;
					retCond.setIgnoreCase(sCond.isIgnoreCase());
					String operand = esacpseOprand(sCond.getOperator(), sCond.getOperand());
					// esacpseOprand returns the operand unchanged for most operators, so an empty
					// source string reaches this check and the condition is dropped.
					if (operand == null || operand.isEmpty()) {
						// operand is invalid in hmail, so ignore the condition definition
						retCond = null;
					} else {
						retCond.addOperand(operand);
					}
				} else {
					LOG.warn("unknown mail rule: rule_id={}, rule_name={}, account={}", id, name, accountName);
					continue;
				}
				// A disabled source condition is never added, so it plays no part in the target
				// rule at all.
				if (retCond != null) {
					retCond.setDisable(cmCond.isDisabled());
					// CM disabled condition should be ignored totally.
					if (!retCond.isDisable()) {
						ruleBb.addCondition(retCond);
					}
				}
			}
		}
		List<CMDataRuleAction> actions = cmRule.getActionList();
		MailAction mailAction;
		if (actions != null) {
			for (CMDataRuleAction action : actions) {
				String type = action.getType();
				Map<String, Object> params = action.getParams();
				// Missing params become an empty map, so the lookups below return null instead of
				// throwing.
				if (params == null)
					params = new HashMap<String, Object>();
				mailAction = null;
				if ("discard".equals(type)) {
					mailAction = new DiscardMailAction();
				} else if ("reject".equals(type)) {
					String content = (String) params.get("content");
					mailAction = new RejectMailAction(content);
				} else if ("forward".equals(type)) {
					String target = (String) params.get("target");
					Boolean keepLocal = (Boolean) params.get("keepLocal");
					mailAction = new RedirectMailAction(target);
					// Unless keepLocal is explicitly false, a file-into action for folder 1 is
					// added just before the redirect, so the mail is also kept; that extra action
					// does not copy the source action's disabled flag.
					if (!Boolean.FALSE.equals(keepLocal)) {
						FileIntoMailAction fileIntoAction = new FileIntoMailAction(1);
						ruleBb.addAction(fileIntoAction);
					}
				} else if ("reply".equals(type)) {
					String content = (String) params.get("content");
					mailAction = new AutoReplyMailAction(content);
				} else if ("move".equals(type)) {
					// A null target falls back to folder id 1. If the id is absent from
					// cmFid2hmFolder the mapping for 1 is used; if the id is present but maps to
					// null, the whole rule conversion fails with IOException.
					Number target = (Number) params.get("target");
					if (target == null) {
						LOG.warn("move rule with NULL target. account={}", accountName);
						target = 1;
					}
					FolderInfo folder = cmFid2hmFolder.get(target.longValue());
					if (folder == null) {
						if (cmFid2hmFolder.containsKey(target.longValue())) {
							throw new IOException(
									"can not migrate mail_rule_move: missing target folder, cm_folder exist. cm_fid="
											+ target + ", account=" + accountName);
						} else {
							LOG.warn("can not migrate mail_rule_move: missing target folder. cm_fid=" + target
									+ ", account=" + accountName);
							folder = cmFid2hmFolder.get(1L);
						}
					}
					mailAction = new FileIntoMailAction(folder.getFolderId());
				} else {
					// skip rule action
					continue;
				}
				mailAction.setDisable(action.isDisabled());
				ruleBb.addAction(mailAction);
			}
		}
		Rule rule = ruleBb.build();
		if (LOG.isTraceEnabled())
			LOG.trace("hmail rule={}", JSON.toJSONString(rule));
		return rule;
	}

	private static String escapse(String str) {
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '#':
				sb.append("\\#");
				break;
			case '@':
				sb.append("\\@");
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

	/**
	 * Only startsWith and endsWith change the operand: each '*' in it becomes four backslashes
	 * followed by '*' (the replacement string's eight backslashes collapse in pairs under
	 * replaceAll), then a wildcard '*' is added at the end for startsWith or at the front for
	 * endsWith. For startsWith, "ab" becomes "ab*". Every other operator, "match" included,
	 * returns the operand unchanged.
	 */
	private static String esacpseOprand(String operation, String operand) {
		/*
		 * HMail中不支持进行模式匹配时字符串中包含'',同时也不支持'*'字符。 cm中支持'*'字符，并可以进行前模匹配和后模匹配
		 * 
		 * hmail中，一个字符串有星号，进行模式匹配时，'*'被当做正则表达式解析
		 * 当一个用户填写的字符串需要进行模式匹配时，需要对用户输入的'*'进行转义。
		 * 当显示'*'的过程中，是通干在字符串中如果有一个或奇数个'\',则将'*'进行转义。否则，字符串原样输出。
		 */
		if ("startsWith".equals(operation)) {
			operand = operand.replaceAll("\\*", "\\\\\\\\\\\\\\\\*"); // replace * to
																		// \\\\\\\\*
			return operand + "*";
		} else if ("endsWith".equals(operation)) {
			operand = operand.replaceAll("\\*", "\\\\\\\\\\\\\\\\*");
			return "*" + operand;
		} else {
			return operand;
		}
	}

	/**
	 * Both maps are public, static and mutable, and are read by convertCMRuleToHMRule. Several
	 * source operators share one target operator: "excludes" and "!=" rely on the not flag set
	 * there, startsWith and endsWith both become MATCH and get their wildcard from esacpseOprand,
	 * and before and after become LE and GE.
	 */
	public static Map<String, SieveField> str2Field;
	public static Map<String, Rule.Operator> str2Operator;
	static {
		str2Field = new HashMap<String, SieveField>();
		str2Operator = new HashMap<String, Rule.Operator>();

		str2Field.put("from", SieveField.FROM);
		str2Field.put("recipients", SieveField.RECIPIENTS);
		str2Field.put("subject", SieveField.SUBJECT);
		str2Field.put("accounts", SieveField.ACCOUNTS);
		str2Field.put("to", SieveField.TO);
		str2Field.put("bcc", SieveField.BCC);
		str2Field.put("cc", SieveField.CC);
		str2Field.put("size", SieveField.SIZE);
		str2Field.put("date", SieveField.DATE);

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
	 * Maps source groups to target groups by name, creating the missing ones, then replaces all
	 * target contacts with the source contacts in batches of ten. Each contact keeps only the
	 * group ids that could be mapped.
	 */
	private void doMigrateUserContacts() throws Exception {
		Map<String, String> cmGname2Gid = new HashMap<String, String>();
		Map<String, PabGroupInfo> cmGid2hmGroup = new HashMap<String, PabGroupInfo>();

		// Reserved source groups with these names are looked up under the mapped names, so they
		// match existing target groups instead of being created again.
		Map<String, String> systemGroupMap = new HashMap<String, String>();
		systemGroupMap.put("Friends", "朋友");
		systemGroupMap.put("Family", "亲人");
		systemGroupMap.put("CoWorkers", "同事");
		systemGroupMap.put("NetFriends", "网友");
		systemGroupMap.put("VIP", "重要联系人");
		systemGroupMap.put("Recent", "常用");

		CMGetAllGroupsRequest gRequest = new CMGetAllGroupsRequest();
		CMGetAllGroupResponse gResponse = new CMGetAllGroupResponse();

		apiCaller.callFunc(gRequest, gResponse);

		List<CMDataGroupInfo> groupList = gResponse.getGroupList();
		if (groupList != null) {
			for (CMDataGroupInfo cmGroup : groupList) {
				/*
				 * 系统分组时对应的系统名称，需要转换为统一的名称
				 */
				cmGroup.setGroupName(cmGroup.getGroupName().replaceAll("[,%'\"\\\\/；|<>&*]", "_"));
				if (cmGroup.isReserved() && systemGroupMap.get(cmGroup.getGroupName()) != null) {
					// 系统分组的id，作为key，分组名称，作为value，主动转换成HMAIL的中文名称
					cmGname2Gid.put((String) systemGroupMap.get(cmGroup.getGroupName()), cmGroup.getGroupId());
				} else {
					cmGname2Gid.put(cmGroup.getGroupName(), cmGroup.getGroupId());
				}
			}
		}

		HMailPabRpcService pabRpcService = new HMailPabRpcService();
		List<PabGroupInfo> pabGroups = pabRpcService.getAllGroups(apiOperator);

		if (LOG.isTraceEnabled()) {
			LOG.trace("pabgroup info cm={}, hmail={}", JSON.toJSONString(groupList), JSON.toJSONString(pabGroups));
		}
		String gname = null;
		// Matched names are removed from cmGname2Gid, so whatever is left afterwards is exactly
		// the set of groups to create. A null name or the quoted text "null" is compared as
		// "null".
		for (PabGroupInfo group : pabGroups) {
			gname = group.getName();
			if ((gname == null) || gname.equals("\"null\""))
				gname = "null";
			String gid = cmGname2Gid.remove(gname);
			if (gid == null)
				continue;
			cmGid2hmGroup.put(gid, group);
		}

		List<String> userGroupNameList = new ArrayList<String>(cmGname2Gid.keySet());
		if (!userGroupNameList.isEmpty()) {
			List<PabGroupInfo> createdGroups = new ArrayList<PabGroupInfo>(userGroupNameList.size());
			for (String name : userGroupNameList) {
				LOG.trace("need create group: {}", name);
				PabGroupInfo group = new PabGroupInfo();
				group.setName(name);
				group.setReserved(false);
				createdGroups.add(group);
			}
			// Created groups are matched back to source ids by the name the service returns.
			List<PabGroupInfo> resultList = pabRpcService.createGroups(apiOperator, createdGroups);
			for (PabGroupInfo pg : resultList) {
				cmGid2hmGroup.put(cmGname2Gid.remove(pg.getName()), pg);
			}
		}

		CMGetAllContactsRequest cRequest = new CMGetAllContactsRequest();
		cRequest.setOrder("id");
		cRequest.setDesc(false);
		if (isForTest())
			cRequest.setLimit(20);
		CMGetAllContactsResponse cResponse = new CMGetAllContactsResponse();

		apiCaller.callFunc(cRequest, cResponse);

		List<CMDataContact> contactList = cResponse.getContactList();
		// With no source contacts the method returns before destroyAllContacts, so the target
		// contacts stay as they are.
		if (contactList == null || contactList.isEmpty())
			return;
		if (isForTest())
			LOG.info("cm contacts ={}", JSON.toJSONString(contactList));

		// Deleting first makes a rerun replace contacts instead of duplicating them.
		pabRpcService.destroyAllContacts(apiOperator);

		SimpleDateFormat bdFormat = new SimpleDateFormat("yyyy-MM-dd");
		List<PabContactInfo> infoList = new ArrayList<PabContactInfo>(10);
		int count = 0;
		for (CMDataContact contact : contactList) {
			// 这里开始要对地址簿做migration
			List<String> gpList = contact.getGroupList();
			List<Long> grLongIds = new ArrayList<Long>();
			if (gpList != null) {
				for (String gid : gpList) {
					PabGroupInfo pg = cmGid2hmGroup.get(gid);
					if (pg != null)
						grLongIds.add(pg.getLongId());
				}
			}

			Map<String, Object> attrs = new HashMap<String, Object>();
			Map<String, String> cmAttrs = contact.getAttrMapping();
			// Most keys are copied under the same name, but the source TEL;CELL;VOICE is stored as
			// TEL;CELL; keys missing in the source are stored with null values.
			attrs.put("FN", cmAttrs.get("FN"));
			attrs.put("EMAIL;PREF", cmAttrs.get("EMAIL;PREF"));
			String bdStr = cmAttrs.get("BDAY");
			// BDAY需要转换日期类型
			if (bdStr != null) {
				try {
					// Birthdays are parsed as yyyy-MM-dd; a parse failure drops only BDAY and
					// keeps the contact.
					attrs.put("BDAY", bdFormat.parse(bdStr));
				} catch (ParseException e) {
					LOG.warn("invalid contact birthday, skip BDAY: account={}", this.accountName);
				}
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
			info.setLongGroupIds(grLongIds);
			info.setAttrs(attrs);
			infoList.add(info);
			// Flushes every ten contacts and again after the loop: 23 contacts go out as 10, 10
			// and 3, and count ends at 23.
			if (infoList.size() >= 10) {
				count += infoList.size();
				pabRpcService.createContacts(apiOperator, infoList);
				infoList.clear();
			}
		}

		if (!infoList.isEmpty()) {
			count += infoList.size();
			pabRpcService.createContacts(apiOperator, infoList);
		}

		resultLog.info("ac={}, contacts migrate, cmNum={}, hmNum={}", this.accountName, contactList.size(), count);
	}

	/**
	 * Flattens the source folder tree in depth-first order, renaming the folder objects in place.
	 */
	public static List<CMDataFolderInfo> createSingleLayerCmFolderList(List<CMDataFolderInfo> orgList) {
		return createNewSubFolderList(orgList, null);
	}

	/**
	 * 将原有两层结构的文件夹，改造成单层，子文件夹名字统一用“父文件夹名_子文件夹名”存储
	 */
	private static List<CMDataFolderInfo> createNewSubFolderList(List<CMDataFolderInfo> subFolderList,
			String fatherFolderName) {
		// Pre-order walk: a child's name is prefixed with the parent's already-renamed name, so
		// Work > A > B yields "Work", "Work_A" and "Work_A_B", in that order.
		List<CMDataFolderInfo> folderList = new LinkedList<CMDataFolderInfo>();

		for (CMDataFolderInfo folder : subFolderList) {
			folderList.add(folder);
			if (fatherFolderName != null) {
				folder.setFolderName(fatherFolderName + "_" + folder.getFolderName());
			}
			if (folder.getSubFolderList() != null) {
				folderList.addAll(createNewSubFolderList(folder.getSubFolderList(), folder.getFolderName()));
			}
		}
		return folderList;
	}

	/**
	 * Rebuilds cmFid2hmFolder. Target system folders are keyed by their own folder id, so a source
	 * id equal to one of them resolves to it; source system folders are skipped for that reason.
	 * Each source user folder is truncated, cleaned, then mapped to a target system folder with
	 * the same lowercase name, or to a synthetic FolderInfo from HMailSystemFolderMap, or to an
	 * existing target user folder of the same (or trimmed) name, or to a new top-level folder.
	 */
	private void doMigrateFolders() throws Exception {
		HashMap<String, FolderInfo> userFolderMap = new HashMap<String, FolderInfo>();
		HashMap<String, FolderInfo> hmailSysFolderMap = new HashMap<String, FolderInfo>();
		cmFid2hmFolder.clear();
		HMailFolderRpcService folderService = new HMailFolderRpcService();

		List<FolderInfo> folders = folderService.getAllFolders(apiOperator);

		for (FolderInfo folder : folders) {
			if (folder.isSystemFolder()) {
				cmFid2hmFolder.put(folder.getFolderId().longValue(), folder);
				hmailSysFolderMap.put(folder.getName().toLowerCase(), folder);
			} else {
				userFolderMap.put(folder.getName(), folder);
			}
		}

		CMGetAllFoldersRequest request = new CMGetAllFoldersRequest();
		request.setStats(true);
		request.setThreads(false);
		CMGetFoldersResponse response = new CMGetFoldersResponse();

		apiCaller.callFunc(request, response);

		List<CMDataFolderInfo> orgFolderList = response.getFolderList();
		// An empty source list leaves the map holding only the target system folders.
		if (orgFolderList == null || orgFolderList.isEmpty()) {
			LOG.warn("no folders in account={}", accountName);
			return;
		}

		List<CMDataFolderInfo> folderList = createSingleLayerCmFolderList(orgFolderList);
		for (CMDataFolderInfo info : folderList) {
			if (!info.getFlags().isSystem()) {
				// Truncation happens before the character replacement, which keeps the length, so
				// names stay at most 256 characters.
				if (info.getFolderName().length() > 256) {
					info.setFolderName(info.getFolderName().substring(0, 256));
				}
				// 搬迁前邮箱文件夹名若含有特殊符号，搬到hmail后应将其替换为"_"
				info.setFolderName(info.getFolderName().replaceAll("[,%'\"\\\\/；|<>&*]", "_"));

				// Compared in lowercase, so "Inbox" and "INBOX" both reach the target system
				// folder with that name.
				if (hmailSysFolderMap.containsKey(info.getFolderName().toLowerCase())) {
					LOG.warn("user folder name is the same with the system folder name, folder_name={},account={}",
							info.getFolderName(), accountName);
					cmFid2hmFolder.put(info.getFolderId(),
							(FolderInfo) hmailSysFolderMap.get(info.getFolderName().toLowerCase()));
				} else if (HMailSystemFolderMap.contain(info.getFolderName().toLowerCase())) { // 处理 folder_name 也是
																								// hmail的系统文件夹
					LOG.warn("user folder name is the same with the system folder name, folder_name={},account={}",
							info.getFolderName(), accountName);
					// This FolderInfo is built locally and only carries an id and a name; it is
					// used for the mapping and nothing is created on the target.
					FolderInfo sysfolderInfo = new FolderInfo();
					sysfolderInfo.setFolderId(
							HMailSystemFolderMap.getSystemFidByName(info.getFolderName().toLowerCase()));
					sysfolderInfo.setName(info.getFolderName().toLowerCase());
					cmFid2hmFolder.put(info.getFolderId(), sysfolderInfo);
				} else {
					FolderInfo folder = userFolderMap.get(info.getFolderName());
					if (folder == null) {
						// Retried with the trimmed name to match target folders whose surrounding
						// spaces were dropped.
						folder = userFolderMap.get(info.getFolderName().trim());
					}

					if (folder == null) {
						// New folders are always created at the top level (parent 0), since the
						// tree was flattened.
						Integer folderId = folderService.createFolder(apiOperator, info.getFolderName(),
								Integer.valueOf(0));
						folder = new FolderInfo();
						folder.setName(info.getFolderName());
						folder.setParent(Integer.valueOf(0));
						folder.setFolderId(folderId);
					}

					cmFid2hmFolder.put(info.getFolderId(), folder);
					if (LOG.isDebugEnabled())
						LOG.debug("cm_folder_id={},hm_folder_id={},folder_name={},account={}", info.getFolderId(),
								folder.getFolderId(), info.getFolderName(), this.accountName);
				}
			}
		}

	}

	/**
	 * Sets up the same state as doMigrate (folders, delivery history, scheduled tasks) and then
	 * migrates only the given message ids. Scheduled tasks are read here whatever SysConfig says.
	 * Logout runs in finally, even when login failed.
	 */
	public void doRemigrate(final AccountMigrateResult result, final List<String> cmIds) throws Exception {
		try {
			loginWithoutAuth();
			// firstly, migrate folders
			doMigrateFolders();
			result.setFolderCount(cmFid2hmFolder.size());
			// secondly, read delivery histories
			readMailDeliveryHistory();
			readScheduledTask();
			result.setScheduledTaskCount(cmMid2ScheduledDate.size());

			doRemigrateErrMails(result, cmIds);
		} finally {
			logout();
		}
	}

	/**
	 * Fetches the listed messages and runs a task for each one on the calling thread (null
	 * notifier, no queue). Failures go to mailErrLog and successes to errRedoSuccessLog with a
	 * count update; MigratedMailInfo is not touched.
	 */
	private void doRemigrateErrMails(final AccountMigrateResult result, final List<String> cmIds) throws Exception {
		CMGetMsgInfoRequest req = new CMGetMsgInfoRequest();
		req.setMids(cmIds.toArray(new String[0]));
		CMListMessageResponse resp = new CMListMessageResponse();
		apiCaller.callFunc(req, resp);

		// The deadline passed to each task is 30 days before the current time.
		Calendar cl = Calendar.getInstance();
		cl.add(Calendar.DAY_OF_YEAR, -30);
		Date fidMailDeadline = new Date(cl.getTimeInMillis());

		List<Map> mailList = resp.getMailList();
		if (mailList == null || mailList.isEmpty())
			return;

		for (Map mailMap : mailList) {

			String cmId = (String) mailMap.get("id");
			Date receiveDate = (Date) mailMap.get("receivedDate");
			if (receiveDate == null) {
				// A message without a received date aborts the whole run, including the ids after
				// it.
				throw new IOException("no receiveDate. account=" + accountName);
			}

			String mid = cmId;
			int pos = mid.indexOf(':');
			if (pos > 0 && pos < mid.length() - 1) {
				// scan mid only
				mid = mid.substring(pos + 1);
			}

			MailMigrateTask task = new MailMigrateTask(this, null);
			task.setMailMap(mailMap);
			task.setFidMailDeadline(fidMailDeadline);
			task.setAccountResult(result);
			task.run();

			MailMigrateResult mailResult = task.getMailResult();
			if (!mailResult.isMigrateSuccess()) {
				Throwable cause = mailResult.getFailedCause();
				if (cause == null) {
					cause = new IOException("migrate mail failed with unknown cause: cm_id=" + mailResult.getCmMid()
							+ ", account=" + accountName);
				} else if (!(cause instanceof Exception)) {
					cause = new RuntimeException(cause);
				}

				MailErrInfo errInfo = new MailErrInfo();
				errInfo.setAccount(accountName);
				errInfo.setCmId(mailResult.getCmId());
				errInfo.setCause(cause.getMessage());
				mailErrLog.info(JSON.toJSONString(errInfo));
			} else {
				result.setMailMigratedCount(result.getMailMigratedCount() + 1);
				MailMigrationSuccessInfo success = new MailMigrationSuccessInfo();
				success.setAc(accountName);
				success.setCmId(mailResult.getCmId());
				success.setHmMid(mailResult.getHmailMailId());
				errRedoSuccessLog.info(JSON.toJSONString(success));
			}
		}
	}

	/**
	 * Pages through source mail in ascending received time starting from the recorded end time.
	 * Without one (the value is negative), it reads up to one page of already migrated target
	 * messages, collects their source ids and starts from their earliest received time. Each page
	 * goes through doMigrateChunkedMails, and progress is saved after each page and again in
	 * finally. Paging stops on an empty page, a short page, the deadline, or the test limit.
	 */
	private void doMigrateAllMails(final AccountMigrateResult result) throws Exception {

		long filterReceivedTime = Long.MIN_VALUE;

		if (migratedInfo != null)
			filterReceivedTime = migratedInfo.getEndTime();
		else
			migratedInfo = new MigratedMailInfo();

		int requestLimit = 2000;
		if (isForTest())
			requestLimit = 200;

		Set<String> existedCmMidSet = null;
		if (filterReceivedTime < 0) {
			// check existed messages
			ListMigratedMessagesReqParam pm = new ListMigratedMessagesReqParam();
			pm.setLimit(requestLimit);

			HMailMigrateRpcService service = new HMailMigrateRpcService();
			List<MessageMetaInfo> metaList = service.listMessages(apiOperator, pm);
			if (LOG.isTraceEnabled())
				LOG.trace("hmail get message metas: size={}", metaList.size());

			if (metaList != null && !metaList.isEmpty()) {
				existedCmMidSet = new HashSet<String>();
				for (MessageMetaInfo meta : metaList) {
					// HMail may return immigrate_mails record
					if (meta.getOriginUniqueId() == null)
						continue;

					existedCmMidSet.add(meta.getOriginUniqueId());
					// Long.MIN_VALUE is at most 0, so the first meta sets the start and later ones
					// only lower it: received times 500, 300 and 400 give 300.
					if (filterReceivedTime <= 0) {
						filterReceivedTime = meta.getReceivedTime();
					} else if (filterReceivedTime > meta.getReceivedTime()) {
						filterReceivedTime = meta.getReceivedTime();
					}
				}
				LOG.info("existedCmMid size={}", existedCmMidSet.size());
			}
		}
		List<Map> mailList;
		int pageLimit = requestLimit;

		AtomicReference<Exception> failedCauseRef = new AtomicReference<Exception>(null);

		// The search function is used only when this system property is "true" and a start time is
		// known; otherwise the list function is used.
		boolean useSearchMail = "true".equals(System.getProperty("USE_COREMAIL_SEARCH_MAIL_FUNC", "false"));

		try {
			do {
				// Checked before every page; the RuntimeException still passes through the finally
				// block, which saves progress.
				if (endExecuteTime != null && endExecuteTime < System.currentTimeMillis())
					throw new RuntimeException(
							"account migrate terminate. end_execute_time=[" + new Date(endExecuteTime) + "], current_time=["
									+ new Date() + "]");
				mailList = null;

				if (useSearchMail && filterReceivedTime != Long.MIN_VALUE) {
					CMSearchMessageRequest request = new CMSearchMessageRequest();
					request.setOrder("receivedDate");
					request.setDesc(false);
					// The start bound is inclusive, so mails at exactly the last received time are
					// fetched again; doMigrateChunkedMails skips those recorded in migratedInfo.
					CMDataDateCondition cond = new CMDataDateCondition("receivedDate", ">=", filterReceivedTime);
					request.setCondition(Collections.singletonList(cond));
					request.setLimit(requestLimit);
					request.setWindowSize(requestLimit);

					CMSearchMessageResponse response = new CMSearchMessageResponse();
					apiCaller.callFunc(request, response);
					mailList = response.getMailList();
				} else {
					CMListMessageRequest request = new CMListMessageRequest();
					request.setOrder("receivedDate");
					request.setDesc(false);
					if (filterReceivedTime != Long.MIN_VALUE)
						request.setFilterReceivedStartDate(new Date(filterReceivedTime));
					request.setLimit(requestLimit);

					CMListMessageResponse response = new CMListMessageResponse();
					apiCaller.callFunc(request, response);
					mailList = response.getMailList();
				}

				if (mailList == null || mailList.isEmpty())
					return;

				long lastReceivedTime = doMigrateChunkedMails(mailList, migratedInfo, existedCmMidSet,
						filterReceivedTime, failedCauseRef, result);
				// Saved only once an end time exists, so a page where nothing finished leaves the
				// stored record alone.
				if (migratedInfo.getEndTime() > 0) {
					migratedInfo.setUid(cmAccountName);
					MigratedMailLog.updateMigratedMailInfo(migratedInfo);
				}
				// pageLimit keeps the size this page was asked for. If the page did not move the
				// start time, for instance because all 2000 mails share one received time, the
				// next request doubles to 4000 so it can get past that run instead of fetching the
				// same page again.
				pageLimit = requestLimit;
				if (filterReceivedTime == lastReceivedTime)
					requestLimit *= 2;
				filterReceivedTime = lastReceivedTime;
			} while (mailList.size() >= pageLimit && !(isForTest() && result.getMailMigratedCount() >= migrateMailLimit));
		} finally {
			if (migratedInfo.getEndTime() > 0) {
				migratedInfo.setUid(cmAccountName);
				MigratedMailLog.updateMigratedMailInfo(migratedInfo);
			}
		}

	}

	/**
	 * FIFO of tasks in the order they were queued; only doMigrateChunkedMails adds to it and only
	 * waitForMailTaskFinish removes, both on the migrating thread.
	 */
	private final ArrayDeque<MailMigrateTask> mailMigrateQueue = new ArrayDeque<MailMigrateTask>(10);
	/**
	 * Each asynchronous task gets this monitor; waits on it time out after 2 seconds, so a missed
	 * notification only delays the loop.
	 */
	private final Object mailMigrateFinishedNotifier = new Object();
	/**
	 * Counts failed mails across all chunks of this worker; at 100, chunk processing stops and the
	 * first recorded cause is thrown.
	 */
	private int mailFailedCount = 0;
	private static final int MAIL_FAILED_LIMIT = 100;

	// return receivedTime of the last mail
	private long doMigrateChunkedMails(List<Map> mailList, MigratedMailInfo existedMailInfo, Set<String> existedCmMidSet, long filterReceivedTime,
			final AtomicReference<Exception> failedCauseRef, final AccountMigrateResult result) throws Exception, DaoException {
		Calendar cl = Calendar.getInstance();
		cl.add(Calendar.DAY_OF_YEAR, -30);
		Date fidMailDeadline = new Date(cl.getTimeInMillis());

		long lastReceivedTime = filterReceivedTime;

		int count = mailList.size();

		for (Map mailMap : mailList) {
			// count holds the number of mails after the current one; 0 marks the last mail of the
			// page, which is always run inline.
			count--;
			String cmId = (String) mailMap.get("id");
			Date receiveDate = (Date) mailMap.get("receivedDate");
			if (receiveDate == null) {
				throw new IOException("no receiveDate. account=" + this.accountName);
			}

			String mid = cmId;
			int pos = mid.indexOf(':');
			// Keeps the part after the first ':' only when that colon is neither the first nor the
			// last character: "1:abc" becomes "abc", while ":abc" and "abc:" stay as they are.
			if (pos > 0 && pos < mid.length() - 1) {
				// scan mid only
				mid = mid.substring(pos + 1);
			}

			// existedMailInfo only holds ids at its current end time (it is cleared whenever the
			// time advances), so the check is needed only until the time moves or for mails at
			// exactly that time.
			if (lastReceivedTime == filterReceivedTime || receiveDate.getTime() == lastReceivedTime) {
				if (existedMailInfo.contains(mid)) {
					continue;
				}
			}

			if (existedCmMidSet != null && !existedCmMidSet.isEmpty()) {
				// Removing on a match means each target record skips one source mail and the set
				// shrinks as paging proceeds.
				if (existedCmMidSet.remove(mid))
					continue;
			}

			if (isForTest() && result.getMailMigratedCount() >= migrateMailLimit)
				break;

			// newly added, to be migrated
			MailMigrateTask task = new MailMigrateTask(this, mailMigrateFinishedNotifier);
			task.setMailMap(mailMap);
			task.setFidMailDeadline(fidMailDeadline);
			task.setAccountResult(result);

			Random rand = new Random();
			virtualTime += rand.nextInt(50);
			task.setVirtualTime(virtualTime);
			mailMigrateQueue.add(task);
			if (mailMigrateExecService != null) {
				// When the queue reaches the pool size, wait until at least two queued tasks have
				// been drained before submitting more.
				if (mailMigrateQueue.size() >= SysConfig.getMailPoolSize())
					lastReceivedTime = waitForMailTaskFinish(existedMailInfo, result, lastReceivedTime, failedCauseRef, 2);
				// A submitted task stays in the queue until waitForMailTaskFinish polls it, which
				// is how its result is collected.
				if (count > 0 && mailMigrateQueue.size() < SysConfig.getMailPoolSize()) {
					try {
						mailMigrateExecService.submit(task);
						if (mailFailedCount >= MAIL_FAILED_LIMIT)
							break;
						continue;
					} catch (RejectedExecutionException re) {
						LOG.warn("submit failed", re);
					}
				}
			}
			// asyn submit failed, just use current thread
			LOG.warn("mail work queue submit failed, use current thread to run task");
			task.run();
			lastReceivedTime = waitForMailTaskFinish(existedMailInfo, result, lastReceivedTime, failedCauseRef, 1);
			if (mailFailedCount >= MAIL_FAILED_LIMIT)
				break;
		}
		// -1 drains the whole queue, so no task of this page outlives the call.
		lastReceivedTime = waitForMailTaskFinish(existedMailInfo, result, lastReceivedTime, failedCauseRef, -1);
		if (mailFailedCount >= MAIL_FAILED_LIMIT){
			LOG.warn("faild count bigger than limit, throw exception, count={}", mailFailedCount);
			// Every counted failure also offers its cause to failedCauseRef, so this throws the
			// first failure seen.
			throw failedCauseRef.get();
		}
		return lastReceivedTime;
	}

	// return receivedTime of the last finished mail;
	// a negative leastFinishedCount waits for all queued tasks
	private long waitForMailTaskFinish(MigratedMailInfo existedMailInfo, AccountMigrateResult result,
			long lastReceivedTime, AtomicReference<Exception> failedCauseRef, int leastFinishedCount)
			throws InterruptedException {

		if (leastFinishedCount < 0)
			leastFinishedCount = Integer.MAX_VALUE;

		int finishedCount = 0;

		while (!mailMigrateQueue.isEmpty()) {
			MailMigrateTask firstTask = mailMigrateQueue.peek();
			if (firstTask.isFinished()) {
				mailMigrateQueue.poll();
				finishedCount++;
				/*
				 * mail finished,no matter success or failure, we should update last mail
				 * received time and mid
				 */

				MailMigrateResult mailResult = firstTask.getMailResult();
				// Failed mails are logged as JSON, counted, and their cause kept if none is stored
				// yet; a non-Exception Throwable is wrapped so it fits the reference.
				if (!mailResult.isMigrateSuccess()) {
					Throwable cause = mailResult.getFailedCause();
					if (cause == null) {
						cause = new IOException("migrate mail failed with unknown cause: cm_id="
								+ mailResult.getCmMid() + ", account=" + this.accountName);
					} else if (!(cause instanceof Exception)) {
						cause = new RuntimeException(cause);
					}

					MailErrInfo errInfo = new MailErrInfo();
					errInfo.setAccount(this.accountName);
					errInfo.setCmId(mailResult.getCmId());
					errInfo.setCause(cause.getMessage());
					mailErrLog.info(JSON.toJSONString(errInfo));

					mailFailedCount++;
					failedCauseRef.compareAndSet(null, (Exception) cause);
				} else {
					result.setMailMigratedCount(result.getMailMigratedCount() + 1);

					if (LOG.isTraceEnabled())
						LOG.trace("migrate mail success: mail_id={}, cm_mid={}", mailResult.getHmailMailId(),
								mailResult.getCmMid());
					if (resultLog.isTraceEnabled()) {
						resultLog.trace("ac={},migratemail success, mail_id={}, cm_mid={}", this.accountName,
								mailResult.getHmailMailId(), mailResult.getCmMid());
					}
				}

				// Scheduled-task mails are recorded separately and never move the resume time. For
				// other mails, with a current time of 100 a mail arriving at 100 is just added to
				// the id set, while one arriving at 120 clears the set, sets the end time to 120
				// and is then added.
				if (mailResult.isScheduleTask()) {
					existedMailInfo.addScheduleMid(mailResult.getCmMid());
				} else {
					if (lastReceivedTime < mailResult.getMailArrivalTime()) {
						lastReceivedTime = mailResult.getMailArrivalTime();
						existedMailInfo.clearMids();
						existedMailInfo.setEndTime(lastReceivedTime);
						result.setLastReceivedMailTime(lastReceivedTime);
					}
					existedMailInfo.addMid(mailResult.getCmMid());
				}

				// The bound is migrateMailLimit, or 100 when that is negative; a hit only plants a
				// cause and does not raise mailFailedCount.
				if (isForTest() && migrateMailRandomFail) {
					int seed = this.migrateMailLimit < 0 ? 100 : migrateMailLimit;
					if (RANDOM.nextInt(seed) == 1) {
						Exception cause = new RuntimeException("force migrate mail to fail.");
						failedCauseRef.compareAndSet(null, cause);
					}
				}
			} else if (finishedCount >= leastFinishedCount) {
				break; // finished enough, return immediately
			} else {
				// The state is checked again under the monitor before waiting, and the 2-second
				// timeout covers a notification sent before the wait began.
				synchronized (mailMigrateFinishedNotifier) {
					if (!firstTask.isFinished()) {
						mailMigrateFinishedNotifier.wait(2000);
						LOG.trace("waiting task finish, maimap={}", firstTask.getMailMap());
					}
				}
			}
		}
		return lastReceivedTime;
	}

	private static final Random RANDOM = new Random();

	/**
	 * Creates or updates one target POP agent per source account, one RPC each. Passwords and UIDL
	 * lists are looked up by lowercased user name, while existing target agents are matched by the
	 * exact email. A missing password throws IOException and abandons the accounts after it. An
	 * unmapped folder falls back to the mapping for folder 1, and the port defaults to 110.
	 */
	private void doMigrateAgentAccount(AccountMigrateResult result) throws Exception {
		CMGetPOPAccountsRequest request = new CMGetPOPAccountsRequest();
		request.setStats(true);
		CMGetPOPAccountsResponse response = new CMGetPOPAccountsResponse();

		apiCaller.callFunc(request, response);

		List<CMDataPOPAccountInfo> agentList = response.getAccountList();
		if (agentList == null || agentList.isEmpty())
			return;

		CMPopAccountExReader popExReader = new CMPopAccountExReader();
		Map<String, String> encodedPwdMap = popExReader.readPopPasswords(cmAccountName);

		Map<String, List<String>> uidlMap = popExReader.readPopUidls(cmAccountName);
		if (LOG.isTraceEnabled())
			LOG.trace("pop ac uidlmap={}", JSON.toJSONString(uidlMap));

		HMailAgentRpcService agentRpcService = new HMailAgentRpcService();
		List<AgentAccountInfo> existedAccounts = agentRpcService.getPopAccounts(apiOperator);
		Map<String, AgentAccountInfo> existedAccountsMap = new HashMap<String, AgentAccountInfo>();
		for (AgentAccountInfo ac : existedAccounts) {
			existedAccountsMap.put(ac.getAgentEmail(), ac);
		}

		int updateCount = 0;
		int createCount = 0;

		for (CMDataPOPAccountInfo agent : agentList) {
			if (agent == null) {
				continue;
			}

			FolderInfo folder = cmFid2hmFolder.get(agent.getFolderId());
			if (folder == null)
				folder = cmFid2hmFolder.get(1L);

			int pop3Port = agent.getPort() == null ? 110 : agent.getPort();
			String encodedPwd = encodedPwdMap == null ? null : encodedPwdMap.get(agent.getUserName().toLowerCase());
			if (encodedPwd == null) {
				throw new IOException("agent account encodedPwd is null. account=" + accountName);
			}
			String pwd = encodedPwd;
			if (agent.getName() == null || agent.getName().isEmpty()) {
				String userName = agent.getUserName();
				int pos = userName.indexOf('@');
				if (pos <= 0) {
					agent.setName(userName);
				} else {
					agent.setName(userName.substring(0, pos));
				}
			}
			boolean update = false;
			AgentAccountInfo agentAccountInfo = null;

			if (existedAccountsMap.containsKey(agent.getUserName())) {
				agentAccountInfo = existedAccountsMap.get(agent.getUserName());
				update = true;
			} else {
				agentAccountInfo = new AgentAccountInfo();
			}

			agentAccountInfo.setAgentEmail(agent.getUserName());
			agentAccountInfo.setFolderId(folder.getFolderId());
			agentAccountInfo.setPassword(pwd);
			agentAccountInfo.setPort(pop3Port);
			agentAccountInfo.setServer(agent.getServer());
			agentAccountInfo.setName(agent.getName());
			agentAccountInfo.setAuthenticated(Boolean.TRUE.equals(agent.getAuthenticated()));
			agentAccountInfo.setIgnoreAntispam(Boolean.TRUE.equals(agent.getIgnoreAntispam()));

			// Sync is always on; leave-on-server defaults to true unless the source says false,
			// and the other flags default to false.
			agentAccountInfo.setAutoSync(true);
			agentAccountInfo.setLeaveOnServer(!Boolean.FALSE.equals(agent.getLeaveOnServer()));
			agentAccountInfo.setUseSsl(Boolean.TRUE.equals(agent.getUseSSL()));
			agentAccountInfo.setDelegatedSend(Boolean.TRUE.equals(agent.getDelegatedSend()));
			List<String> uidl = uidlMap == null ? null : uidlMap.get(agent.getUserName().toLowerCase());
			if (uidl != null && !uidl.isEmpty())
				agentAccountInfo.setOriginUidl(uidl);
			else
				LOG.info("uidl is empty: agent_email={}, account={}", agent.getUserName(), this.accountName);

			if (update) {
				agentRpcService.updatePopAccounts(apiOperator, Arrays.asList(agentAccountInfo));
				updateCount++;
			} else {
				agentRpcService.createAgentAccounts(apiOperator, Arrays.asList(agentAccountInfo));
				createCount++;
			}
		}

		resultLog.info("ac={}, migrate agent, cmCount={}, updateCount={}, createCount={}", this.accountName,
				agentList.size(), updateCount, createCount);

	}

	/**
	 * Sends one source delivery record to the target. The delivery uid is the transaction id
	 * followed by Md5Utils.md5HighOrder of the recipient, the same key readMailDeliveryHistory
	 * compares against (there cut to 64 characters). Without hmMid the mail unique id is left
	 * unset.
	 */
	private void addCmDeliveryStatusToHmail(CMDataDeliveryHistory history, String hmMid) throws Exception {
		HMailMigrateRpcService migrateRpcService = new HMailMigrateRpcService();
		MigrateDeliveryHistoryReqParam pm = new MigrateDeliveryHistoryReqParam();

		if (hmMid != null) {
			pm.setMailUniqueId(hmMid);
		}

		pm.setCount(history.getCnt());
		pm.setDeliveryUid(history.getTid() + Md5Utils.md5HighOrder(history.getTo()));
		pm.setDeliveryMailType((short) history.getMsgType());

		pm.setRcpt(history.getTo());
		pm.setSender(this.accountName);
		pm.setDeliveryResult(convertCMDelivertyResultToHmail((short) history.getResult()));
		pm.setSubject(history.getSubj());

		pm.setModifyTime(history.getModtime().getTime());

		migrateRpcService.addDeliveryHistory(apiOperator, pm);
	}

	/**
	 * Below 200 adds 100 (5 becomes 105), 500 to 599 subtracts 400 (550 becomes 150), and anything
	 * else is returned unchanged (250 and 404 stay as they are).
	 */
	public short convertCMDelivertyResultToHmail(short cmResult) {
		if (cmResult < 200) {
			return (short) (100 + cmResult);
		} else if (cmResult >= 500 && cmResult < 600) {
			return (short) (cmResult - 400);
		} else {
			return cmResult;
		}

	}

	/**
	 * Synchronized on this worker, so concurrent callers take turns with each other and with
	 * migrateScheduledTask. The target id is stored on the pair before the RPC, so
	 * doMigrateRemainingDeliveryHistories skips the pair even if that RPC then fails; failures are
	 * only logged, one pair at a time.
	 */
	synchronized void migrateDeliveryHistory(List<Pair<CMDataDeliveryHistory, String>> pairList, String hmMid) {
		for (Pair<CMDataDeliveryHistory, String> pair : pairList) {
			try {
				CMDataDeliveryHistory history = pair.getFirst();
				pair.setSecond(hmMid);
				addCmDeliveryStatusToHmail(history, pair.getSecond());
			} catch (Throwable th) {
				LOG.warn("add delivery status failed: account={}, cause={}", this.accountName, th.toString());
			}
		}
	}

	/**
	 * Sends the histories whose pair still has no target mail id (never handled by
	 * migrateDeliveryHistory, or without a message id), so they are recorded without a mail link.
	 * Each failure is logged and the loop carries on.
	 */
	private void doMigrateRemainingDeliveryHistories() {
		if (historyList.isEmpty())
			return;
		if (LOG.isTraceEnabled())
			LOG.trace("cm delivery history={}", historyList);
		for (Pair<CMDataDeliveryHistory, String> pair : historyList) {
			try {
				CMDataDeliveryHistory history = pair.getFirst();
				if (pair.getSecond() != null) {
					continue;
				}
				addCmDeliveryStatusToHmail(history, pair.getSecond());

			} catch (Throwable th) {
				LOG.warn("add delivery status failed: account={}, cause={}", this.accountName, th.toString());
			}
		}
	}

	/**
	 * Reads the delivery history with a single request from offset 0 and rebuilds historyList and
	 * cmMid2History from it. Entries older than the deadline, and entries whose uid the target
	 * already has, are left out; the rest are indexed by message id with the "prefix:" part
	 * removed.
	 */
	private void readMailDeliveryHistory() throws Exception {
		int limitDays = 15;
		CMListDeliveryHistoryRequest request = new CMListDeliveryHistoryRequest();
		request.setStart(0);
		CMListDeliveryHistoryResponse response = new CMListDeliveryHistoryResponse();

		apiCaller.callFunc(request, response);

		cmMid2History.clear();
		this.historyList.clear();

		List<CMDataDeliveryHistory> historyList = response.getHistoryList();

		if (historyList == null || historyList.isEmpty())
			return;

		// read existing delivery status
		HashSet<String> deliveryUidSet;
		// If the existing records cannot be read, an empty set is used and no entry is skipped as
		// already present.
		try {
			List<MailDeliveryHistoryRecord> historyRecords = userRpcService.listDeliveryHistory(apiOperator);
			if (historyRecords == null || historyRecords.isEmpty()) {
				deliveryUidSet = new HashSet<String>();
			} else {
				// Sized for all records at load factor 1.0 so the set does not rehash while it is
				// filled.
				deliveryUidSet = new HashSet<String>(historyRecords.size() + 1, 1.0f);
				for (MailDeliveryHistoryRecord status : historyRecords) {
					deliveryUidSet.add(status.getTransId());
				}
			}
		} catch (Exception e) {
			deliveryUidSet = new HashSet<String>();
		}

		// Only the hour and minute are zeroed (seconds and milliseconds stay), then 15 days are
		// subtracted, so the deadline falls just after midnight 15 days before today.
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.HOUR_OF_DAY, 0);
		cl.set(Calendar.MINUTE, 0);
		cl.add(Calendar.DAY_OF_YEAR, 0 - limitDays);
		Date deadline = new Date(cl.getTimeInMillis());

		for (CMDataDeliveryHistory history : historyList) {
			// too old, ignore
			if (history.getModtime().before(deadline)) {
				continue;
			}
			if (!deliveryUidSet.isEmpty()) {
				// Cut to 64 characters before the lookup so it matches the stored transaction ids;
				// a match is removed, so a second entry with the same uid is kept.
				String duid = history.getTid() + Md5Utils.md5HighOrder(history.getTo());
				duid = StringUtils.left(duid, 64);
				if (deliveryUidSet.remove(duid)) {
					// skip
					continue;
				}
			}

			Pair<CMDataDeliveryHistory, String> pair = new Pair<CMDataDeliveryHistory, String>(history, null);
			this.historyList.add(pair);
			String mid = history.getMsgid();

			// Entries without a message id stay in historyList but cannot be linked to a mail, and
			// they do not count toward earliestDeliveryHistoryTime.
			if (mid != null) {
				int pos = mid.indexOf(':');

				if (pos > 0 && pos < mid.length() - 1) {
					// scan mid only
					mid = mid.substring(pos + 1);
				}

				List<Pair<CMDataDeliveryHistory, String>> pairs = cmMid2History.get(mid);
				if (pairs == null) {
					pairs = new ArrayList<Pair<CMDataDeliveryHistory, String>>();
					cmMid2History.put(mid, pairs);
				}
				pairs.add(pair);

				if (earliestDeliveryHistoryTime > history.getModtime().getTime())
					earliestDeliveryHistoryTime = history.getModtime().getTime();
			}

		}
	}

	/**
	 * Order matters: the deadline is checked before login; folders come first because rules,
	 * agents and mail tasks resolve folders through cmFid2hmFolder; contacts and attributes run
	 * only in full (not delta) mode and their failures are logged, not thrown; agent failures do
	 * propagate. Delivery history and scheduled tasks are read before the mails, and the remaining
	 * histories are sent afterwards. Logout runs in finally, so the count check after it runs only
	 * on normal completion.
	 */
	@Override
	protected void doMigrate(final AccountMigrateResult result) throws Exception {

		try {

			if (endExecuteTime != null && endExecuteTime < System.currentTimeMillis()) {
				throw new RuntimeException("account migrate terminate before do. end_execute_time=["
						+ new Date(endExecuteTime) + "], current_time=[" + new Date() + "]");
			}

			loginWithoutAuth();
			// firstly, migrate folders

			doMigrateFolders();

			result.setFolderCount(cmFid2hmFolder.size());

			// migrate user attrs,contacts
			if (!SysConfig.isMigrateDeltaMail()) {
				try {
					doMigrateUserContacts();
				} catch (Exception ex) {
					resultLog.info("ac={} migrate user contacts failed. ", this.accountName);
					LOG.info("migrate contacts fail, ac={}", this.accountName, ex);
				}
				try {
					// 移动到mail之前处理
					doMigrateUserAttrsAndOptions();
				} catch (Exception ex) {
					resultLog.info("ac={} migrate user attrs failed. ", this.accountName);
					LOG.info("migrate user attrs fail, ac={}", this.accountName, ex);
				}
			}

			if (SysConfig.isPopagentEnabled()) {
				doMigrateAgentAccount(result);
			}

			if (isForTest() && isSkipMails()) {
				// for testing purpose
				return;
			}

			// secondly, read delivery histories
			readMailDeliveryHistory();

			if (SysConfig.isScheduleTaskEnabled())
				readScheduledTask();
			// Set even when reading is turned off; the map is then empty on a fresh worker, so the
			// closing comparison expects no scheduled tasks.
			result.setScheduledTaskCount(cmMid2ScheduledDate.size());

			// finally, migrate mails
			doMigrateAllMails(result);

			if (SysConfig.isDeliveryHistoryEnabled())
				doMigrateRemainingDeliveryHistories();
		} finally {
			logout();
		}

		if (result.getScheduledTaskCount() != result.getMigratedScheduledTaskCount()) {
			LOG.warn(
					"scheduled task count != migrated count, need check: scheduled_count={}, migrated_count={}, account={}",
					result.getScheduledTaskCount(), result.getMigratedScheduledTaskCount(), accountName);
		}

	}

	/**
	 * Keyed by the message id with the "prefix:" part removed; filled by readScheduledTask before
	 * any mail task is created.
	 */
	final Map<String, Date> cmMid2ScheduledDate = new HashMap<String, Date>();

	/**
	 * Rebuilds cmMid2ScheduledDate from CmScheduledMailUtil, skipping entries with a null key or
	 * date. After the prefix is removed, a later entry with the same id replaces the earlier one.
	 */
	private void readScheduledTask() throws Exception {

		cmMid2ScheduledDate.clear();

		Map<String, Date> mailMap = CmScheduledMailUtil.getInstance().getAllScheduled(this.cmAccountName);
		if (mailMap.isEmpty())
			return;
		for (Map.Entry<String, Date> entry : mailMap.entrySet()) {
			Date scheduledDate = entry.getValue();
			if (scheduledDate == null)
				continue;
			String mid = entry.getKey();
			if (mid == null)
				continue;
			int pos = mid.indexOf(':');
			if (pos > 0 && pos < mid.length() - 1) {
				// scan mid only
				mid = mid.substring(pos + 1);
			}

			cmMid2ScheduledDate.put(mid, scheduledDate);
		}

		LOG.info("coremail scheduled task: count={}, account={}", cmMid2ScheduledDate.size(), accountName);
	}

	/**
	 * Restores the draft through the source API and reads its showOneRcpt flag; any Throwable,
	 * including a missing compose info map, gives false and is logged at debug level.
	 */
	@SuppressWarnings("unchecked")
	private boolean tryReadCmDraftShowOneRcptFlag(String id) {
		if (id == null)
			return false;
		try {
			CMSimpleRestoreDraftRequest request = new CMSimpleRestoreDraftRequest();
			request.setId(id);
			CMSimpleRestoreDraftResponse response = new CMSimpleRestoreDraftResponse();
			apiCaller.callFunc(request, response);

			Map<String, Object> composeInfo = response.getComposeInfo();
			Boolean showOneRcpt = (Boolean) composeInfo.get("showOneRcpt");

			return Boolean.TRUE.equals(showOneRcpt);
		} catch (Throwable th) {
			LOG.debug("tryReadCmDraftShowOneRcptFlag failed. cm_mid=" + id + ", account=" + this.accountName, th);
			return false;
		}
	}

	/**
	 * A null date or target id returns without counting. A date already in the past is counted as
	 * migrated without being sent, which keeps the count comparison in doMigrate balanced. An RPC
	 * failure is logged and rethrown without counting.
	 */
	synchronized void migrateScheduledTask(String cmId, String cmMid, String hmMid, Date scheduledDate,
			AccountMigrateResult result) throws Exception {
		if (scheduledDate == null || hmMid == null) {
			return;
		}

		if (scheduledDate.getTime() < System.currentTimeMillis()) {
			// expired, ignore
			LOG.warn("ignore expired scheduled task: cm_mid={}, hm_mid={}, date={}, account={}", cmMid, hmMid,
					scheduledDate, accountName);
			result.incMigratedScheduledTaskCount();
			return;
		}

		try {
			MigrateSchedTaskReqParam pm = new MigrateSchedTaskReqParam();
			pm.setMailUniqueId(hmMid);
			if (tryReadCmDraftShowOneRcptFlag(cmId)) {
				pm.setShowOneRcpt(true);
			}
			pm.setScheduledTime(scheduledDate.getTime());
			HMailMigrateRpcService migrateRpcService = new HMailMigrateRpcService();
			migrateRpcService.addScheduledTask(apiOperator, pm);
		} catch (Exception ex) {
			LOG.error("add scheduled task failed: cm_mid={}, hm_mid={}, date={}, account={}", cmMid, hmMid, scheduledDate,
					accountName);
			throw ex;
		}
		LOG.info("add scheduled task success: cm_mid={}, hm_mid={}, date={}, account={}", cmMid, hmMid, scheduledDate,
				accountName);
		result.incMigratedScheduledTaskCount();

	}

	/**
	 * Sends one GET over a raw HttpCore connection with a 3-second connect timeout and a 15-second
	 * read timeout. It succeeds only when the status is 200 and the body, with control and
	 * whitespace characters stripped, equals "true" ignoring case; anything else throws
	 * IOException. The socket is closed in finally and errors from closing are ignored.
	 */
	public static void unlockCoremailAccount(String accountName) throws Exception {
		if (accountName == null || accountName.trim().isEmpty())
			throw new NullPointerException("domain name is null or empty");
		Socket socket = new Socket();

		try {
			HttpParams params = new SyncBasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			ImmutableHttpProcessor processor = new ImmutableHttpProcessor(new HttpRequestInterceptor[] {
					// Use builtin interceptors:
					new RequestContent(), new RequestTargetHost(), new RequestConnControl() });
			HttpRequestExecutor httpexecutor = new HttpRequestExecutor();

			// The account name is trimmed and URL-encoded as the uid query parameter.
			URI httpUri = new URI(
					"http://unlock.example/ym/tmp/unlockuser.jsp?password=PLACEHOLDER_PASSWORD&uid=" + URLEncoder.encode(accountName.trim(), "UTF-8"));
			HttpHost host = new HttpHost(httpUri.getHost(), httpUri.getPort());

			HttpContext context = new BasicHttpContext(null);
			context.setAttribute("http.target_host", host);

			DefaultHttpClientConnection httpConn = new DefaultHttpClientConnection();
			HttpConnectionParams.setSoTimeout(params, 15000);
			socket.setSoTimeout(15000);
			// A URI without an explicit port gives -1, which is replaced by 80.
			int port = host.getPort() == -1 ? 80 : host.getPort();
			socket.connect(new InetSocketAddress(host.getHostName(), port), 3000);
			httpConn.bind(socket, params);
			context.setAttribute("http.connection", httpConn);
			BasicHttpRequest request = new BasicHttpRequest("GET", httpUri.toString());
			request.setParams(params);
			// preProcess runs the three interceptors to add the body, host and connection headers
			// before sending; postProcess then runs on the response.
			httpexecutor.preProcess(request, processor, context);

			HttpResponse response = httpexecutor.execute(request, httpConn, context);
			response.setParams(params);
			httpexecutor.postProcess(response, processor, context);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				throw new IOException("Http response code=" + statusCode);
			}
			String result = EntityUtils.toString(response.getEntity());

			if (!StringUtils.stripControlAndWhiteSpaceChars(result).equalsIgnoreCase("true")) {
				throw new IOException("HTTP unlockuser response: " + result + " uid=" + accountName);
			}
		} finally {
			try {
				socket.close();
			} catch (Throwable th) {
				// ignore
			}
		}
	}

}
