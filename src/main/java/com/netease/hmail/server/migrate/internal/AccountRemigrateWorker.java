/*
 * Re-runs migration for a given set of mail ids of one account, reusing the inherited account
 * setup and the per-mail MailMigrateTask. doRemigrate prepares the account status and logs in,
 * then migrates each listed mail one at a time on the calling thread. Afterwards it logs out and
 * restores the account status, whether or not the earlier steps succeeded. Each mail's outcome is
 * written as JSON to one of two logs, and successes also raise the migrated count in the passed
 * AccountMigrateResult.
 */
package com.netease.hmail.server.migrate.internal;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MailMigrateResult;
import com.netease.hmail.server.migrate.cm.CMGetMsgInfoRequest;
import com.netease.hmail.server.migrate.cm.CMListMessageResponse;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.migrate.remote.MailErrInfo;
import com.netease.hmail.server.migrate.remote.MailMigrationSuccessInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountRemigrateWorker extends AccountMigrateWorker
{
    private static final Logger LOG = LoggerFactory.getLogger(AccountRemigrateWorker.class);

    public AccountRemigrateWorker(final String acName, CMServiceProvider cmProvider, final String cmDomain, final String hmDomain)
    {
        super(acName, cmProvider, cmDomain, hmDomain);
    }

    public void doRemigrate(AccountMigrateResult result,  List<String> cmIds) throws Exception
    {
        try
        {
            super.normalizeAccountStatus();
            super.loginWithoutAuth();
            doRemigrateErrMails(result, cmIds);
        }
        finally
        {
            // Cleanup runs even when login or migration fails. If resetAccountStatus throws, that
            // exception is logged and rethrown, and it replaces any exception from the try block.
            super.logout();
            try
            {
                super.resetAccountStatus();
            }
            catch (Exception e)
            {
                LOG.error("!![IMPORTANT]reset account's status failed, account="+this.cmAccountName);
                throw e;
            }
        }

    }

    private void doRemigrateErrMails(AccountMigrateResult result,  List<String> cmIds) throws Exception
    {
        // 1. get cm message info
        CMGetMsgInfoRequest req = new CMGetMsgInfoRequest();
        req.setMids(cmIds.toArray(new String[0]));
        CMListMessageResponse resp = new CMListMessageResponse();
        // Fetches the mail info for all requested ids in one call; resp is then read for the mail
        // list.
        apiCaller.callFunc(req, resp);

        Calendar cl = Calendar.getInstance();
        // The deadline is 30 days before now, and each task receives it.
        cl.add(Calendar.DAY_OF_YEAR, -30);
        Date fidMailDeadline = new Date(cl.getTimeInMillis());

        List<Map> mailList = resp.getMailList();
        if (mailList == null || mailList.isEmpty())
        {
            return;
        }
        for (Map mailMap : mailList)
        {
            String cmId = (String) mailMap.get("id");
            Date receiveDate = (Date) mailMap.get("receivedDate");
            // A mail without a receivedDate aborts the whole run, so the remaining mails are
            // skipped.
            if (receiveDate == null)
            {
                throw new IOException("no receiveDate. account="+this.accountName);
            }
            String mid = cmId;
            int pos = mid.indexOf(':');
            if (pos > 0 && pos < mid.length() - 1)
            {
                mid = mid.substring(pos + 1);
            }

            MailMigrateTask task = new MailMigrateTask(this, null);
            task.setMailMap(mailMap);
            task.setFidMailDeadline(fidMailDeadline);
            task.setAccountResult(result);
            // run is called directly, so each mail is migrated synchronously before the next one
            // starts.
            task.run();

            MailMigrateResult mailResult = task.getMailResult();
            if(!mailResult.isMigrateSuccess())
            {
                Throwable cause = mailResult.getFailedCause();
                // A failure with no cause gets a synthetic IOException, and a Throwable that is
                // not an Exception is wrapped in a RuntimeException, so the error record always
                // has a cause to read a message from. The failure is logged and the loop continues
                // with the next mail.
                if(cause == null)
                {
                    cause = new IOException("migrate mail failed with unknown cause: cm_id="+mailResult.getCmMid()
                            +", account="+this.accountName);
                }
                else
                {
                    if(!(cause instanceof Exception))
                    {
                        cause = new RuntimeException(cause);
                    }
                }
                MailErrInfo errInfo = new MailErrInfo();
                errInfo.setAccount(this.accountName);
                errInfo.setCmId(mailResult.getCmId());
                errInfo.setCause(cause.getMessage());
                mailErrLog.info(JSON.toJSONString(errInfo));
            }
            else
            {
                // Only successes change the result, adding one to its migrated count.
                result.setMailMigratedCount(result.getMailMigratedCount()+1);

                MailMigrationSuccessInfo success = new MailMigrationSuccessInfo();
                success.setAc(this.accountName);
                success.setCmId(mailResult.getCmId());
                success.setHmMid(mailResult.getHmailMailId());
                errRedoSuccessLog.info(JSON.toJSONString(success));
            }
        }
    }
}
