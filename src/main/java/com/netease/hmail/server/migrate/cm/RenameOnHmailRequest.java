/*
 * Calls the move service's "renameOnHmail" function for a domain and returns the parsed reply
 * carrying the domain name. The caller sets domainID and calls execute. A non-200 status or an I/O
 * error throws; an empty body or a failure code returns null.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameOnHmailRequest extends MoveCoremailAbstractRequest {
    private static final Logger LOG = LoggerFactory.getLogger(RenameOnHmailRequest.class);
    // domain key
    private Long domainID = null;

    public Long getDomainID() {
        return domainID;
    }

    public void setDomainID(Long domainID) {
        this.domainID = domainID;
    }

    @Override
    public String getFuncName() {
        return "renameOnHmail";
    }

    @Override
    public String toRequestURL() {
        // For domainID 9 this yields the base url plus "func=renameOnHmail&domain_id=9"; the id is
        // not encoded.
        StringBuilder sb = new StringBuilder(super.getUrl());
        sb.append("func=").append(this.getFuncName());
        sb.append("&domain_id=").append(domainID);
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        RenameOnHmailResponse response = null;
        GetMethod method = new GetMethod(this.toRequestURL());

        try {
            int res = super.client.executeMethod(method);
            if (res == HttpStatus.SC_OK) {

                String body = method.getResponseBodyAsString().trim();
                // A blank reply is not an error; it leaves the response null.
                if (body != null && !body.equals("")) {
                    response = new RenameOnHmailResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", this.getFuncName());
                // Reaches the catch below, which logs at error level and rethrows to the caller.
                throw new Exception("rename on hmail failed.");
            }

        } catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }

        // A reply that parsed but reports failure becomes null, so its msg is never seen by the
        // caller.
        if (response != null && !response.isResponseOk()) {
            response = null;
        }

        return response;
    }

}
