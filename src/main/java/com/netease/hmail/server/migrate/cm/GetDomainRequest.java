/*
 * Looks up a domain by name with an HTTP GET and returns the parsed GetDomainResponse. execute
 * builds the URL, runs it on the inherited client, parses a non-empty 200 body and releases the
 * connection in a finally block. Other statuses and parse errors are logged and rethrown.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDomainRequest extends MoveCoremailAbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(GetDomainRequest.class);

    private String domain = null;

    public GetDomainRequest() {
        super();
    }

    @Override
    public String getFuncName() {
        return "getDomain";
    }

    @Override
    public String toRequestURL() {
        StringBuilder sb = new StringBuilder(getUrl());
        sb.append("func=").append(getFuncName());
        // Example: base B and domain d.com give B + "func=getDomain&domain=d.com". A null domain
        // goes out as "null".
        sb.append("&domain=").append(domain);
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        GetDomainResponse response = null;

        if (LOG.isTraceEnabled()) {
            LOG.trace("request: {}", toRequestURL());
        }
        GetMethod method = new GetMethod(toRequestURL());
        try {
            int res = client.executeMethod(method);
            if (res == 200) {
                String body = method.getResponseBodyAsString().trim();
                if ((body != null) && (!body.equals(""))) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("resp: {}", body);
                    }
                    response = new GetDomainResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", getFuncName());
                throw new Exception("get domain failed.");
            }
        } catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }
        // Unlike the account list call, a non-ok reply is returned as is, so callers check
        // isResponseOk before reading ids. Null means an empty body.
        return response;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

}
