/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.folder;

public class GetFoldersRequestParam {
    private boolean flush;
    private String accountName;
    private boolean stats;

    public boolean isFlush() {
        return flush;
    }

    public void setFlush(boolean flush) {
        this.flush = flush;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isStats() {
        return stats;
    }

    public void setStats(boolean stats) {
        this.stats = stats;
    }
}
