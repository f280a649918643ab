/*
 * Migrates net files for a list of accounts, one NetFileMigrateWorker per account on a fixed
 * thread pool, logging each result and a final summary. initialize must run before execute: it
 * loads conf/hmail_rpc.xml into SysConfig, opens MigratedNetFileLog, builds the pool and wraps an
 * initialized AJServlet as cmProvider. The pool's afterExecute lowers submittedTaskCounter and
 * notifies on it, which is what lets execute's throttling loop resume. main either runs the whole
 * configured list or a single test account.
 */
package com.netease.hmail.server.migrate.netfs.remote;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.NetFileMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.tebie.cmapp.ajxvr.AJServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockServletConfig;

public class CMNetFileMigrateService {

    private CMServiceProvider cmProvider;
	/**
	 * Replaced in initialize; it also sets the throttle, since execute stops submitting at 2 ×
	 * poolSize unfinished tasks.
	 */
	private int poolSize = 10;
	private ExecutorService workExecService;
	/**
	 * Counts tasks submitted but not yet finished; execute raises it and afterExecute lowers it,
	 * and its monitor is the wait/notify point between them.
	 */
	private AtomicInteger submittedTaskCounter = new AtomicInteger(0);
	/**
	 * Epoch milliseconds; once the clock reaches it, execute submits no more accounts. Null means
	 * no limit.
	 */
	private Long endSubmitTime = null;
	private Long endExecuteTime = null;
	private static final Logger LOG = LoggerFactory.getLogger(CMNetFileMigrateService.class);

	public Long getEndSubmitTime() {
		return endSubmitTime;
	}

	public void setEndSubmitTime(Long endSubmitTime) {
		this.endSubmitTime = endSubmitTime;
	}

	public Long getEndExecuteTime() {
		return endExecuteTime;
	}

	public void setEndExecuteTime(Long endExecuteTime) {
		this.endExecuteTime = endExecuteTime;
	}

	private void initialize(Integer poolSize, Integer mailPoolSize) throws Exception {
		Configuration conf= parseConfig("conf/hmail_rpc.xml");
        SysConfig.init(conf);
        LOG.info("poolsize={}", this.poolSize);
        MigratedNetFileLog.init(conf.getRootNode().getString("migrated-netfile-log-dir"));
        // An explicit size wins over the "worker-thread-pool-size" config entry, whose default is
        // 10; the test path passes 1.
        if(poolSize != null) {
			this.poolSize = poolSize;
		} else {
			this.poolSize  = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
		}
        // Core and maximum size are equal and the queue is unbounded, so surplus tasks queue
        // rather than being rejected; execute's throttle keeps that queue short.
        workExecService = new ThreadPoolExecutor(this.poolSize, this.poolSize, 0L, TimeUnit.MILLISECONDS,
        		new LinkedBlockingQueue<Runnable>()) {
	        @Override  
	        protected void afterExecute(Runnable r, Throwable t) {  
        		super.afterExecute(r, t);  
        		// Runs on the worker thread even when the task threw, and lowers the count before
        		// notifying, so a woken waiter sees the new value.
        		submittedTaskCounter.decrementAndGet();
        		// notifyAll requires holding the monitor; execute waits on the same object.
        		synchronized(submittedTaskCounter){
        			submittedTaskCounter.notifyAll();
        		}
	        }  
	    };
        LOG.info("poolsize={}", this.poolSize);

        //init cloudmail context
  		ServletConfig servletConfig = new MockServletConfig();
  	      	// Set before init so the attribute is already present when the servlet initializes.
  	      	servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "HMail-NFMigrate");
  	        AJServlet ajServlet = new AJServlet();
  	        try {
  	        	    ajServlet.init(servletConfig);
  	        } catch (Exception ex) {
  	        	    // An init failure is printed and rethrown; no cmProvider is built around this
  	        	    // servlet.
  	        	    System.err.println(ex.toString());
  	        	    throw ex;
  	        }
  	      	// Only reached when init succeeded.
  	      	cmProvider = new CMProviderWithServlet(ajServlet);
	}
	
	/**
	 * A null or empty path falls back to conf/hmail_rpc.xml; any load failure is wrapped in a
	 * RuntimeException.
	 */
	public static Configuration parseConfig(String filePath) {
		try {
			//load config
	      if(StringUtils.isEmpty(filePath)) {
	    	    filePath = "conf/hmail_rpc.xml";
	      }
	      Configuration webmailConf= ConfigurationHelper.loadConfiguration(filePath);
	      LOG.info("load \"{}\" success......",filePath);

	      return webmailConf;
		} catch (Exception e) {
			throw new RuntimeException("Config parser fail",e);
		}
	}
	public void execute(File accountFile) throws IOException, InterruptedException {
		// This check only logs; neither time is changed.
		if(this.endExecuteTime != null && this.endSubmitTime != null && this.endSubmitTime > this.endExecuteTime) {
			LOG.warn("end_execute_time is less than end_submit_time. force set end_execute_time=end_submit_time: end_submit_time={}, end_execute_time={}", 
					this.endSubmitTime, this.endExecuteTime);
		}
		FileReader fr = null;
		int executeCount = 0;
		long startTime = System.currentTimeMillis();
		try{
			fr = new FileReader(accountFile);
			BufferedReader br = new BufferedReader(fr);
			LinkedList<Future<NetFileMigrateResult>> taskResults = new LinkedList<Future<NetFileMigrateResult>>();
			String line = null;
			while((line = br.readLine()) != null) {
				if(!line.trim().isEmpty()) {
					// Uses continue rather than break, so the rest of the file is still read but
					// nothing more is submitted.
					if(this.endSubmitTime != null && this.endSubmitTime <= System.currentTimeMillis()) {
						continue;
					}
					String acname = line.trim();
					// "abc@def" becomes "abc"; "@def" (pos 0) and "abc@" ('@' at the end) are kept
					// whole.
					int pos = acname.indexOf('@');
					if(pos > 0 && pos < acname.length() - 1) {
						acname = acname.substring(0, pos);
					}
					NetFileMigrateWorker worker = new NetFileMigrateWorker(acname, cmProvider, 
							MigratedNetFileLog.getMigratedNetFileInfo(acname + "@" + SysConfig.getMigrateDomain()), 
							SysConfig.getMigrateDomain(), SysConfig.getHmailDomain());
					Future<NetFileMigrateResult> future = workExecService.submit(worker);
					taskResults.add(future);
					this.submittedTaskCounter.incrementAndGet();
					// With poolSize 10, submission pauses once 20 tasks are unfinished and resumes
					// when the count falls below 20.
					while(this.submittedTaskCounter.get() >= 2 * this.poolSize) {
						synchronized(this.submittedTaskCounter){
							// The count is checked outside the lock, so a notify can fire before
							// this wait begins; the 3-second timeout bounds that delay.
							this.submittedTaskCounter.wait(3000);
						}
						// Finished futures are reaped so taskResults stays bounded; removal in
						// finally drops failed ones too. Tasks still pending when the file ends
						// are awaited below.
						Iterator<Future<NetFileMigrateResult>> iterFutrue = taskResults.iterator();
						Future<NetFileMigrateResult> ft = null;
						NetFileMigrateResult result = null;
						while(iterFutrue.hasNext()) {
							ft = iterFutrue.next();
							if(ft.isDone()) {
								try {
									result = ft.get();
									// executeCount counts every task that returned a result, even
									// one reporting failure; only tasks that threw are left out.
									++executeCount;
									LOG.info(result.toString());
								} catch (ExecutionException e) {
									LOG.warn("execute domain migrate failed.", e);
								} finally {
									iterFutrue.remove();
								}
							}
						}
						
					}
				}
			}
			// Waits for the accounts still running before the summary.
			for (Future<NetFileMigrateResult> ft : taskResults) {
				// get blocks until each remaining task ends; a task that threw is logged and not
				// counted.
				try {
					LOG.info(ft.get().toString());
					++executeCount;
				} catch (ExecutionException e) {
					LOG.warn("execute domain migrate failed.", e);
				}
			}
		} finally {
			if(fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					;
				}
			}
			// Runs in finally, so the summary is logged even when an exception escapes, with the
			// count reached so far.
			LOG.info("Execute Summary: start_time=[{}], end_time=[{}], done_count={}", new Date(startTime), new Date(), executeCount);
		}
	  }
	
	/**
	 * No arguments runs the configured account list; "testaccount" runs one account on the main
	 * thread; any other first argument only sleeps and exits with status 0.
	 */
	public static void main(String[] args) throws Exception  {
		int status = 0;
		CMNetFileMigrateService service = new CMNetFileMigrateService();
		if(args.length <= 0) {
			service.initialize(null, null);
			
			if(SysConfig.getAccountListFile() == null) {
				System.out.println("the account list file param is missing");
				return;
			}
			File accountFile = new File(SysConfig.getAccountListFile());
			if(!accountFile.exists()) {
				System.out.println("File is not existed");
				return;
			}
			try {
				service.execute(accountFile);
			} catch (Throwable th) {
				LOG.error("migrate failed,", th);
				status = -1;
			} finally {
				Thread.sleep(30000);
				// System.exit ends the JVM, including the pool's worker threads, since the pool is
				// not shut down here.
				System.exit(status);
			}
			return;
		} 
		
    	try {
    		if(args[0].equalsIgnoreCase("testaccount")) {
				LOG.debug("test account");
				
				service.initialize(1, -1);
				
				// args[1] is required; without it the exception reaches the outer catch and the
				// exit status is -1.
				String acname = args[1].trim();
				if(MigratedNetFileLog.getMigratedNetFileInfo(acname + "@" + SysConfig.getMigrateDomain()) != null) {
					System.out.println("last receive time = " + MigratedNetFileLog.getMigratedNetFileInfo(acname + "@" + SysConfig.getMigrateDomain()).getEndTime());
				}
				
				String hmailDomain = SysConfig.getHmailDomain();
				// Falls back to the hmail_domain system property when the config gives no domain.
				if(hmailDomain == null || hmailDomain.isEmpty()) {
					hmailDomain = System.getProperty("hmail_domain");
				}
				NetFileMigrateWorker worker = null;
				try {
					worker = new NetFileMigrateWorker(acname, service.cmProvider, 
							MigratedNetFileLog.getMigratedNetFileInfo(acname + "@" + SysConfig.getMigrateDomain()), 
							SysConfig.getMigrateDomain(), hmailDomain);
				} catch(Throwable th) {
					throw th;
				}
				
				worker.setForTest(true);  //set for test
				// Optional args[2] sets the target account name and args[3] the net file limit; a
				// non-numeric limit throws NumberFormatException, which ends in exit status -1.
				if(args.length > 2) {
					worker.setHmailAccountName(args[2]);
					LOG.info("hmail account={}", worker.getHmailAccountName());
				}
				if(args.length > 3) {

					LOG.info("netfile limit={}", Integer.parseInt(args[3]));
					worker.setMigrateNetFileLimit(Integer.parseInt(args[3]));
				}
				try {
					// Calls the worker directly on this thread instead of going through the pool.
					NetFileMigrateResult result = worker.call();
					LOG.info(result.toString());
					if(!result.isSuccess()) {
						LOG.info("migrate failed, account=" + result.getAccount(), result.getCause());
					} 
				} finally {
					LOG.info("test done.");
				}
			}
    		
		} catch(Throwable th) {
			LOG.error("migrate failed: {}", th);
			status = -1;
			// The return still runs the finally block, so the process sleeps and exits with -1.
			return;
		}
    	finally {
			Thread.sleep(30000);
			LOG.info("system exit.");
			System.exit(status);
		}
	}
}
