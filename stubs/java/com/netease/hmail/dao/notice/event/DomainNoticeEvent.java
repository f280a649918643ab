/*
 * Stand-in for the target mail server's notice events (its library cannot be had here): a change
 * to the domains that the target's servers are told about. Only the members the migration code calls.
 */
package com.netease.hmail.dao.notice.event;

public class DomainNoticeEvent {
    private final String domainName;
    private final long time;
    private final boolean reload;

    /** domainName null: all domains; reload: the domain list is to be read again. */
    public DomainNoticeEvent(String domainName, long time, boolean reload) {
        this.domainName = domainName;
        this.time = time;
        this.reload = reload;
    }

    @Override
    public String toString() {
        return time + " domain domain=" + (domainName == null ? "*" : domainName) + " reload=" + reload;
    }
}
