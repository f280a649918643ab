/*
 * Command-line maintenance actions for migrated domains, chosen by args[0]. They lock or unlock a
 * domain through DomainMigrateWorker.lockCoremailDomain, force or revert a domain's status and
 * sys_ver in the admin database, or print that status. They also delete one account or
 * organization after a typed confirmation, or total the accounts and agent entries for a list of
 * domains. SysConfig.init runs first for every action, and each action prints its outcome to
 * standard output.
 */
package com.netease.hmail.server.migrate.search.cm;

import com.mysql.jdbc.Driver;
import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.common.config.ConfigurationHelper;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.Organization;
import com.netease.hmail.dao.notice.NoticeHelper;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMPopAccountExReader;
import com.netease.hmail.server.utils.ym.DomainAdminDbHelper;
import com.netease.hmail.server.utils.ym.YmAccountDigest;
import com.netease.hmail.server.utils.ym.YmDomainDigest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class MigrateTools {

    public static void main( String[] args ) throws Exception {
        String action = args[0];
        SysConfig.init(); // admin-db-url
        
        if(action.equals( "lock" )) {
            DomainMigrateWorker.lockCoremailDomain( args[1] , true);
            System.out.println("lock coremail domain success: domain=" + args[1]);
        }else if(action.equals( "unlock" )) {
            DomainMigrateWorker.lockCoremailDomain( args[1] , false);
            System.out.println("unlock coremail domain success: domain=" + args[1]);
        }else if(action.equals( "set" )) {
            // The MySQL driver class is loaded before DomainAdminDbHelper is pointed at the URL
            // that SysConfig.getAdminDbUrl returns for the given default.
            Class.forName( Driver.class.getName() );
            DomainAdminDbHelper.getDefaultInstance().setDomainDbUrl(
                    SysConfig.getAdminDbUrl("jdbc:mysql://203.0.113.10:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=DB_USER&password=DB_PASSWORD") );
            // set <domain> <status> <sys_ver>: both numbers are parsed as ints, so non-numeric
            // input throws before the database is touched.
            DomainAdminDbHelper.getDefaultInstance().forceUpdateDomainStatusAndSysVer( Integer.parseInt( args[2] ), Integer.parseInt( args[3] ), args[1] );
            // The database update is already done at this point; a failure setting up NoticeHelper
            // from conf/dao.xml is only printed, and the success line still follows.
            try {
                Configuration configuration = ConfigurationHelper.loadConfiguration("conf/dao.xml");
                NoticeHelper.initialize(configuration);
                NoticeHelper.createServiceInstance(null);
            }catch(Exception e) {
                System.out.println( "publish domain version failed. domain="+args[1] );
                e.printStackTrace();
            }
            System.out.println("set domain status success: domain=" + args[1] + " status=" + args[2] + " sys_ver=" + args[3] );
        }else if( action.equals( "revert" ) ) {
            Class.forName( Driver.class.getName() );
            DomainAdminDbHelper.getDefaultInstance().setDomainDbUrl(
                    SysConfig.getAdminDbUrl("jdbc:mysql://203.0.113.10:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=DB_USER&password=DB_PASSWORD") );
            // revert <domain> forces status 1 and sys_ver 0 and then unlocks the domain; a later
            // failure in ServiceFactory.initialize is only printed.
            DomainAdminDbHelper.getDefaultInstance().forceUpdateDomainStatusAndSysVer( 1, 0, args[1] );
            DomainMigrateWorker.lockCoremailDomain( args[1] , false);
            try {
                ServiceFactory.initialize();
            }catch(Exception e) {
                System.out.println( "publish domain version failed. domain="+args[1] );
                e.printStackTrace();
            }
            System.out.println("revert domain to COREMAIL success: domain=" + args[1]);
        }else if( action.equals( "delorg" ) ) {
            delHmailOrg( args );
        }else if( action.equals( "delaccount" ) ) {
            delHmailAccount( args );
        }else if( args[0].equals( "countagent" ) ) {
            countCoremailAgentAccount( args );
        }else if( args[0].equals( "checkstatus" ) ) {
            Class.forName( Driver.class.getName() );
            DomainAdminDbHelper.getDefaultInstance().setDomainDbUrl(
                    SysConfig.getAdminDbUrl("jdbc:mysql://203.0.113.10:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=DB_USER&password=DB_PASSWORD") );
            // null means the admin database returned nothing for this domain.
            YmDomainDigest digest = DomainAdminDbHelper.getDefaultInstance().getDomainInfo( args[1] );
            if(digest == null) {
                System.out.println("checkstatus: unknown domain=" + (args[1]));
            }else{
                System.out.println("checkstatus: domain="+args[1]+", sys_ver="+digest.getSysVer()+", status="+digest.getStatus());
            }
        }else{
            System.out.println("unknown action=" + action);
        }
    }

    /**
     * Looks up the account named by args[1] and asks for confirmation before removing it by id
     * through the organization service.
     */
    private static void delHmailAccount( String[] args ) throws Exception, DaoException, IOException {
        ServiceFactory.initialize();
        
        Account account = ServiceFactory.getAccountService().getAccount( args[1] , true);
        if(account == null) {
            System.out.println( "the account is not exist: account_name="+args[1] );
            return;
        }
        System.out.print( "are you sure? [Y/N]:" );
        // Reads one byte from standard input; only y or Y goes ahead, and end of input, -1 cast to
        // char, cancels like any other answer.
        char c = (char)System.in.read();
        if(c!='y' && c!='Y') {
            System.out.println( "give up to delete the account: account_name="+args[1] );
            return;
        }
        ServiceFactory.getOrganizationService().removeAccount( account.getId() );
        System.out.println( "delete the account success: account_name="+args[1] );
    }

    /**
     * Same flow as delHmailAccount, keyed by the organization external id in args[1] and
     * destroying the organization by its org id.
     */
    private static void delHmailOrg( String[] args ) throws Exception, DaoException, IOException {
        ServiceFactory.initialize();
        
        Organization org = ServiceFactory.getOrganizationService().getOrganization( args[1] , true);
        if(org == null) {
            System.out.println( "the organization is not exist: org_external_id="+args[1] );
            return;
        }
        System.out.print( "are you sure? [Y/N]:" );
        char c = (char)System.in.read();
        if(c!='y' && c!='Y') {
            System.out.println( "give up to delete the organization: org_external_id="+args[1] );
            return;
        }
        ServiceFactory.getOrganizationService().destroyOrganiztion( org.getOrgId() );
        System.out.println( "delete the organization success: org_external_id="+args[1] );
    }

    /**
     * Reads domains one per line from the UTF-8 file args[1] and sums the accounts the admin
     * database lists for each one, plus the entries readPopPwdByDomainSrv returns for each account
     * address.
     */
    private static void countCoremailAgentAccount( String[] args ) throws Exception {
        File domainFile = new File( args[1] );
        if ( !domainFile.exists() ) {
            System.out.println( "File is not existed: domain_list=" + domainFile );
            return;
        }
        Class.forName( Driver.class.getName() );
        DomainAdminDbHelper dbHelper = DomainAdminDbHelper.getDefaultInstance();
        dbHelper.setDomainDbUrl(
                SysConfig.getAdminDbUrl("jdbc:mysql://203.0.113.10:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=DB_USER&password=DB_PASSWORD") );
        
        FileInputStream fin = null;
        int accountCount = 0;
        int agentCount = 0;
        try {
            fin = new FileInputStream( domainFile );
            BufferedReader br = new BufferedReader( new InputStreamReader( fin, "UTF-8" ) );
            String line;
            CMPopAccountExReader exReader = new CMPopAccountExReader();
            int count = 0;
            while ( ( line = br.readLine() ) != null ) {
                // Lines are trimmed but blank ones are not skipped; a domain with no accounts is
                // passed over and not counted toward the pause below.
                List< YmAccountDigest > digestList = dbHelper.getAccountInfos( line.trim() );
                if ( digestList == null || digestList.isEmpty() ) {
                    continue;
                }
                accountCount += digestList.size();
                for ( YmAccountDigest digest : digestList ) {
                    // Each account is looked up as name@domain; a null map adds nothing.
                    Map< String, String > result = exReader.readPopPwdByDomainSrv( digest.getAccountName() + "@"
                            + digest.getDomainName() );
                    if ( result != null ) {
                        agentCount += result.size();
                    }
                }
                count++;
                // Pauses 10 seconds after every 100 domains that had accounts: 250 such domains
                // cause two pauses, 20 seconds in all.
                if(count%100==0) {
                    Thread.sleep( 10000 );
                }
            }
        } finally {
            if ( fin != null ) {
                try {
                    fin.close();
                } catch ( Throwable e ) {
                }
            }
            // The totals print from finally, so partial counts still appear when a lookup throws.
            System.out.println("total account count = " + accountCount);
            System.out.println("total agent count = " + agentCount);
        }
    }

}
