/*
 * Calls the move service's "moveAccountEnd" function for one account and parses its JSON reply.
 * The caller sets domainID, accountName and the converted flag, then calls execute. execute sends
 * a GET, throws on any non-200 HTTP status or transport error, and returns a
 * MoveAccountEndResponse only when the body is non-empty and the reply reports success. Otherwise
 * it returns null.
 */
package com.netease.hmail.server.migrate.cm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveAccountEndRequest extends MoveCoremailAbstractRequest {
    private static final Logger LOG = LoggerFactory.getLogger(MoveAccountEndRequest.class);

    private Long domainID = null;
    private String accountName = null;

    /**
     * Sent as the literal text "true" or "false".
     */
    private boolean isConverted = false;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;

    }

    public Long getDomainID() {
        return domainID;
    }

    public void setDomainID(Long domainID) {
        this.domainID = domainID;
    }

    public boolean isConverted() {
        return isConverted;
    }

    public void setConverted(boolean isConverted) {
        this.isConverted = isConverted;
    }

    @Override
    public String getFuncName() {
        return "moveAccountEnd";
    }

    @Override
    public String toRequestURL() {
        // Example with domainID 7, accountName "a b" and converted false: the base url followed by
        // "func=moveAccountEnd&domain_id=7&account_name=a+b&converted=false". A null domainID is
        // appended as the text "null".
        StringBuilder sb = new StringBuilder(super.getUrl());
        sb.append("func=").append(this.getFuncName());
        sb.append("&domain_id=").append(domainID);
        try {
            sb.append("&account_name=").append(
                    URLEncoder.encode(accountName, "UTF-8"));
            // Sits inside the try, so if encoding fails neither account_name's value nor converted
            // is added.
            sb.append("&converted=").append(isConverted);
        } catch (UnsupportedEncodingException e) {
            LOG.error("get url failed, cause={}");
        }
        
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        MoveAccountEndResponse response = null;
        // The guard keeps the URL from being built just for logging; when trace is on, it is built
        // twice.
        if(LOG.isTraceEnabled()){
            LOG.trace("request: {}", this.toRequestURL());
        }
        GetMethod method = new GetMethod(this.toRequestURL());
        try {
            int res = super.client.executeMethod(method);
            if (res == HttpStatus.SC_OK) {
                String body = method.getResponseBodyAsString().trim();
                if(LOG.isTraceEnabled()){
                    LOG.trace("return: {}", body);
                }
                // An empty body after trimming leaves response null, so the caller sees null
                // rather than an exception.
                if (body != null && !body.equals("")) {
                    response = new MoveAccountEndResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", this.getFuncName());
                // This exception is caught by the handler below, logged a second time at error
                // level, and rethrown.
                throw new Exception("move account end on coremail failed.");
            }

        }catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }

        // A parsed reply whose code is not OK is also turned into null. The caller cannot tell it
        // apart from an empty body.
        if (response != null && !response.isResponseOk()) {
            response = null;
        }

        return response;
    }

}
