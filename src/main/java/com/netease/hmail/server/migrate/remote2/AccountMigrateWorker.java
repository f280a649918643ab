/*
 * Migrates one mail account from a source system reached through CM request/response classes into
 * an hmail account reached through RPC services. doMigrate runs the steps in a fixed order: it
 * refuses to start past the configured end time, gets the hmail operator through loginWithoutAuth,
 * maps folders named in the account's index lines onto hmail folders, and then turns every index
 * line into a MailMigrateTask. Those tasks run on an optional executor and are collected in
 * submission order through a FIFO queue and a monitor object that each task receives. The first
 * mail failure is kept and rethrown only after every task has been collected, and doMigrate logs
 * rather than propagates it. A separate contact step rebuilds the hmail address book and groups
 * from the CM ones.
 */
package com.netease.hmail.server.migrate.remote2;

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
import com.netease.hmail.server.migrate.hmail.HMailPabRpcService;
import com.netease.hmail.server.migrate.hmail.HMailUserRpcService;
import com.netease.hmail.server.migrate.hmail.HmailApiOperator;
import com.netease.hmail.server.migrate.remote.MailErrInfo;
import com.netease.hmail.session.rpc.busi.folder.FolderInfo;
import com.netease.hmail.session.rpc.busi.pab.PabContactInfo;
import com.netease.hmail.session.rpc.busi.pab.PabGroupInfo;

import java.io.IOException;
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

/**
 * One instance handles a single account; doMigrateFolders clears both folder maps before filling
 * them, but the task queue and the failure count are not reset between runs.
 */
public class AccountMigrateWorker extends AbstractAccountWorker {
	/**
	 * doMigrate writes each caught failure here as well as to LOG, with the hmail address as the
	 * message.
	 */
	static final Logger ERROR_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.ERROR");

	/**
	 * Target address acName@hmDomain; loginWithoutAuth looks the hmail user up by this value, so a
	 * setter call only takes effect if it comes before doMigrate.
	 */
	private String hmailAccountName;

	/**
	 * Copied from the accountName set by the super constructor, i.e. acName@cmDomain.
	 */
	protected final String cmAccountName;
	
	protected final String currentCmDomain;
	protected final String hmailDomain;
	/**
	 * Filled by doMigrateFolders with hmail system folders, keyed by the hmail folder's own id.
	 */
	Map<Integer, FolderInfo> cmFid2hmFolder = new HashMap<Integer, FolderInfo>();
	/**
	 * Trimmed hmail folder name to hmail user folder; doMigrateFolders also adds the folders it
	 * creates, so a name repeated in the index lines resolves to the same folder instead of being
	 * created twice.
	 */
	Map<String, FolderInfo> userFolderMap = new HashMap< String, FolderInfo>();

	

	
	CMApiFuncCaller apiCaller;
	HmailApiOperator apiOperator;
	final CMServiceProvider cmProvider;

	// 最早的投递记录时间
	long earliestDeliveryHistoryTime = Long.MAX_VALUE;
	// cm邮件ID到投递记录的映射
	final Map<String, List<Pair<CMDataDeliveryHistory, String>>> cmMid2History = new ConcurrentHashMap<String, List<Pair<CMDataDeliveryHistory, String>>>();
	final List<Pair<CMDataDeliveryHistory, String>> historyList = new ArrayList<>();
	private final HMailUserRpcService userRpcService;

	/**
	 * Optional pool for mail tasks; when null every task runs on the calling thread.
	 */
	private ExecutorService mailMigrateExecService;

	/**
	 * Epoch milliseconds after which doMigrate refuses to start; null means no deadline. It is
	 * checked once before login, not while mails are migrating.
	 */
	private Long endExecuteTime = null;
	private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(AccountMigrateWorker.class);

	/**
	 * waitForMailTaskFinish uses this as the bound of the random draw for forced failures in test
	 * mode.
	 */
	private int migrateMailLimit = Integer.MAX_VALUE;
	private List<String> indexList = null;
	
	public void setMigrateMailLimit(int migrateMailLimit) {
		this.migrateMailLimit = migrateMailLimit;
	}
	

	
	/**
	 * Test mode caps the CM contact fetch at 20, logs the fetched contacts, and enables forced
	 * random mail failures when migrateMailRandomFail is also set.
	 */
	private boolean forTest = false;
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

	/**
	 * Has an effect only together with forTest; see waitForMailTaskFinish.
	 */
	private boolean migrateMailRandomFail = false;

	public boolean isMigrateMailRandomFail() {
		return migrateMailRandomFail;
	}

	public void setMigrateMailRandomFail(boolean migrateMailRandomFail) {
		this.migrateMailRandomFail = migrateMailRandomFail;
	}


	public AccountMigrateWorker(String acName, CMServiceProvider cmProvider, String cmDomain, String hmDomain, List<String> indexList) {
		super(acName + "@" + cmDomain);
		this.cmProvider = cmProvider;
		this.hmailAccountName = acName + "@" + hmDomain;
		this.currentCmDomain = cmDomain;
		this.cmAccountName = this.accountName;
		this.hmailDomain = hmDomain;
		this.userRpcService = new HMailUserRpcService();
		this.endExecuteTime = RpcMigrateConfig.getEndExecuteTime();
		this.indexList = indexList;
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

	public Long getEndExecuteTime() {
		return endExecuteTime;
	}

	public void setEndExecuteTime(Long endExecuteTime) {
		this.endExecuteTime = endExecuteTime;
	}

	/**
	 * Must run before doMigrateFolders and the mail tasks, which use the apiOperator it sets.
	 */
	protected void loginWithoutAuth() throws Exception {
		this.apiOperator = this.userRpcService.getUser(this.hmailAccountName);
	}


	public static final Set<String> userInfoAttr = new HashSet<String>();
	public static final Set<String> webmailAttr = new HashSet<String>();
	
	static {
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
		webmailAttr.add("language");
		webmailAttr.add("time_zone");
		webmailAttr.add("firstpage");
	}
	
	// def used in sieve filter
	
	private static final Map<String, Byte> AV_ACIVE_2_DB_BYTE = new HashMap<>();
	
	static {
		// clean/quarantine/delete
		AV_ACIVE_2_DB_BYTE.put("clean", (byte) 0);
		AV_ACIVE_2_DB_BYTE.put("quarantine", (byte) 1);
		AV_ACIVE_2_DB_BYTE.put("delete", (byte) 2);
	}
	
	/**
	 * Maps a rule field name from filter text to its SieveField; get returns null for a name not
	 * listed.
	 */
	public static Map<String, SieveField> str2Field = new HashMap<String, SieveField>();
	public static Map<String, Rule.Operator> str2Operator = new HashMap<>();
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
		
		// Negated and anchored forms share a base operator: "excludes" with "contains", "!=" with
		// "=", "startsWith" and "endsWith" with "match", so the map alone does not tell them
		// apart. "before" and "after" map to the inclusive LE and GE.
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
	 * Only sets the initial capacity of the task queue and the contact batch list; both grow past
	 * it, so the number of mails in flight is bounded by RpcMigrateConfig.getMailPoolSize instead.
	 */
	private static final int MAIL_MIGRATE_CONCURRENCY_LIMIT = 10;

	/**
	 * Groups are matched by name and created in hmail when missing, producing a CM group id to
	 * hmail group map; contacts are then fetched in ascending id order, all existing hmail
	 * contacts are destroyed, and each CM contact is recreated in batches with its mapped group
	 * ids.
	 */
	private void doMigrateUserContacts() throws Exception {
		
		// STEP_1: migrate groups
		final Map<String, String> cmGname2Gid = new HashMap<String, String>();
		final Map<String, PabGroupInfo> cmGid2hmGroup = new HashMap<String, PabGroupInfo>();
		
		CMGetAllGroupsRequest gRequest = new CMGetAllGroupsRequest();
		CMGetAllGroupResponse gResponse = new CMGetAllGroupResponse();
		this.apiCaller.callFunc(gRequest, gResponse);
		
		List<CMDataGroupInfo> groupList = gResponse.getGroupList();
		if (groupList != null) {
			for (CMDataGroupInfo cmGroup : groupList) {
				// 替换掉特殊字符
				cmGroup.setGroupName(cmGroup.getGroupName().replaceAll("[,%'\"\\\\/；|<>&*]", "_"));
				cmGname2Gid.put(cmGroup.getGroupName(), cmGroup.getGroupId());
			}
		}
		
		HMailPabRpcService pabRpcService = new HMailPabRpcService();
		List<PabGroupInfo> pabGroups = pabRpcService.getAllGroups(this.apiOperator);
		if (LOG.isTraceEnabled()) {
			LOG.trace("pabgroup info cm={}, hmail={}", JSON.toJSONString(groupList), JSON.toJSONString(pabGroups));
		}
		String gname = null;
		for (PabGroupInfo group : pabGroups) {
			gname = group.getName();
			// An hmail group stored with the quoted name "null" is matched as the plain name null.
			if (gname.equals("\"null\""))
				gname = "null";
			
			// Removing matched names leaves in cmGname2Gid only CM groups with no hmail
			// counterpart, which are exactly the ones created below.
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
			List<PabGroupInfo> resultList = pabRpcService.createGroups(this.apiOperator, createdGroups);
			for (PabGroupInfo pg : resultList) {
				// Created groups are mapped back to their CM id through the name the create call
				// returns.
				cmGid2hmGroup.put(cmGname2Gid.remove(pg.getName()), pg);
			}
		}
		
		// STEP_2: migrate contacts
		CMGetAllContactsRequest cRequest = new CMGetAllContactsRequest();
		cRequest.setOrder("id");
		cRequest.setDesc(false);

		// 测试用
		if (this.isForTest()) {
			cRequest.setLimit(20);
		}
		
		CMGetAllContactsResponse cResponse = new CMGetAllContactsResponse();
		this.apiCaller.callFunc(cRequest, cResponse);
		
		List<CMDataContact> contactList = cResponse.getContactList();
		
		// Returning here keeps the existing hmail contacts when the CM account has none; past this
		// point the hmail contacts are destroyed first, so an exception later in the loop leaves
		// only the batches already sent.
		if (contactList == null || contactList.isEmpty())
			return;
		if (this.isForTest()) {
			LOG.info("cm contacts ={}", JSON.toJSONString(contactList));
		}
		// 直接清空，然后重新迁移一份
		pabRpcService.destroyAllContacts(apiOperator);
		
		SimpleDateFormat bdFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		List<PabContactInfo> infoList = new ArrayList<PabContactInfo>(MAIL_MIGRATE_CONCURRENCY_LIMIT);
		int count = 0;
		// CM group ids with no hmail group in cmGid2hmGroup are dropped from the contact's
		// membership.
		for (CMDataContact contact : contactList) {
			List<String> gpList = contact.getGroupList();
			List<Integer> gpIds = new ArrayList<Integer>();
			if (gpList != null) {
				for (String gid : gpList) {
					PabGroupInfo pg = cmGid2hmGroup.get(gid);
					if (pg != null) {
						gpIds.add(pg.getId());
					}
				}
			}
			
			Map<String, Object> attrs = new HashMap<String, Object>();
			Map<String, String> cmAttrs = contact.getAttrMapping();
			attrs.put("FN", cmAttrs.get("FN"));
			attrs.put("EMAIL;PREF", cmAttrs.get("EMAIL;PREF"));
			String bdStr = cmAttrs.get("BDAY");
			if (bdStr != null)
				attrs.put("BDAY", bdFormat.parse(bdStr));
			attrs.put("ICQ", cmAttrs.get("ICQ"));
			attrs.put("URL", cmAttrs.get("URL"));
			attrs.put("ADR;HOME", cmAttrs.get("ADR;HOME"));
			attrs.put("PC;HOME", cmAttrs.get("PC;HOME"));
			// The CM key TEL;CELL;VOICE is stored under the hmail key TEL;CELL; every other
			// attribute keeps its key.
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
			// Sends full batches of 10 and the remainder after the loop, e.g. 25 contacts go out
			// as 10, 10 and 5, giving count 25.
			if (infoList.size() >= 10) {
				count += infoList.size();
				pabRpcService.createContacts(this.apiOperator, infoList);
				infoList.clear();
			}
		}
		if (!infoList.isEmpty()) {
			count += infoList.size();
			pabRpcService.createContacts(this.apiOperator, infoList);
		}
		resultLog.info("ac={}, contacts migrate, cmNum={}, hmNum={}", accountName, contactList.size(), count);
	}
	
	
	// 将多层cm文件夹展开为单层，子文件夹名称前拼接父文件夹名称
	public static List<CMDataFolderInfo> createSingleLayerCmFolderList(List<CMDataFolderInfo> orgList) {
		return createNewSubFolderList(orgList, null);
	}
	
	/**
	 * Depth-first: each folder is followed by all of its descendants before its next sibling, and
	 * each child gets its parent's already prefixed name, e.g. A containing B containing C gives
	 * A, A_B, A_B_C. Names are changed on the input objects themselves.
	 */
	private static List<CMDataFolderInfo> createNewSubFolderList(List<CMDataFolderInfo> subFolderList, String fatherFolderName) {
		final List<CMDataFolderInfo> folderList = new LinkedList<CMDataFolderInfo>();
		for (CMDataFolderInfo folder : subFolderList) {
			folderList.add(folder);
			// 拼接新名称		
			if (fatherFolderName != null)
				folder.setFolderName(fatherFolderName + "_" + folder.getFolderName());
			
			if (folder.getSubFolderList() != null) {
				folderList.addAll(createNewSubFolderList(folder.getSubFolderList(), folder.getFolderName()));
			}
		}
		return folderList;
	}

	/**
	 * Builds the hmail name map first, then makes sure a top-level hmail folder (parent 0) exists
	 * for every non-system folder named in the index lines.
	 */
	private void doMigrateFolders() throws Exception {
		cmFid2hmFolder.clear();
		userFolderMap.clear();
		HMailFolderRpcService folderService = new HMailFolderRpcService();
		List<FolderInfo> folders = folderService.getAllFolders(apiOperator);
		for (FolderInfo folder: folders) {
			LOG.info("getAllFolders: {},{}",folder.getName(), folder.isSystemFolder());
			// System folders never enter userFolderMap, so a CM folder name equal to a system
			// folder's name is still created as a user folder.
			if (folder.isSystemFolder()) {
				cmFid2hmFolder.put(folder.getFolderId(), folder);
				continue;
			}
			this.userFolderMap.put(folder.getName().trim(), folder);
		}
		
		// 从索引列表中读取原始的文件夹
		List<CMDataFolderInfo> folderList = createFolderList();
		
		for (CMDataFolderInfo info : folderList) {
			// createFolderList marks a folder as system only when its id is below 100 and its name
			// is "null" in any case.
			if ( info.getFlags().isSystem()) {
				continue;
			}
			
			// Names are cut to 256 characters before lookup and creation, so the map key and the
			// created folder use the shortened name.
			if(info.getFolderName().length() > 256) {
				info.setFolderName(info.getFolderName().substring(0, 256));
			}
			FolderInfo folder = userFolderMap.get(info.getFolderName().trim());
			LOG.debug("userFolder names:{}, info.getFolderName()={}", userFolderMap.keySet(), info.getFolderName());
			if (folder == null) {
				LOG.debug("folder {} not exists, account={}, begin to create...", info.getFolderName().trim(), accountName);
				// The new FolderInfo is filled locally from the returned id instead of being
				// fetched again.
				Integer folderId = folderService.createFolder(this.apiOperator, info.getFolderName(), 0);
			    folder = new FolderInfo();
				folder.setName(info.getFolderName());
				folder.setParent(0);
				folder.setFolderId(folderId);
			}
			this.userFolderMap.put(info.getFolderName().trim(), folder);
			
			LOG.info("cm_folder_name={},hm_folder_id={},account={}", info.getFolderName(), folder.getFolderId(), accountName);
		}
		LOG.debug("---- this.cmFid2hmFolder:{}", cmFid2hmFolder);
		LOG.debug("---- userFolderMap :{}", userFolderMap);
	}
	
	/**
	 * Each index line is split on runs of whitespace, and its third and fourth fields are taken as
	 * CM folder id and name; a line with fewer than four fields throws
	 * ArrayIndexOutOfBoundsException and a non-numeric id throws NumberFormatException. One entry
	 * is made per line, so a folder holding many mails appears many times, which doMigrateFolders
	 * absorbs through userFolderMap.
	 */
	public ArrayList<CMDataFolderInfo> createFolderList() throws UnsupportedEncodingException {
		ArrayList<CMDataFolderInfo> result = new ArrayList<CMDataFolderInfo>();
		for(String line : indexList) {
			String[] arr = line.split("\\s+");
			String folderId = arr[2];
			String folderName = arr[3];
			if(RpcMigrateConfig.isFolderEncoded()) {
				// Decoding also turns '+' into a space, e.g. "My+Box%21" becomes "My Box!".
				folderName = URLDecoder.decode(folderName, "UTF-8");
			}
			
			CMDataFolderInfo info = new CMDataFolderInfo();
			CMDataBoxFlags flags = new CMDataBoxFlags();
			info.setFlags(flags);
			info.setFolderId(Integer.parseInt(folderId));
			info.setFolderName(folderName);
			if(Integer.parseInt(folderId) < 100 && folderName.equalsIgnoreCase("null")) {
				//这一层可以处理掉系统邮箱的命名
				flags.setSystem(true);
			}
			result.add(info);
		}
		return result;
	}



	/**
	 * An empty or null index list means no mail work. A failing mail does not stop later tasks
	 * from being queued; only the first recorded failure is rethrown, after every task has been
	 * collected.
	 */
	private void doMigrateAllMails(AccountMigrateResult result) throws Exception {
		if(indexList == null || indexList.isEmpty()) {
			return;
		}
		AtomicReference<Exception> failedCauseRef = new AtomicReference<Exception>(null);
		doMigrateChunkedMails(0, failedCauseRef, result);
		if (failedCauseRef.get() != null) {
			throw failedCauseRef.get();
		}
		
		
	}

	/**
	 * Tasks in submission order; only the migrating thread adds and removes entries here, and
	 * results are always taken from the head.
	 */
	private final ArrayDeque<MailMigrateTask> mailMigrateQueue = new ArrayDeque<MailMigrateTask>(MAIL_MIGRATE_CONCURRENCY_LIMIT);
	/**
	 * Monitor that waitForMailTaskFinish sleeps on; each task is given it in its constructor.
	 */
	private final Object mailMigrateFinishedNotifier = new Object();
	private int mailFailedCount = 0;
	

	
	/**
	 * Every index line becomes one task. With pool size 4 and ten lines, tasks 1 to 4 are
	 * submitted at once; when task 5 is queued the size 5 exceeds 4, so at least one finished task
	 * is collected from the head before task 5 is submitted. At the end the whole queue is
	 * drained.
	 */
	private long doMigrateChunkedMails(long filterReceivedTime, final AtomicReference<Exception> failedCauseRef, AccountMigrateResult result)
			throws Exception, DaoException {
		long lastReceivedTime = filterReceivedTime;
		int count = indexList.size();
		for(String indexLine : indexList) {
			MailMigrateTask task = new MailMigrateTask(AccountMigrateWorker.this, mailMigrateFinishedNotifier);
			task.setIndexLine(indexLine);
			task.setAccountResult(result);
			
			mailMigrateQueue.add(task);

			if (this.mailMigrateExecService != null) {
				// Waiting here before submitting keeps the number of queued, uncollected tasks at
				// or below the pool size.
				if (mailMigrateQueue.size() > RpcMigrateConfig.getMailPoolSize()) {
					lastReceivedTime = waitForMailTaskFinish(result, lastReceivedTime, failedCauseRef, 1);
				}
				// A task is handed to the pool only while the queue, counting it, is within the pool size.
				// Without a pool, or when the pool rejects the task, it runs on this thread and is
				// collected right away.
				if ((count > 0 && mailMigrateQueue.size() <= RpcMigrateConfig.getMailPoolSize())) {
					try {
						this.mailMigrateExecService.submit(task);
						continue;
					} catch (RejectedExecutionException re) {
						LOG.warn("submit failed", re);
					}
				}
			}
			// Reached without a pool or after a rejection; the task runs inline and is collected
			// at once.
			LOG.warn("mail work queue submit failed, use current thread to run task");
			task.run();
			// The head may be an older pooled task, so this can block until that task finishes
			// even though the inline one is done.
			lastReceivedTime = waitForMailTaskFinish(result, lastReceivedTime, failedCauseRef, 1);
			
		}
		// A negative count means drain the queue completely.
		lastReceivedTime = waitForMailTaskFinish(result, lastReceivedTime, failedCauseRef, -1);
		
		return lastReceivedTime;
	}
	
	/**
	 * Collects finished tasks strictly from the head of the queue: it keeps popping while the head
	 * is finished, and once at least leastFinishedCount tasks have been popped it stops at the
	 * first unfinished head; otherwise it waits on the monitor for the head. Each collected result
	 * is logged and counted as success or failure, and the received time is returned as given.
	 */
	private long waitForMailTaskFinish(AccountMigrateResult result, long lastReceivedTime, final AtomicReference<Exception> failedCauseRef, int leastFinishedCount) throws InterruptedException {
		if (leastFinishedCount < 0)
			leastFinishedCount = Integer.MAX_VALUE;
		
		int finishedCount = 0;
		while(!mailMigrateQueue.isEmpty()) {
			MailMigrateTask firstTask = mailMigrateQueue.peek();
			// A later task that has finished stays queued behind an unfinished head.
			if (firstTask.isFinished()) {
				mailMigrateQueue.poll();
				++finishedCount;
			} else {
				if (finishedCount >= leastFinishedCount)
					break;
					
				synchronized (mailMigrateFinishedNotifier) {
					// Rechecking under the lock avoids sleeping after the task already finished;
					// the 2-second timeout rechecks anyway if no notification arrives.
					if (!firstTask.isFinished()) {
						// timeout is just a fail safe logic
						mailMigrateFinishedNotifier.wait(2 * 1000);
						LOG.trace("waiting task finish, maimap={}", firstTask.getMailMap());
					}
				}
				continue;
			}

			MailMigrateResult mailResult = firstTask.getMailResult();
			if (!mailResult.isMigrateSuccess()) {
				Throwable cause = mailResult.getFailedCause();
				
				// A failure without a cause gets an IOException naming the CM message id and
				// account, and a non-Exception Throwable is wrapped, so failedCauseRef always
				// holds an Exception.
				if (cause == null) {
					cause = new IOException("migrate mail failed with unknown cause: cm_id=" + mailResult.getCmMid()
							+ ", account=" + accountName);
				} else if (!(cause instanceof Exception)) {
					cause = new RuntimeException(cause);
				}
				
				MailErrInfo errInfo = new MailErrInfo();
				errInfo.setAccount(this.accountName);
				errInfo.setCmId(mailResult.getCmId());
				errInfo.setCause(cause.getMessage());
				mailErrLog.info(JSON.toJSONString(errInfo));
				++mailFailedCount;
				
				// compareAndSet keeps only the first failure; later ones are logged and counted
				// but not kept.
				failedCauseRef.compareAndSet(null, (Exception) cause);
				
			} else {
				result.setMailMigratedCount(result.getMailMigratedCount() + 1);
				if (LOG.isTraceEnabled()) {
					LOG.trace("migrate mail success: mail_id={}, cm_mid={}", mailResult.getHmailMailId(),
							mailResult.getCmMid());
				}
				if (resultLog.isTraceEnabled()) {
					resultLog.trace("ac={},migratemail success, mail_id={}, cm_mid={}", this.accountName,  mailResult.getHmailMailId(),
							mailResult.getCmMid());
				}
			}
			
			if (isForTest() && migrateMailRandomFail) {
				// The draw is 1 in seed, e.g. a limit of 100 forces a failure on about one
				// collected task in 100; the default Integer.MAX_VALUE makes it very unlikely, and
				// a limit of 1 never triggers because nextInt(1) is always 0.
				int seed = this.migrateMailLimit < 0 ? 100 : this.migrateMailLimit;
				if (RANDOM.nextInt(seed) == 1) {
					Exception cause = new RuntimeException("force migrate mail to fail.");
					failedCauseRef.compareAndSet(null, cause);
				}
			}
		}
		return lastReceivedTime;
	}
	

	private static final Random RANDOM = new Random();

	@Override
	protected void doMigrate(AccountMigrateResult result) throws Exception {
		// The deadline check throws inside the try, so it is caught and logged below like any
		// other failure and never reaches the caller.
		LOG.trace("doMigrate:{}", this.endExecuteTime!=null&&this.endExecuteTime < System.currentTimeMillis());
		try {
			if (this.endExecuteTime != null && this.endExecuteTime < System.currentTimeMillis()) {
				throw new RuntimeException("account migrate terminate before do. end_execute_time=[" + new Date(this.endExecuteTime) + "], current_time=[" + new Date() + "]");
			}
			
			LOG.info("hmaildomain:{}, account: {}, mail size:{}", this.hmailDomain, this.hmailAccountName,  indexList.size());
			this.loginWithoutAuth();
			doMigrateFolders();
			doMigrateAllMails(result);
		}catch(Exception e) {
			LOG.error(""+hmailAccountName, e);
			ERROR_LOG.info(""+hmailAccountName, e);
		}
		// Runs whether or not an exception occurred, reporting how many index lines were not
		// migrated, e.g. 100 lines with 97 migrated logs 3.
		if(result.getMailMigratedCount() != indexList.size()) {
			LOG.info("migrate not completed , account={}, total={}, completed={},{}", this.hmailAccountName, indexList.size(), result.getMailMigratedCount(), (indexList.size() - result.getMailMigratedCount()));
		}
		
		// Both scheduled-task counts come from result; a mismatch is only logged as a warning.
		if (result.getScheduledTaskCount() != result.getMigratedScheduledTaskCount()) {
			LOG.warn(
					"scheduled task count != migrated count, need check: scheduled_count={}, migrated_count={}, account={}",
					result.getScheduledTaskCount(), result.getMigratedScheduledTaskCount(), this.accountName);
		}
	}

}
