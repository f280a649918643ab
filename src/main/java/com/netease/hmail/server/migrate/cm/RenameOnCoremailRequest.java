/*
 * Calls the move service's "renameOnCoremail" function for a domain and returns the renamed domain
 * name parsed from the reply. The caller sets domainID, then calls execute. A non-200 status or an
 * I/O failure is logged and rethrown. An empty body or a failed code gives null, so a non-null
 * result always reports success.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameOnCoremailRequest extends MoveCoremailAbstractRequest  {

    private static final Logger LOG = LoggerFactory.getLogger(RenameOnCoremailRequest.class);

    // domain 'key'
    private Long domainID = null;

    public Long getDomainID() {
        return domainID;
    }

    public void setDomainID(Long domainID) {
        this.domainID = domainID;
    }

    @Override
    public String getFuncName() {
        return "renameOnCoremail";
    }

    @Override
    public String toRequestURL() {
        // With domainID 4 the query is the base url plus "func=renameOnCoremail&domain_id=4". A
        // null id is sent as the text "null".
        StringBuilder sb = new StringBuilder(super.getUrl());
        sb.append("func=").append(this.getFuncName());
        sb.append("&domain_id=").append(domainID);
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        RenameOnCoremailResponse response = null;

        if(LOG.isTraceEnabled()){
            LOG.trace("request: {}", this.toRequestURL());
        }
        
        GetMethod method = new GetMethod(this.toRequestURL());
        try {

            int res = super.client.executeMethod(method);
            if (res == HttpStatus.SC_OK) {
                String body = method.getResponseBodyAsString().trim();
                // The raw body is traced before parsing, which helps when JSON parsing throws.
                if(LOG.isTraceEnabled()){
                    LOG.trace("return: {}", body);
                }
                if (body != null && !body.equals("")) {
                    // Malformed JSON throws inside the constructor. The exception passes through
                    // the catch below and reaches the caller.
                    response = new RenameOnCoremailResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", this.getFuncName());
                // Caught just below, logged again with the function name, and rethrown.
                throw new Exception("rename on coremail failed.");
            }
        } catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }

        // A parsed reply with a failure code is dropped, so the caller only needs to check for
        // null.
        if (response != null && !response.isResponseOk()) {
            response = null;
        }

        return response;
    }

}
