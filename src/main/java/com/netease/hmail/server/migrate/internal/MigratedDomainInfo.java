/*
 * Serializable holder for one domain's migration record: the domain name, which MigratedDomainLog
 * uses as its map key, a temporary id, a cm domain id and an hmail domain name. Every field starts
 * null, and fastjson reads and writes the getter/setter pairs when the record is stored as one
 * JSON line.
 */
package com.netease.hmail.server.migrate.internal;

import java.io.Serializable;

public class MigratedDomainInfo implements Serializable {

    private static final long serialVersionUID = -6112040928574119468L;
    
    private String domainName = null;
    private Long temporaryId = null;
    private Long cmDomainId = null;
    private String hmailDomainName = null;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public Long getCmDomainId() {
        return cmDomainId;
    }

    public void setCmDomainId(Long cmDomainId) {
        this.cmDomainId = cmDomainId;
    }

    public Long getTemporaryId() {
        return temporaryId;
    }

    public void setTemporaryId(Long temporaryId) {
        this.temporaryId = temporaryId;
    }

    public String getHmailDomainName() {
        return hmailDomainName;
    }

    public void setHmailDomainName(String hmailDomainName) {
        this.hmailDomainName = hmailDomainName;
    }

}
