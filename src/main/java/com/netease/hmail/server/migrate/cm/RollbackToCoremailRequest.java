/*
 * Calls the move service's "rollbackToCoremail" function for a domain identified by name rather
 * than id. The caller sets the domain, then calls execute. A non-200 status or a transport error
 * is logged and thrown. An empty body or a failure code produces null.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RollbackToCoremailRequest extends MoveCoremailAbstractRequest {
    private static final Logger LOG = LoggerFactory.getLogger(RollbackToCoremailRequest.class);
    
    //domain's name
    private String domain = null;

    @Override
    public String getFuncName() {
        return "rollbackToCoremail";
    }

    @Override
    public String toRequestURL() {
        StringBuilder sb = new StringBuilder(super.getUrl());
        sb.append("func=").append(this.getFuncName());
        // The name is appended without URL encoding. For "ex.com" the query ends
        // "func=rollbackToCoremail&domain=ex.com", and an unset domain is sent as "null".
        sb.append("&domain=").append(domain);
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        RollbackToCoremailResponse response = null;

        GetMethod method = new GetMethod(this.toRequestURL());

        try {
            int res = super.client.executeMethod(method);
            if (res == HttpStatus.SC_OK) {
                String body = method.getResponseBodyAsString().trim();
                // A trimmed empty body leaves response null without raising an error.
                if (body != null && !body.equals("")) {
                    response = new RollbackToCoremailResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", this.getFuncName());
                // Caught by the handler below, logged at error level and rethrown.
                throw new Exception("rollback mail system to coremail failed.");
            }

        } catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
            throw ex;

        } finally {
            method.releaseConnection();
        }

        // A parsed failure reply is discarded; callers treat null as failure.
        if (response != null && !response.isResponseOk()) {
            response = null;
        }

        return response;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

}
