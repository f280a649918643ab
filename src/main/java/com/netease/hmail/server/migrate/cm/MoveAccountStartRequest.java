/*
 * Calls the move service's "moveAccountStart" function for one account and returns the account
 * details parsed from the reply. The caller sets domainID, accountName and converted, then calls
 * execute. A non-200 HTTP status, a transport error, or a reply that MoveAccountStartResponse
 * cannot parse ends in an exception. An empty body or a non-OK code ends in a null return.
 */
package com.netease.hmail.server.migrate.cm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveAccountStartRequest extends MoveCoremailAbstractRequest {
    private static final Logger LOG = LoggerFactory.getLogger(MoveAccountStartRequest.class);

    private Long domainID = null;
    private String accountName = null;

    /**
     * Appended to the query as "true" or "false"; it defaults to false.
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
        return "moveAccountStart";
    }

    @Override
    public String toRequestURL() {
        // With domainID 3, accountName "u@x" and converted true, this yields the base url plus
        // "func=moveAccountStart&domain_id=3&account_name=u%40x&converted=true".
        StringBuilder sb = new StringBuilder(super.getUrl());
        sb.append("func=").append(this.getFuncName());
        sb.append("&domain_id=").append(domainID);
        try {
            sb.append("&account_name=").append(
                    URLEncoder.encode(accountName, "UTF-8"));
            // Placed after the encoding call, so an encoding failure also drops the converted
            // parameter.
            sb.append("&converted=").append(isConverted);
        } catch (UnsupportedEncodingException e) {
            LOG.error("get url failed, cause={}");
        }
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        MoveAccountStartResponse response = null;
        
        // The URL is built only for trace logging here, then again for the request.
        if(LOG.isTraceEnabled()){
            LOG.trace("request: {}", this.toRequestURL());
        }
        
        GetMethod method = new GetMethod(this.toRequestURL());
        try {
            int res = super.client.executeMethod(method);
            if (res == HttpStatus.SC_OK) {
                String body = method.getResponseBodyAsString().trim();
                if(LOG.isTraceEnabled()){
                    // The account name is logged with the body so that replies can be matched to
                    // accounts.
                    LOG.trace("return: {}, account={}", body, accountName);
                }
                
                if (body != null && !body.equals("")) {
                    // The constructor throws if "result" or "result.account" is missing. That
                    // exception reaches the catch below and is rethrown, not turned into null.
                    response = new MoveAccountStartResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", this.getFuncName());
                throw new Exception("move account start on coremail failed.");
            }

        } catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }

        // Details from a reply whose code is not OK are discarded, and the caller gets null.
        if (response != null && !response.isResponseOk()) {
            response = null;
        }

        return response;
    }

}
