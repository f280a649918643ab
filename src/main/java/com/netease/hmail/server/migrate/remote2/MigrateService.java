/*
 * Runs a batch migration from an index file whose lines each start with an account name. execute
 * groups the lines by account and submits one AccountMigrateWorker per account to a fixed worker
 * pool. Submission is throttled with submittedTaskCounter, which the pool's afterExecute hook
 * decrements and notifies on. All workers share one bounded mail pool. initialize must run before
 * execute because it loads the configuration that the pools and cutoffs depend on.
 */
package com.netease.hmail.server.migrate.remote2;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.hmail.HMailRpcService;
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

    // 执行任务的线程池大小（每个线程负责一个账户的迁移）
    private int poolSize = 10;

    // 执行worker的线程池
    private ExecutorService workExecService;

    // 执行迁移邮件的线程池，由所有worker共享
    private ExecutorService mailMigrateExecService;

    // 提交任务计数(如果worker线程池积压poolSize * 2个任务,则需要等待)
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);
    /**
     * Epoch-millisecond cutoffs. Once endSubmitTime has passed, no further lines are grouped and
     * no further accounts are submitted; null disables the check.
     */
    private Long endSubmitTime = null;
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
     * Arguments override the configuration: a null poolSize reads worker-thread-pool-size (default
     * 10). The worker queue is unbounded, so the counter is what limits backlog.
     */
    private void initialize(Integer poolSize, Integer mailPoolSize) throws Exception {
        Configuration conf = parseConfig("conf/hmail_rpc.xml");
        HMailRpcService.init(conf);
        RpcMigrateConfig.init(conf);

        if (poolSize != null) {
            this.poolSize = poolSize;
        } else {
            this.poolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
        }

        workExecService = new ThreadPoolExecutor(this.poolSize, this.poolSize, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // Runs after each account task whether it succeeded or not, so every submit is
                // matched by exactly one decrement that wakes execute's wait loops.
                submittedTaskCounter.decrementAndGet();
                synchronized(submittedTaskCounter) {
                    submittedTaskCounter.notifyAll();
                }
            }
        };

        if (mailPoolSize == null) {
            mailPoolSize = RpcMigrateConfig.getMailPoolSize();
        }
        // A size of zero or less leaves the mail pool null, and each worker receives that null.
        // The queue holds mailPoolSize * poolSize tasks, for example 4 * 10 = 40. When every
        // thread is busy and the queue is full, the executor's default policy rejects further
        // tasks.
        if (mailPoolSize > 0) {
            mailMigrateExecService = new ThreadPoolExecutor(mailPoolSize, mailPoolSize, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(mailPoolSize * this.poolSize));
        }

        LOG.info("poolsize={}, mailpoolsize={}", this.poolSize, mailPoolSize);

        // 初始化servletConfig
        ServletConfig servletConfig = new MockServletConfig();
        servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "Mail-neue");

        CmScheduledMailUtil instance = CmScheduledMailUtil.getInstance();
        instance.init(RpcMigrateConfig.getDbUrl(), RpcMigrateConfig.getDbUser(), RpcMigrateConfig.getDbPass());
    }

    /**
     * An empty path falls back to conf/hmail_rpc.xml, and any load failure becomes an unchecked
     * RuntimeException.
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
     * Reads the whole file, submits the accounts, then waits for all of them. done_count counts
     * only futures that finished without an ExecutionException or a timeout. An
     * InterruptedException from the waits propagates to the caller.
     */
    public void execute(File indexFile) throws IOException, InterruptedException {
        if (endExecuteTime != null && endSubmitTime != null && endSubmitTime > endExecuteTime) {
            LOG.warn("end_execute_time is less than end_submit_time. force set end_execute_time=end_submit_time: end_submit_time={}, end_execute_time={}", endSubmitTime, endExecuteTime);
        }

        LOG.info("begin execute");
        FileReader fr = null;
        int executeCount = 0;
        long startTime = System.currentTimeMillis();
        try {
            fr = new FileReader(indexFile);
            BufferedReader br = new BufferedReader(fr);

            String line = null;
            LinkedList<Future<AccountMigrateResult>> taskResults = new LinkedList<>();
            HashMap<String, List<String>> name2Indexes = new HashMap<>();
            while ((line = br.readLine()) != null) {
                // After the cutoff the remaining lines are still read but ignored.
                if (endSubmitTime != null && endSubmitTime <= System.currentTimeMillis()) {
                    continue;
                }
                // Trimming keeps leading spaces from producing an empty first token, and blank
                // lines give an empty name and are skipped. The untrimmed line is what the worker
                // receives.
                String[] arr = line.trim().split("\\s+");
                String acname = arr[0];
                if (acname.isEmpty()) {
                    continue;
                }
                List<String> indexes = null;
                if (name2Indexes.keySet().contains(acname)) {
                    indexes = name2Indexes.get(acname);
                } else {
                    indexes = new ArrayList<String>();
                    name2Indexes.put(acname, indexes);
                }
                indexes.add(line);
            }

            LOG.info("account size:{}", name2Indexes.keySet().size());

            // 账号域名信息
            String hmailDomain = RpcMigrateConfig.getHmailDomain();
            if (hmailDomain == null || hmailDomain.isEmpty()) {
                hmailDomain = System.getProperty("hmail_domain");
            }
            String migrateDomain = RpcMigrateConfig.getMigrateDomain();

            // Accounts are taken in HashMap order, and once the cutoff passes the remaining
            // accounts are never submitted.
            for (Map.Entry<String, List<String>> item : name2Indexes.entrySet()) {
                if (endSubmitTime != null && endSubmitTime <= System.currentTimeMillis()) {
                    break;
                }
                LOG.info("account: {}, indexs size: {}", item.getKey(), item.getValue().size());
                AccountMigrateWorker worker = new AccountMigrateWorker(item.getKey(), cmProvider, migrateDomain, hmailDomain, item.getValue());
                worker.setMailMigrateExecService(mailMigrateExecService);
                Future<AccountMigrateResult> future = workExecService.submit(worker);
                taskResults.add(future);
                submittedTaskCounter.incrementAndGet();

                // 如果worker线程池积压poolSize * 2任务,则需要等待
                while (submittedTaskCounter.get() >= poolSize * 2) {
                    // Each wait lasts at most 3 seconds, so a missed notify only delays the
                    // recheck. With poolSize 10, the 20th outstanding account blocks further
                    // submission until the count falls to 19.
                    synchronized(submittedTaskCounter) {
                        submittedTaskCounter.wait(3000);
                    }

                    // Finished futures are reaped while waiting, so their results are logged early
                    // and only pending ones remain in the list.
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

            // 等待所有帐号处理完成
            while (submittedTaskCounter.get() > 0) {
                // Polls until every submitted worker has passed afterExecute.
                synchronized(submittedTaskCounter) {
                    submittedTaskCounter.wait(3000);
                }
            }

            // A future that is still not done gets 30 more seconds. If it times out, the timeout
            // is logged and the account is left out of done_count.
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
                } catch (IOException e) {
                }
            }
            LOG.info("Execute Summary: start_time=[{}], end_time=[{}], done_count={}", new Date(startTime), new Date(), executeCount);
        }
    }

    public static void main(String[] args) throws Exception {
        int status = 0;
        MigrateService service = new MigrateService();
        // Only the no-argument form does anything; with any argument, main returns without
        // initializing.
        if (args.length <= 0) {
            service.initialize(null, null);
            // Both cutoffs come from the same configured value, read once it is loaded.
            service.endExecuteTime = service.endSubmitTime = RpcMigrateConfig.getEndExecuteTime();
            // The account list path comes from RpcMigrateConfig, which initialize has just loaded.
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
                service.execute(accountFile);

            } catch(Throwable th) {
                LOG.error("migrate failed,", th);
                status = -1;
            } finally {
                // The exit status is 0, or -1 if execute threw.
                System.exit(status);
            }
        }
    }
}
