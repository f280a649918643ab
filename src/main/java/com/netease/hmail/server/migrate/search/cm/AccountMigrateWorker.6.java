package com.netease.hmail.server.migrate.search.cm;

import com.netease.hmail.common.filter.Rule;
import com.netease.hmail.common.filter.SieveField;
import com.netease.hmail.common.json.JSONUtils;
import com.netease.hmail.common.utils.Pair;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.FlagUpdateRegister;
import com.netease.hmail.dao.OrganizationService;
import com.netease.hmail.dao.ScheduledTaskService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.enums.AccountStatus;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.mailbox.SystemFolderHelper;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.server.migrate.AbstractAccountWorker;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.cm.CMApiFuncCaller;
import com.netease.hmail.server.migrate.cm.CMSearchScheduledMsgRequest;
import com.netease.hmail.server.migrate.cm.CMSearchScheduledMsgResponse;
import com.netease.hmail.server.migrate.cm.CMSimpleRestoreDraftRequest;
import com.netease.hmail.server.migrate.cm.CMSimpleRestoreDraftResponse;
import com.netease.hmail.server.migrate.cm.MigrateArchiveRequest;
import com.netease.hmail.server.migrate.cm.MigrateArchiveResponse;
import com.netease.hmail.server.migrate.cm.MoveAccountEndRequest;
import com.netease.hmail.server.migrate.cm.MoveAccountEndResponse;
import com.netease.hmail.server.migrate.cm.MoveAccountStartRequest;
import com.netease.hmail.server.migrate.cm.MoveAccountStartResponse;
import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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

/**
 * Migrates one account through the CM API into hmail services. Instance fields hold state for that
 * one account. The static tables and the API host and port are shared by all workers.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {

	private String hmailDomain;
	protected final String cmAccountName;
	protected final String currentCmDomain;
	private Long cmDomainID;
	/**
	 * key:
	 Long: cmfid
	 value:
	 Folder: hmail folder
	 */
	Map<Long, Folder> cmFid2hmFolder = new HashMap<Long, Folder>();
	CMApiFuncCaller apiCaller;
	/**
	 * Keyed by CM mail id. Each value pairs a delivery history with a Long.
	 */
	final Map<String, List<Pair<CMDataDeliveryHistory, Long>>> cmMid2History =
			new ConcurrentHashMap<String, List<Pair<CMDataDeliveryHistory, Long>>>();

	/**
	 * doMigrateDeliveryHistories declares a local of the same name, so this field is not used
	 * there.
	 */
	final List<Pair<CMDataDeliveryHistory, Long>> historyList = new ArrayList<Pair<CMDataDeliveryHistory, Long>>();

	private final AccountServiceImpl accountSrv;
	final MailboxServiceImpl mbSrv;
	private final OrganizationService orgSrv ;

	private static final Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);
	private static String cmapi_host;
	private static String cmapi_port;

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

	private MoveAccountStartResponse moveAccountStartResponse;

	/**
	 * Stays null until doMigrateAccountOptions sees a status. resetAccountStatus changes the
	 * account state only when it is non-null.
	 */
	private AccountStatus cmAccountStatus = null;

	private static boolean needToCheckSubsets = true;

	/**
	 * 只要在coremail能读到，就认为是应该做的item
	 * 
	 */
	private static final Set<String> userInfoAttr = new HashSet<String>();
	private static final Set<String> webmailAttr = new HashSet<String>();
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

	/**
	 * A name not listed here makes get return null. Unboxing that null into a byte throws
	 * NullPointerException.
	 */
	private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE = new HashMap<String, Byte>();

	static {
		AV_ACIVE_2_DB_BYTE.put("clean", (byte) 0);
		AV_ACIVE_2_DB_BYTE.put("quarantine", (byte) 1);
		AV_ACIVE_2_DB_BYTE.put("delete", (byte) 2);
	}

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

	/**
	 * key = cm mid
	 * value = date
	 */
	final Map<String, Date> cmMid2ScheduledDate = new HashMap<String, Date>();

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

	private static final Random RANDOM = new Random();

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

	
}
