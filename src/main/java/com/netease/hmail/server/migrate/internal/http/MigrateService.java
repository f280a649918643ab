/*
 * Runs a command-line tool that migrates mail domains. main waits for a configured start time and
 * then picks a mode from its first argument: a single account test, a single domain test, a redo
 * of failures, a forced domain, a batch migrate from a domain list, or a rollback. initialize
 * loads configuration, builds the source provider from a servlet started with a mock config, and
 * creates two pools: a fixed domain pool and a bounded mail pool that is handed to the workers.
 * execute submits one worker per domain line and throttles submission through a shared counter.
 * The domain pool's afterExecute hook decrements that counter and wakes the waiting thread.
 */
package com.netease.hmail.server.migrate.internal.http;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.DomainMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.internal.MigratedDomainLog;
import com.tebie.cmapp.ajxvr.AJServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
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

/**
 * Holds the provider, pools and deadlines shared by every mode; main creates one instance per
 * process run.
 */
public class MigrateService {
    /**
     * Source provider built in initialize; it stays null until then and is passed to every worker.
     */
    private CMServiceProvider cmProvider;

    /**
     * Number of domain threads; execute allows up to twice this many unfinished submissions before
     * it waits.
     */
    private int poolSize = 1;

    /**
     * Replaced in initialize by worker-thread-pool-size (default 10) and passed to each domain
     * worker as its account pool size.
     */
    private int accountPoolSize = 10;

    private ExecutorService domainMigrateExecService;

    private ExecutorService mailMigrateExecService;

    /**
     * Count of domain tasks submitted but not yet finished: execute increments it after submit and
     * afterExecute decrements it. It is also the monitor used for wait and notifyAll between those
     * two sides.
     */
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);

    /**
     * Epoch millis after which execute stops submitting domains; null means no limit.
     */
    private Long endSubmitTime = null;

    /**
     * Epoch millis deadline passed to each domain worker; null means none.
     */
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
     * Must run before execute or before any worker is built, since it fills cmProvider and both
     * pools. A mailPoolSize of zero or less falls back to SysConfig's mail pool size.
     */
    private void initialize(int poolSize, int mailPoolSize) throws Exception {
        Configuration conf = parseConfig("conf/hmail_rpc.xml");

        SysConfig.init(conf);

        accountPoolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
        // Directory for the migrated-domain log comes from the migrated-mail-log-dir setting.
        MigratedDomainLog.init(conf.getRootNode().getString("migrated-mail-log-dir"));

        ServiceFactory.initialize();

        // The source provider, built from the API servlet as internal.MigrateService builds it.
        ServletConfig servletConfig = new MockServletConfig();
        // Set on the mock context before ajServlet.init, so the attribute is present when the
        // servlet initialises.
        servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate");
        AJServlet ajServlet = new AJServlet();
        ajServlet.init(servletConfig);
        this.cmProvider = new CMProviderWithServlet(ajServlet);

        this.poolSize = poolSize;
        // Core and max sizes are equal and the queue is unbounded, so submit does not reject;
        // execute limits how much it queues through submittedTaskCounter.
        domainMigrateExecService = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>()) {
            // Runs on the worker thread after each task, whether it returned or threw, so the
            // counter drops once per finished task.
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                submittedTaskCounter.decrementAndGet();

                // notifyAll needs the monitor; waking here lets execute's timed waits end as soon
                // as a task finishes.
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.notifyAll();
                }
            }
        };
        // The mail queue is bounded to the pool size. For example, mailpool=8 gives 8 threads and
        // 8 queue slots, and a further submission while both are full is rejected by the default
        // abort policy.
        if (mailPoolSize > 0) {
            mailMigrateExecService = new ThreadPoolExecutor(mailPoolSize, mailPoolSize, 0, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(mailPoolSize));
        }
        else {
            mailMigrateExecService = new ThreadPoolExecutor(SysConfig.getMailPoolSize(), SysConfig.getMailPoolSize(),
                            0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(SysConfig.getMailPoolSize()));
        }
    }


    /**
     * Uses conf/hmail_rpc.xml for a null or empty path. Any load failure is wrapped in a
     * RuntimeException, so callers need not declare checked exceptions.
     */
    public static Configuration parseConfig(String filePath) {
        try {
            if (StringUtils.isEmpty(filePath)) {
                filePath = "conf/hmail_rpc.xml";
            }
            Configuration webmailConf = ConfigurationHelper.loadConfiguration(filePath);
            LOG.info("load \"{}\" success......", filePath);
            return webmailConf;
        }
        catch (Exception e) {
            throw new RuntimeException("Config parser fail", e);
        }
    }


    /**
     * Returns only after every submitted domain task has finished or timed out in the final sweep.
     * executeCount counts only results obtained without an exception.
     */
    public void execute(File domainFile) throws IOException, InterruptedException {
        // The execution deadline is raised to the submit deadline when it is earlier. For example,
        // a submit deadline of 10:00 with an execution deadline of 09:00 becomes 10:00 for both.
        if (endExecuteTime != null && endSubmitTime != null && endSubmitTime > endExecuteTime) {
            LOG.warn(
                            "end_execute_time is less than end_submit_time. force set end_execute_time=end_submit_time: end_submit_time={}, end_execute_time={}",
                            endSubmitTime, endExecuteTime);
            endExecuteTime = endSubmitTime;
        }
        FileReader fr = null;
        BufferedReader br = null;
        int executeCount = 0;
        long startTime = System.currentTimeMillis();
        try {
            LinkedList<Future<DomainMigrateResult>> taskResults = new LinkedList<Future<DomainMigrateResult>>();
            fr = new FileReader(domainFile);
            br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped and are neither submitted nor counted.
                if (line.trim().isEmpty()) {
                    continue;
                }
                // discard next domains
                if (endSubmitTime != null && endSubmitTime <= System.currentTimeMillis()) {
                    continue;
                }
                // The trimmed line is the domain name given to the worker.
                DomainMigrateWorker worker = new DomainMigrateWorker(line.trim(), cmProvider);
                worker.setMailMigrateExecService(mailMigrateExecService);
                worker.setEndExecuteTime(endExecuteTime);
                worker.setAccountMigratePoolSize(accountPoolSize);
                // submit
                Future<DomainMigrateResult> future = domainMigrateExecService.submit(worker);
                taskResults.add(future);
                submittedTaskCounter.incrementAndGet();

                // set parallel factor according to thread pool size
                while (submittedTaskCounter.get() >= poolSize * 2) {
                    // wait a little
                    synchronized (submittedTaskCounter) {
                        // Timed 3-second wait, so the count is rechecked even if a notifyAll
                        // happened before this thread began waiting.
                        submittedTaskCounter.wait(3000);
                    }
                    // Finished futures are logged and dropped, so taskResults keeps only pending
                    // ones and does not grow with the file.
                    Iterator<Future<DomainMigrateResult>> iterFutrue = taskResults.iterator();
                    while (iterFutrue.hasNext()) {
                        Future<DomainMigrateResult> ft = iterFutrue.next();
                        if (!ft.isDone()) {
                            continue;
                        }
                        // get does not block here because isDone was checked just above.
                        try {
                            DomainMigrateResult result = ft.get();
                            executeCount++;
                            LOG.info(result.toString());
                        }
                        catch (ExecutionException e) {
                            LOG.warn("execute domain migrate failed.", e);
                        }
                        finally {
                            // Removal sits in finally, so a future whose task threw is dropped as
                            // well.
                            iterFutrue.remove();
                        }
                    }
                }
            }

            // Blocks until every submitted domain task has passed afterExecute, rechecking at
            // least every 3 seconds.
            while (submittedTaskCounter.get() > 0) {
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.wait(3000);
                }
            }
            Iterator<Future<DomainMigrateResult>> iterFutrue = taskResults.iterator();
            while (iterFutrue.hasNext()) {
                Future<DomainMigrateResult> ft = iterFutrue.next();
                DomainMigrateResult result;
                try {
                    // By now most futures are done; the 30-second timeout bounds the wait for any
                    // that are not, and a timed-out one is logged and not counted.
                    if (!ft.isDone()) {
                        result = ft.get(30, TimeUnit.SECONDS);
                    }
                    else {
                        result = ft.get();
                    }
                    executeCount++;
                    LOG.info(result.toString());
                }
                catch (ExecutionException e) {
                    LOG.warn("execute domain migrate failed.", e);
                }
                catch (TimeoutException e) {
                    LOG.warn("execute domain migrate timeout.", e);
                }
            }
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                }
                catch (IOException e) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                }
            }
            // Runs in finally, so the summary is logged even when reading or waiting throws.
            LOG.info("Execute Summary: start_time=[{}], end_time=[{}], done_count={}", new Date(startTime),
                            new Date(), executeCount);
        }
    }


    /**
     * Each line holds whitespace-separated fields: account, password and an optional yyyyMMdd
     * start date. For example, "user1 pw 20200115" maps user1 to {password=pw, startMigateDate=15
     * Jan 2020}. Lines with fewer than two fields are ignored, a repeated account replaces the
     * earlier entry, and a malformed date throws ParseException.
     */
    private static Map<String, Map<String, Object>> readAccouts(String path) throws Exception {
        Map<String, String> maps = new HashMap<String, String>();
        // The file is read as UTF-8 whatever the platform default charset is.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "UTF-8"));
        Map<String, Map<String, Object>> accounts = new HashMap<String, Map<String, Object>>();
        String line = null;
        try {
            while ((line = br.readLine()) != null) {
                String[] arr = line.split("\\s+");
                if (arr.length >= 2) {
                    Map<String, Object> account = new HashMap<String, Object>();
                    accounts.put(arr[0], account);
                    account.put("password", arr[1]);
                    if (arr.length >= 3) {
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                        account.put("startMigateDate", df.parse(arr[2]));
                    }
                }
            }
        }
        finally {
            br.close();
        }
        return accounts;
    }

    /**
     * The first argument selects the mode. Inside the try block, any Throwable is logged and sets
     * the exit status to -1. The finally block always calls System.exit, including after the early
     * return for a missing domain file, which exits with 0.
     */
    public static void main(String[] args) throws Exception {
        // With no arguments, main prints usage and returns before any configuration is loaded.
        if (args.length <= 0) {
            System.out.println("Usage: MigreateService migrate <domain_list> [pool_size]");
            return;
        }
        Configuration conf = parseConfig("conf/hmail_rpc.xml");
        SysConfig.init(conf);
        // Polls every 900000 ms (15 minutes) until the configured start time, so a run can begin
        // up to 15 minutes after it.
        while (true) {
            Long currTime = System.currentTimeMillis();
            if (currTime >= SysConfig.getStartExecuteTime()) {
                break;
            }
            LOG.debug("wait for start migrate.");
            Thread.sleep(900000);
        }
        LOG.info("start migrate.");

        int status = 0;
        try {
            MigrateService service = new MigrateService();
            // args[1] is the account name. The optional args[2] is the target account name,
            // args[3] is a mail limit and args[4] is "randomfail". A missing args[1] throws inside
            // the try block and ends with status -1.
            if (args[0].equals("testaccount")) {
                LOG.debug("ok http!");
                service.initialize(1, 0);
                String acname = args[1].trim();
                String hmailDomain = SysConfig.getHmailDomain();
                AccountMigrateWorker worker =
                                new AccountMigrateWorker(acname, "PLACEHOLDER_PASSWORD", service.cmProvider,
                                                SysConfig.getMigrateDomain(), hmailDomain);
                worker.setForTest(true);

                if (args.length > 2) {
                    worker.setHmailAccountName(args[2]);
                }
                if (args.length > 3) {
                    worker.setMigrateMailLimit(Integer.parseInt(args[3]));
                }
                if (args.length > 4) {
                    worker.setMigrateMailRandomFail("randomfail".equals(args[4]));
                }

                // A separate mail pool for this single worker, shut down after the call; the other
                // modes reuse service.mailMigrateExecService.
                ExecutorService pool =
                                new ThreadPoolExecutor(SysConfig.getMailPoolSize(), SysConfig.getMailPoolSize(), 0,
                                                TimeUnit.MILLISECONDS,
                                                new LinkedBlockingQueue<Runnable>(SysConfig.getMailPoolSize()));
                worker.setMailMigrateExecService(pool);
                AccountMigrateResult result = worker.call();
                LOG.info(result.toString());
                if (!result.isSuccess()) {
                    LOG.info("migrate failed, account=" + result.getAccountName(), result.getCause());
                }
                pool.shutdownNow();
            }
            else if (args[0].equals("testdomain")) {
                service.initialize(1, 0);
                DomainMigrateWorker worker = new DomainMigrateWorker(args[1], service.cmProvider);
                worker.setForTest(true);
                worker.setNeedLockCmDomain(true);
                worker.setMailMigrateExecService(service.mailMigrateExecService);
                if (args.length > 2) {
                    worker.setForTestAccount(args[2]);
                    System.out.println("test domain migrate account: " + args[2]);
                }

                // Options start at index 3 because index 2 is the test account; any value other
                // than "skipmail" is ignored.
                for (int i = 3; i < args.length; i++) {
                    if ("skipmail".equals(args[i])) {
                        worker.setSkipMails(true);
                        System.out.println("migrate skip all mails");
                    }
                }
                Map<String, Map<String, Object>> migrateAccounts = readAccouts("all_user");
                LOG.info("{}", migrateAccounts);
                worker.setMigrateAccounts(migrateAccounts);
                DomainMigrateResult result = worker.call();
                LOG.info("Domain {}", result);
                if (!result.isSuccess()) {
                    LOG.info("migrate failed, domain=" + result.getDomainName(), result.getCause());
                }
            }
            else if (args[0].equals("testredo")) {
                service.initialize(1, 0);
                FailedRedoMigrateService redoMigrateService =
                                new FailedRedoMigrateService(service.cmProvider, args[1]);
                redoMigrateService.setMailMigrateExecService(service.mailMigrateExecService);

                redoMigrateService.redo();
                LOG.info("redo done");
            }
            else if (args[0].equals("forcedomain")) {
                service.initialize(1, 0);
                DomainMigrateWorker worker = new DomainMigrateWorker(args[1], service.cmProvider);
                worker.setNeedLockCmDomain(true);
                worker.setMailMigrateExecService(service.mailMigrateExecService);
                for (int i = 2; i < args.length; i++) {
                    if ("skipmail".equals(args[i])) {
                        worker.setSkipMails(true);
                        System.out.println("migrate skip all mails");
                    }
                }

                DomainMigrateResult result = worker.call();
                LOG.info("Domain {}", result);
                if (!result.isSuccess()) {
                    LOG.info("migrate failed, domain=" + result.getDomainName(), result.getCause());
                }
            }
            else if (args[0].equals("migrate")) {
                File domainFile = new File(args[1]);
                if (!domainFile.exists()) {
                    System.out.println("File is not existed: domain_list=" + domainFile);
                    return;
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
                // Defaults are 4 domain threads and a mail pool of 0, which makes initialize use
                // the SysConfig size.
                int poolSize = 4;
                int mailPoolSize = 0;
                for (int i = 2; i < args.length; i++) {
                    String arg = args[i];
                    if (arg.startsWith("pool=")) {
                        poolSize = Integer.parseInt(args[i].substring("pool=".length()));
                    }
                    else if (arg.startsWith("mailpool=")) {
                        mailPoolSize = Integer.parseInt(args[i].substring("mailpool=".length()));
                    }
                    else if (arg.startsWith("endsubmit=")) {
                        service.setEndSubmitTime(df.parse(args[i].substring("endsubmit=".length())).getTime());
                    }
                    else if (arg.startsWith("endexec=")) {
                        service.setEndExecuteTime(df.parse(args[i].substring("endexec=".length())).getTime());
                    }
                }
                // initialize runs after the options are parsed, so the chosen pool sizes take
                // effect; the end times set above are read by execute.
                service.initialize(poolSize, mailPoolSize);
                service.execute(domainFile);
            }
            else if (args[0].equals("rollback")) {
                service.initialize(1, 0);
                if (args.length >= 2) {
                    String cmdomain = args[1];
                    DomainMigrateWorker worker = new DomainMigrateWorker(cmdomain, service.cmProvider);
                    worker.setNeedLockCmDomain(true);
                    worker.setMailMigrateExecService(service.mailMigrateExecService);
                    worker.rollbackMailSystemToCoremail();
                }
                else {
                    System.out.println("migrateservice rollback domainname");
                }
            }
        }
        catch (Throwable th) {
            LOG.error("migrate failed:", th);
            status = -1;
        }
        finally {
            // System.exit ends the process even though the pool threads, which are never shut down
            // in these modes, would otherwise keep it running.
            System.exit(status);
        }
    }
}
