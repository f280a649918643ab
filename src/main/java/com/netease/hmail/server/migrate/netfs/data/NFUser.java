package com.netease.hmail.server.migrate.netfs.data;

/**
 * A net-disk user as the NetFS server names it in JSON: its id and account.
 */
public class NFUser {
    private Long id;
    private String account;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
