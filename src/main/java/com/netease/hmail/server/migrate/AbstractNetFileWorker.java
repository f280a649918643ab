/*
 * Runs one account's net-file migration as a Callable. call() creates a NetFileMigrateResult with
 * the account and start time, passes it to the subclass's doMigrate, then records the end time and
 * logs the result as JSON. Any Throwable from doMigrate becomes the result's cause instead of
 * leaving call().
 */
package com.netease.hmail.server.migrate;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.dao.account.Account;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNetFileWorker implements Callable<NetFileMigrateResult> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractNetFileWorker.class);

    static protected final Logger resultLog = LoggerFactory.getLogger("migrate.netfile.result.log");
    static protected final Logger netfileFailedLog = LoggerFactory.getLogger("migrate.netfile.failed.log");
    static protected final Logger errRedoSuccessLog = LoggerFactory.getLogger("migrate.netfile.err.redo.success.log");
    
    protected Account account;
    protected final String accountName;
    
    /**
     * Null names are refused, since every result carries the name.
     */
    public AbstractNetFileWorker(String accountName) {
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

    /**
     * May throw any Throwable; call() catches it and stores it on the result.
     */
    protected abstract void doMigrate(NetFileMigrateResult result ) throws Throwable;

    @Override
    public NetFileMigrateResult call() throws Exception {
        NetFileMigrateResult result = new NetFileMigrateResult();
        result.setAccount(accountName);
        result.setStartTime(System.currentTimeMillis());
        LOG.debug("start time {}",result.getStartTime());
        try {
            doMigrate(result);
        } catch (Throwable th) {
            result.setCause(th);
        }finally {
            result.setEndTime(System.currentTimeMillis());
            // The JSON goes to this class's own logger at info level, not to resultLog.
            LOG.info("{}", JSON.toJSONString(result));
        }

        return result;
    }
}
