/*
 * Runs domain migrations from the command line: main waits until the configured start time, then
 * either runs one account or domain worker synchronously (test, force or rollback) or feeds each
 * nonblank line of a domain list file to a DomainMigrateWorker on a fixed pool. initialize must
 * run before any worker is built, because it loads the configuration, the DAO layer, both thread
 * pools, the servlet-backed cmProvider and the scheduled-mail helper. execute and the domain
 * pool's afterExecute hook share submittedTaskCounter, both as a count of unfinished domain tasks
 * and as a wait/notify monitor, which throttles submission and signals completion. endSubmitTime
 * stops new domains being submitted, and endExecuteTime is handed to every worker.
 */
package com.netease.hmail.server.migrate.search.cm;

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
import com.netease.hmail.server.migrate.utils.CmScheduledMailUtil;
import com.tebie.cmapp.ajxvr.AJServlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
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
     * Built once in initialize around the initialized AJServlet and shared by every worker created
     * here; it is null until initialize has run.
     */
    private CMServiceProvider                       cmProvider;
    /**
     * Number of domain threads; execute also uses it as the throttle bound of poolSize * 2
     * unfinished domain tasks.
     */
    private int                                     poolSize                    = 1;
    /**
     * Passed to each DomainMigrateWorker in execute; initialize replaces this default with
     * worker-thread-pool-size from the config, which itself defaults to 10.
     */
    private int                                     accountPoolSize             = 10;
    /** 域的迁移线程池 */
    private ExecutorService                         domainMigrateExecService;
    /** 用户邮件的迁移线程池 */
    private ExecutorService                         mailMigrateExecService;
    /**
     * Raised by execute after each submit and lowered by the domain pool's afterExecute, so it
     * counts domain tasks not yet finished; the same object is the monitor that execute waits on
     * and afterExecute notifies.
     */
    private AtomicInteger                           submittedTaskCounter        = new AtomicInteger(   0   );
    /**
     * 迁移可补入的截止时间
     */
    private Long                                    endSubmitTime                = null;
    /**
     * Epoch milliseconds handed to every DomainMigrateWorker; execute raises it to endSubmitTime
     * when it is earlier, and a null is passed through as is.
     */
    private Long                                    endExecuteTime               = null;

    private static final Logger                     LOG = LoggerFactory.getLogger( MigrateService.class );

    public Long getEndSubmitTime() {
        return endSubmitTime;
    }

    public void setEndSubmitTime( Long endSubmitTime ) {
        this.endSubmitTime = endSubmitTime;
    }

    public Long getEndExecuteTime() {
        return endExecuteTime;
    }

    public void setEndExecuteTime( Long endExecuteTime ) {
        this.endExecuteTime = endExecuteTime;
    }

    /**
     * Order matters: SysConfig is filled from conf/hmail_rpc.xml before anything reads it,
     * including the mail pool size and the database settings used for CmScheduledMailUtil at the
     * end. A throw from any step leaves the later fields unset.
     */
    private void initialize( int poolSize, int mailPoolSize ) throws Exception {
        Configuration conf = parseConfig( "conf/hmail_rpc.xml" );
        SysConfig.init( conf );
        this.accountPoolSize = conf.getRootNode().getInteger( "worker-thread-pool-size", 10 );
        MigratedDomainLog.init( conf.getRootNode().getString( "migrated-mail-log-dir" ) );
        ConflictUserFolder.init( null );
        ServiceFactory.initialize();
        
        this.poolSize = poolSize;
        // Fixed-size domain pool with an unbounded queue, so submits are queued rather than
        // rejected; execute's counter does the throttling instead.
        this.domainMigrateExecService = new ThreadPoolExecutor( poolSize, poolSize, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue< Runnable >() ) {
            // Runs on the worker thread after every domain task, whether it succeeded or threw, so
            // a failed task still frees a slot and wakes execute.
            protected void afterExecute( Runnable r, Throwable t ) {
                super.afterExecute( r, t );
                submittedTaskCounter.decrementAndGet();
                synchronized ( submittedTaskCounter ) {
                    submittedTaskCounter.notifyAll();
                }
            }
        };
        // A mailPoolSize of 0 or below falls back to SysConfig.getMailPoolSize(). Either way the
        // queue holds as many tasks as there are threads, so under the default abort policy 5
        // threads accept at most 10 tasks at once, and a further submit is rejected.
        if ( mailPoolSize > 0 ) {
            mailMigrateExecService = new ThreadPoolExecutor( mailPoolSize, mailPoolSize, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue< Runnable >( mailPoolSize ) );
        } else {
            mailMigrateExecService = new ThreadPoolExecutor( SysConfig.getMailPoolSize(), SysConfig.getMailPoolSize(), 0,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue< Runnable >( SysConfig.getMailPoolSize() ) );
        }
        // create AJServlet
        ServletConfig servletConfig = new MockServletConfig();
        // Set on the servlet context before init, so the service name is already present while the
        // servlet initializes.
        servletConfig.getServletContext().setAttribute( "cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate" );
        AJServlet ajServlet = new AJServlet();
        try {
            // A failed init is printed and rethrown, so no cmProvider is built on this servlet.
            ajServlet.init( servletConfig );
        } catch ( Exception ex ) {
            System.err.println( ex.toString() );
            throw ex;
        }
       cmProvider = new CMProviderWithServlet( ajServlet );
        // initialize CMScheduledMailUtil
        CmScheduledMailUtil instance = CmScheduledMailUtil.getInstance();
        // Uses the database URL, user and password that SysConfig.init loaded at the start of this
        // method.
        instance.init( SysConfig.getDbUrl(), SysConfig.getDbUser(), SysConfig.getDbPass() );
    }

    /** The keywords of account-list-file, which every account worker searches its mails for. */
    static List<String> readKeywords() throws IOException {
        // The path comes from SysConfig, so SysConfig.init must have run; a missing file throws
        // FileNotFoundException before the try block is reached, and it goes to the caller.
        File f = new File(SysConfig.getAccountListFile());
        InputStreamReader  read = new InputStreamReader(new FileInputStream(f),"UTF-8");
        BufferedReader br = new BufferedReader(read);

        List<String> keywords = new ArrayList<String>();
        String line;
        try {
            // Lines are kept exactly as read, untrimmed and with blank lines included; an empty
            // file yields an empty list.
            while((line = br.readLine()) != null){
                   keywords.add(line);
            }
        } finally {
            br.close();
        }
        LOG.info("keywords:{}",keywords);
        return keywords;
    }

    public static Configuration parseConfig( String filePath ) {
        try {
            // A path that StringUtils.isEmpty reports as empty falls back to the same default file
            // that initialize and main load.
            if ( StringUtils.isEmpty( filePath ) ) {
                filePath = "conf/hmail_rpc.xml";
            }
            Configuration webmailConf = ConfigurationHelper.loadConfiguration( filePath );
            LOG.info( "load \"{}\" success......", filePath );
            return webmailConf;
        } catch ( Exception e ) {
            // Any load failure is rethrown unchecked, with the original exception as its cause.
            throw new RuntimeException( "Config parser fail", e );
        }
    }

    /**
     * Submits one worker per nonblank line, keeps at most poolSize * 2 unfinished, logs each
     * result as it completes, then waits for the rest; initialize must have run first.
     */
    public void execute( File domainFile ) throws IOException, InterruptedException {
        // A submission cutoff later than the execution cutoff raises the execution cutoff:
        // endSubmitTime 10:00 with endExecuteTime 9:00 leaves both at 10:00.
        if(endExecuteTime != null && endSubmitTime != null) {
            if(endSubmitTime > endExecuteTime) {
                LOG.warn("end_execute_time is less than end_submit_time. force set end_execute_time=end_submit_time: end_submit_time={}, end_execute_time={}", endSubmitTime, endExecuteTime);
                endExecuteTime = endSubmitTime;
            }
        }
        
        FileReader fr = null;
        BufferedReader br = null;
        int executeCount = 0;
        long startTime = System.currentTimeMillis();
        Iterator< Future< DomainMigrateResult > > iterFutrue;
        try {
            LinkedList< Future< DomainMigrateResult > > taskResults = new LinkedList< Future< DomainMigrateResult > >();
            // Read once and shared by every domain worker of this run.
            List< String > keywords = readKeywords();
            fr = new FileReader( domainFile );
            br = new BufferedReader( fr );
            DomainMigrateResult result;
            String line;

            while ( ( line = br.readLine() ) != null ) {
                if ( line.trim().isEmpty() ) {
                    continue;
                }
                // Past the cutoff every later line is skipped too, since the clock only moves
                // forward; tasks already submitted still run.
                if(endSubmitTime != null && endSubmitTime <= System.currentTimeMillis()) {
                    continue;
                }

                DomainMigrateWorker worker = new DomainMigrateWorker( line.trim(), cmProvider );
                worker.setMailMigrateExecService( mailMigrateExecService);
                worker.setKeywords( keywords );
                worker.setEndExecuteTime(endExecuteTime);
                worker.setAccountMigratePoolSize(this.accountPoolSize);
                Future< DomainMigrateResult > future = domainMigrateExecService.submit( worker );
                taskResults.add( future );
                // Paired with the decrement in afterExecute, so each submitted task is counted
                // exactly once.
                submittedTaskCounter.incrementAndGet();

                // Throttle: with poolSize 4 the loop blocks once 8 tasks are unfinished, i.e. 4
                // running and 4 queued. The 3-second timed wait rechecks the counter even if a
                // notify is missed.
                while ( submittedTaskCounter.get() >= poolSize * 2 ) {
                    synchronized ( submittedTaskCounter ) {
                        submittedTaskCounter.wait( 3000 );
                    }

                    // While blocked, finished results are logged and removed, so the list does not
                    // grow with the whole file; get does not block on a done future.
                    iterFutrue = taskResults.iterator();
                    while ( iterFutrue.hasNext() ) {
                        Future< DomainMigrateResult > ft = iterFutrue.next();
                        if ( !ft.isDone() ) {
                            continue;
                        }

                        try {
                            result = ft.get();
                            // Only results read successfully are counted; an ExecutionException is
                            // only logged.
                            executeCount++;
                            LOG.info( result.toString() );
                        } catch ( ExecutionException e ) {
                            LOG.warn( "execute domain migrate failed.", e );
                        } finally {
                            // Removed in finally, so a failed future is dropped just like a
                            // successful one and is never read twice.
                            iterFutrue.remove();
                        }
                    }
                } // end while
            } // end while

            // Zero means every submitted task has passed afterExecute; the counter is polled every
            // 3 seconds in case a notify is missed.
            while ( submittedTaskCounter.get() > 0 ) {
                synchronized ( submittedTaskCounter ) {
                    submittedTaskCounter.wait( 3000 );
                }
            }

            // afterExecute follows each task's run, so futures are normally done here; one that is
            // not done gets up to 30 seconds and is then logged as timed out.
            iterFutrue = taskResults.iterator();
            while ( iterFutrue.hasNext() ) {
                Future< DomainMigrateResult > ft = iterFutrue.next();
                try {
                    if ( !ft.isDone() ) {
                        result = ft.get( 30, TimeUnit.SECONDS );
                    } else {
                        result = ft.get();
                    }
                    executeCount++;
                    LOG.info( result.toString() );
                } catch ( ExecutionException e ) {
                    LOG.warn( "execute domain migrate failed.", e );
                } catch ( TimeoutException e ) {
                    LOG.warn( "execute domain migrate timeout.", e );
                }
            }
        } finally {
            if ( fr != null ) {
                try {
                    fr.close();
                } catch ( IOException e ) {
                }
            }

            if ( br != null ) {
                try {
                    br.close();
                } catch ( IOException e ) {
                }
            }
            // Logged from finally, so the summary also appears when reading or waiting throws;
            // done_count includes results read both while throttling and in the final drain.
            LOG.info( "Execute Summary: start_time=[{}], end_time=[{}], done_count={}", new Object[] {
                    new Date( startTime ), new Date(), executeCount } );
        }
    }

    /**
     * The first argument picks the mode; an unrecognized mode matches no branch and the run ends
     * with status 0.
     */
    public static void main( String[] args ) throws Exception {
        if ( args.length <= 0 ) {
            System.out.println( "Usage: MigreateService migrate <domain_list> [pool_size]" );
            return;
        }

        // SysConfig is loaded here to read the start time; initialize loads it again for the
        // chosen mode.
        Configuration conf = parseConfig( "conf/hmail_rpc.xml" );
        SysConfig.init( conf );

        // Polls every 15 minutes, so the run can begin up to 15 minutes after the configured start
        // time.
        while ( true ) {
            Long currTime = System.currentTimeMillis();
            if ( currTime >= SysConfig.getStartExecuteTime() ) {
                break;
            }
            MigrateService.LOG.debug( "wait for start migrate." );
            Thread.sleep( 15 * 60000 );// sleep 15 mins to wait
        }

        LOG.info( "start migrate." );
        int status = 0;
        try {
            MigrateService service = new MigrateService();
            // testaccount <account> [hmail account] [mail limit] [randomfail] runs one
            // AccountMigrateWorker in test mode on this thread.
            if ( args[0].equals( "testaccount" ) ) {
                service.initialize( 1, 0 ); // use only 1 threads
                String acname = args[1].trim();
                String hmailDomain = SysConfig.getHmailDomain();
                List<String> keywords = readKeywords();

                AccountMigrateWorker worker = new AccountMigrateWorker( acname, service.cmProvider, SysConfig.getMigrateDomain(),
                        hmailDomain );
                worker.setKeywords(keywords);
                String cmTestDomain = SysConfig.getMigrateDomain();
                GetDomainRequest getDomainReq = new GetDomainRequest();
                getDomainReq.setDomain( cmTestDomain );

                worker.setForTest( true );
                if ( args.length > 2 ) {
                    // set hmail account
                    worker.setHmailAccountName( args[2] );
                }
                // A non-numeric limit throws NumberFormatException, which the catch below turns
                // into exit status -1.
                if ( args.length > 3 ) {
                    // set migrate mail limit
                    worker.setMigrateMailLimit( Integer.parseInt( args[3] ) );
                }
                if ( args.length > 4 ) {
                    // set migrate mail random_fail
                    worker.setMigrateMailRandomFail( "randomfail".equals( args[4] ) );
                }

                // This worker gets its own mail pool sized from SysConfig instead of the service's
                // pool, and that pool is shut down right after the call.
                ExecutorService pool = new ThreadPoolExecutor( SysConfig.getMailPoolSize(), SysConfig.getMailPoolSize() , 0, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue< Runnable >( SysConfig.getMailPoolSize() ) );

                worker.setMailMigrateExecService( pool);
                AccountMigrateResult result = worker.call();
                LOG.info( result.toString() );
                if ( !result.isSuccess() ) {
                    LOG.info( "migrate failed, account=" + result.getAccountName(), result.getCause() );
                }
                pool.shutdownNow();
                return;
            } else if ( args[0].equals( "testdomain" ) ) {
                // testdomain <domain> [test account], with skipmail looked for from the fourth
                // argument on, runs one domain worker in test mode with the domain lock enabled.
                service.initialize( 1, 0 ); // use only 1 threads
                DomainMigrateWorker worker = new DomainMigrateWorker( args[1], service.cmProvider );
                worker.setKeywords( readKeywords() );
                worker.setForTest( true );
                worker.setNeedLockCmDomain(true);
                worker.setMailMigrateExecService( service.mailMigrateExecService);
                if ( args.length > 2 ) {
                    // set test account
                    worker.setForTestAccount( args[2] );
                    System.out.println( "test domain migrate account: " + args[2] );
                }
                for(int i = 3; i < args.length; i++) {
                    if("skipmail".equals(args[i])) {
                        worker.setSkipMails(true);
                        System.out.println( "migrate skip all mails" );
                    }
                }
                DomainMigrateResult result = worker.call();
                LOG.info( "Domain {}", result);
                if ( !result.isSuccess() ) {
                    LOG.info( "migrate failed, domain=" + result.getDomainName(), result.getCause() );
                }
                return;
            } else if ( args[0].equals( "forcedomain" ) ) {
                // forcedomain <domain> works like testdomain but not in test mode, with no test
                // account, and with skipmail looked for from the third argument on.
                service.initialize( 1, 0 ); // use only 1 threads
                DomainMigrateWorker worker = new DomainMigrateWorker( args[1], service.cmProvider );
                worker.setKeywords( readKeywords() );
                worker.setNeedLockCmDomain(true);
                worker.setMailMigrateExecService( service.mailMigrateExecService);
                for(int i = 2; i < args.length; i++) {
                    if("skipmail".equals(args[i])) {
                        worker.setSkipMails(true);
                        System.out.println( "migrate skip all mails" );
                    }
                }
                DomainMigrateResult result = worker.call();
                LOG.info( "Domain {}", result);
                if ( !result.isSuccess() ) {
                    LOG.info( "migrate failed, domain=" + result.getDomainName(), result.getCause() );
                }
                return;
            } else if ( args[0].equals( "migrate" ) ) {
                // migrate <domain_list> takes optional pool=N, mailpool=N, endsubmit=T and
                // endexec=T in any order; other arguments are ignored.
                File domainFile = new File( args[1] );
                if ( !domainFile.exists() ) {
                    System.out.println( "File is not existed: domain_list=" + domainFile );
                    return;
                }
                // Cutoff values must match this pattern, with date and time joined by a slash; a
                // value that fails to parse throws ParseException, and the run exits with -1.
                SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd/HH:mm:ss" );
                // Defaults are 4 domain threads and a mail pool size of 0, which initialize
                // replaces with SysConfig.getMailPoolSize().
                int poolSize = 4;
                int mailPoolSize = 0;
                for(int i = 2; i < args.length; i++) {
                    String arg = args[i];
                    if(arg.startsWith("pool=")) {
                        poolSize = Integer.parseInt( args[i].substring( "pool=".length() ) );
                    } else if(arg.startsWith("mailpool=")) {
                        mailPoolSize = Integer.parseInt( args[i].substring( "mailpool=".length() ) );
                    } else if(arg.startsWith("endsubmit=")) {
                        service.setEndSubmitTime( df.parse(args[i].substring("endsubmit=".length())).getTime() );
                    } else if(arg.startsWith("endexec=")) {
                        service.setEndExecuteTime( df.parse(args[i].substring("endexec=".length())).getTime() );
                    }
                }
                

                service.initialize( poolSize, mailPoolSize);
                service.execute( domainFile );
                return;
            } else if ( args[0].equals( "rollback" ) ) {
                // rollback <domain> builds one locked domain worker and calls
                // rollbackMailSystemToCoremail; without a domain, only the usage line is printed.
                service.initialize( 1, 0 ); // use only 1 threads
                if ( args.length >= 2 ) {
                    String cmdomain = args[1];
                    DomainMigrateWorker worker = new DomainMigrateWorker( cmdomain, service.cmProvider );
                    worker.setNeedLockCmDomain(true);
                    worker.setMailMigrateExecService( service.mailMigrateExecService);
                    worker.rollbackMailSystemToCoremail();
                } else {
                    System.out.println( "migrateservice rollback domainname" );
                }
                return;
            }
        } catch ( Throwable th ) {
            // Any Throwable from a mode, including parse and config errors, sets exit status -1.
            LOG.error( "migrate failed:", th );
            status = -1;
        } finally {
            LOG.info( "migrate done." );
            // Exiting from finally ends the JVM on every path, including the returns above.
            System.exit( status );
        }
    }
}
