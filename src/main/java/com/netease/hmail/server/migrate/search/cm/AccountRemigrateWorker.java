/*
 * Re-runs the migration for chosen mails of one account, given their CM ids. doRemigrate
 * normalizes the account status, logs in without auth, fetches all the messages in one request and
 * runs a MailMigrateTask for each one on the calling thread. Failures go to mailErrLog and
 * successes to errRedoSuccessLog, each as a JSON line, and successes also raise the result's
 * migrated count. Logout and status reset always run afterwards.
 */
package com.netease.hmail.server.migrate.search.cm;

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

public class AccountRemigrateWorker extends AccountMigrateWorker {
	private static final Logger LOG = LoggerFactory
			.getLogger(AccountRemigrateWorker.class);

	public AccountRemigrateWorker(String acName, CMServiceProvider cmProvider,
			String cmDomain, String hmDomain) {
		super(acName, cmProvider, cmDomain, hmDomain);
	}

	/**
	 * If resetAccountStatus throws, the error is logged and rethrown from finally, which replaces
	 * any exception raised earlier in the try block.
	 */
	public void doRemigrate(AccountMigrateResult result, List<String> cmIds)
			throws Exception {
		try {
			super.normalizeAccountStatus();
			super.loginWithoutAuth();
			doRemigrateErrMails(result, cmIds);
		} finally {
			logout();
			try {
				super.resetAccountStatus();
			} catch (Exception e) {
				LOG.error(
						"!![IMPORTANT]reset account's status failed, account={}",
						cmAccountName);
				throw e;
			}
		}
	}

	private void doRemigrateErrMails(AccountMigrateResult result,
			List<String> cmIds) throws Exception {
		
		CMGetMsgInfoRequest req = new CMGetMsgInfoRequest();
		// All the requested ids go into a single call, and the response carries one map per
		// message found.
		req.setMids(cmIds.toArray(new String[]{}));
		CMListMessageResponse resp = new CMListMessageResponse();
		apiCaller.callFunc(req, resp);
		
		Calendar cl = Calendar.getInstance();
		// The deadline is 30 days before now; for example, a run at noon on 31 March gives noon on
		// 1 March. Every task gets the same deadline.
		cl.add(Calendar.DAY_OF_YEAR, -30);
		Date fidMailDeadline = new Date(cl.getTimeInMillis());
		
		
		List<Map> mailList = resp.getMailList();
		// With no mails returned, nothing is logged or counted.
		if (mailList == null || mailList.isEmpty()) {
			return;
		}
		MailMigrateTask task;
		MailMigrateResult mailResult;
		for (Map mailMap : mailList) {
			String cmId = (String)mailMap.get("id");
			Date receiveDate = (Date)mailMap.get("receivedDate");
			// A missing receivedDate aborts the rest of the loop, and the mails already handled
			// stay logged and counted.
			if (receiveDate == null) {
				throw new IOException("no receiveDate. account=" + accountName);
			}
			
			String mid = cmId;
			int pos = mid.indexOf(':');
			if (pos > 0 && pos < mid.length() - 1) {
				mid = mid.substring(pos + 1);
			}
			task = new MailMigrateTask(this, null);
			task.setMailMap(mailMap);
			task.setFidMailDeadline(fidMailDeadline);
			task.setAccountResult(result);
			// run() is called directly, so each mail finishes before the next one starts.
			task.run();
			mailResult = task.getMailResult();
			if (!mailResult.isMigrateSuccess()) {
				Throwable cause = mailResult.getFailedCause();
				// The cause is always made an Exception, using an IOException when none was given,
				// but only its message is written to the error log.
				if (cause == null) {
					cause = new IOException("migrate mail failed with unknown cause: cm_id=" + mailResult.getCmMid() + ", account=" + accountName);
				} else if (!(cause instanceof Exception)) {
					cause = new RuntimeException(cause);
				}
				MailErrInfo errInfo = new MailErrInfo();
				errInfo.setAccount(accountName);
				errInfo.setCmId(mailResult.getCmId());
				errInfo.setCause(cause.getMessage());

				mailErrLog.info(JSON.toJSONString(errInfo));
			} else {
				// Only successful mails raise the count; failed ones are just logged.
				result.setMailMigratedCount(result.getMailMigratedCount() + 1);
				
				MailMigrationSuccessInfo success = new MailMigrationSuccessInfo();
				success.setAc(accountName);
				success.setCmId(mailResult.getCmId());
				success.setHmMid(mailResult.getHmailMailId());
				errRedoSuccessLog.info(JSON.toJSONString(success));
			}
		}
	}
}
