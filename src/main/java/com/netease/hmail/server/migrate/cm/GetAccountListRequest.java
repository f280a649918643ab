/*
 * Fetches the account list of a domain id with an HTTP GET and returns a parsed
 * GetAccountListResponse, or null. The URL carries func and domain_id. execute widens the socket
 * timeout, runs the request on the inherited client, parses a non-empty 200 body and releases the
 * connection in a finally block.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAccountListRequest extends MoveCoremailAbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(GetAccountListRequest.class);

    private Long domainID = null;

    @Override
    public String getFuncName() {
        return "getAccountList";
    }

    @Override
    public String toRequestURL() {
        StringBuilder sb = new StringBuilder(getUrl());
        sb.append("func=").append(getFuncName());
        // A null domain id is appended as the text "null".
        sb.append("&domain_id=").append(getDomainID());
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        GetAccountListResponse response = null;

        if (LOG.isTraceEnabled()) {
            LOG.trace("request: {}", toRequestURL());
        }
        GetMethod method = new GetMethod(toRequestURL());
        try {
            // set timeout, 15 min
            HttpClientParams params = new HttpClientParams();
            // 15 * 60 * 1000 = 900000 ms. setParams replaces the client's whole parameter set, not
            // just this request's, so the timeout stays on that client afterwards.
            params.setSoTimeout(15 * 60 * 1000);
            client.setParams(params);
            int res = client.executeMethod(method);
            if (res == 200) {
                String body = method.getResponseBodyAsString().trim();
                if (LOG.isTraceEnabled()) {
                    LOG.trace("return: {}", body);
                }
                if ((body != null) && (!body.equals(""))) {
                    response = new GetAccountListResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", getFuncName());
                // Thrown inside the try, so the catch logs it before rethrowing.
                throw new Exception("get account list failed.");
            }
        } catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }
        // Null therefore means either an empty body or a reply whose code is not ok, and the msg
        // of a failed reply is not passed on.
        if (response != null && (!response.isResponseOk())) {
            response = null;
        }
        return response;
    }

    public Long getDomainID() {
        return domainID;
    }

    public void setDomainID(Long domainID) {
        this.domainID = domainID;
    }

}
