/*
 * Serializable holder for one migrated domain: its name, a temporary id, a cm domain id and an
 * hmail domain name, each null until set, with plain getters and setters.
 */
package com.netease.hmail.server.migrate.search.cm;

import java.io.Serializable;

public class MigratedDomainInfo implements Serializable{
    /**
     * Fixed so serialized instances stay readable across compatible changes to the class.
     */
    private static final long              serialVersionUID        = -6112040928574119468L;
    private String domainName = null;
    private Long temporaryId = null;
    private Long cmDomainId = null;
    private String hmailDomainName = null;
    
    public String getDomainName() {
        return domainName;
    }

    public void setDomainName( String domainName ) {
        this.domainName = domainName;
    }

    public Long getCmDomainId() {
        return cmDomainId;
    }

    public void setCmDomainId( Long cmDomainId ) {
        this.cmDomainId = cmDomainId;
    }

    public Long getTemporaryId() {
        return temporaryId;
    }

    public void setTemporaryId( Long temporaryId ) {
        this.temporaryId = temporaryId;
    }

    public String getHmailDomainName() {
        return hmailDomainName;
    }

    public void setHmailDomainName( String hmailDomainName ) {
        this.hmailDomainName = hmailDomainName;
    }
    
}
