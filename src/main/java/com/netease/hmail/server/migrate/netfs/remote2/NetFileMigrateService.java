/*
 * Command-line batch that migrates network files per account using NetFileMigrateWorker tasks.
 * main loads conf/hmail_rpc.xml and initializes RpcMigrateConfig and MigratedNetFileLog. With no
 * arguments it runs execute over the configured account list file through a fixed thread pool;
 * with "testaccount" it runs a single account's worker in the calling thread. execute groups the
 * index lines by account, submits one worker per account with that account's previous log record,
 * and limits how many tasks are outstanding by using a counter that afterExecute decrements and
 * signals. Results are gathered by polling futures, and both paths end with a 30-second sleep
 * followed by System.exit.
 */
package com.netease.hmail.server.migrate.netfs.remote2;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.NetFileMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.netfs.remote.CMNetFileMigrateService;
import com.netease.hmail.server.migrate.remote2.RpcMigrateConfig;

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
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFileMigrateService {
    private int poolSize = 10;
    private ExecutorService workExecService;
    /**
     * Incremented after each submit and decremented after each task finishes; its monitor is also
     * what execute waits on.
     */
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);
    /**
     * Epoch millis; once reached, execute stops submitting new lines. Only set through the setter.
     */
    private Long endSubmitTime = null;
    /**
     * Only read in the consistency warning at the start of execute.
     */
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

    /**
     * Order matters: RpcMigrateConfig is initialized before the migration log is loaded from the
     * configured "migrated-netfile-log-dir". A non-null poolSize overrides
     * "worker-thread-pool-size" (default 10).
     */
    private void initialize(Integer poolSize, Integer mailPoolSize) throws Exception{
        Configuration conf =  parseConfig("conf/hmail_rpc.xml");

        RpcMigrateConfig.init(conf);
        MigratedNetFileLog.init(conf.getRootNode().getString("migrated-netfile-log-dir"));

        if (poolSize!=null)
            this.poolSize = poolSize;
        else
            this.poolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
        LOG.info("pool size : {}", this.poolSize);

        // Core and maximum sizes are equal and the queue is unbounded, so submit never rejects a
        // task; execute does its own throttling through the counter.
        workExecService = new ThreadPoolExecutor(
                this.poolSize,
                this.poolSize,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // Notifying under the counter's monitor wakes execute's 3-second wait as soon as a
                // task ends, instead of letting it run out.
                submittedTaskCounter.decrementAndGet();
                synchronized(submittedTaskCounter){
                    submittedTaskCounter.notifyAll();
                }
            }
        };
        LOG.info("poolsize={}", this.poolSize);
    }

    /**
     * A null or empty path falls back to conf/hmail_rpc.xml; any load error is rethrown as a
     * RuntimeException.
     */
    public static Configuration parseConfig(String filePath) {

        try {
            if (StringUtils.isEmpty(filePath)) {
                filePath = "conf/hmail_rpc.xml";
            }
            Configuration webmailConf = ConfigurationHelper.loadConfiguration(filePath);

            LOG.info("load \"{}\" success......",filePath);
            return webmailConf;
        } catch (Exception e) {
            throw new RuntimeException("Config parser fail", e);
        }
    }
    
    public void execute(File indexFile)
        throws IOException, InterruptedException {

        // Logs when the submit deadline is later than the execute deadline; execution continues
        // with both values as they are.
        if (endExecuteTime != null && endSubmitTime != null && endSubmitTime>endExecuteTime){
            LOG.warn("end_execute_time is less than end_submit_time. " +
                            "force set end_execute_time=end_submit_time: end_submit_time={}, end_execute_time={}",
                    endSubmitTime, endExecuteTime);
        }

        FileReader fr = null;
        int executeCount = 0;
        long startTime = System.currentTimeMillis();
        try {
            fr = new FileReader(indexFile);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            
            LinkedList<Future<NetFileMigrateResult>> taskResults = new LinkedList<>();
            
            HashMap<String, List<String>> name2Indexes = new HashMap<String, List<String>>();
            
            
            while ((line = br.readLine()) != null) {
                // Uses continue rather than break, so the rest of the file is still read but
                // ignored.
                if (endSubmitTime!=null&&endSubmitTime<=System.currentTimeMillis()){
                    continue;
                }

                // The account is the first whitespace token, and the whole untrimmed line is
                // stored. For example, "alice  a.txt 12" goes under "alice"; a blank line gives
                // [""] and is grouped under the empty name.
                String arr[] = line.trim().split("\\s+");

                String acname = arr[0];
                List<String> indexes = null;

                if(name2Indexes.keySet().contains(acname)){
                    indexes = name2Indexes.get(acname);
                }else{
                    indexes = new ArrayList<String>();
                    name2Indexes.put(acname, indexes);
                }
                
                indexes.add(line);
            }
            
            // HashMap iteration submits accounts in unspecified order, while each account's lines
            // stay in file order.
            LOG.info("account size:{}", name2Indexes.keySet().size());
            for (Map.Entry<String, List<String>> item:name2Indexes.entrySet()){
                
                LOG.info("account: {}, indexs size: {}", item.getKey(), item.getValue().size());
                // The log lookup key is account@migrate-domain, the same key form the log stores;
                // it is null for accounts that have never been logged.
                NetFileMigrateWorker worker = new NetFileMigrateWorker(item.getKey(),null, MigratedNetFileLog.getMigratedNetFileInfo(item.getKey()+"@"+SysConfig.getMigrateDomain()), 
                        SysConfig.getMigrateDomain(), SysConfig.getHmailDomain(), item.getValue());
                Future<NetFileMigrateResult> future = workExecService.submit(worker);
                
                taskResults.add(future);
                LOG.info("incrementAndGet: {}",submittedTaskCounter.incrementAndGet());
                
                // Backpressure: with poolSize 10, the loop holds submission once 20 tasks are
                // counted (10 running, 10 queued). Each round waits up to 3 s, then collects
                // finished futures, and it exits once the counter falls below 20.
                while (submittedTaskCounter.get() >= poolSize * 2) {
                    synchronized (submittedTaskCounter) {
                        submittedTaskCounter.wait(3000);
                    }

                    Iterator<Future<NetFileMigrateResult>> iterFutrue =
                            taskResults.iterator();
                    while (iterFutrue.hasNext()) {
                        Future<NetFileMigrateResult> ft = iterFutrue.next();
                        if (!ft.isDone()) {
                            continue;
                        }
                        try {
                            // get on a done future does not block. executeCount counts only
                            // results obtained without an exception, and the finally removes each
                            // future so it is inspected once.
                            NetFileMigrateResult result = ft.get();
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
            
            LOG.info("increment Get: {}",submittedTaskCounter.get());
            // Drains the remaining tasks in the same way until every future has been inspected.
            while (!taskResults.isEmpty()) {
                // The wait ends on a notify or after 3 s, so futures that finish between passes
                // are picked up on the next pass.
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.wait(3000);
                }

                Iterator<Future<NetFileMigrateResult>> iterFutrue = taskResults.iterator();
                while (iterFutrue.hasNext()) {
                    Future<NetFileMigrateResult> ft = iterFutrue.next();
                    if (!ft.isDone()) {
                        continue;
                    }
                    try {
                        NetFileMigrateResult result = ft.get();
                        executeCount++;
                        LOG.info(result.toString());
                    } catch (ExecutionException e) {
                        LOG.warn("execute domain migrate failed.", e);
                    } finally {
                        iterFutrue.remove();
                    }
                }
            }
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    LOG.info("{}", e.toString());
                }
            }
            // done_count is the number of results obtained without an ExecutionException.
            LOG.info("Execute Summary: start_time=[{}], end_time=[{}], done_count={}",
                    new Date(startTime),new Date(),executeCount);
        }
    }
    
    /**
     * No arguments runs the batch path, whose finally calls System.exit, so the code below is
     * reached only when arguments are given. A first argument other than testaccount does nothing
     * before exiting with status 0.
     */
    public static void main(String[] args) throws Exception {

        int status = 0;

        NetFileMigrateService service = new NetFileMigrateService();
        
        if(args.length <= 0) {
            service.initialize(null, null);
            
            // Returning here skips the sleep and System.exit in the finally below.
            if(SysConfig.getAccountListFile()==null) {
                System.out.println("the account list file param is missing");
                return;
            }
            
            {
                File accountFile = new File(SysConfig.getAccountListFile());
                if (!accountFile.exists()) {
                    System.out.println("File is not existed");
                    return;
                }
                try {
                    service.execute(accountFile);

                } catch(Throwable th) {
                    
                    LOG.error("migrate failed,", th);
                    status = -1;
                } finally {
                    // The finally exits with -1 when execute threw and with 0 otherwise.
                    Thread.sleep(30000);
                    System.exit(status);
                }
            }
        }
        
        try {
            

            if(args[0].equalsIgnoreCase("testaccount")) { // testaccount <account> [hmailAccount] [netfileLimit]
                LOG.debug("test account");
                int poolSize = 1;
                // A pool is still built, but this path calls the worker directly and never submits
                // to it.
                service.initialize(poolSize, -1);

                String acname = args[1].trim();
                
                if(MigratedNetFileLog.getMigratedNetFileInfo(acname+"@"+SysConfig.getMigrateDomain())!=null)
                    System.out.println("last receive time = "+ MigratedNetFileLog.getMigratedNetFileInfo(acname+"@"+SysConfig.getMigrateDomain()).getEndTime());
                
                String hmailDomain = SysConfig.getHmailDomain(); 
                // When the configured hmail domain is null or empty, the hmail_domain system
                // property is used instead.
                if (hmailDomain==null||hmailDomain.isEmpty())
                    hmailDomain = System.getProperty("hmail_domain");
                NetFileMigrateWorker worker = null;
                try {
                    // The account's lines of the index (account-list-file), as the batch path
                    // groups them.
                    List<String> indexes = new ArrayList<String>();
                    BufferedReader br = new BufferedReader(new FileReader(SysConfig.getAccountListFile()));
                    // Applies the same rule as execute: a line belongs to the account when its
                    // first whitespace token equals the trimmed argument.
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        if (line.trim().split("\\s+")[0].equals(acname)) {
                            indexes.add(line);
                        }
                    }
                    br.close();
                    worker = new NetFileMigrateWorker(acname, null, MigratedNetFileLog.getMigratedNetFileInfo(acname+"@"+SysConfig.getMigrateDomain()), 
                            SysConfig.getMigrateDomain(), hmailDomain, indexes);
                } catch(Throwable ex) {
                    throw ex;                    
                }

                // Optional args[2] sets the hmail account name and args[3] sets the file limit; a
                // non-numeric args[3] throws NumberFormatException, which the outer catch turns
                // into status -1.
                worker.setForTest(true);
                if (args.length>2){
                    worker.setHmailAccountName(args[2]);
                    LOG.info("hmail account={}", worker.getHmailAccountName());
                }

                if (args.length > 3) {
                    LOG.info("netfile limit={}", Integer.parseInt(args[3]));
                    worker.setMigrateNetFileLimit(Integer.parseInt(args[3]));
                }

                try {
                    // Runs synchronously in the main thread.
                    NetFileMigrateResult result = worker.call();
                    LOG.info(result.toString());
                    if(result.isSuccess() == false) {
                        LOG.info("migrate failed, account=" + result.getAccount(), result.getCause());
                    }

                }  finally {

                    LOG.info("test done."); 
                }

            }
        } catch(Throwable ex) {

            // Any Throwable, including a missing args[1], is logged here and makes the exit status
            // -1.
            LOG.error("migrate failed: {}", ex);
            status = -1;
        } finally {
            Thread.sleep(30000);
            LOG.info("system exit.");
            System.exit(status);
        }

    }
}
