/*
 * Command-line driver that migrates one account's mails. main loads conf/hmail_rpc.xml and sets up
 * the RPC, migration and scheduled-mail database settings. execute then reads the index file named
 * in the config and wraps its lines in an AccountMigrateWorker for the account given as the
 * argument. It runs the worker on a pool, collects and counts the results, and the process exits
 * with 0 or -1. A shared AtomicInteger counts workers submitted but not finished; the pool's
 * afterExecute hook decrements it and notifies its monitor, and execute waits on that monitor.
 */
package com.netease.hmail.server.migrate.search;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.hmail.HMailRpcService;
import com.netease.hmail.server.migrate.remote2.RpcMigrateConfig;
import com.netease.hmail.server.migrate.utils.CmScheduledMailUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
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

public class MigrateService {
    private CMServiceProvider cmProvider;
    private int poolSize = 10;
    private ExecutorService workExecService;
    private ExecutorService mailMigrateExecService;
    /**
     * Incremented by execute after each submit and decremented in afterExecute. It is also the
     * monitor for the wait and notifyAll between them.
     */
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);

    /**
     * Epoch-millisecond limits, where null turns the matching check off. Lines read after
     * endSubmitTime has passed are dropped.
     */
    private Long endSubmitTime = null;
    private Long endExecuteTime = null;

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

    private static final Logger LOG = LoggerFactory.getLogger(MigrateService.class);

    /**
     * Must run before execute, since it builds the pools and the static config the workers read. A
     * null poolSize reads worker-thread-pool-size (default 10), and a null mailPoolSize reads the
     * size from RpcMigrateConfig, which is why RpcMigrateConfig.init comes first.
     */
    private void initialize(Integer poolSize, Integer mailPoolSize) throws Exception {
        //init config
        Configuration conf = parseConfig("conf/hmail_rpc.xml");
        HMailRpcService.init(conf);
        RpcMigrateConfig.init(conf);

        if (poolSize != null) {
            this.poolSize = poolSize;
        } else {
            this.poolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
        }
        // Fixed pool with an unbounded queue, so submitting a worker is never rejected.
        this.workExecService = new ThreadPoolExecutor(this.poolSize, this.poolSize, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                MigrateService.this.submittedTaskCounter.decrementAndGet();
                synchronized (MigrateService.this.submittedTaskCounter) {
                    MigrateService.this.submittedTaskCounter.notifyAll();
                }
            }
        };

        if (mailPoolSize == null) {
            mailPoolSize = RpcMigrateConfig.getMailPoolSize();
        }
        // A size of zero or less leaves the mail pool null, and workers receive null. Otherwise
        // the queue holds mailPoolSize × poolSize tasks; for example, 4 and 10 allow 40 queued
        // mails. Beyond that, the default abort policy throws RejectedExecutionException.
        if (mailPoolSize > 0) {
            this.mailMigrateExecService = new ThreadPoolExecutor(mailPoolSize, mailPoolSize, 0,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(mailPoolSize * this.poolSize));
        }

        LOG.info("poolsize={}, mailpoolsize={}", this.poolSize, mailPoolSize);

        // A mock servlet config carries the service-name attribute, and the scheduled-mail helper
        // is connected with the database URL and credentials from the config.
        ServletConfig servletConfig = new MockServletConfig();
        servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "Mail-neue");
        CmScheduledMailUtil instance = CmScheduledMailUtil.getInstance();
        instance.init(RpcMigrateConfig.getDbUrl(), RpcMigrateConfig.getDbUser(), RpcMigrateConfig.getDbPass());

    }

    /**
     * A null or empty path falls back to the default file. Any load failure becomes a
     * RuntimeException carrying the cause.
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

    public void execute(File indexFile, String account) throws IOException, InterruptedException {
        // Only logs the inconsistency; both values stay as they are.
        if (endExecuteTime != null && endSubmitTime != null && endSubmitTime > endExecuteTime) {
            LOG.warn("end_execute_time is less than end_submit_time. force set end_execute_time=end_submit_time: end_submit_time={}, end_execute_time={}", endSubmitTime,
                    endExecuteTime);
        }
        LOG.info("begin execute");
        FileReader fr = null;
        int executeCount = 0;
        long startTime = System.currentTimeMillis();
        try {
            fr = new FileReader(indexFile);
            BufferedReader br = new BufferedReader(fr);
            LinkedList<Future<AccountMigrateResult>> taskResults = new LinkedList<Future<AccountMigrateResult>>();
            String line;
            List<String> keywords=new ArrayList<>();
            // Every line is read to the end, but once endSubmitTime has passed each remaining line
            // is dropped. If the deadline is reached midway, only the earlier lines reach the
            // worker.
            while ((line = br.readLine()) != null) {
                if (endSubmitTime != null && endSubmitTime <= System.currentTimeMillis()) {
                    continue;
                }
                keywords.add(line);
            }
            LOG.info("keywords:{}",keywords);
            String hmailDomain = RpcMigrateConfig.getHmailDomain();
            // An empty configured domain falls back to the hmail_domain system property, which may
            // itself be null.
            if (hmailDomain == null || hmailDomain.isEmpty()) {
                hmailDomain = System.getProperty("hmail_domain");
            }

            String migrateDomain = RpcMigrateConfig.getMigrateDomain();

            Map<String, List<String>> name2Indexes = new HashMap<>();
            // A single entry holding the command-line account and every kept line, so the loop
            // below submits one worker.
            name2Indexes.put(account,keywords);

            for (Map.Entry<String, List<String>> item : name2Indexes.entrySet()) {
                LOG.info("account: {}, indexs size: {}", item.getKey(),item.getValue().size());
                AccountMigrateWorker worker = new AccountMigrateWorker(item.getKey(), this.cmProvider, migrateDomain,
                        hmailDomain, item.getValue());
                worker.setMailMigrateExecService(this.mailMigrateExecService);
                Future<AccountMigrateResult> future = this.workExecService.submit(worker);
                taskResults.add(future);
                this.submittedTaskCounter.incrementAndGet();

                // While at least twice poolSize workers are outstanding (20 with the default 10),
                // waits up to 3 s for an afterExecute notification, then harvests and removes
                // finished futures. The timed wait bounds the delay if the notification lands
                // between the check and the wait.
                while (this.submittedTaskCounter.get() >= this.poolSize * 2) {
                    synchronized (this.submittedTaskCounter) {
                        this.submittedTaskCounter.wait(3000);
                    }
                    Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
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
                            LOG.warn("execute domain migrate failed.", e);
                        } finally {
                            iterFutrue.remove();
                        }
                    }
                }
            }
            // Waits until every submitted worker has finished. The 3-second timeout rechecks the
            // counter in case notifyAll ran before this thread began waiting.
            while (this.submittedTaskCounter.get() > 0) {
                synchronized (this.submittedTaskCounter) {
                    this.submittedTaskCounter.wait(3000);
                }
            }
            Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
            while (iterFutrue.hasNext()) {
                Future<AccountMigrateResult> ft = iterFutrue.next();
                try {
                    AccountMigrateResult result;
                    // ThreadPoolExecutor calls afterExecute only after the task has run, so
                    // futures are normally done here and the 30-second limit guards the rest.
                    // executeCount counts results obtained; failures and timeouts are logged but
                    // not counted.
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
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ignore) {
                }
            }
            // Runs even when reading or waiting throws, so every run logs its start, end and
            // count.
            LOG.info("Execute Summary: start_time=[{}], end_time=[{}], done_count={}",
                    new Object[] {new Date(startTime), new Date(), executeCount});
        }
    }

    /**
     * args[0] is the account name, while the index file comes from the config's account list file.
     * A missing setting or file returns without System.exit. Otherwise the process exits with 0,
     * or with -1 when execute throws.
     */
    public static void main(String[] args) throws Exception {
        int status = 0;

        final MigrateService service = new MigrateService();
        if (args.length > 0) {
            service.initialize(null, null);
            // Both limits come from the same config value, read once it is loaded, so they are
            // always equal here.
            service.endExecuteTime = service.endSubmitTime = RpcMigrateConfig.getEndExecuteTime();
            if (RpcMigrateConfig.getAccountListFile() == null) {
                LOG.error("the account list file param is missing");
                return;
            }

            File accountFile = new File(RpcMigrateConfig.getAccountListFile());
            if (!accountFile.exists()) {
                LOG.error("File is not existed");
                return;
            }

            try {
                service.execute(accountFile, args[0]);
            } catch (Throwable th) {
                LOG.error("migrate failed,", th);
                status = -1;
            } finally {
                System.exit(status);
            }
        } else {
            System.out.println("need a parame: user");
        }

    }
}
