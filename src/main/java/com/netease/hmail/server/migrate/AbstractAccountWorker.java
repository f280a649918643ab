/*
 * Runs one account's migration as a Callable. call() creates an AccountMigrateResult with the
 * account name and start time, lets the subclass fill it in through doMigrate, then stamps the end
 * time and logs the result as JSON to migrate.result.log. A Throwable from doMigrate is stored as
 * the result's cause instead of being thrown, so the caller gets a result even for a failed
 * account.
 */
package com.netease.hmail.server.migrate;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.dao.account.Account;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public abstract class AbstractAccountWorker implements Callable<AccountMigrateResult> {
    static protected final Logger resultLog = LoggerFactory.getLogger("migrate.result.log");
    static protected final Logger mailErrLog = LoggerFactory.getLogger("migrate.mail.failed.log");
    static protected final Logger errRedoSuccessLog = LoggerFactory.getLogger("migrate.err.redo.success.log");
    
    protected Account account;
    protected final String accountName;
    public static Object lockObj = new Object();
    
    /**
     * A null name is rejected up front, because call() copies it into every result and into the
     * log context.
     */
    public AbstractAccountWorker(String accountName) {
        if (accountName == null) {
            throw new NullPointerException("account is null");
        }
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    public Account getAccount() {
        return account;
    }

    /*
     * need update 'result' after execute
     */
    protected abstract void doMigrate(AccountMigrateResult result) throws Exception;

    @Override
    public AccountMigrateResult call() {
        AccountMigrateResult result = new AccountMigrateResult();
        result.setAccountName(accountName);
        result.setStartTime(System.currentTimeMillis());
        try {
        	// Tags this thread's log lines with the account name; the finally block puts an empty
        	// string back rather than removing the key.
        	MDC.put("KEY", this.getAccountName());
            doMigrate(result);
        } catch (Throwable th) {
            result.setCause(th);
        }finally {
            result.setEndTime(System.currentTimeMillis());
            resultLog.info("{}", JSON.toJSONString(result));
            MDC.put("KEY", "");
        }

        return result;
    }
}
