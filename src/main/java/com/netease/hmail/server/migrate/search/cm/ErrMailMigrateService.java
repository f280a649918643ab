/*
 * Re-runs migration for mails that failed before, reading failure lines from error files. For each
 * line, execute parses a cm id and account and asks the source for the account's domain id. It
 * drops mails whose id already appears as an original uid in the target account's mail summaries,
 * or as a key in the source's deleted-mail log, and groups the rest by account. It then submits
 * one RemigrateAccountWorker per account to a fixed pool and throttles through a counter that
 * afterExecute decrements. The workers read the domain-id map, provider and mail pool that init
 * and execute fill, so init must run once before execute.
 */
package com.netease.hmail.server.migrate.search.cm;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.GetDeleteMailLogsRequest;
import com.netease.hmail.server.migrate.cm.GetDeleteMailLogsResponse;
import com.netease.hmail.server.migrate.cm.GetDomainRequest;
import com.netease.hmail.server.migrate.cm.GetDomainResponse;
import com.netease.hmail.server.migrate.remote.MailErrInfo;
import com.netease.hmail.server.migrate.utils.CmScheduledMailUtil;
import com.tebie.cmapp.ajxvr.AJServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletConfig;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockServletConfig;

/**
 * 将之前迁移错误的邮件进行重新迁移
 *
 */
public class ErrMailMigrateService {
	private static final Logger LOG = LoggerFactory.getLogger(ErrMailMigrateService.class);
	protected final static Logger successLog = LoggerFactory.getLogger("migrate.success.log");
	protected final static Logger errRedoSuccessLog = LoggerFactory.getLogger("migrate.err.redo.success.log");
	
	/**
	 * Built in init over the servlet and handed to every RemigrateAccountWorker.
	 */
	private CMServiceProvider cmProvider;
	/**
	 * Thread count of workExecService and the basis of the submission bound poolSize*2; init
	 * overwrites it from configuration.
	 */
	private int poolSize = 10;
	private ExecutorService workExecService;
	/**
	 * Created only when the configured mail pool size is positive; otherwise it stays null and
	 * workers receive null.
	 */
	private ExecutorService mailMigrateExecService;
	/**
	 * Counts account tasks that were submitted but have not finished: execute increments it after
	 * each submit and afterExecute decrements it; it is also the monitor for wait/notifyAll
	 * between them.
	 */
	private AtomicInteger submittedTaskCounter = new AtomicInteger(0); 
	
	/**
	 * Account to the cm ids still to redo, filled while reading an error file; each key becomes
	 * one worker.
	 */
	private Map<String /*account*/, List<String>> cmIdsMap = new HashMap<String, List<String>>();
	/** The source domain id of each account, which the remigrate worker's move requests name. */
	private Map<String /*account*/, Long> cmDomainIds = new HashMap<String, Long>();
	/**
	 * Set by main when the third argument is 1; every account's ids are then redone into
	 * testAccount.
	 */
	private boolean isTest = false;
	private String testAccount = null;
	private static final String MIGRATING_HMAIL_DOMAIN_SUFFIXES = ".move";

	/**
	 * Loads configuration, initializes the DAO layer and SysConfig, then builds both pools, the
	 * servlet-backed provider and the scheduled-mail util.
	 */
	public void init() throws Exception {
		Configuration conf = com.netease.hmail.server.migrate.remote.MigrateService
				.parseConfig("conf/hmail_rpc.xml");
		ServiceFactory.initialize();
		SysConfig.init(conf);
		
		// Falls back to 10 when the key is absent.
		poolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
		// The queue is unbounded, so submit never rejects; execute limits in-flight tasks with the
		// counter instead.
		workExecService = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, 
				new LinkedBlockingQueue<Runnable>()) {

			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
				// afterExecute runs whether the task ended normally or not, so the count always
				// drops; notifyAll wakes execute before its 3-second wait ends.
				submittedTaskCounter.decrementAndGet();
				synchronized (submittedTaskCounter) {
					submittedTaskCounter.notifyAll();
				}
			}
			
		};
		int mailPoolSize = SysConfig.getMailPoolSize();
		if (mailPoolSize > 0) {
			// The queue holds at most mailPoolSize tasks, so with all threads busy and the queue
			// full, the default policy rejects further submits.
			mailMigrateExecService = new ThreadPoolExecutor(mailPoolSize, mailPoolSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(mailPoolSize));        
		}
		// The mock config supplies the servlet context whose service-name attribute must be set
		// before AJServlet.init.
		ServletConfig servletConfig = new MockServletConfig();
        servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate");
        AJServlet ajServlet = new AJServlet();
        // A failed servlet init is printed to stderr and rethrown, so no provider is built on this
        // servlet.
        try{
             ajServlet.init(servletConfig);
        }catch(Exception ex)
        {
            System.err.println(ex.toString());
            throw ex;
        }

		cmProvider = new CMProviderWithServlet(ajServlet);

        CmScheduledMailUtil instance = CmScheduledMailUtil.getInstance();
        instance.init(SysConfig.getDbUrl(),
                SysConfig.getDbUser(), SysConfig.getDbPass());

	}

	/**
	 * Returns every mail summary of the account's main account id, newest first. The optional
	 * filters are null and the last argument is -1; execute scans the result for already migrated
	 * ids.
	 */
	public List<MailSummary> loadSuccessMigratedMailSummary(Account account) throws DaoException {
        List<MailSummary> allMailSummary = ServiceFactory.getMailService()
                .findMailSummaryByCondition(
                        account.getMainAccountId(),
                        null,
                        null,
                        true, // isDesc
                        null,
                        -1);

        return allMailSummary;
    }

	
	public void execute(File errFile) throws Exception {
		// Counts futures whose result was fetched, whether in the throttle loop or the final
		// sweep; it is reported in the summary log.
		int executeCount = 0;
		long startTime = System.currentTimeMillis();
		FileReader fr= null;
		// each file's run starts from empty maps
		cmIdsMap.clear();
		cmDomainIds.clear();
		try{
			fr = new FileReader(errFile);
			BufferedReader br = new BufferedReader(fr);
			String line = null;
			while((line=br.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				try {
					boolean isMigrated = false;
					//load error info
					MailErrInfo info = loadMailErrInfo(line.trim());
					//1. check migrate status
					String hmailAccountName = info.getAccount()+MIGRATING_HMAIL_DOMAIN_SUFFIXES;
					LOG.trace("hmail account: {}", hmailAccountName);
					Account account = ServiceFactory.getAccountService()
							.getAccount(hmailAccountName);
					
					Long cmDomainID = null;
					String cmAccount = null;
					// Local part before "@"; a name without "@" is used whole.
					if (info.getAccount().contains("@")) {
						cmAccount = info.getAccount().substring(0, info.getAccount().indexOf("@"));
					} else {
						cmAccount = info.getAccount();
					}
					
					GetDomainRequest getDomainReq = new GetDomainRequest();
					// Text after "@"; with no "@", indexOf returns -1 and the whole name is sent
					// as the domain.
					getDomainReq.setDomain(info.getAccount().substring(info.getAccount().indexOf("@")+1));
					GetDomainResponse getDomainResp = (GetDomainResponse)getDomainReq.execute();
					if (null == getDomainResp || !getDomainResp.isResponseOk()) {
						LOG.info("get domain failed, resp_code={}", getDomainResp==null? "null" : getDomainResp.getCode());
						throw new Exception("get domain failed.");
					}
					cmDomainID = getDomainResp.getDomainID();
					// Stored under the full source address, which is the key
					// RemigrateAccountWorker rebuilds to look it up.
					cmDomainIds.put(info.getAccount(), cmDomainID);

					List<MailSummary> summaries = loadSuccessMigratedMailSummary(account);
					for(MailSummary summ: summaries) {
						// A summary whose original uid equals the cm id means the mail already
						// arrived, so the line is dropped.
						if (null != summ.getOriginalUid() && summ.getOriginalUid().equals(info.getCmId())) {
							isMigrated = true;
							break;
						}
					}
					
					if (isMigrated) {
						continue;
					}
					
					String start = "2015-07-02";
					// Deleted-mail logs are requested up to the current time.
					String end = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
					//加载delete mail log
					GetDeleteMailLogsRequest request = new GetDeleteMailLogsRequest();
					request.setDomainId(String.valueOf(cmDomainID));
					request.setAccounts(cmAccount);
					request.setEnd(end);
					request.setStart(start);
					GetDeleteMailLogsResponse response = (GetDeleteMailLogsResponse)request.execute();
					if (null == response || !response.isResponseOk()) {
						LOG.warn("get account deleted mail logs failed, {}", info.getAccount());
						throw new Exception("get deleted mail logs failed.");
					}
					
					Map<String, String> deletedMails = response.getDeletedMails();
					// An id among the deleted-mail keys was removed at the source and needs no
					// redo; a null or empty log only logs a warning, and the id is still queued.
					if (null!= deletedMails && !deletedMails.isEmpty()) {
						if (deletedMails.keySet().contains(info.getCmId())) {
							isMigrated = true;
							continue;
						}
					} else {
						LOG.warn("no deleted info, {}", info.getAccount());
					}
					
					//2. not migrated and not deleted, collect for redo
					LOG.trace("cm err id map size={}", cmIdsMap.size());
					// Ids keep file order per account; a repeated line appends the same id again.
					if (cmIdsMap.containsKey(info.getAccount())) {
						cmIdsMap.get(info.getAccount()).add(info.getCmId());
					} else {
						List<String> cmIds = new LinkedList<String>();
						cmIds.add(info.getCmId());
						cmIdsMap.put(info.getAccount(), cmIds);
					}
					
					
				} catch (Exception e) {
					// Any failure on one line (parse, lookup or request) logs the line and moves
					// on, so the rest of the file is still handled.
					LOG.warn("get err mail info failed, {}", line.trim(), e);
				}
			} //end line
			//--------- 2. execute redo action
			if (isTest) {
				// the workers redo into the test account, so they need its domain's id
				GetDomainRequest testDomainReq = new GetDomainRequest();
				// Workers look up acname + "@" + domain, which for the test account is testAccount
				// itself; if this lookup fails, no entry is stored and the worker gets a null
				// domain id.
				testDomainReq.setDomain(testAccount.substring(testAccount.indexOf("@") + 1));
				GetDomainResponse testDomainResp = (GetDomainResponse) testDomainReq.execute();
				if (null != testDomainResp && testDomainResp.isResponseOk()) {
					cmDomainIds.put(testAccount, testDomainResp.getDomainID());
				}
			}
			LinkedList<Future<AccountMigrateResult>> taskResults = new LinkedList<Future<AccountMigrateResult>>();
			for (Map.Entry<String, List<String>> entry: cmIdsMap.entrySet()) {
				Future<AccountMigrateResult> future = null;
	    		if (isTest) {
	    			future = workExecService.submit(new RemigrateAccountWorker(testAccount, entry.getValue()));
	    		} else {
	    			future = workExecService.submit(new RemigrateAccountWorker(entry.getKey(), entry.getValue()));
	    		}
	    		taskResults.add(future);
	    		submittedTaskCounter.incrementAndGet();
	    		
	    		// Backpressure: with poolSize 10, submission blocks once 20 tasks are unfinished.
	    		// Each pass waits up to 3 seconds or until afterExecute notifies, then removes
	    		// finished futures from the list, until the count drops below the bound.
	    		while (submittedTaskCounter.get() >= poolSize*2) {
	    			synchronized (submittedTaskCounter) {
	    				submittedTaskCounter.wait(3*1000);
	    			}
	    			
	    			Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
	    			while(iterFutrue.hasNext()) {
	    				Future<AccountMigrateResult> ft = iterFutrue.next();
	    				if (!ft.isDone()) {
	    					continue;
	    				}
	    				
	    				try {
	    					// get does not block on a done future; success and ExecutionException
	    					// alike end with the future removed by finally.
	    					AccountMigrateResult result = ft.get();
	    					executeCount++;
	    					LOG.info(result.toString());
	    				} catch(ExecutionException e) {
	    					LOG.warn("execute remigrate failed.", e);
	    				} finally {
	    					iterFutrue.remove();
	    				}
	    			}
	    		}
			}
			
			// Waits until afterExecute has run for every submitted task.
			while (submittedTaskCounter.get() > 0) {
    			synchronized (submittedTaskCounter) {
    				submittedTaskCounter.wait(3*1000);
    			}
			}
			
			// Futures not yet harvested by the throttle loop; those still not done get at most 30
			// seconds each.
			Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
			while (iterFutrue.hasNext()) {
				Future<AccountMigrateResult> ft = iterFutrue.next();
				try {
					AccountMigrateResult result = null;
					if (!ft.isDone()) {
						result = ft.get(30, TimeUnit.SECONDS);
					} else {
						result = ft.get();
					}
					executeCount++;
					LOG.info(result.toString());
				} catch(ExecutionException e) {
					LOG.warn("execute account migrate failed.", e);
				} catch(TimeoutException e) {
					LOG.warn("execute account migrate timeout.", e);
				}
			}
			
		} finally {
			// Closing fr releases the file that br reads through.
			if (null != fr) {
				try{fr.close();}catch(IOException e){}
			}
			
			// Logged even when execute throws, with the count reached so far.
			LOG.info("Execute Summary: start_time=[{}], end_time=[{}], done_count={}", 
					new Object[]{new Date(startTime), new Date(), executeCount});
		}
	}
	
	// line format: comma separated key=value fields, in order cm_id, account, cause
	private MailErrInfo loadMailErrInfo(String line) {
		MailErrInfo errInfo = new MailErrInfo();
		String[] args = line.split(",");
		if (args.length < 2) {
			LOG.debug("return null, {}", line);
			return null;
		}
		
		for (int i=0; i<args.length; ++i) {
			int pos = args[i].indexOf("=");
			// A field with no "=" or starting with "=" is skipped, leaving that property unset.
			if (pos <= 0) {
				LOG.warn("error mail err info, {}", args[i]);
				continue;
			}
			
			if (i == 0) {
				//cm_id
				errInfo.setCmId(args[i].substring(pos+1));
			} else if (i == 1) {
				//account
				errInfo.setAccount(args[i].substring(pos+1));
			} else if (i == 2){
				//cause
				errInfo.setCause(args[i].substring(pos+1));
			}
		}
		
		LOG.info("{}", JSON.toJSONString(errInfo));
		return errInfo;
	}
	
	/**
	 * An inner class, so it reads the enclosing instance's cmProvider, cmDomainIds and
	 * mailMigrateExecService.
	 */
	public class RemigrateAccountWorker implements Callable<AccountMigrateResult> {
		String acname;
		List<String> cmIds;
		
		public RemigrateAccountWorker(String ac, List<String> cmIds) {
			this.acname = ac;
			this.cmIds = cmIds;
		}
		
		@Override
		public AccountMigrateResult call() throws Exception {
			AccountMigrateResult result = new AccountMigrateResult();
			int pos = acname.indexOf('@');
			String cmDomain = null;
			String hmailDomain = null;
			if (pos > 0 && pos < acname.length() - 1) {
				//NORMAL ACCOUNT
				cmDomain = acname.substring(pos + 1);
				acname = acname.substring(0, pos);
				hmailDomain = cmDomain + MIGRATING_HMAIL_DOMAIN_SUFFIXES;
			} else {
				throw new Exception("account need with domain, "+acname);
			}
			
			AccountRemigrateWorker worker = new AccountRemigrateWorker(acname,
					cmProvider, cmDomain, hmailDomain);
			// Rebuilds the full address that execute used as the key; a missing key yields null.
			worker.setCmDomainID(cmDomainIds.get(acname + "@" + cmDomain));
			worker.setMailMigrateExecService(mailMigrateExecService);

			result.setAccountName(acname);
			result.setStartTime(System.currentTimeMillis());
			// Any Throwable from doRemigrate is stored as the cause rather than thrown, so the
			// future completes normally and the end time and JSON log are always written.
			try {
				worker.doRemigrate(result, cmIds);
			} catch(Throwable th) {
				result.setCause(th);
			} finally {
				result.setEndTime(System.currentTimeMillis());
				LOG.info("{}", JSON.toJSONString(result));
			}
			
			return result;
		}
	}
	
	/**
	 * Expects "dir" or "file", then a path, then optionally 1 for test mode; init runs before the
	 * path is checked. After a dir or file run, System.exit ends the JVM with -1 if any execute
	 * threw, else 0.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length <= 0) {
			System.out.println("Usage: ErrMailMigrateServiced [ dir | file ]  [ <ERR_DIR> | <ERR_FILE> ] [isTest]");
			return;
		}
		
		ErrMailMigrateService service = new ErrMailMigrateService();
		service.init();
		int status = 0;
		
		if (args.length >= 3) {
			// A non-numeric third argument throws NumberFormatException out of main.
			Integer test = Integer.parseInt(args[2]);
    		if (test.equals(1)) {
    			service.isTest = true;
    			service.testAccount = "tester@test-domain.example";
    		}
		}
		
		LOG.info("is in test mode\uff1a {}", service.isTest);
		
		String cmd = args[0];
		if (cmd.equalsIgnoreCase("dir")) {
			File dir = new File(args[1]);
			if (!dir.exists() || !dir.isDirectory()) {
				System.out.println("ERR Dir is not existed, file="+args[1]);
				return;
			}
			
			try {
				// Each file runs independently because execute clears both maps; one failing file
				// sets status -1 but the loop continues.
				for (File errFile: dir.listFiles()) {
					try {
						service.execute(errFile);
					} catch (Throwable th) {
						LOG.error("migrate failed,", th);
						status = -1;
					}
				}
			} finally {
				System.exit(status);
			}
			
		} else if (cmd.equalsIgnoreCase("file")) {
			File errFile = new File(args[1]);
			if (!errFile.exists()) {
				System.out.println("ERR File is not existed, file="+args[1]);
				return;
			}
			
			try {
				service.execute(errFile);
			} catch (Throwable th) {
				LOG.error("migrate failed,", th);
				status = -1;
			} finally {
				System.exit(status);
			}
		}
		
		
	}
}
