/*
 * Re-runs account migrations that are listed in a failure log. redo reads the whole UTF-8 file
 * first and parses the JSON after the first 12 characters of each non-blank line into a RedoInfo.
 * It groups the IDs by account, keeping the last password seen for each account, and then closes
 * the file. Next it runs one AccountMigrateWorker per account in the calling thread, limited to
 * that account's IDs. The executor given to setMailMigrateExecService is passed to every worker,
 * so it has to be set before redo is called.
 */
package com.netease.hmail.server.migrate.internal.http;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailedRedoMigrateService {
    private static final Logger LOG = LoggerFactory.getLogger(FailedRedoMigrateService.class);

    private CMServiceProvider cmProvider;

    private String failedLogPath;

    private ExecutorService mailMigrateExecService;

    public FailedRedoMigrateService(CMServiceProvider cmProvider, String failedLogPath) {
        this.cmProvider = cmProvider;
        this.failedLogPath = failedLogPath;
    }

    /**
     * Duplicate lines for an account produce only one worker, and a repeated ID collapses into one
     * entry because the IDs are kept in a HashSet.
     */
    public void redo() throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
                new File(failedLogPath)), "UTF-8"));

        String line = null;
        Map<String, String> account2pwd = new HashMap<String, String>();
        Map<String, Set<String>> account2Ids = new HashMap<String, Set<String>>();
        try {
        while ((line = br.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }

            // skip the fixed-width log prefix before the JSON payload
            RedoInfo info = JSON.parseObject(line.trim().substring(12), RedoInfo.class);
            if (info == null || info.getAccount() == null) {
                continue;
            }

            // A later line for the same account overwrites the password stored from an earlier
            // one.
            account2pwd.put(info.getAccount(), info.getPwd());

            Set<String> cmIds = account2Ids.get(info.getAccount());
            if (cmIds == null) {
                cmIds = new HashSet<String>();
                account2Ids.put(info.getAccount(), cmIds);
            }

            cmIds.add(info.getCmId());
        }

        } finally {
            br.close();
        }

        // The keys come from a HashMap, so accounts are migrated in no particular order.
        for (String account : account2Ids.keySet()) {
            String acname = account;
            int pos = account.indexOf('@');
            if (pos > 0 && pos < account.length() - 1) {
                acname = account.substring(0, pos);
            }
            
            Set<String> cmIds = account2Ids.get(account);
            LOG.info("account: {}, cmIds size:{}", acname, cmIds.size());

            if (cmIds == null || cmIds.isEmpty()) {
                continue;
            }

            AccountMigrateWorker worker = new AccountMigrateWorker(acname,
                    account2pwd.get(account), cmProvider, SysConfig.getMigrateDomain(),
                    SysConfig.getHmailDomain());

            // This value is null if the setter was never called.
            worker.setMailMigrateExecService(mailMigrateExecService);
            worker.setForTest(true);
            worker.setRedoCmIds(account2Ids.get(account));
            // call runs in this thread, so each account finishes before the next one starts. A
            // result reporting failure is only logged, and the loop then moves on.
            AccountMigrateResult result = worker.call();
            LOG.info(result.toString());
            if (!result.isSuccess()) {
                LOG.info("migrate failed, account=" + result.getAccountName(), result.getCause());
            }
        }
    }

    public void setMailMigrateExecService(ExecutorService mailMigrateExecService) {
        this.mailMigrateExecService = mailMigrateExecService;
    }

    public static void main(String[] args) {
    }
}
