/*
 * Re-runs the migration of single mails that failed before. It reads an error log of per-mail
 * failure records, drops any that a success log already lists, groups the remaining mail ids by
 * account and hands each account to a worker on a fixed thread pool. init must run before execute,
 * because it builds both pools, the servlet-backed provider and the scheduled-mail database
 * connection that the workers use. A shared counter, decremented in the pool's afterExecute hook
 * and also used as a monitor, lets execute limit how many tasks it submits and wait for the pool
 * to drain. main wires these steps together and exits with status -1 if execute throws.
 */
package com.netease.hmail.server.migrate.remote;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.hmail.HMailRpcService;
import com.netease.hmail.server.migrate.utils.CmScheduledMailUtil;
import com.tebie.cmapp.ajxvr.AJServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockServletConfig;

public class ErrMailMigrateService {

	private static File latestSuccessFile = null;

	static {
		// Picks the most recently modified entry as the default success log. If the directory is
		// missing or empty, listFiles gives null or an empty array, the field stays null, and no
		// success filtering happens unless a file is passed in. On equal timestamps the strict
		// comparison keeps the entry listed first.
		File dir = new File("logs/redo_success/");
		File[] files = dir.listFiles();
		if (files != null && files.length != 0) {
			latestSuccessFile = files[0];
			for (int i = 1; i < files.length; i++) {
				if (latestSuccessFile.lastModified() < files[i].lastModified()) {
					latestSuccessFile = files[i];
				}
			}
		}
	}

	private static final Logger LOG = LoggerFactory
			.getLogger(ErrMailMigrateService.class);

	protected static final Logger successLog = LoggerFactory
			.getLogger("migrate.success.log");

	protected static final Logger errRedoSuccessLog = LoggerFactory
			.getLogger("migrate.err.redo.success.log");

	private CMServiceProvider cmProvider;

	/**
	 * Sets the worker pool size and also the throttle limit of poolSize * 2 tasks in flight.
	 */
	private int poolSize = 10;

	private ExecutorService workExecService;

	private ExecutorService mailMigrateExecService;

	/**
	 * Counts tasks submitted but not yet through afterExecute, and doubles as the monitor for wait
	 * and notify.
	 */
	private AtomicInteger submittedTaskCounter = new AtomicInteger(0);

	/**
	 * Maps each account to its failed mail ids in file order. Being a list, it keeps duplicate
	 * ids.
	 */
	private Map<String, List<String>> cmIdsMap = new HashMap<String, List<String>>();

	public void init() throws Exception {
		Configuration conf = MigrateService.parseConfig("conf/hmail_rpc.xml");
		HMailRpcService.init(conf);

		SysConfig.init(conf);

		poolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
		workExecService = new ThreadPoolExecutor(poolSize, poolSize, 0L,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
				// The counter is decremented before notifying, so a woken waiter sees the new
				// count.
				submittedTaskCounter.decrementAndGet();
				synchronized (submittedTaskCounter) {
					submittedTaskCounter.notifyAll();
				}
			}
		};

		int mailPoolSize = SysConfig.getMailPoolSize();
		// The mail pool exists only for a positive size; otherwise null is handed to every worker.
		// Its queue holds mailPoolSize tasks, so once every thread is busy and the queue is full,
		// the default policy rejects further submissions.
		if (mailPoolSize > 0) {
			mailMigrateExecService = new ThreadPoolExecutor(mailPoolSize,
					mailPoolSize, 0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>(mailPoolSize));
		}

		// A mock config lets the servlet initialise without a container; the service-name
		// attribute is set before init reads the context.
		ServletConfig servletConfig = new MockServletConfig();
		servletConfig.getServletContext().setAttribute(
				"cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate");
		AJServlet ajServlet = new AJServlet();
		try {
			ajServlet.init(servletConfig);
		} catch (Exception ex) {
			System.err.println(ex.toString());
			throw ex;
		}
		cmProvider = new CMProviderWithServlet(ajServlet);

		CmScheduledMailUtil instance = CmScheduledMailUtil.getInstance();
		instance.init(SysConfig.getDbUrl(), SysConfig.getDbUser(),
				SysConfig.getDbPass());
	}

	/**
	 * Builds a map of account to the set of mail ids from a success log whose lines are a fixed
	 * 12-character prefix followed by JSON. It returns null when the file is null or absent, so
	 * execute skips filtering. A line that fails to parse throws out of this method, unlike in
	 * execute.
	 */
	public Map<String, Set<String>> readSucessLog(File successFile)
			throws Exception {
		if (successFile != null && successFile.exists()) {
			Map<String, Set<String>> successMap = new HashMap<String, Set<String>>();
			FileReader fr = null;
			try {
				fr = new FileReader(successFile);
				BufferedReader br = new BufferedReader(fr);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.trim().isEmpty()) {
						continue;
					}
					MailMigrationSuccessInfo info = JSON.parseObject(
							line.trim().substring(12),
							MailMigrationSuccessInfo.class);
					errRedoSuccessLog.info(JSON.toJSONString(info));
					if (successMap.containsKey(info.getAc())) {
						successMap.get(info.getAc()).add(info.getCmId());
					} else {
						Set<String> cmIds = new HashSet<String>();
						cmIds.add(info.getCmId());
						successMap.put(info.getAc(), cmIds);
					}
				}
			} finally {
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException ex) {
					}
				}
				// Runs in finally, so it still logs the partial map if parsing stopped early.
				if (LOG.isTraceEnabled()) {
					LOG.trace("success mail list={}",
							JSON.toJSONString(successMap));
				}
			}
			return successMap;
		} else {
			return null;
		}
	}

	public void execute(File errFile, File successFile) throws Exception {
		Map<String, Set<String>> successMap = null;
		if (successFile != null) {
			successMap = readSucessLog(successFile);
		}
		int executeCount = 0;
		long startTime = System.currentTimeMillis();

		FileReader fr = null;
		try {
			fr = new FileReader(errFile);
			BufferedReader br = new BufferedReader(fr);
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				try {
					MailErrInfo info = JSON.parseObject(line.trim()
							.substring(12), MailErrInfo.class);
					// Drops mails already migrated. With a success map of {a: {1, 2}}, an error
					// line for a/2 is skipped and a/3 is queued.
					if (successMap != null
							&& successMap.containsKey(info.getAccount())
							&& successMap.get(info.getAccount()).contains(
									info.getCmId())) {
						continue;
					}
					if (cmIdsMap.containsKey(info.getAccount())) {
						cmIdsMap.get(info.getAccount()).add(info.getCmId());
					} else {
						List<String> cmIds = new LinkedList<String>();
						cmIds.add(info.getCmId());
						cmIdsMap.put(info.getAccount(), cmIds);
					}
				} catch (Exception e) {
					// A bad line is logged and skipped, so one corrupt record does not stop the
					// run.
					LOG.warn(
							"json parse migrated mail info failed, info="
									+ line.trim(), e);
				}
			}

			LinkedList<Future<AccountMigrateResult>> taskResults = new LinkedList<Future<AccountMigrateResult>>();
			for (Map.Entry<String, List<String>> entry : cmIdsMap.entrySet()) {
				Future<AccountMigrateResult> future = workExecService
						.submit(new RemigrateAccountWorker(entry.getKey(), entry
								.getValue()));
				taskResults.add(future);
				submittedTaskCounter.incrementAndGet();

				// keep at most twice the pool size of tasks in flight
				while (submittedTaskCounter.get() >= poolSize * 2) {
					// Waits up to 3 seconds or until a task finishes, then collects the futures
					// that are done. With poolSize 10, submission pauses at 20 pending tasks and
					// resumes at 19. The timeout covers a notify that fires between the count
					// check and the wait.
					synchronized (submittedTaskCounter) {
						submittedTaskCounter.wait(3000L);
					}
					Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults
							.iterator();
					while (iterFutrue.hasNext()) {
						Future<AccountMigrateResult> ft = iterFutrue.next();
						if (!ft.isDone()) {
							continue;
						}
						try {
							AccountMigrateResult result = ft.get();
							executeCount++;
							LOG.info(result.toString());
						} catch (ExecutionException e) {
							LOG.warn("execute remigrate failed.", e);
						} finally {
							// Done futures are removed even when they failed, so the final pass
							// does not count or log them again.
							iterFutrue.remove();
						}
					}
				}
			}

			// Blocks until every submitted task has passed afterExecute.
			while (submittedTaskCounter.get() > 0) {
				synchronized (submittedTaskCounter) {
					submittedTaskCounter.wait(3000L);
				}
			}

			Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults
					.iterator();
			while (iterFutrue.hasNext()) {
				Future<AccountMigrateResult> ft = iterFutrue.next();
				try {
					AccountMigrateResult result = null;
					if (!ft.isDone()) {
						result = ft.get(30L, TimeUnit.SECONDS);
					} else {
						result = ft.get();
					}
					executeCount++;
					LOG.info(result.toString());
				} catch (ExecutionException e) {
					LOG.warn("execute account migrate failed.", e);
				} catch (TimeoutException e) {
					LOG.warn("execute account migrate timeout.", e);
				}
			}
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException ex) {
				}
			}

			// Runs in finally, so the summary is logged even when reading fails. done_count counts
			// futures that returned a result, including results that carry a cause.
			LOG.info(
					"Execute Summary: start_time=[{}], end_time=[{}], done_count={}",
					new Object[] { new Date(startTime), new Date(),
							executeCount });
		}
	}

	/**
	 * Re-migrates the listed mail ids of one account and reports timing and any failure in the
	 * result.
	 */
	public class RemigrateAccountWorker implements
			Callable<AccountMigrateResult> {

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
			if (pos > 0 && pos < acname.length() - 1) {
				acname = acname.substring(0, pos);
			}

			String hmailDomain = SysConfig.getHmailDomain();
			// The configured domain wins; the system property is only a fallback.
			if (hmailDomain == null || hmailDomain.isEmpty()) {
				hmailDomain = System.getProperty("hmail_domain");
			}

			// Looks up earlier migrated-mail info under the short name plus the migrate domain,
			// such as "bob@" followed by that domain.
			AccountMigrateWorker worker = new AccountMigrateWorker(acname,
					cmProvider, MigratedMailLog.getMigratdMailInfo(acname + "@"
							+ SysConfig.getMigrateDomain()), SysConfig
							.getMigrateDomain(), hmailDomain);
			worker.setMailMigrateExecService(mailMigrateExecService);
			result.setAccountName(acname);
			result.setStartTime(System.currentTimeMillis());

			// Any Throwable is stored in the result instead of thrown, so the future completes
			// normally and execute logs and counts it. The end time and the JSON log line are
			// written on both paths.
			try {
				worker.doRemigrate(result, cmIds);
			} catch (Throwable th) {
				result.setCause(th);
			} finally {
				result.setEndTime(System.currentTimeMillis());
				LOG.info("{}", JSON.toJSONString(result));
			}
			return result;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length <= 0) {
			System.out.println("Usage: ErrMailMigrateServiced <ERR_FILE>");
			return;
		}

		File errFile = new File(args[0]);
		if (!errFile.exists()) {
			System.out.println(" ERR File is not existed, file=" + args[0]);
			return;
		}

		File successFile = latestSuccessFile;

		// A second argument overrides the default success log. A missing file is only reported,
		// and readSucessLog then returns null, so no filtering happens.
		if (args.length >= 2) {
			successFile = new File(args[1]);
			if (!successFile.exists()) {
				System.out.println(" SUCCESS File is not existed, file="
						+ args[1]);
			}
		}

		ErrMailMigrateService service = new ErrMailMigrateService();
		service.init();

		int status = 0;
		try {
			service.execute(errFile, successFile);
		} catch (Throwable th) {
			LOG.error("migrate failed,", th);
			status = -1;
		} finally {
			// Exiting in finally sets the status and also ends the pools' non-daemon threads,
			// which are never shut down and would otherwise keep the JVM running.
			System.exit(status);
		}
	}
}
