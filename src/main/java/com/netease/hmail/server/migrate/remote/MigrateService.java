/*
 * Reads an account list and migrates each account's mail in parallel, with a command-line entry
 * point that also has two single-account test modes. initialize loads the XML configuration, sets
 * up the shared settings and the migrated-mail log, builds an account worker pool and an optional
 * per-mail pool, and creates the mail provider on top of an initialized servlet; it must run
 * before execute or before any worker is built. execute turns each line of the account file into
 * an AccountMigrateWorker and submits it, throttling submission through a counter that the pool
 * decrements after every task. Results are collected from the futures as they finish, and again
 * once the file is exhausted.
 */
package com.netease.hmail.server.migrate.remote;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMGetMsgInfoRequest;
import com.netease.hmail.server.migrate.cm.CMGetMsgInfoResponse;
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
import java.util.Iterator;
import java.util.LinkedList;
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

public class MigrateService {

    /**
     * Built at the end of initialize and handed to every worker, so it stays null until initialize
     * succeeds.
     */
    private CMServiceProvider cmProvider;
    /**
     * Worker thread count; it also sets the throttle in execute, which pauses submission at twice
     * this many outstanding tasks.
     */
    private int poolSize = 10;
    private ExecutorService workExecService; // 负责搬家任务
    /**
     * Stays null when the mail pool size is zero or negative; workers then receive null.
     */
    private ExecutorService mailMigrateExecService; // 负责搬信

    /**
     * Counts account tasks that were submitted but have not finished: execute increments it after
     * each submit and the pool's afterExecute decrements it. The object itself is also the monitor
     * used to wake execute.
     */
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);
    /**
     * Epoch milliseconds; null means there is no cutoff.
     */
    private Long endSubmitTime = null; // 用于判断何时停止搬家的提交
    private Long endExecuteTime = null;

    private static final Logger LOG = LoggerFactory.getLogger(MigrateService.class);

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

    /**
     * Arguments override configuration: a null poolSize falls back to worker-thread-pool-size
     * (default 10), and a null mailPoolSize falls back to the shared setting. The configuration
     * must be parsed and the shared settings initialized first, because the cutoff, the log
     * directory and the database settings are read from them.
     */
    private void initialize(Integer poolSize, Integer mailPoolSize) throws Exception {
        // 加载配置
        Configuration conf = parseConfig("conf/hmail_rpc.xml");
        HMailRpcService.init(conf);
        SysConfig.init(conf);
        // Submission and execution share one cutoff, read once the configuration is loaded.
        endSubmitTime = SysConfig.getEndExecuteTime();
        endExecuteTime = endSubmitTime;
        // Loads the most recent migrated-mail records, so each worker gets its account's previous
        // progress.
        MigratedMailLog.init(conf.getRootNode().getString("migrated-mail-log-dir"));

        if (poolSize != null) {
            this.poolSize = poolSize;
        } else {
            this.poolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
        }

        // Fixed-size pool with an unbounded queue; the queue's length is held down by the counter
        // in execute, not by the queue itself.
        workExecService = new ThreadPoolExecutor(this.poolSize, this.poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
           @Override
           protected void afterExecute(Runnable r, Throwable t) {
               // Runs on the worker thread after each task, whether the task returned or threw.
               // Decrementing before notifyAll means a woken execute already sees the lower count.
               super.afterExecute(r, t);
               submittedTaskCounter.decrementAndGet();
               synchronized (submittedTaskCounter) {
                   submittedTaskCounter.notifyAll();
               }
           }
        };

        if (mailPoolSize == null) {
            mailPoolSize = SysConfig.getMailPoolSize();
        }

        // Only a positive size creates the pool; the test modes pass -1 to skip it.
        if (mailPoolSize > 0) {
            // Queue capacity is mailPoolSize times the account pool size, e.g. 5 × 10 leaves room
            // for 50 queued mail tasks. Beyond that, submissions are rejected under
            // ThreadPoolExecutor's default policy.
            mailMigrateExecService =
                    new ThreadPoolExecutor(mailPoolSize, mailPoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(mailPoolSize * this.poolSize));
        }

        LOG.info("poolsize={}, mailpoolsize={}", this.poolSize, mailPoolSize);

        // The servlet is initialized outside a container, using a mock config whose context
        // carries a service name attribute.
        ServletConfig servletConfig = new MockServletConfig();
        servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "Mail-neue");
        AJServlet ajServlet = new AJServlet();
        // A failed servlet init is printed to stderr and rethrown, so no provider is built from
        // this servlet.
        try {
            ajServlet.init(servletConfig);
        } catch (Exception ex) {
            System.err.println(ex.toString());
            throw ex;
        }

        cmProvider = new CMProviderWithServlet(ajServlet);

        // The database connection for scheduled mail is set up last, from the shared settings.
        CmScheduledMailUtil instance = CmScheduledMailUtil.getInstance();
        instance.init(SysConfig.getDbUrl(), SysConfig.getDbUser(), SysConfig.getDbPass());
    }

    /**
     * A null or empty path falls back to conf/hmail_rpc.xml. Any load failure becomes an unchecked
     * RuntimeException, so callers need no checked handling.
     */
    public static Configuration parseConfig(String filePath) {
        try {
            if (StringUtils.isEmpty(filePath)) {
                filePath = "conf/hmail_rpc.xml";
            }

            Configuration webmailConf = ConfigurationHelper.loadConfiguration(filePath);
            LOG.info("load \"{}\" success......", filePath);
            return webmailConf;
        } catch (Exception e) {
            throw new RuntimeException("Config parser fail", e);
        }
    }

    /**
     * Precondition: initialize has run. Reads the file line by line on the calling thread and
     * blocks until every submitted task has finished. executeCount counts only tasks that returned
     * a result, not those that threw or timed out.
     */
    public void execute(File accountFile) throws IOException, InterruptedException {
        if (endExecuteTime != null && endSubmitTime != null && endSubmitTime > endExecuteTime) {
            LOG.warn("end_execute_time is less than end_submit_time. force set end_execute_time=end_submit_time: end_submit_time={}, end_execute_time={}", endSubmitTime, endExecuteTime);
        }
        FileReader fr = null;
        int executeCount = 0;
        long startTime = System.currentTimeMillis();
        try {
            fr = new FileReader(accountFile);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            LinkedList<Future<AccountMigrateResult>> taskResults = new LinkedList<>();
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                // Once the cutoff has passed, the remaining lines are still read but none is
                // submitted; tasks already queued run to completion.
                if (endSubmitTime != null && endSubmitTime <= System.currentTimeMillis()) {
                    // 停止任务提交
                    continue;
                }

                // Strips a domain part only when '@' is neither first nor last: "alice@x" becomes
                // "alice", while "@x" and "alice@" are kept whole.
                String acname = line.trim();
                int pos = acname.indexOf('@');
                if ((pos > 0) && (pos < acname.length() - 1)) {
                    acname = acname.substring(0, pos);
                }

                // Looked up for each line; an empty configured domain falls back to the
                // hmail_domain system property.
                String hmailDomain = SysConfig.getHmailDomain();
                if (hmailDomain == null || hmailDomain.isEmpty()) {
                    hmailDomain = System.getProperty("hmail_domain");
                }

                String migrateDomain = SysConfig.getMigrateDomain();
                // The worker gets this account's previous progress record, looked up by name plus
                // migrate domain, or null if there is none.
                AccountMigrateWorker worker = new AccountMigrateWorker(acname, cmProvider, MigratedMailLog.getMigratdMailInfo(acname + "@" + migrateDomain), migrateDomain, hmailDomain);
                worker.setMailMigrateExecService(mailMigrateExecService);

                Future<AccountMigrateResult> future = workExecService.submit(worker);
                taskResults.add(future);

                // 控制任务队列数量
                submittedTaskCounter.incrementAndGet();
                // Throttle: with poolSize 10, submission pauses while 20 or more tasks are
                // outstanding. Each pass waits at most 3 seconds, so a missed notifyAll only
                // delays the check. The finished futures are then drained so that the list does
                // not keep growing.
                while (submittedTaskCounter.get() >= poolSize * 2) {
                    synchronized(submittedTaskCounter) {
                        submittedTaskCounter.wait(3*1000);
                    }

                    Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
                    while (iterFutrue.hasNext()) {
                        Future<AccountMigrateResult> ft = iterFutrue.next();
                        if (ft.isDone()) {
                            try {
                                // get on a done future does not block. A task that threw surfaces
                                // here as ExecutionException, is logged, and is still removed in
                                // finally.
                                AccountMigrateResult result = ft.get();
                                executeCount++;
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

            // 完成最后的
            while (submittedTaskCounter.get() > 0) {
                // Waits for the counter to reach zero, re-checking at least every 3 seconds.
                synchronized(submittedTaskCounter) {
                    submittedTaskCounter.wait(3*1000);
                }
            }

            Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
            while (iterFutrue.hasNext()) {
                Future<AccountMigrateResult> ft = iterFutrue.next();
                try {
                    AccountMigrateResult result = null;
                    // A future not yet marked done is given up to 30 seconds; a timeout is logged
                    // and that account is left out of the done count.
                    if (!ft.isDone()) {
                        result = ft.get(30, TimeUnit.SECONDS);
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
            // Closing the FileReader also releases the BufferedReader wrapped around it. Close
            // failures are ignored so that the summary is always logged.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    // DO NOTHING
                }
            }

            // Logged even when execute exits by an exception.
            LOG.info("Execute Summary: start_time=[{}], end_time=[{}], done_count={}", new Date(startTime), new Date(), executeCount);
        }
    }

    /**
     * With no arguments, migrates every account in the configured list file and exits with 0 or
     * -1. Otherwise the first argument selects a single-account mode. testaccount runs one worker
     * with an optional mail limit, target account name and random-failure flag. catmail logs in
     * and prints the info of one message id. In both paths System.exit in finally ends the
     * process, so the no-argument branch never falls through to the test code.
     */
    public static void main(String[] args) throws Exception {
        int status = 0;
        MigrateService service = new MigrateService();
        if (args.length <= 0) {
            // 搬运所有帐号
            service.initialize(null, null);

            if (SysConfig.getAccountListFile() == null) {
                System.out.println("the account list file param is missing");
                return;
            }

            File accountFile = new File(SysConfig.getAccountListFile());
            if (!accountFile.exists()) {
                System.out.println("File is not existed");
                return;
            }

            try {
                service.execute(accountFile);
            } catch (Throwable th) {
                LOG.error("migrate failed,", th);
                status = -1;
            } finally {
                System.exit(status);
            }
        }

        // 开始测试
        try {
            if (args[0].equals("testaccount")) {
                // Pool size 1 and mail pool size -1, so no mail executor is created.
                service.initialize(1, -1);
                String acname = args[1].trim();
                if (MigratedMailLog.getMigratdMailInfo(acname + "@" + SysConfig.getMigrateDomain()) != null) {
                    System.out.println("last receive time = " + MigratedMailLog.getMigratdMailInfo(acname + "@" + SysConfig.getMigrateDomain()).getEndTime());
                }

                String hmailDomain = SysConfig.getHmailDomain();
                if (hmailDomain == null || hmailDomain.isEmpty()) {
                    hmailDomain = System.getProperty("hmail_domain");
                }

                AccountMigrateWorker worker = new AccountMigrateWorker(acname, service.cmProvider, MigratedMailLog.getMigratdMailInfo(acname + "@" + SysConfig.getMigrateDomain()), SysConfig.getMigrateDomain(), hmailDomain);
                worker.setForTest(true);
                if (args.length > 2) {
                    LOG.info("mail limit={}", Integer.parseInt(args[2]));
                    worker.setMigrateMailLimit(Integer.parseInt(args[2]));;
                }

                if (args.length > 3) {
                    worker.setHmailAccountName(args[3]);
                }

                if (args.length > 4) {
                    worker.setMigrateMailRandomFail("randomfail".equals(args[4]));
                }

                try {
                    // call() runs the worker synchronously on this thread rather than through the
                    // pool. When the result reports no success, its cause is logged.
                    AccountMigrateResult result = worker.call();
                    LOG.info(result.toString());

                    if (!result.isSuccess()) {
                        LOG.info("migrate failed, account="+result.getAccountName(), result.getCause());
                    }
                } catch (Throwable e) {
                    throw e;
                }
            } else if (args[0].equals("catmail")) {
                service.initialize(1, -1);
                String acname = args[1].trim();
                if (MigratedMailLog.getMigratdMailInfo(acname + "@mail.campus.example") != null) {
                    System.out.println("last receive time = " + MigratedMailLog.getMigratdMailInfo(acname + "@mail.campus.example").getEndTime());
                }

                String hmailDomain = "qy.tenant.example";
                if (hmailDomain == null || hmailDomain.isEmpty()) {
                    hmailDomain = System.getProperty("hmail_domain");
                }

                AccountMigrateWorker worker = new AccountMigrateWorker(acname, service.cmProvider, MigratedMailLog.getMigratdMailInfo(acname + "@mail.campus.example"), "mail.campus.example", hmailDomain);
                worker.setForTest(true);

                // Logs in without credentials, then sends one message-info request for the id in
                // args[2] through the worker's API caller.
                worker.loginWithoutAuth();
                CMGetMsgInfoRequest request = new CMGetMsgInfoRequest();
                request.setMids(new String[]{args[2]});
                CMGetMsgInfoResponse response = new CMGetMsgInfoResponse();
                worker.apiCaller.callFunc(request, response);
                System.out.println("code=" + response.getCode());
                System.out.println("value=" + JSON.toJSONString(response.getMsgInfoList()));
            }
        } catch (Throwable th) {
            LOG.error("migrate failed:", th);
            status = -1;
        } finally {
            System.exit(status);
        }

    }

}
