/*
 * Command-line maintenance tool: main takes an action name from args[0] and acts on the domain,
 * account, organization or file named in args[1]. It can lock or unlock a domain through
 * DomainMigrateWorker, force a domain's status and sys_ver in the admin domain database, revert a
 * domain, delete one account or organization after a console confirmation, count external
 * authorized accounts for a list of domains, or print a domain's status. SysConfig.init runs first
 * for every action. Each branch that queries DomainAdminDbHelper loads the MySQL driver and sets
 * the shared helper's database URL before making any call. Results are reported only on standard
 * output.
 */
package com.netease.hmail.server.migrate.internal;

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
    
    public static void main(String[] args) throws Exception {
        // A missing argument for any action surfaces as ArrayIndexOutOfBoundsException.
        String action = args[0];
        SysConfig.init(); // admin-db-url
        
        if (action.equals("lock")) {
            DomainMigrateWorker.lockCoremailDomain(args[1], true);
            
            System.out.println("lock coremail domain success: domain=" + args[1]);
        } else if (action.equals("unlock")) {
            DomainMigrateWorker.lockCoremailDomain(args[1], false);
            
            System.out.println("unlock coremail domain success: domain=" + args[1]);
        } else if (action.equals("set")) {
            Class.forName(com.mysql.jdbc.Driver.class.getName());
            DomainAdminDbHelper.getDefaultInstance().setDomainDbUrl(SysConfig.getAdminDbUrl("jdbc:mysql://10.120.100.31:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=webedit&password=PASSWORD"));
            // Usage is set <domain> <status> <sys_ver>, but the helper takes status and sys_ver
            // before the domain; a non-numeric status or sys_ver throws NumberFormatException
            // before anything is written.
            DomainAdminDbHelper.getDefaultInstance().forceUpdateDomainStatusAndSysVer(Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[1]);
            // Failure to initialize the notice service is only printed, so the success line below
            // still appears once the database update has gone through.
            try {
                Configuration configuration = ConfigurationHelper.loadConfiguration("conf/dao.xml");
                NoticeHelper.initialize(configuration);
                NoticeHelper.createServiceInstance(null);
            } catch (Exception e) {
                System.out.println("publish domain version failed. domain=" + args[1]);
                e.printStackTrace();
            }
            
            System.out.println("set domain status success: domain=" + args[1] + " status=" + args[2] + " sys_ver=" + args[3]);
        } else if (action.equals("revert")) {
            Class.forName(com.mysql.jdbc.Driver.class.getName());
            DomainAdminDbHelper.getDefaultInstance().setDomainDbUrl(SysConfig.getAdminDbUrl("jdbc:mysql://10.120.100.31:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=webedit&password=PASSWORD"));
            // Revert writes the fixed pair status=1, sys_ver=0 and then unlocks the domain; if the
            // update throws, the unlock is never reached.
            DomainAdminDbHelper.getDefaultInstance().forceUpdateDomainStatusAndSysVer(1, 0, args[1]);
            DomainMigrateWorker.lockCoremailDomain(args[1], false);
            try {
                ServiceFactory.initialize();
            } catch (Exception e) {
                System.out.println("publish domain version failed. domain=" + args[1]);
                e.printStackTrace();
            }
            
            System.out.println("revert domain to COREMAIL success: domain=" + args[1]);
        } else if (action.equals("delorg")) {
            delHmailOrg(args);
        } else if (action.equals("delaccount")) {
            delHmailAccount(args);
            
        } else if(args[0].equals("countagent")){
            countCoremailAgentAccount(args);

        } else if(args[0].equals("checkstatus")){
            Class.forName(com.mysql.jdbc.Driver.class.getName());
            DomainAdminDbHelper.getDefaultInstance().setDomainDbUrl(SysConfig.getAdminDbUrl("jdbc:mysql://10.120.100.31:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=webedit&password=PASSWORD"));
            YmDomainDigest digest = DomainAdminDbHelper.getDefaultInstance().getDomainInfo(args[1]);
            // A null result from getDomainInfo is reported as an unknown domain rather than raised
            // as an error.
            if(digest==null){
                System.out.println("checkstatus: unknown domain="+args[1]);
            }else{
                System.out.println("checkstatus: domain="+args[1] + ", sys_ver="+digest.getSysVer() + ", status="+ digest.getStatus());
            }
        } else {
            System.out.println("unknown action=" + action);
        }
    }

    /**
     * Looks the account up by name through ServiceFactory, which has to be initialized first, and
     * removes it through the organization service only when the first console character is y or Y.
     */
    private static void delHmailAccount(String[] args) throws Exception, DaoException, IOException {
        ServiceFactory.initialize();
        Account account = ServiceFactory.getAccountService().getAccount(args[1], true);
        if(account ==null){
            System.out.println("the account is not exist: account_name="+args[1]);
            return;
        }
        
        System.out.print("are you sure? [Y/N]:");
        // Reads a single byte, so any other answer cancels the deletion; end of input returns -1,
        // which becomes 0xFFFF when cast to char.
        char c =(char)System.in.read();
        if(c=='y'||c=='Y'){
            ServiceFactory.getOrganizationService().removeAccount(account.getId());
            System.out.println("delete the account success: account_name="+args[1]);
        }else{
            System.out.println("give up to delete the account: account_name="+args[1]);
        }
    }

    /**
     * Same confirm-then-act flow as delHmailAccount, but it resolves an organization by external
     * id and destroys it by its org id.
     */
    private static void delHmailOrg(String[] args) throws Exception, DaoException, IOException {
        ServiceFactory.initialize();
        Organization org = ServiceFactory.getOrganizationService().getOrganization(args[1], true);
        if(org ==null){
            System.out.println("the organization is not exist: org_external_id="+args[1]);
            return;
        }
        
        System.out.print("are you sure? [Y/N]:");
        char c =(char)System.in.read();
        if(c=='y'||c=='Y'){
            ServiceFactory.getOrganizationService().destroyOrganiztion(org.getOrgId());
            System.out.println("delete the organization success: org_external_id="+args[1]);
        }else{
            System.out.println("give up to delete the organization: org_external_id="+args[1]);
        }
    }

    // countagent, domain_names.txt
    private static void countCoremailAgentAccount(String[] args) throws Exception{
        // 打开domain name文件
        File domainFile = new File(args[1]);
        // args[1] names a UTF-8 text file with one domain per line; if the file is missing, a
        // message is printed and the method returns without printing totals.
        if(!domainFile.exists()){
            System.out.println("File is not existed: domain_list="+domainFile);
            return;
        }
        // 根据域名查询在coremail中的所有accounts
        // 连接配置数据库
        Class.forName(com.mysql.jdbc.Driver.class.getName());
        DomainAdminDbHelper dbHelper = DomainAdminDbHelper.getDefaultInstance();
        dbHelper.setDomainDbUrl(SysConfig.getAdminDbUrl("jdbc:mysql://10.120.100.31:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=webedit&password=PASSWORD"));
        
        FileInputStream fin  =null;
        int accountCount = 0;
        int agentCount =0;
        try{
            fin = new FileInputStream(domainFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fin,"UTF-8"));
            String line;
            // 逐行读取，cm接口查询每个用户的外部授权帐号的数量，记录下来
            CMPopAccountExReader exReader = new CMPopAccountExReader();
            int count=0;
            while((line=br.readLine())!=null){
                // Each line is trimmed and looked up in the admin database; accountCount adds
                // every account returned, and agentCount adds the size of the map
                // readPopPwdByDomainSrv returns for each account@domain address, with a null map
                // adding nothing.
                List<YmAccountDigest> digestList = dbHelper.getAccountInfos(line.trim());
                // Domains without accounts skip the pacing counter below, so only domains that
                // returned accounts count toward a pause.
                if(digestList==null||digestList.isEmpty()) continue;
                accountCount+=digestList.size();
                for(YmAccountDigest digest : digestList){
                    Map<String,String> result = exReader.readPopPwdByDomainSrv(digest.getAccountName()+"@"+digest.getDomainName());
                    if(result!=null) agentCount+=result.size();
                }
                
                // 每查询100个域名之后休息
                count++;
                // The loop sleeps 10 seconds after every 100 domains that have accounts; for
                // example, 250 such domains cause pauses after the 100th and the 200th.
                if(count%100==0){
                    Thread.sleep(10*1000);
                }
            }
        }finally{
            if(fin!=null){
                try{
                    fin.close();
                }catch(Throwable t){
                    
                }
            }
            // Totals print from finally, so a failure partway through still shows the partial
            // counts before the exception propagates.
            System.out.println("total account count = "+accountCount);
            System.out.println("total agent count = "+agentCount);
        }
        
    }
}
