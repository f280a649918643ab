/*
 * Sends the move service's "moveAutoBack" function for one domain and returns the parsed reply on
 * success. The caller sets domainID and calls execute. A non-200 status or a transport failure is
 * logged and thrown. An empty body or a reply that is not OK yields null.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveAutoBackRequest extends MoveCoremailAbstractRequest {
    private static final Logger LOG = LoggerFactory.getLogger(MoveAutoBackRequest.class);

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
        return "moveAutoBack";
    }

    @Override
    public String toRequestURL() {
        // With domainID 12 the query is the base url plus "func=moveAutoBack&domain_id=12"; a null
        // id is sent as "domain_id=null".
        StringBuilder sb = new StringBuilder(super.getUrl());
        sb.append("func=").append(this.getFuncName());
        sb.append("&domain_id=").append(domainID);
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        MoveAutoBackResponse response = null;
        if(LOG.isTraceEnabled()){
            LOG.trace("request: {}", this.toRequestURL());
        }
        
        GetMethod method = new GetMethod(this.toRequestURL());
        try {
            int res = super.client.executeMethod(method);
            if (res == HttpStatus.SC_OK) {
                String body = method.getResponseBodyAsString().trim();
                // The body is parsed without trace logging, unlike the account requests.
                if (body != null && !body.equals("")) {
                    response = new MoveAutoBackResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", this.getFuncName());
                // Rethrown by the catch below after it is logged at error level.
                throw new Exception("move auto back failed.");
            }

        } catch (Exception ex) {

            LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }

        // Turns a reply whose code is not OK into null. The caller must treat null as failure.
        if (response != null && !response.isResponseOk()) {
            response = null;
        }

        return response;
    }

}
