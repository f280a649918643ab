/*
 * Runs a day and night migration cycle that moves mail domains with worker tasks on thread pools
 * until the configured end-of-execution time. Each round rereads the configuration and rebuilds
 * the executors. During the night window it converts a set of domains grouped by org. During the
 * day it migrates the domains in the migrate list until the next night starts. Plain text list
 * files pass domains between phases: converted domains leave the migrate list, and domains
 * migrated successfully are written to the auto-convert list as candidates for the next night.
 * Shared counters throttle task submission.
 */
package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.server.migrate.ConflictUserFolder;
import com.netease.hmail.server.migrate.DomainMigrateResult;
import com.netease.hmail.server.migrate.OrgConvertResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.utils.CmScheduledMailUtil;
import com.netease.hmail.server.migrate.utils.MailUtil;
import com.netease.hmail.server.migrate.utils.OrgDBUtil;
import com.tebie.cmapp.ajxvr.AJServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletConfig;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockServletConfig;

/**
 * Keeps one round's configuration, executors and counters in instance fields, and keeps the night
 * window in static fields so that the static isTimeOut can read it.
 */
public class Migrate {
    
    /**
     * The default pool sizes and limits below hold only until loadConfig overwrites them from
     * SysConfig at the start of each round.
     */
    private int orgPoolSize = 10;
    
    private int domainPoolSize = 10;
    
    private int accountPoolSize = 10;
    
    private int mailPoolSize = 10;
    
    /**
     * Size of the second mail executor, which is passed to workers as the high mail executor
     * service.
     */
    private int mailPoolSize_high = 15;
    
    /**
     * Target size of the convert list; getConvertList tops the manual list up with auto-list
     * entries only while it has fewer than this many domains.
     */
    private int convertNum = 30;
    
    private boolean useAutoConvertList = false;
    
    /**
     * The four executors are replaced in every loadConfig; the old ones are shut down first, so
     * workers submitted in a round use that round's pools.
     */
    private ExecutorService orgConvertExecutor;
    
    private ExecutorService domainMigrateExecutor;
    
    private ExecutorService mailMigrateExecutor;
    
    private ExecutorService mailMigrateExecutor_high;
    
    // Domain count
    private AtomicInteger domainCounter = new AtomicInteger(0);
    
    // Org count
    private AtomicInteger orgCounter = new AtomicInteger(0);
    
    // Mail count
    public static AtomicInteger mailCounter = new AtomicInteger(0);
    
    /**
     * Built once in initialize around the initialized servlet and handed to every
     * DomainMigrateWorker.
     */
    private CMServiceProvider cmProvider;
    
    /**
     * Round start day as yyyyMMdd; used in report mail subjects and log lines.
     */
    private String dayTime;
    
    /**
     * Night window bounds in epoch milliseconds. They are set by reloadNightScope and capped at
     * the end-of-execution time, and they are static because isTimeOut reads night_end.
     */
    private static long night_start;
    
    private static long night_end;
    
    /**
     * Path of the master list of domains still to migrate; rewritten after conversion and after
     * each migrate list expansion.
     */
    private String migrateDomainListFile;
    
    /**
     * Path of the auto-convert list; it is cleared after each convert phase and refilled with the
     * day's successfully migrated domains.
     */
    private String autoConvertDomainListFile;
    
    /**
     * Path of the manually maintained convert list; it is cleared only after a round that actually
     * converted.
     */
    private String manualConvertDomainListFile;
    
    private static final Logger LOG = LoggerFactory.getLogger(Migrate.class);
    
    private static final long ONE_DAY_MILLS = 1000L * 60 * 60 * 24;
    
    /**
     * Unit suffixes indexed by recursion depth in toReadableString: depth 0 is bytes, 1 is
     * kilobytes, and so on.
     */
    private static String[] units = {"B", "K", "M", "G", "T", "P", "E" };
    
    /**
     * Reports true once the current time passes either the end-of-execution time or the current
     * night's end, so the check depends on reloadNightScope having run.
     */
    public static boolean isTimeOut() {
        long time = System.currentTimeMillis();
        return time > SysConfig.getEndExecuteTime() || time > night_end;
    }
    
    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads.
     */
    private String getTimeString(long mills, String format) {
        Date time = new Date(mills);
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(time);
    }
    
    /**
     * Splits a byte count into 1024-based parts, largest unit first. For example, 1536 gives tmp
     * 1, which yields "1K", then "," and then the remainder 512 at depth 0, which yields "512B",
     * for "1K,512B". A value below 1024, including 0, returns the number with the unit for the
     * current depth.
     */
    private String toReadableString(long num, int depth) {
        StringBuilder sb = new StringBuilder();
        long tmp = num / 1024;
        if (tmp <= 0) {
            sb.append(num);
            sb.append(units[depth]);
        }
        else {
            sb.append(toReadableString(tmp, depth + 1));
            sb.append(",");
            sb.append(toReadableString(num % 1024, depth));
        }
        return sb.toString();
    }
    
    /**
     * Creates the file if it is absent and truncates it to zero length; any IOException is logged
     * and rethrown as a generic Exception with message file_fail.
     */
    private void clearFileContent(String fileName) throws Exception {
        File file = new File(fileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write("");
            fileWriter.flush();
            fileWriter.close();
            LOG.info("[clearFileContent] clear {} complete", fileName);
        }
        catch (IOException e) {
            LOG.error("[clearFileContent] clear {} fail, exception: {}", fileName, e.getMessage());
            throw new Exception("file_fail");
        }
    }
    
    /**
     * Returns the trimmed, non-blank lines that do not start with '#', in file order. A missing
     * file throws file_fail instead of returning an empty list, so every list file read here must
     * exist.
     */
    private List<String> loadFileByLine(String fileName) throws Exception {
        File file = new File(fileName);
        if (!file.exists()) {
            LOG.error("[loadFileByLine] file {} not exist", fileName);
            throw new Exception("file_fail");
        }
        List<String> lines = new ArrayList<>();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines and '#' comment lines are skipped after trimming, so list files may
                // carry annotations.
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                lines.add(line.trim());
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
        }
        
        LOG.info("[loadFileByLine] load {} complete", fileName);
        
        return lines;
    }
    
    /**
     * Writes one domain per line with CRLF endings. FileWriter opened without append replaces any
     * previous content, and an empty list leaves an empty file.
     */
    private void generateDomainList(String fileName, List<String> domains) throws Exception {
        try {
            FileWriter writer = new FileWriter(fileName);
            for (String d : domains) {
                writer.write(d + "\r\n");
            }
            writer.flush();
            writer.close();
            LOG.info("[generateDomainList] write {} complete", fileName);
        }
        catch (IOException e) {
            LOG.error("[generateDomainList] write {} fail, exception: {}", fileName, e.getMessage());
            throw new Exception("file_fail");
        }
    }
    
    /**
     * Rewrites the migrate list without the given domains; an empty argument returns before the
     * file is read, so the file stays untouched.
     */
    private void removeConvertedDomain(List<String> convertedDomains) throws Exception {
        if (convertedDomains.isEmpty()) {
            return;
        }
        List<String> restDomains = new ArrayList<>();
        List<String> totalDomains = loadFileByLine(migrateDomainListFile);
        for (String d : totalDomains) {
            // Matching is exact string equality on trimmed lines, so a domain differing only in
            // case or spacing inside the line stays in the list.
            if (!convertedDomains.contains(d)) {
                restDomains.add(d);
            }
        }
        // The file is truncated before rewriting, so a failure in generateDomainList after this
        // point leaves the migrate list empty.
        clearFileContent(migrateDomainListFile);
        generateDomainList(migrateDomainListFile, restDomains);
    }
    
    /**
     * Builds the convert list as every manual entry plus, when enabled, auto entries up to
     * convertNum. For example, with convertNum 30 and 25 manual domains, at most the first 5 auto
     * domains are added.
     */
    private List<String> getConvertList() throws Exception {
        List<String> convertList = new ArrayList<>();
        List<String> manualList = loadFileByLine(manualConvertDomainListFile);
        convertList.addAll(manualList);
        
        // The manual list is not capped: with 40 manual entries rest is -10, no auto entry is read
        // and all 40 are returned.
        int rest = convertNum - convertList.size();
        if (useAutoConvertList && rest > 0) {
            List<String> autoList = loadFileByLine(autoConvertDomainListFile);
            int num = autoList.size() > rest ? rest : autoList.size();
            if (num > 0) {
                convertList.addAll(autoList.subList(0, num));
            }
        }
        return convertList;
    }
    
    private List<String> getMigrateList() throws Exception {
        return loadFileByLine(migrateDomainListFile);
    }
    
    /**
     * shutdown stops new submissions but lets tasks already accepted finish; a null executor, as
     * on the first round, is skipped.
     */
    private static void shutdownExecutor(ExecutorService executor) {
        if (executor != null) {
            executor.shutdown();
        }
    }
    
    /**
     * Both bounds are derived from the same instant, so night_start and night_end describe one
     * night. Passing a time one day ahead moves the window to the following night.
     */
    private void reloadNightScope(long currentTime) {
        night_start = calculateNightScope(currentTime, true);
        night_end = calculateNightScope(currentTime, false);
    }
    
    /**
     * A mail executor for the account workers. The queue is bounded to the pool size, so a submit
     * made while all threads are busy and the queue is full is rejected by the default abort
     * policy. It decrements mailCounter after each task, and nothing in this class increments it:
     * it stays balanced only if each mail task submission (AccountMigrateWorker) increments it once.
     */
    static ThreadPoolExecutor newMailExecutor(int poolSize) {
        return new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(poolSize)) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                mailCounter.decrementAndGet();
                synchronized (mailCounter) {
                    mailCounter.notifyAll();
                }
            }
        };
    }

    /**
     * Parses an HH:mm value from SysConfig and places it on the night that the given time belongs
     * to. For example, with a 22:00 start, 02:00 gives the previous day 22:00 and 14:00 gives
     * today 22:00. The result is capped at the end-of-execution time.
     */
    static long calculateNightScope(long currentTime, boolean start) {
        
        String timeString;
        if (start) {
            timeString = SysConfig.getNightStart();
        }
        else {
            timeString = SysConfig.getNightEnd();
        }
        // The string must contain a colon with integers on both sides; otherwise indexOf yields -1
        // or parseInt throws.
        int index = timeString.indexOf(':');
        int hour = Integer.parseInt(timeString.substring(0, index));
        int minute = Integer.parseInt(timeString.substring(index + 1));
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        
        // Before 06:00 the current night began the previous evening, so the start date moves back
        // a day. This hour limit is fixed in code.
        if (start) {
            if (cal.get(Calendar.HOUR_OF_DAY) >= 0 && cal.get(Calendar.HOUR_OF_DAY) < 6) {
                cal.add(Calendar.DATE, -1);
            }
        }
        else {
            // From 06:00 on the coming night ends on the next day. For example, at 14:00
            // with a 06:00 end the result is tomorrow 06:00. This hour limit is fixed and does
            // not follow the configured times.
            if (cal.get(Calendar.HOUR_OF_DAY) >= 6) {
                cal.add(Calendar.DATE, 1);
            }
        }
        
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        long mills = cal.getTimeInMillis();
        // Capping keeps both bounds at or before the end-of-execution time, so neither phase is
        // scheduled past the overall deadline.
        if (mills < SysConfig.getEndExecuteTime()) {
            return mills;
        }
        else {
            return SysConfig.getEndExecuteTime();
        }
    }
    
    /**
     * Expands each listed domain to all effective domains of its org and fills the two maps that
     * the caller passes in: the org id to its domain set, and each domain to its org id. Domains
     * of one org are appended together, so the convert loop meets an org's domains consecutively.
     */
    private List<String> mapDomainToOrg(List<String> originalList, Map<Long, Set<String>> orgToMigrate,
            Map<String, Long> domainInfo) {
        List<String> resultList = new ArrayList<>();
        // The maps are cleared first because execute reuses the same maps for the convert and
        // migrate phases.
        orgToMigrate.clear();
        domainInfo.clear();
        
        for (String domain : originalList) {
            // A domain already added, for example as a sibling of an earlier domain of the same
            // org, is skipped with a warning, so each org is looked up once per call.
            if (resultList.contains(domain)) {
                LOG.warn("[mapDomainToOrg] duplicate domain {} in list", domain);
                continue;
            }
            try {
                Long org_id = OrgDBUtil.getInstance().getOrg_id(domain);
                // Domains without an org id are dropped from the result and from both maps rather
                // than failing the round.
                if (org_id == null) {
                    LOG.warn("[mapDomainToOrg] cannot get org_id of domain {}, please check", domain);
                    continue;
                }
                List<String> domainList = OrgDBUtil.getInstance().getEffectiveDomain(org_id);
                Set<String> domainOfOrg = new HashSet<>();
                resultList.addAll(domainList);
                domainOfOrg.addAll(domainList);
                orgToMigrate.put(org_id, domainOfOrg);
                
                for (String d : domainList) {
                    domainInfo.put(d, org_id);
                }
            }
            catch (SQLException sqlex) {
                LOG.error("[mapDomainToOrg] fail, domain: {}, exception: {}", domain, sqlex.getMessage());
                // A database error aborts the whole round and, through execute, the program; the
                // domain that failed is only in the log.
                throw new RuntimeException("mapDomainToOrg_fail");
            }
        }
        return resultList;
    }
    
    /**
     * Sends a summary mail with mail count, readable total size, phase start and end times, and
     * success and failure counts, followed by the caller's extra text. Recipients come from the
     * report list file, so a missing file throws here.
     */
    private void mailResult(String type, long startTime, long endTime, String extra, int mails, long mailSize,
            List<String> successList, List<String> failList) throws Exception {
        StringBuilder head = new StringBuilder();
        head.append(type.toUpperCase());
        head.append(" Domain Report - ");
        // The subject includes the local host name and dayTime, so reports from several hosts or
        // days can be told apart.
        head.append(InetAddress.getLocalHost().getHostName());
        head.append(" - ");
        head.append(dayTime);
        
        StringBuilder report = new StringBuilder();
        report.append(mails);
        report.append(" mails has been migrated this time, and total mail size is ");
        report.append(toReadableString(mailSize, 0));
        report.append("\r\n");
        
        report.append("Start at: ");
        report.append(getTimeString(startTime, "yyyyMMdd HH:mm:ss"));
        report.append(", end at: ");
        report.append(getTimeString(endTime, "yyyyMMdd HH:mm:ss"));
        report.append("\r\n");
        
        report.append(successList.size());
        report.append(" domain ");
        report.append(type);
        report.append(" success; ");
        report.append(failList.size());
        report.append(" domain ");
        report.append(type);
        report.append(" failed.\r\n");
        
        report.append(extra);
        LOG.debug("[mailResult] email content: {}", report.toString());
        
        MailUtil.sendMail(loadFileByLine(SysConfig.getMailReportList()), head.toString(), report.toString());
    }
    
    /**
     * Refreshes all settings from SysConfig, sets dayTime and the night window for the given time,
     * and replaces the executors. Any later change to SysConfig takes effect only at the next
     * round.
     */
    private void loadConfig(long currentTime) {
        migrateDomainListFile = SysConfig.getMigrateList();
        autoConvertDomainListFile = SysConfig.getAutoConvertList();
        manualConvertDomainListFile = SysConfig.getManualConvertList();
        orgPoolSize = SysConfig.getOrgPoolSize();
        domainPoolSize = SysConfig.getDomainPoolSize();
        accountPoolSize = SysConfig.getAccountPoolSize();
        mailPoolSize = SysConfig.getMailPoolSize();
        mailPoolSize_high = SysConfig.getHighMailPoolSize();
        
        convertNum = SysConfig.getConvertNum();
        useAutoConvertList = SysConfig.isUseAutoConvertList();
        
        dayTime = getTimeString(currentTime, "yyyyMMdd");
        reloadNightScope(currentTime);
        
        // Old executors are shut down before new ones are made; the previous round has already
        // waited for its domain and org counters to reach zero.
        shutdownExecutor(domainMigrateExecutor);
        shutdownExecutor(orgConvertExecutor);
        shutdownExecutor(mailMigrateExecutor);
        shutdownExecutor(mailMigrateExecutor_high);
        // The domain queue is unbounded; execute limits in-flight domains itself by waiting on
        // domainCounter, which this hook decrements and signals after each task.
        domainMigrateExecutor = new ThreadPoolExecutor(domainPoolSize, domainPoolSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                domainCounter.decrementAndGet();
                synchronized (domainCounter) {
                    domainCounter.notifyAll();
                }
            }
        };
        
        // Same counter handshake as the domain executor, but for org conversion tasks waited on
        // through orgCounter.
        orgConvertExecutor = new ThreadPoolExecutor(orgPoolSize, orgPoolSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                orgCounter.decrementAndGet();
                synchronized (orgCounter) {
                    orgCounter.notifyAll();
                }
                
            }
        };
        
        // Mail executors use newMailExecutor, whose bounded queue rejects submissions beyond pool
        // size plus queue capacity.
        mailMigrateExecutor = newMailExecutor(mailPoolSize);
        mailMigrateExecutor_high = newMailExecutor(mailPoolSize_high);
        LOG.info("Reload new config & start new circle in {}, {}", dayTime, currentTime);
        LOG.info("This night starts at {}, and ends at {}", night_start, night_end);
    }
    
    /**
     * One-time setup that must run before execute: SysConfig is loaded first because every later
     * step reads paths, database settings and location from it.
     */
    private void initialize() throws Exception {
        SysConfig.init();
        SysConfig.scheduleReload();
        
        MigratedDomainLog.init(SysConfig.getMigratedPath());
        ServiceFactory.initialize();
        // A mock servlet config stands in for a container so that the servlet can be initialized
        // in a standalone process; the context attribute sets the service name it runs under.
        ServletConfig servletConfig = new MockServletConfig();
        servletConfig.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate");
        AJServlet ajServlet = new AJServlet();
        try {
            ajServlet.init(servletConfig);
        }
        catch (Exception ex) {
            LOG.error("[initialize] failed when init ajServlet, exception: {}", ex.getMessage());
            throw new Exception("initialize_fail");
        }
        
        // The provider wraps the initialized servlet, so workers reach the mail service through
        // it.
        cmProvider = new CMProviderWithServlet(ajServlet);
        
        CmScheduledMailUtil instance = CmScheduledMailUtil.getInstance();
        instance.init(SysConfig.getDbUrl(), SysConfig.getDbUser(), SysConfig.getDbPass());
        
        OrgDBUtil orgdbInstance = OrgDBUtil.getInstance();
        orgdbInstance.init(SysConfig.getLocation());
        
        ConflictUserFolder.init(null);
    }
    
    /**
     * Loops in rounds until the end-of-execution time: convert during the night window, report,
     * move the window forward, migrate during the day until the next night start, then report
     * again. Exceptions propagate to main and end the process.
     */
    public void execute() throws Exception {
        LOG.info("Migrate task start");
        
        boolean isCircle = false;
        long currentTime = System.currentTimeMillis();
        while (currentTime < SysConfig.getEndExecuteTime()) {
            // load config
            loadConfig(currentTime);
            // startTime marks the start of the convert phase for the report; the migrate phase
            // resets it later.
            long startTime = System.currentTimeMillis();
            List<String> convertDomains = new ArrayList<>();
            if (SysConfig.getNeedConvert()) {
                convertDomains = getConvertList();
                // From the second round on, an empty convert list with auto-conversion enabled
                // means the previous day produced no successful migrations, so an alert mail is
                // sent and the run stops.
                if (isCircle && useAutoConvertList && convertDomains.isEmpty()) {
                    // ensure that automatically generated domain list not empty
                    LOG.error("no more domains to convert, pleas check");
                    String subject = "We don't have any domains to convert automatically";
                    String content = "Please check the migrate results!";
                    MailUtil.sendMail(loadFileByLine(SysConfig.getMailReportList()), subject, content);
                    throw new Exception("no more domains to convert, pleas check");
                }
            }
            Map<Long, Set<String>> orgToMigrate = new HashMap<>();
            Map<String, Long> domainInfo = new HashMap<>();
            // Expansion adds each listed domain's sibling domains, so the converted set covers
            // whole orgs.
            convertDomains = mapDomainToOrg(convertDomains, orgToMigrate, domainInfo);
            Iterator<String> convertDomainsIterator = convertDomains.iterator();
            Map<Long, OrgConvertWorker> convertOrgs = new HashMap<>();
            List<Future<OrgConvertResult>> orgFutures = new ArrayList<>();
            LOG.info("{} domains ready to convert", convertDomains.size());
            
            // Stays false when the loop body never runs, for example when the round starts outside
            // the night window; that suppresses the convert report and keeps the manual list.
            boolean isTodayConverted = false;
            currentTime = System.currentTimeMillis();
            // Conversion is submitted only inside the night window; the window is checked again
            // after each submission, so a long wait may stop the loop partway and leave later
            // domains for another round.
            while (convertDomainsIterator.hasNext() && SysConfig.getNeedConvert() && currentTime > night_start
                    && currentTime < night_end) {
                isTodayConverted = true;
                String domain = convertDomainsIterator.next();
                
                DomainMigrateWorker migrateWorker = new DomainMigrateWorker(domain, cmProvider);
                migrateWorker.setMailMigrateExecService(mailMigrateExecutor);
                migrateWorker.setHighMailMigrateExecService(mailMigrateExecutor_high);
                migrateWorker.setAccountMigratePoolSize(accountPoolSize);
                migrateWorker.setNightStart(night_start);
                migrateWorker.setNightEnd(night_end);
                migrateWorker.setMailPoolSize(mailPoolSize);
                migrateWorker.setHighMailPoolSize(mailPoolSize_high);
                migrateWorker.setConvert(true);
                
                // Each converted domain is first migrated by a DomainMigrateWorker with convert
                // set to true; its future is given to the org's convert worker below.
                Future<DomainMigrateResult> future = domainMigrateExecutor.submit(migrateWorker);
                domainCounter.incrementAndGet();
                
                // Blocks while domainPoolSize tasks are counted as running. For example, with a
                // pool of 10 the tenth submission waits here until afterExecute decrements the
                // counter to 9.
                synchronized (domainCounter) {
                    while (domainCounter.get() >= domainPoolSize) {
                        domainCounter.wait();
                    }
                }
                
                // The org id cannot be null here, because mapDomainToOrg puts every returned
                // domain into domainInfo.
                Long org_id = domainInfo.get(domain);
                OrgConvertWorker convertWorker = convertOrgs.get(org_id);
                if (convertWorker == null) {
                    // The first domain of an org creates its convert worker with the org's
                    // expected domain count and submits it; later domains of that org are attached
                    // to the same worker.
                    convertWorker = new OrgConvertWorker(org_id, orgToMigrate.get(org_id).size());
                    convertOrgs.put(org_id, convertWorker);
                    convertWorker.addDomainWorker(domain, migrateWorker);
                    convertWorker.addMigratingDomain(future);
                    
                    Future<OrgConvertResult> orgFuture = orgConvertExecutor.submit(convertWorker);
                    orgFutures.add(orgFuture);
                    orgCounter.incrementAndGet();
                    
                    // Waits for a free org slot in 3000 ms steps for at most 1200 waits, which is
                    // 3,600,000 ms or one hour.
                    int waitingCounts = 0;
                    while (orgCounter.get() >= orgPoolSize && waitingCounts < 1200) {
                        synchronized (orgCounter) {
                            orgCounter.wait(3000);
                            waitingCounts += 1;
                        }
                    }
                    // After an hour with all org slots still busy, an alert mail is sent and the
                    // run stops.
                    if (waitingCounts >= 1200) {
                        LOG.error("Org convert tasks waiting in full status too long");
                        String subject = "Org convert tasks waiting in full status too long";
                        String content = "Please check the migrate results!";
                        MailUtil.sendMail(loadFileByLine(SysConfig.getMailReportList()), subject, content);
                        throw new Exception("Org convert tasks waiting in full status too long");
                    }
                }
                else {
                    // The org's worker is already submitted, so later domains are added to the
                    // running worker.
                    convertWorker.addDomainWorker(domain, migrateWorker);
                    convertWorker.addMigratingDomain(future);
                }
                
                currentTime = System.currentTimeMillis();
            }
            // Waits for every domain task and then every org task of the convert phase before
            // collecting results, so the futures below do not block.
            synchronized (domainCounter) {
                while (domainCounter.get() > 0) {
                    domainCounter.wait();
                }
            }
            synchronized (orgCounter) {
                while (orgCounter.get() > 0) {
                    orgCounter.wait();
                }
            }
            long endTime = System.currentTimeMillis();
            List<String> convertSuccessDomains = new ArrayList<>();
            List<String> convertFailedDomains = new ArrayList<>();
            int mails = 0;
            long mailsSize = 0;
            for (Future<OrgConvertResult> orgFuture : orgFutures) {
                // get rethrows a task failure as ExecutionException, which ends the run instead of
                // counting the org as failed.
                OrgConvertResult res = orgFuture.get();
                if (res.isSuccess()) {
                    convertSuccessDomains.addAll(res.getDomainList());
                }
                else {
                    convertFailedDomains.addAll(res.getDomainList());
                }
                mails += res.getMigrateMails();
                mailsSize += res.getMigrateMailsSize();
            }
            
            // remove convert success domains from total domain list
            removeConvertedDomain(convertSuccessDomains);
            // clear auto convert list after remove converted domain
            clearFileContent(autoConvertDomainListFile);
            // The report is sent and the manual list cleared only when the mode is still enabled
            // and at least one domain was submitted this round; a failed report mail is logged and
            // the round continues.
            if (SysConfig.getNeedConvert() && isTodayConverted) {
                StringBuilder extra = new StringBuilder();
                extra.append("success domain list:\r\n");
                for (String d : convertSuccessDomains) {
                    extra.append(d);
                    extra.append("\r\n");
                }
                extra.append("\r\n");
                extra.append("fail domain list:\r\n");
                for (String d : convertFailedDomains) {
                    extra.append(d);
                    extra.append("\r\n");
                }
                try {
                    mailResult("convert", startTime, endTime, extra.toString(), mails, mailsSize, convertSuccessDomains,
                            convertFailedDomains);
                }
                catch (Exception e) {
                    LOG.error("fail to send email, exception: {}", e.getMessage());
                }
                // clear manual input convert file
                clearFileContent(manualConvertDomainListFile);
                LOG.info("{} domains converted success, {} domains fail", convertSuccessDomains.size(),
                            convertFailedDomains.size());
            }
            else {
                LOG.info("Not convert this round");
            }
            
            // After any round but the first, or after a conversion, the window moves to the next
            // night, so the day migration below runs until tomorrow's start instead of stopping at
            // tonight's.
            if (isCircle || isTodayConverted) {
                currentTime = System.currentTimeMillis();
                // The following migration loop only checks night_start, so the window must lie
                // ahead of the current time for that loop to submit anything.
                reloadNightScope(currentTime + ONE_DAY_MILLS);
            }
            
            startTime = System.currentTimeMillis();
            // Reads the migrate list after converted domains were removed from it above.
            List<String> migrateDomains = getMigrateList();
            migrateDomains = mapDomainToOrg(migrateDomains, orgToMigrate, domainInfo);
            // The expanded list, with sibling domains added and unknown domains dropped, replaces
            // the file's content.
            generateDomainList(migrateDomainListFile, migrateDomains);
            Iterator<String> migrateDomainsIterator = migrateDomains.iterator();
            List<Future<DomainMigrateResult>> domainFutures = new ArrayList<>();
            LOG.info("{} domains ready to migrate", migrateDomains.size());
            currentTime = System.currentTimeMillis();
            // Daytime migration continues only while the next night has not started; domains left
            // over stay in the file for later rounds.
            while (migrateDomainsIterator.hasNext() && currentTime < night_start) {
                String domain = migrateDomainsIterator.next();
                
                DomainMigrateWorker migrateWorker = new DomainMigrateWorker(domain, cmProvider);
                migrateWorker.setMailMigrateExecService(mailMigrateExecutor);
                migrateWorker.setHighMailMigrateExecService(mailMigrateExecutor_high);
                migrateWorker.setAccountMigratePoolSize(accountPoolSize);
                migrateWorker.setNightStart(night_start);
                migrateWorker.setNightEnd(night_end);
                migrateWorker.setMailPoolSize(mailPoolSize);
                migrateWorker.setHighMailPoolSize(mailPoolSize_high);
                migrateWorker.setConvert(false);
                
                // Futures are kept so that per-domain success, mail counts and sizes can be summed
                // after all tasks finish.
                Future<DomainMigrateResult> future = domainMigrateExecutor.submit(migrateWorker);
                domainFutures.add(future);
                domainCounter.incrementAndGet();
                
                // Same throttle as in the convert phase: at most domainPoolSize domain tasks are
                // counted as in flight.
                synchronized (domainCounter) {
                    while (domainCounter.get() >= domainPoolSize) {
                        domainCounter.wait();
                    }
                }
                currentTime = System.currentTimeMillis();
            }
            
            // Waits until every submitted domain task has finished before reading results.
            synchronized (domainCounter) {
                while (domainCounter.get() > 0) {
                    domainCounter.wait();
                }
            }
            endTime = System.currentTimeMillis();
            List<String> migrateSuccessDomains = new ArrayList<>();
            List<String> migrateFailedDomains = new ArrayList<>();
            mails = 0;
            mailsSize = 0;
            for (Future<DomainMigrateResult> domainorgFuture : domainFutures) {
                DomainMigrateResult res = domainorgFuture.get();
                if (res.isSuccess()) {
                    migrateSuccessDomains.add(res.getDomainName());
                }
                else {
                    migrateFailedDomains.add(res.getDomainName());
                }
                mails += res.getMailMigratedCount();
                mailsSize += res.getTotalMailMigratedByteSize();
            }
            LOG.info("migrated {} domains this round", domainFutures.size());
            
            // generate new list only for this round
            generateDomainList(autoConvertDomainListFile, migrateSuccessDomains);
            // A failed report mail is only logged, so the round still completes and the auto list
            // written above is kept.
            try {
                mailResult("migrate", startTime, endTime, "", mails, mailsSize, migrateSuccessDomains,
                        migrateFailedDomains);
            }
            catch (Exception e) {
                LOG.error("fail to send email, exception: {}", e.getMessage());
            }
            
            currentTime = System.currentTimeMillis();
            // Marks later rounds, enabling the empty-list alert and the night shift before
            // migration.
            isCircle = true;
            LOG.info("back to circle start at {}, {}", dayTime, currentTime);
        }
        LOG.info("Migrate task end");
    }
    
    /**
     * Initializes, runs the cycle, and exits with status 0 on success or -1 on any Throwable;
     * System.exit in finally stops the process even while non-daemon pool threads remain.
     */
    public static void main(String[] args) throws Exception {
        int status = 0;
        try {
            // The log4j MDC key tags this thread's log lines with the task name and is reset
            // before exit.
            MDC.put("KEY", "MigrateTask");
            Migrate service = new Migrate();
            service.initialize();
            service.execute();
        }
        catch (Throwable th) {
            LOG.error("migrate failed:", th);
            status = -1;
        }
        finally {
            LOG.info("migrate done.");
            MDC.put("KEY", "");
            System.exit(status);
        }
    }
}
