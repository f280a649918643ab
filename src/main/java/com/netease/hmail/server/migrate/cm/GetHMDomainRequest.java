/*
 * Asks whether a domain and suffix exist with a getHMDomain HTTP GET and returns the parsed
 * GetHMDomainResponse. execute builds the URL, runs it on the inherited client, parses a non-empty
 * 200 body and releases the connection in a finally block.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetHMDomainRequest extends MoveCoremailAbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(GetHMDomainRequest.class);

    // 邮箱后缀
    private String domain = null;
    /**
     * Appended unencoded after domain, so a null value is sent as "null".
     */
    private String suffix = null;

    public GetHMDomainRequest() {
        super();
    }

    @Override
    public String getFuncName() {
        return "getHMDomain";
    }

    @Override
    public String toRequestURL() {
        // Example: base B, domain d.com and suffix s give B +
        // "func=getHMDomain&domain=d.com&suffix=s", with no separator added before func.
        StringBuilder sb = new StringBuilder(getUrl());
        sb.append("func=").append(getFuncName());
        sb.append("&domain=").append(this.domain);
        sb.append("&suffix=").append(this.suffix);
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        GetHMDomainResponse response = null;

        if (LOG.isTraceEnabled()) {
            LOG.trace("request: {}", toRequestURL());
        }
        GetMethod method = new GetMethod(toRequestURL());
        try {
            int res = client.executeMethod(method);
            // Other statuses throw inside the try. The catch logs and rethrows them, as it does
            // for parse errors.
            if (res == 200) {
                String body = method.getResponseBodyAsString().trim();
                if ((body != null) && (!body.equals(""))) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("resp: {}", body);
                    }
                    response = new GetHMDomainResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", getFuncName());
                throw new Exception("get domain in HM failed.");
            }
        } catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }
        // Non-ok replies are returned unfiltered, and null means an empty body.
        return response;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
