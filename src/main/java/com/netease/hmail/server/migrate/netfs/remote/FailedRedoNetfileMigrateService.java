/*
 * Retries net-file migrations that failed earlier. Failure entries are read from an error log,
 * entries already listed in a redo-success log are dropped, and the rest are grouped by account.
 * init must run before execute: it loads configuration, sizes a fixed thread pool, builds the
 * servlet-backed provider and starts the scheduled-mail database helper. execute then submits one
 * worker per account and throttles submission with a shared counter, which the pool decrements and
 * notifies on after each task. main wires the steps together and picks the most recently modified
 * redo-success log when none is given.
 */
package com.netease.hmail.server.migrate.netfs.remote;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.server.migrate.NetFileMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.remote.MigrateService;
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

public class FailedRedoNetfileMigrateService {
    private static File latestSuccessFile = null;
    static {
        // Picks the newest file in this directory, relative to the working directory; on equal
        // modification times the earlier listed file is kept. listFiles returns null when the
        // directory is missing, which leaves the field null.
        File dir = new File("logs/netfile/redo_success/");
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            latestSuccessFile = files[0];
            for (int i=1; i<files.length; i++) {
                if (latestSuccessFile.lastModified() < files[i].lastModified())
                    latestSuccessFile = files[i];
            }
        }
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(FailedRedoNetfileMigrateService.class);
    /**
     * Each parsed success entry is written to this log again as JSON.
     */
    protected static final Logger errRedoSuccessLog = LoggerFactory.getLogger("migrate.netfile.err.redo.success.log");
    private CMServiceProvider cmProvider;
    /**
     * Default that init replaces; twice this value caps the tasks in flight during execute.
     */
    private int poolSize = 10;
    private ExecutorService workExecService;
    /**
     * Counts tasks submitted but not yet finished: execute increments it after each submit and
     * afterExecute decrements it. It is also the monitor that execute waits on.
     */
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);
    
    /**
     * Maps the full account string, domain included, to its pending failure entries. execute adds
     * to it and never clears it.
     */
    private Map<String, List<NetfileErrInfo>> cmIdsMap = new HashMap<String, List<NetfileErrInfo>>();
    
    public void init() throws Exception {
        Configuration conf = MigrateService.parseConfig("conf/hmail_rpc.xml");
        SysConfig.init(conf);
        // The workers record the folders they make in the migrated net-file log.
        MigratedNetFileLog.init(conf.getRootNode().getString("migrated-netfile-log-dir"));
        poolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);

        // Core and maximum sizes are equal and the queue is unbounded, so submit never rejects a
        // task and the pool keeps a fixed number of threads.
        workExecService = new ThreadPoolExecutor(poolSize, poolSize, 0,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
            // Runs on the worker thread after each task. Decrementing before notifyAll means a
            // waiter in execute sees the lower count when it wakes.
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                submittedTaskCounter.decrementAndGet();
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.notifyAll();
                }
            }
        };

        // The mock config supplies a servlet context whose service-name attribute is set before
        // ajServlet.init runs.
        ServletConfig servletConfig = new MockServletConfig();
        servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME",
                "HMail-Migrate");
        AJServlet ajServlet = new AJServlet();
        // A servlet init failure is printed and rethrown, so no provider is built on this servlet.
        try {
            ajServlet.init(servletConfig);
        } catch (Exception ex) {
            System.err.println(ex.toString());
            throw ex;
        }
        cmProvider = new CMProviderWithServlet(ajServlet);

        // Reads database settings that SysConfig.init loaded above, so it must follow that call.
        CmScheduledMailUtil.getInstance().init(SysConfig.getDbUrl(), SysConfig.getDbUser(),
                SysConfig.getDbPass());
    }
    
    /**
     * Reads the whole error file into cmIdsMap before submitting anything, then collects every
     * worker result. A line that fails to parse is logged and skipped rather than ending the run.
     */
    private void execute(File errFile, File successFile) throws Exception {
        Map<String, Set<Integer>> successMap = null;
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
                if (line.trim().isEmpty()) continue;
                
                try {
                    // Each line carries a fixed 12-character prefix before its JSON. A shorter
                    // line makes substring throw, and the catch below logs the line.
                    NetfileErrInfo info = JSON.parseObject(line.trim().substring(12), NetfileErrInfo.class);
                    // Skips failures already redone for the same account and id, folders under
                    // "<account>/" (see readSucessLog). With no success log, every entry is retried.
                    String successKey = info.isMigrateFolder() ? info.getCmAccount() + "/" : info.getCmAccount();
                    // Example: a file entry for account a with id 7 is skipped when the set for
                    // "a" holds 7; a folder entry with id 3 is checked against "a/".
                    if (successMap != null && successMap.containsKey(successKey) && successMap.get(successKey).contains(Integer.valueOf(info.getCmMigrateId()))) 
                        continue;
                    if (cmIdsMap.containsKey(info.getCmAccount()) ) {
                        cmIdsMap.get(info.getCmAccount()).add(info);
                    } else {
                        List<NetfileErrInfo> cmIds = new LinkedList<NetfileErrInfo>();
                        cmIds.add(info);
                        cmIdsMap.put(info.getCmAccount(), cmIds);
                    }
                } catch (Exception ex) {
                    LOG.warn("json parse migrated mail info failed, info=" + line.trim(), ex);
                }
            }
            
            LinkedList<Future<NetFileMigrateResult>> taskResults = 
                    new LinkedList<Future<NetFileMigrateResult>>();
            
            // One task per account, so all of an account's entries run in order inside a single
            // worker.
            for (Map.Entry<String, List<NetfileErrInfo>> entry : cmIdsMap.entrySet() ) {   
                Future<NetFileMigrateResult> future = workExecService
                        .submit(new RemigrateNetfileWorker(entry.getKey(), entry.getValue()));
                taskResults.add(future);
                
                submittedTaskCounter.incrementAndGet();
                // With a pool of 10 this waits once 20 tasks are in flight. The count is read
                // outside the lock, so a notify can land before wait starts; the 3-second timeout
                // keeps the loop from stalling then.
                while (submittedTaskCounter.get() >= poolSize * 2) {
                    synchronized (submittedTaskCounter) {
                        submittedTaskCounter.wait(3000);
                    }

                    // Done futures are removed as they are read, so the final loop below only sees
                    // pending ones and taskResults stays small.
                    Iterator<Future<NetFileMigrateResult>> iterFutrue = taskResults
                            .iterator();
                    while (iterFutrue.hasNext()) {
                        Future<NetFileMigrateResult> ft = iterFutrue.next();
                        if (!ft.isDone())
                            continue;

                        try {
                            NetFileMigrateResult result = ft.get();
                            // Counts every result obtained. This includes runs whose error the
                            // worker stored in the result, because call catches it.
                            ++executeCount;
                            LOG.info(result.toString());
                        } catch (ExecutionException e) {
                            LOG.warn("execute remigrate failed.", e);
                        } finally {
                            iterFutrue.remove();
                        }
                    }
                }
            }
            
            // Returns only after every task has passed afterExecute.
            while (submittedTaskCounter.get() > 0) {
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.wait(3000);
                }
            }

            Iterator<Future<NetFileMigrateResult>> iterFutrue = taskResults.iterator();
            while (iterFutrue.hasNext()) {
                Future<NetFileMigrateResult> ft = iterFutrue.next();

                try {
                    NetFileMigrateResult result;
                    // After the wait above, futures should already be done; the 30-second bound
                    // covers one that is not, and a timeout is only logged.
                    if (!ft.isDone()) {
                        result = ft.get(30, TimeUnit.SECONDS);
                    } else {
                        result = ft.get();
                    }

                    ++executeCount;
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
            // Runs even when execute throws, so the summary shows how many results were collected
            // before the failure.
            LOG.info("Execute Summary: start_time=[{}], end_time=[{}], done_count={}",
                    new Date(startTime), new Date(), executeCount);
        }
    }
    
    /**
     * Returns null for a null or missing file, which execute treats as "retry every entry".
     */
    public Map<String, Set<Integer>> readSucessLog(File redoSuccFile) throws Exception {
        if ( redoSuccFile == null || !redoSuccFile.exists()) return null;
        
        Map<String, Set<Integer> > successMap = new HashMap<String, Set<Integer>>();
        FileReader fr = null;
        try { 
            fr = new FileReader(redoSuccFile);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                
                // The same 12-character prefix is skipped here. A line shorter than that, or one
                // with bad JSON, is only logged and skipped.
                NetfileMigrationRedoSuccessInfo info;
                try {
                    info = JSON.parseObject(line.trim().substring(12), 
                            NetfileMigrationRedoSuccessInfo.class );
                } catch (Exception ex) {
                    LOG.warn("json parse redo success info failed, info=" + line.trim(), ex);
                    continue;
                }
                errRedoSuccessLog.info(JSON.toJSONString(info));
                
                // A success entry is keyed by its file id, or by its folder id when the file id
                // is absent. Folder ids go in the set of "<account>/", so file and folder ids never
                // meet: entries {a, file 7} and {a, folder 3} give a -> {7} and a/ -> {3}.
                String account = info.getCmFileId() == null ? info.getCmAccount() + "/" : info.getCmAccount();
                if (successMap.containsKey(account)) {
                    if (info.getCmFileId() == null) {
                        successMap.get(account).add(info.getCmFolderId());
                    } else {
                        successMap.get(account).add(info.getCmFileId());
                    }
                } else {
                    Set<Integer> cmIds = new HashSet<>();
                    if (info.getCmFileId() == null) {
                        cmIds.add(info.getCmFolderId());
                    } else {
                        cmIds.add(info.getCmFileId());
                    }
                    successMap.put(account,cmIds );
                }
            }
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
            // The map is serialized only when trace logging is on.
            if (LOG.isTraceEnabled()) {
                LOG.trace("success netfile list={}", JSON.toJSONString(successMap));
            }
        }
        return successMap;
    }
    
    /**
     * Inner, non-static class, so each worker uses the enclosing service's cmProvider; one
     * instance handles one account.
     */
    public class RemigrateNetfileWorker implements Callable<NetFileMigrateResult> {
        String acname;
        List<NetfileErrInfo> cmIds;
        
        public RemigrateNetfileWorker(String acname, List<NetfileErrInfo> cmIds) {
            this.acname = acname;
            this.cmIds = cmIds;
        }
        
        @Override
        public NetFileMigrateResult call() throws Exception {
            NetFileMigrateResult result = new NetFileMigrateResult();
            
            
            // Strips the domain: "user@host" becomes "user". When '@' is the first or last
            // character, as in "@host" or "user@", the name is left whole. The acname field itself
            // is overwritten.
            int pos = acname.indexOf('@');
            if (pos > 0 && pos < acname.length() - 1)
                acname = acname.substring(0, pos);
            
            // Falls back to the hmail_domain system property when the configured domain is null or
            // empty.
            String hmailDomain = SysConfig.getHmailDomain();
            if (hmailDomain == null || hmailDomain.isEmpty())
                hmailDomain = System.getProperty("hmail_domain");
            
            // The migrated-folder record is looked up by the local part joined with the migrate
            // domain, not with the domain the error entry carried.
            NetFileMigrateWorker worker = new NetFileMigrateWorker(acname, cmProvider, 
                    MigratedNetFileLog.getMigratedNetFileInfo(acname + "@" + SysConfig.getMigrateDomain()),
                    SysConfig.getMigrateDomain(), hmailDomain);
            
            result.setAccount(acname);
            result.setStartTime(System.currentTimeMillis());
            // Any Throwable is stored on the result instead of thrown, so the future completes
            // normally and execute counts it.
            try {
                worker.doErrReMigrate(result, cmIds);        
            } catch (Throwable th) {
                result.setCause(th);
            } finally {
                result.setEndTime(System.currentTimeMillis());

                LOG.info("{}", JSON.toJSONString(result));
            }
            
            return result;
        }
    }
    
    /**
     * Takes the error file and an optional success log. Without a success log, the newest file
     * chosen by the static block is used.
     */
    public static void main(String[] args) throws Exception {
        if (args.length <= 0) {
            System.out.println("Usage: ErrMailMigrateServiced <ERR_FILE> [LAST_SUCESS_LOG]");
            return;
        }
        
        File errFile = new File(args[0]);
        if ( !errFile.exists()) {
            System.out.println(" ERR File is not existed, file="+args[0]);
            return;
        }
        File successFile = latestSuccessFile;
        if (args.length >=2 ) {
            // A given path overrides the default even when missing; only a message is printed, and
            // readSucessLog then returns null, so every entry is retried.
            successFile = new File(args[1]);
            if (!successFile.exists()) {
                System.out.println(" SUCCESS File is not existed, file="+args[1]);
            }
        }
        FailedRedoNetfileMigrateService service = new FailedRedoNetfileMigrateService();
        // init runs outside the try, so its failure leaves main by exception and System.exit is
        // not reached.
        service.init();

        int status = 0;
        try {
            service.execute(errFile, successFile);
        } catch (Throwable th) {
            LOG.error("migrate failed,", th);
            status = -1;
        } finally {
            // The pool is never shut down, and its threads are non-daemon, so exiting here is what
            // ends the JVM; the status is -1 only when execute threw.
            System.exit(status);
        }
    }

}
