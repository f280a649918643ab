/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The mail rule of a mailbox: its black and white lists, the user's filter rules and the system
 * filters (auto reply, forwarding), the last two as sieve scripts.
 */
public class MailRule {
    private boolean enabled;
    private Long relatedId;
    private final List<String> blackAddresses = new ArrayList<String>();
    private final List<String> whiteAddresses = new ArrayList<String>();
    private String filterRules;
    private String systemFilters;

    public MailRule() {
    }

    public MailRule(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Long getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(Long relatedId) {
        this.relatedId = relatedId;
    }

    public void addBlackAddress(String[] addresses) {
        blackAddresses.addAll(Arrays.asList(addresses));
    }

    public void addWhiteAddress(String[] addresses) {
        whiteAddresses.addAll(Arrays.asList(addresses));
    }

    public List<String> getBlackAddresses() {
        return blackAddresses;
    }

    public List<String> getWhiteAddresses() {
        return whiteAddresses;
    }

    public String getFilterRules() {
        return filterRules;
    }

    public void setFilterRules(String filterRules) {
        this.filterRules = filterRules;
    }

    public String getSystemFilters() {
        return systemFilters;
    }

    public void setSystemFilters(String systemFilters) {
        this.systemFilters = systemFilters;
    }
}
