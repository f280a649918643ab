/*
 * Command-line tool that takes an action and a domain. For the accounts or mails action it points
 * the admin database helper at the configured URL, force-updates the domain's status and system
 * version, calls lockCoremailDomain with false, reinitialises the service factory and reports the
 * domain as reverted to COREMAIL.
 */
package com.netease.hmail.server.migrate.internal;

import com.mysql.jdbc.Driver;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.utils.ym.DomainAdminDbHelper;

public class CheckTools
{
	public static void main(String[] args) throws Exception
	{
        // args[0] is always read and args[1] is read by both actions; a missing one throws
        // ArrayIndexOutOfBoundsException.
        String action = args[0];
        SysConfig.init(); // admin-db-url
        if(action.equals("accounts"))
        {
            // Loading the MySQL driver class registers it with DriverManager.
            Class.forName(Driver.class.getName());
            DomainAdminDbHelper.getDefaultInstance().setDomainDbUrl(SysConfig.getAdminDbUrl("jdbc:mysql://10.120.100.31:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=webedit&password=PASSWORD_PLACEHOLDER"));
            DomainAdminDbHelper.getDefaultInstance().forceUpdateDomainStatusAndSysVer(1, 0, args[1]);
            DomainMigrateWorker.lockCoremailDomain(args[1], false);
            try
            {
                // A failing initialize is printed but not rethrown, so the success line below
                // still prints.
                ServiceFactory.initialize();
            }
            catch (Exception e)
            {
                System.out.println("publish domain version failed. domain="+args[1]);
                e.printStackTrace();
            }
            System.out.println("revert domain to COREMAIL success: domain="+args[1]);
        }
        else if(action.equals("mails"))
        {
            Class.forName(Driver.class.getName());
            DomainAdminDbHelper.getDefaultInstance().setDomainDbUrl(SysConfig.getAdminDbUrl("jdbc:mysql://10.120.100.31:3306/fair?zeroDateTimeBehavior=convertToNull&useUnicode=true&characterEncoding=UTF-8&user=webedit&password=PASSWORD_PLACEHOLDER"));
            DomainAdminDbHelper.getDefaultInstance().forceUpdateDomainStatusAndSysVer(1, 0, args[1]);
            DomainMigrateWorker.lockCoremailDomain(args[1], false);
            try {
                ServiceFactory.initialize();
            } catch (Exception e) {
                System.out.println("publish domain version failed. domain="+args[1]);
                e.printStackTrace();
            }
            System.out.println("revert domain to COREMAIL success: domain="+args[1]);
        }
        else
        {
            // Any other action only prints this message and changes nothing.
            System.out.println("unknown action="+action);
        }
	}
}
