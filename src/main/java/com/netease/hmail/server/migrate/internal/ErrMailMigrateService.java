package com.netease.hmail.server.migrate.internal;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.cm.GetDeleteMailLogsRequest;
import com.netease.hmail.server.migrate.cm.GetDeleteMailLogsResponse;
import com.netease.hmail.server.migrate.cm.GetDomainRequest;
import com.netease.hmail.server.migrate.cm.GetDomainResponse;
import com.netease.hmail.server.migrate.remote.MailErrInfo;
import com.netease.hmail.server.migrate.utils.CmScheduledMailUtil;
import com.tebie.cmapp.ajxvr.AJServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockServletConfig;

/**
 * 用户再迁移服务入口类。 
 * 处理逻辑：
     1、读取配置文件
     2、加载所有迁移异常用户log集合，按账号合并
     3、创建用户迁移线程池
     4、查询CM域名，跳过已迁移或已被删除的邮件，其余邮件按账号汇总后重新迁移
 * 
 * 
 */
public class ErrMailMigrateService
{
    private static final Logger LOG = LoggerFactory.getLogger(ErrMailMigrateService.class);
    
    protected static final Logger successLog = LoggerFactory.getLogger("migrate.success.log");
    protected static final Logger errRedoSuccessLog = LoggerFactory.getLogger("migrate.err.redo.success.log");
    
    private CMServiceProvider cmProvider;
    
    private int poolSize = 10;
    private ExecutorService workExecService;
    private ExecutorService mailMigrateExecService;
    private AtomicInteger submittedTaskCounter = new AtomicInteger(0);
    private Map<String, List<String>> cmIdsMap = new HashMap<String, List<String>>();
    /** The source domain id of each domain met in the log, handed to the workers. */
    private Map<String, Long> cmDomainIds = new HashMap<String, Long>();
    
    //是否是测试环境
    private boolean isTest = false;
    //测试模式下使用的账号
    private String testAccount = null;
    
    public void init() throws Exception
    {
        Configuration conf = com.netease.hmail.server.migrate.remote.MigrateService
                .parseConfig("conf/hmail_rpc.xml");
        ServiceFactory.initialize();
        
        SysConfig.init(conf);
        
        poolSize = conf.getRootNode().getInteger("worker-thread-pool-size", 10);
        workExecService = new ThreadPoolExecutor(
                poolSize, poolSize,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue()
        ) {
            // Runs after every pool task, even one that threw, and wakes the submitter in
            // execute() that waits on this counter.
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                submittedTaskCounter.decrementAndGet();
                synchronized(submittedTaskCounter) {
                    submittedTaskCounter.notifyAll();
                }
            }
        };
        
        int mailPoolSize = SysConfig.getMailPoolSize();
        // The mail pool is built only for a positive size; otherwise the workers get a null mail
        // executor.
        if (mailPoolSize > 0) {
            // The queue is bounded to mailPoolSize, so with the default abort policy a submission
            // made while all threads are busy and the queue is full is rejected.
            mailMigrateExecService = new ThreadPoolExecutor(
                    mailPoolSize, mailPoolSize,
                    0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue(mailPoolSize));
        }
        
        // AJServlet is initialised outside a servlet container, so it gets a mock config carrying
        // the service name attribute.
        ServletConfig servletConfig = new MockServletConfig();
        servletConfig.getServletContext().setAttribute(
                "cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate");
        AJServlet ajServlet = new AJServlet();
        try {
            // An init failure is printed and rethrown; no provider is built on this servlet.
            ajServlet.init(servletConfig);
        } catch (Exception ex) {
            System.err.println(ex.toString());
            throw ex;
        }
        cmProvider = new CMProviderWithServlet(ajServlet);
        
        //初始化定时邮件工具的数据库连接
        CmScheduledMailUtil instance=CmScheduledMailUtil.getInstance();
        // The scheduled-mail utility needs its database connection before any worker runs.
        instance.init(SysConfig.getDbUrl(),SysConfig.getDbUser(),SysConfig.getDbPass());
    }
    
    /**
     * 加载新域名下的已迁移的邮件summary信息
     * @param account
     * @return
     * @throws DaoException
     */
    public List<MailSummary> loadSuccessMigratedMailSummary(Account account) throws DaoException{
        List<MailSummary> allMailSummary = ServiceFactory.getMailService()
                .findMailSummaryByCondition(account.getMainAccountId(), null, null, 
                        true, null, -1);
        return  allMailSummary;
    }
    
    /**
     * 执行用户再迁移逻辑
     * @param errFile
     * @throws Exception
     */
    public void execute(File errFile) throws Exception {
        int executeCount = 0;
        long startTime = System.currentTimeMillis();

        FileReader fr = null;
        String line = null;
        // each file's run starts from empty maps
        cmIdsMap.clear();
        cmDomainIds.clear();
        try {
            fr = new FileReader(errFile);
            BufferedReader br = new BufferedReader(fr);
            
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                
            	try{
                    boolean isMigrated = false; //该邮件是否已经迁移
                    
                    // A line that is not such an entry throws, and the per-line catch logs and
                    // skips the line.
                    MailErrInfo info = loadMailErrInfo(line.trim());
                    
                    String hmailAccountName = info.getAccount() + 
                            ErrMailMigrateService.MIGRATING_HMAIL_DOMAIN_SUFFIXES;
            	    LOG.trace("hmail account: {}", hmailAccountName);
            	    Account account = ServiceFactory.getAccountService().getAccount(hmailAccountName);
            	    
            	    //读取cm域名
            	    Long cmDomainID = null;
            	    String cmAccount = null;
            	    if(info.getAccount().contains("@")){
            	        cmAccount = info.getAccount().substring(0,info.getAccount().indexOf("@"));
            	    }else{
            	        cmAccount = info.getAccount();
            	    }
            	    
            	    //查询CM域名
            	    GetDomainRequest getDomainReq = new GetDomainRequest();
            	    // indexOf returns -1 when there is no '@', so the whole account string becomes
            	    // the domain.
            	    getDomainReq.setDomain(info.getAccount().substring(info.getAccount().indexOf("@") + 1));//查询邮箱的域名
            	    GetDomainResponse getDomainResp = (GetDomainResponse)getDomainReq.execute();
                    if(getDomainResp != null && getDomainResp.isResponseOk()){
                        cmDomainID = getDomainResp.getDomainID();
                        cmDomainIds.put(getDomainReq.getDomain(), cmDomainID);
                        
                        //第一步判断：查看该用户在新库的用户是否有已迁移的邮件
                        List<MailSummary> summaries = loadSuccessMigratedMailSummary(account);
                        
                        //有已迁移的邮件，说明该条异常邮件已成功迁移，过滤跳过执行该条日志记录(不更新文件)
                        for (MailSummary summ : summaries) {
                            // A mail counts as migrated when an HMail summary's original UID
                            // equals the CM mail ID from the log line.
                            if(summ.getOriginalUid()!= null && summ.getOriginalUid().equals(info.getCmId())){
                                isMigrated = true;
                                break; //说明该邮件已迁移，下一个案例
                            }
                        }
                        if(!isMigrated){
                          //该邮件没有迁移，看是否已经被删除
                            String start = "2015-07-02";
                            String end = DateFormatUtils.format(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
                            GetDeleteMailLogsRequest request = new GetDeleteMailLogsRequest();
                            request.setDomainId(String.valueOf(cmDomainID));
                            request.setAccounts(cmAccount);
                            request.setEnd(end);
                            request.setStart(start);
                            GetDeleteMailLogsResponse response = (GetDeleteMailLogsResponse)request.execute();
                            if(response != null && response.isResponseOk()){
                                //对账号下未删除的邮件，按账号汇总CM邮件ID
                                Map<String, String> deletedMails = response.getDeletedMails();
                                // With no deletion records the mail is still queued for
                                // re-migration; only the warning is logged.
                                if(null==deletedMails||deletedMails.isEmpty()){
                                    LOG.warn("no deleted info, {}", info.getAccount());
                                }else{
                                    if(deletedMails.keySet().contains(info.getCmId())){
                                        //邮件被删除了，不支持恢复，只是跳过
                                        isMigrated = true;
                                        // A deleted mail is skipped and never added to cmIdsMap.
                                        continue;
                                    }
                                }
                                LOG.trace("cm err id map size={}", cmIdsMap.size());
                                // Groups CM IDs by CM account so each account is re-migrated once;
                                // repeated log lines add the same ID again.
                                if(cmIdsMap.containsKey(info.getAccount())){
                                    cmIdsMap.get(info.getAccount()).add(info.getCmId());
                                }else{
                                    List<String> cmIds = new LinkedList<String>();
                                    cmIds.add(info.getCmId());
                                    cmIdsMap.put(info.getAccount(), cmIds);
                                }
                            }else{
                                LOG.warn("get account deleted mail logs failed, {}", info.getAccount());
                                // Throwing sends the line to the per-line catch, so only this mail
                                // is dropped and reading continues.
                                throw new Exception("get deleted mail logs failed.");
                            }
                        
                        }
                        else {
                            continue;
                        } //该邮件已迁移，下一个案例
                    }else{
                        LOG.info("get domain failed, resp_code={}",getDomainResp==null?"null":getDomainResp.getCode());
                        throw new Exception("get domain failed.");
                    }
            	}catch(Exception e){
            	    LOG.warn("get err mail info failed, {}", line.trim(),e);
            	}
                
            } //WHILE
            
            
            //所有的账号下的CM邮件ID缓存完毕后，开始进行重迁移，每个账号一个线程
            if (isTest) {
                // the workers redo into the test account, so they need its domain's id
                GetDomainRequest testDomainReq = new GetDomainRequest();
                testDomainReq.setDomain(testAccount.substring(testAccount.indexOf("@") + 1));
                GetDomainResponse testDomainResp = (GetDomainResponse) testDomainReq.execute();
                if (testDomainResp != null && testDomainResp.isResponseOk()) {
                    cmDomainIds.put(testDomainReq.getDomain(), testDomainResp.getDomainID());
                }
            }
            LinkedList<Future<AccountMigrateResult>> taskResults = new LinkedList();
            for(Map.Entry<String, List<String>> entry : cmIdsMap.entrySet()){
                Future<AccountMigrateResult> future = null;
                // In test mode every account's mail IDs are re-migrated into the single test
                // account.
                if(isTest){
                    future = workExecService.submit(new RemigrateAccountWorker(testAccount, entry.getValue()));
                }else{
                    future = workExecService.submit(new RemigrateAccountWorker(entry.getKey(), entry.getValue()));
                }
                
                taskResults.add(future);
                submittedTaskCounter.incrementAndGet();
                
                // Throttles submission to at most poolSize * 2 outstanding account tasks; with the
                // default poolSize of 10, the loop blocks once 20 are queued or running.
                while (submittedTaskCounter.get() >= poolSize * 2) {
                    synchronized (submittedTaskCounter) {
                        // The 3-second timeout rechecks the counter even if no notifyAll arrives.
                        submittedTaskCounter.wait(3000);
                    }
                    
                    // Drains finished futures so taskResults does not grow with every account;
                    // each one is removed in finally, so a failed task is also dropped from the
                    // list.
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
                            LOG.warn("execute remigrate failed.", e);
                        } finally {
                            iterFutrue.remove();
                        }
                    }
                    
                } //WHILE
            }
            
            //等待所有已提交的任务结束
            while (submittedTaskCounter.get() > 0) {
                synchronized (submittedTaskCounter) {
                    submittedTaskCounter.wait(3000);
                }
            }
            
            Iterator<Future<AccountMigrateResult>> iterFutrue = taskResults.iterator();
            while (iterFutrue.hasNext()) {
                Future<AccountMigrateResult> ft = iterFutrue.next();
                
                try {
                    AccountMigrateResult result;
                    if (!ft.isDone()) {
                        // The counter is already zero here, so this 30-second bound only covers a
                        // future that is not yet marked done.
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
            } //WHILE
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }

            LOG.info(
                    "Execute Summary: start_time=[{}], end_time=[{}], done_count={}",
                    new Date(startTime),
                    new Date(),
                    executeCount);
        }

    }
    
    /**
     * 重启迁移用户异常邮件的工作线程
     *
     */
    public class RemigrateAccountWorker implements Callable<AccountMigrateResult> {
        String acname;
        List<String> cmIds;
        
        public RemigrateAccountWorker(String accountName,List<String> cmIds) {
            this.acname = accountName;
            this.cmIds = cmIds;
        }
        
        @Override
        public AccountMigrateResult call() throws Exception {
            AccountMigrateResult result = new AccountMigrateResult();
            
            int pos = acname.indexOf('@');
            String cmDomain = null;
            String hmailDomain = null;
            if (pos > 0 && pos < acname.length() - 1) {
                cmDomain = acname.substring(pos + 1);
                // This overwrites the field, so a second call() on the same worker finds no '@'
                // and throws.
                acname = acname.substring(0, pos);
                
                hmailDomain = cmDomain
                        + ErrMailMigrateService.MIGRATING_HMAIL_DOMAIN_SUFFIXES;
            } else {
                throw new Exception("account need with domain, " + this.acname);
            }
            
            // do remigrate send mail
            AccountRemigrateWorker worker = new AccountRemigrateWorker(
                    acname, cmProvider, cmDomain, hmailDomain);
            worker.setMailMigrateExecService(mailMigrateExecService);
            worker.setCmDomainID(cmDomainIds.get(cmDomain));
            
            result.setAccountName(acname);
            result.setStartTime(System.currentTimeMillis());
            // Any Throwable from the re-migration is stored in the result instead of propagating,
            // so the future always completes normally with a timed, logged result.
            try {
                worker.doRemigrate(result,cmIds);
            } catch (Throwable th) {
                result.setCause(th);
            } finally {
                result.setEndTime(System.currentTimeMillis());
                LOG.info("{}",JSON.toJSONString(result));
            }

            return result;
        }
        
    } // END: RemigrateAccountWorker
    
    /**
     * 读取每一行记录，解析成异常邮件的对象。因为需要合并同账号的邮件后，重迁移，不能现在操作
     * A line of the failed-mail log (migrate.mail.failed.log) as the account workers write it: 12
     * characters of time, then the entry as JSON.
     * @param line
     * @return
     */
    private MailErrInfo loadMailErrInfo(String line){
        MailErrInfo errInfo = JSON.parseObject(line.substring(12), MailErrInfo.class);
        LOG.info("{}",JSON.toJSONString(errInfo));
        return errInfo;
    }
    
    
    private static final String MIGRATING_HMAIL_DOMAIN_SUFFIXES = ".move";
    public static void main(String[] args) throws Exception
    {
        // Arguments are mode (dir or file), the path, and an optional third value where 1 turns on
        // test mode.
        if(args.length <= 0){
            System.out.println("Usage: ErrMailMigrateServiced [ dir | file ]"
                    +"  [ <ERR_DIR> | <ERR_FILE> ] [isTest]");
            return;
        }
        
        ErrMailMigrateService appMain = new ErrMailMigrateService();
        appMain.init();
        
        int status = 0;
        if(args.length >= 3){
            // A non-numeric third argument throws here, after init() has already run.
            Integer test = Integer.parseInt(args[2]);
            if(test.equals(1)){
                appMain.isTest = true;
                appMain.testAccount="tester@mail.example";
            }
        }
        
        LOG.info("is in test mode： {}", appMain.isTest);
        
        String cmd = args[0];
        if(cmd.equalsIgnoreCase("dir")){
            File dir = new File(args[1]);
            if(!dir.exists() || !dir.isDirectory()){
                System.out.println("ERR Dir is not existed, file=" + args[1]);
                return;
            }
            
            try {
                // Each file is processed on its own; a failing file sets status -1 but the
                // remaining files still run.
                for(File errFile : dir.listFiles()) {
                    try {
                        appMain.execute(errFile);
                    } catch (Throwable th) {
                        LOG.error("migrate failed,", th);
                        status = -1;
                    }
                }
            } finally {
                // An explicit exit is needed because the pool threads are non-daemon and would
                // otherwise keep the JVM alive.
                System.exit(status);
            }
        }
        else if(cmd.equalsIgnoreCase("file")){
            File errFile = new File(args[1]);
            if(!errFile.exists()) {
                System.out.println("ERR File is not existed, file=" + args[1]);
                return;
            }

            try {
                appMain.execute(errFile);
            } catch (Throwable th) {
                LOG.error("migrate failed,", th);
                status = -1;
            } finally {
                System.exit(status);
            }
        }
        
    }

}
