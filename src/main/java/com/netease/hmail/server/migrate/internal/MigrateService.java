/*
 * Migrates mail domains in bulk from a domain list file, plus single-account, single-domain and
 * rollback modes chosen by the first command-line argument. Each listed domain is resolved to its
 * organization through OrgDBUtil and widened to all of that organization's effective domains. Each
 * domain is then run as a DomainMigrateWorker on a fixed-size pool, with submissions throttled by
 * a counter shared with the pool's afterExecute hook. When configured, all domains of an
 * organization are switched together, and on any failure the switched ones are rolled back.
 * initialize must run before execute or newDomainWorker, since it creates the provider, executors
 * and night window they read.
 */
package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.ConflictUserFolder;
import com.netease.hmail.server.migrate.DomainMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.GetDomainRequest;
import com.netease.hmail.server.migrate.cm.GetDomainResponse;
import com.netease.hmail.server.migrate.utils.CmScheduledMailUtil;
import com.netease.hmail.server.migrate.utils.OrgDBUtil;
import com.tebie.cmapp.ajxvr.AJServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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
    /**
     * Thread count of the domain pool; execute also uses it as the throttle, allowing up to twice
     * this many unfinished domain tasks.
     */
    private int poolSize = 1;
    /**
     * Account pool size given to each domain worker; initialize replaces it with
     * "worker-thread-pool-size" from the config, default 10.
     */
    private int accountPoolSize = 10;
    private ExecutorService mailMigrateExecService_high;
    /**
     * Night window bounds, computed once in initialize from the start time and copied into every
     * worker.
     */
    private long nightStart;
    private long nightEnd;
    private ExecutorService domainMigrateExecService;
    private ExecutorService mailMigrateExecService;

    /**
     * Domain tasks submitted but not yet finished: raised after each submit in execute, lowered in
     * afterExecute. The object is also the monitor for the wait/notify between the two.
     */
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);

    /**
     * Epoch millis after which execute submits no more domains; null means no limit. Set from the
     * "endsubmit=" option.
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

    /** A domain worker with what internal.Migrate hands it: mail pools, night window, mail pool sizes. */
    private DomainMigrateWorker newDomainWorker(String domain) {
        DomainMigrateWorker worker = new DomainMigrateWorker(domain, cmProvider);
        worker.setMailMigrateExecService(this.mailMigrateExecService);
        worker.setHighMailMigrateExecService(this.mailMigrateExecService_high);
        worker.setNightStart(this.nightStart);
        worker.setNightEnd(this.nightEnd);
        // Both sizes are read from SysConfig on each call, so a "mailpool=" override changes only
        // the executor's size, not the value handed to workers.
        worker.setMailPoolSize(SysConfig.getMailPoolSize());
        worker.setHighMailPoolSize(SysConfig.getHighMailPoolSize());
        return worker;
    }

    private void initialize(int poolSize, int mailPoolSize) throws Exception {
        Configuration conf = parseConfig("conf/hmail_rpc.xml");
        SysConfig.init("conf/hmail_rpc.xml");
        // Read after SysConfig.init so the account pool size comes from the same file.
        this.accountPoolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
        MigratedDomainLog.init(conf.getRootNode().getString("migrated-mail-log-dir"));
        ConflictUserFolder.init(null);
        ServiceFactory.initialize();
        this.poolSize = poolSize;
        // Fixed pool with an unbounded queue, so the domain pool itself never rejects; the only
        // limit on queued work is the throttle in execute.
        this.domainMigrateExecService = new ThreadPoolExecutor(poolSize, poolSize,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // The count is lowered before notifying, so a woken waiter in execute sees the new
                // value.
                submittedTaskCounter.decrementAndGet();
                // notifyAll requires holding the monitor; a waiter that misses it still wakes when
                // its 3-second wait runs out.
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.notifyAll();
                }
            }
        };

        // The mail pool has a bounded queue equal to its thread count. With the default rejection
        // policy, a submission beyond threads plus queue throws RejectedExecutionException. For
        // example, mailpool=5 allows 5 running and 5 queued. A size of zero or less takes the
        // configured one. The night window is computed as internal.Migrate computes it.
        this.mailMigrateExecService = Migrate.newMailExecutor(mailPoolSize > 0 ? mailPoolSize : SysConfig.getMailPoolSize());
        // The high-priority pool always takes its size from the config, whatever mailPoolSize is.
        this.mailMigrateExecService_high = Migrate.newMailExecutor(SysConfig.getHighMailPoolSize());
        // Both bounds come from one timestamp, so a run keeps the window computed at start.
        long now = System.currentTimeMillis();
        this.nightStart = Migrate.calculateNightScope(now, true);
        this.nightEnd = Migrate.calculateNightScope(now, false);

        // A Spring mock config supplies the servlet context that AJServlet.init needs; the
        // service-name attribute is set first so init can see it.
        ServletConfig servletConfig = new MockServletConfig();
        servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate");
        AJServlet ajServlet = new AJServlet();
        // A servlet init failure is printed and rethrown, so initialisation stops.
        try {
            ajServlet.init(servletConfig);
        } catch (Exception ex) {
            System.err.println(ex.toString());
            throw ex;
        }

        this.cmProvider = new CMProviderWithServlet(ajServlet);

        // Database helpers are set up last; execute relies on OrgDBUtil being initialized here
        // with the configured location.
        CmScheduledMailUtil instance = CmScheduledMailUtil.getInstance();
        instance.init(SysConfig.getDbUrl(), SysConfig.getDbUser(), SysConfig.getDbPass());
        OrgDBUtil orgdbInstance = OrgDBUtil.getInstance();
        orgdbInstance.init(SysConfig.getLocation());
    }

    /**
     * Loads an XML configuration; an empty path falls back to the default file, and any load
     * failure becomes an unchecked exception.
     */
    public static Configuration parseConfig(String filePath) {
        try {
            if(StringUtils.isEmpty(filePath)) {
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
     * Runs in three phases: read and expand the domain list, run the domain workers with
     * throttling, then optionally switch each organization's mail system. A SQL error in the first
     * phase aborts the whole call, while the finally block still closes the file and logs the
     * summary.
     */
    public void execute(File domainFile) throws IOException, InterruptedException {
        // The check only logs a warning; nothing here changes either value.
        if (endExecuteTime != null && endSubmitTime != null && endSubmitTime > endExecuteTime) {
            LOG.warn("end_execute_time is less than end_submit_time. force set end_execute_time=end_submit_time: end_submit_time={}, end_execute_time={}",
                    endSubmitTime, endExecuteTime);
        }

        FileReader fr = null;
        BufferedReader br = null;
        int executeCount = 0;
        long startTime = System.currentTimeMillis();
        try {
            LinkedList<Future<DomainMigrateResult>> taskResults = new LinkedList<Future<DomainMigrateResult>>();
            Map<String, DomainMigrateWorker> domainWorkerMap = new ConcurrentHashMap<String, DomainMigrateWorker>();


            fr = new FileReader(domainFile);
            br = new BufferedReader(fr);
            String  line = null;
            // orgToMigrate maps each organization to all its effective domains. domainInfo maps a
            // domain back to its organization. domainMigrateStatus starts each domain at false
            // until its worker's result reports readiness.
            Map<Long, Set<String>> orgToMigrate = new HashMap<>();
            Map<String,Long> domainInfo = new HashMap<>();
            Map<String,Boolean> domainMigrateStatus= new ConcurrentHashMap<>();  //域名迁移的就绪状态
            Set<String> domainToMigrate =new HashSet<>();    //域名去重

            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                List<String> domainList = new ArrayList<>();
                try {
                    // The raw line, not the trimmed one, is compared and looked up, so surrounding
                    // spaces make it a different name. A domain already added through an earlier
                    // organization's expansion is skipped.
                    if (domainToMigrate.contains(line)) {
                        continue;
                    }
                    Long org_id = OrgDBUtil.getInstance().getOrg_id(line);
                    if (org_id == null){
                        LOG.warn("[NODE_LOG:pre] cannot get org_id of domain {}, please check.",line);
                        continue;
                    }
                    domainList = OrgDBUtil.getInstance().getEffectiveDomain(org_id);
                    Set<String> domainOfOrg = new HashSet<>();
                    domainOfOrg.addAll(domainList);
                    // A later line mapping to the same org_id replaces its entry with a fresh
                    // domain set.
                    orgToMigrate.put(org_id, domainOfOrg);
                    for(String domain :domainList){
                        domainInfo.put(domain,org_id);
                        domainMigrateStatus.put(domain,false);
                    }
                    domainToMigrate.addAll(domainList);
                }catch (SQLException sqlex){
                    LOG.error("get domain list error, domain: "+ line,sqlex);
                    throw new RuntimeException("get domain list error, domain: "+line);
                }

            }

            Map<String,DomainMigrateResult> domainResult = new ConcurrentHashMap<>();
            // Each domain of the listed organizations is submitted once, after the whole list is read.
            for (String domain:domainToMigrate) {
                // The deadline is checked per domain with continue, so once passed every remaining
                // domain is skipped and never gets a result.
                if (endSubmitTime != null && endSubmitTime <= System.currentTimeMillis()) {
                    continue;
                }
                DomainMigrateWorker worker = newDomainWorker(domain);
                worker.setAccountMigratePoolSize(this.accountPoolSize);
                Future<DomainMigrateResult> future = domainMigrateExecService.submit(worker);
                domainWorkerMap.put(domain, worker);
                taskResults.add(future);
                submittedTaskCounter.incrementAndGet();

                // Throttle: with pool=4 the loop holds while 8 or more tasks are unfinished, that
                // is 4 running and 4 queued. Each pass waits up to 3 seconds, then collects
                // finished futures so the list does not grow without bound.
                while (submittedTaskCounter.get() >= this.poolSize * 2) {
                    synchronized (submittedTaskCounter) {
                        submittedTaskCounter.wait(3000);
                    }
                    for (Iterator<Future<DomainMigrateResult>> iterFutrue = taskResults.iterator(); iterFutrue.hasNext(); ) {
                        Future<DomainMigrateResult> ft = iterFutrue.next();
                        if (ft.isDone()) {
                            try {
                                DomainMigrateResult result = ft.get();
                                executeCount++;
                                LOG.info(result.toString());
                                domainMigrateStatus.put(result.getDomainName(),result.getIfReadyToChangeSystem());
                                domainResult.put(result.getDomainName(),result);
                            } catch (ExecutionException e) {
                                LOG.error("domain migrate throw exception while executing.");
                            } finally {
                                iterFutrue.remove();
                            }
                        }
                    }
                }

            }
            // Blocks until every submitted domain task has finished, polling every 3 seconds.
            while (submittedTaskCounter.get() > 0) {
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.wait(3000);
                }
            }

            // Collects results still in the list. A future not yet done gets up to 30 seconds, and
            // a timeout is logged and skipped like a failure.
            for (Iterator<Future<DomainMigrateResult>> iterFutrue = taskResults.iterator(); iterFutrue.hasNext(); ) {
                Future<DomainMigrateResult> ft = iterFutrue.next();
                try {
                    DomainMigrateResult result;
                    if (!ft.isDone()) {
                        result = ft.get(30, TimeUnit.SECONDS);
                    } else {
                        result = ft.get();
                    }
                    domainMigrateStatus.put(result.getDomainName(),result.getIfReadyToChangeSystem());  //设置就绪状态
                    executeCount++;
                    LOG.info(result.toString());
                    domainResult.put(result.getDomainName(),result);
                } catch (ExecutionException e) {
                    LOG.warn("execute domain migrate failed." ,e );
                } catch (TimeoutException e) {
                    LOG.warn("execute domain migrate timeout." ,e );
                }
            }
            // When conversion is turned off, migration ends here and no mail system is switched.
            if(!SysConfig.isConvertMailSys()){
                return;
            }

            //开始切换统一组的邮件系统
            for(Long org_id:orgToMigrate.keySet()){
                Set<String> domainOfOrg = orgToMigrate.get(org_id);
                boolean allFinished = true;
                List<String> domainNotPrepared = new ArrayList<>();
                for(String d:domainOfOrg ){
                    // Every domain was put as false while reading, so the lookup is never null. A
                    // true value is set only from a stored result, which is why result and worker
                    // exist below.
                    if(!domainMigrateStatus.get(d)){
                        allFinished = false;
                        domainNotPrepared.add(d);
                    }
                }
                if(allFinished){

                    // A domain is added before its change is attempted, so the rollback also
                    // covers the domain whose change threw.
                    List<String> changedDomain = new ArrayList<>();
                    try {
                        for (String d : domainOfOrg) {
                            changedDomain.add(d);
                            DomainMigrateResult result = domainResult.get(d);
                            DomainMigrateWorker w = domainWorkerMap.get(d);
                            if(result.getIfReadyToChangeSystem()) {
                            	w.changeMailSystemToHmail(result);
                            	LOG.info(result.toString());
                            }else
                            	throw new Exception("domain "+d+" not ready to change mail system.");
                        }
                    } catch (Exception e) {
                        LOG.error("IMPORTANT!!! change mail system to hmail failed, rollback org_id {}", org_id);
                        for (String d : changedDomain) {
                            DomainMigrateWorker w = domainWorkerMap.get(d);
                            w.rollbackMailSystemToCoremail();
                            LOG.error("IMPORTANT!!! change mail system to hmail failed, rollback domain {}", d);
                        }

                    }
                }else{
                    for(String d:domainNotPrepared) {
                        LOG.error("IMPORTANT!!! domain {} not prepared to change mailsystem.", d);

                    }
                }
            }

        } finally {
            // Both readers are closed and close errors ignored. The summary is logged even when
            // execute ends by exception.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            // done_count counts only results successfully obtained from futures, in either
            // collection loop.
            LOG.info("Execute Summary: start_time=[{}], end_time=[{}], done_count={}",
                    new Object[]{new Date(startTime), new Date(), executeCount});
        }
    }

    /**
     * Loads the config and starts its scheduled reload, then waits for the configured start time
     * before dispatching on args[0]. Every path ends in System.exit: 0 normally, -1 on any
     * throwable, including a missing required argument.
     */
    public static void main(String[] args) throws Exception {
        if (args.length <= 0) {
            System.out.println("Usage: MigreateService migrate <domain_list> [pool_size]");
            return;
        }

        Configuration conf = parseConfig("conf/hmail_rpc.xml");
        SysConfig.init(conf);
        SysConfig.scheduleReload();

        while (true) {
            Long currTime = System.currentTimeMillis();
            // The start time is read from SysConfig again on each 15-minute pass.
            if (currTime < SysConfig.getStartExecuteTime()) {
                LOG.debug("wait for start migrate.");
                Thread.sleep(15 * 60 * 1000);
            } else {
                break;
            }
        }

        LOG.info("start migrate.");
        int status = 0;
        try {
            MigrateService service = new MigrateService();
            // testaccount: args[1] is the account. Optional args[2] to args[4] give the target
            // account name, a mail limit, and "randomfail" to fail mails at random.
            if (args[0].equals("testaccount")) {
                service.initialize(1, 0);
                String acname = args[1].trim();
                String hmailDomain = SysConfig.getHmailDomain();
                AccountMigrateWorker worker = new AccountMigrateWorker(acname, service.cmProvider, SysConfig.getMigrateDomain(), hmailDomain);
                String cmTestDomain = SysConfig.getMigrateDomain();
                GetDomainRequest getDomainReq = new GetDomainRequest();
                getDomainReq.setDomain(cmTestDomain);
                // Looks up the configured migrate domain to get the ID the account worker needs.
                GetDomainResponse getDomainResp = (GetDomainResponse) getDomainReq.execute();
                if (getDomainResp != null && getDomainResp.isResponseOk()) {
                    worker.setCmDomainID(getDomainResp.getDomainID());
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
                    worker.setMailMigrateExecService(service.mailMigrateExecService);
                    worker.setHighMailMigrateExecService(service.mailMigrateExecService_high);
                    worker.setNightStart(service.nightStart);
                    worker.setNightEnd(service.nightEnd);
                    worker.setMailPoolSize(SysConfig.getMailPoolSize());
                    worker.setHighMailPoolSize(SysConfig.getHighMailPoolSize());
                    AccountMigrateResult result = worker.call();
                    LOG.info(result.toString());
                    if (!result.isSuccess()) {
                        LOG.info("migrate failed, account=" + result.getAccountName(), result.getCause());
                    }
                    // Both mail pools are shut down before returning; the finally block then exits
                    // the process.
                    service.mailMigrateExecService.shutdownNow();
                    service.mailMigrateExecService_high.shutdownNow();
                    return;
                } else {
                    LOG.info("get domain failed, resp_code={}", (getDomainResp == null) ? "null" : getDomainResp.getCode());
                    throw new Exception("get domain failed.");
                }
            } else if (args[0].equals("testdomain")) {
                service.initialize(1, 0);
                DomainMigrateWorker worker = service.newDomainWorker(args[1]);
                worker.setForTest(true);
                worker.setNeedLockCmDomain(true);
                if (args.length > 2) {
                    worker.setForTestAccount(args[2]);
                    System.out.println("test domain migrate account: " + args[2]);
                }
                for (int i = 3; i < args.length; i++) {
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
                return;
            } else if (args[0].equals("forcedomain")) {
                service.initialize(1, 0);
                DomainMigrateWorker worker = service.newDomainWorker(args[1]);
                worker.setNeedLockCmDomain(true);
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
                return;
            } else if (args[0].equals("migrate")) {
                File domainFile = new File(args[1]);
                if (!domainFile.exists()) {
                    LOG.error("File is not existed: domain_list {}", domainFile);
                    return;
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
                // Default of 4 domain threads. A mailPoolSize of 0 makes initialize use the
                // configured mail pool size.
                int poolSize = 4;
                int mailPoolSize = 0;
                for (int i = 2; i < args.length; ++i) {
                    String arg = args[i];
                    if (arg.startsWith("pool=")) {
                        poolSize = Integer.parseInt(args[i].substring("pool=".length()));
                    } else if (arg.startsWith("mailpool=")) {
                        mailPoolSize = Integer.parseInt(args[i].substring("mailpool=".length()));
                    } else if (arg.startsWith("endsubmit=")) {
                        // The deadlines are stored before initialize, since the setters only keep
                        // the value.
                        service.setEndSubmitTime(df.parse(args[i].substring("endsubmit=".length())).getTime());
                    } else if (arg.startsWith("endexec=")) {
                        service.setEndExecuteTime(df.parse(args[i].substring("endexec=".length())).getTime());
                    }
                }

                // initialize runs only after option parsing, because the domain pool size is fixed
                // when the executor is built.
                service.initialize(poolSize, mailPoolSize);
                service.execute(domainFile);
                return;
            } else if (args[0].equals("rollback")) {
                service.initialize(1, 0);
                if(args.length >= 2) {
                    String cmdomain = args[1];
                    DomainMigrateWorker worker = service.newDomainWorker(cmdomain);
                    worker.setNeedLockCmDomain(true);
                    worker.rollbackMailSystemToCoremail();
                }else{
                    System.out.println("migrateservice rollback domainname");
                }
            }
        } catch (Throwable th) {
            LOG.error("migrate failed:", th);
            status = -1;
        } finally {
            LOG.info("migrate done.");
            // Exiting here, even after a return in the try block, ends the process while pool
            // threads may still be alive.
            System.exit(status);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(MigrateService.class);
}
