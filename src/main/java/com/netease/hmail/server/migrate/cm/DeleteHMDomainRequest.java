/*
 * Sends a deleteHMDomain call for a domain and suffix as an HTTP GET and wraps the reply. The URL
 * is the base URL plus query fields. execute then runs it on the inherited client, parses a
 * non-empty 200 body into a DeleteHMDomainResponse and releases the connection in a finally block.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteHMDomainRequest extends MoveCoremailAbstractRequest  {

    private static final Logger LOG = LoggerFactory.getLogger(DeleteHMDomainRequest.class);

    // 邮箱后缀
    private String domain = null;
    /**
     * Sent as the suffix query field. Like domain, it is appended without encoding, so a null
     * value goes out as the text "null".
     */
    private String suffix = null;

    public DeleteHMDomainRequest() {
        super();
    }

    public String getDomain() {
        return this.domain;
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

    @Override
    public String getFuncName() {
        return "deleteHMDomain";
    }

    @Override
    public String toRequestURL() {
        // The query starts right after getUrl() and no separator is added here, so the base must
        // end where a query field may begin. Example: base B, domain d.com and suffix s give B +
        // "func=deleteHMDomain&domain=d.com&suffix=s".
        StringBuilder sb = new StringBuilder(getUrl());
        sb.append("func=").append(getFuncName());
        sb.append("&domain=").append(this.domain);
        sb.append("&suffix=").append(this.suffix);
        return sb.toString();
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        DeleteHMDomainResponse response = null;

        if (LOG.isTraceEnabled()) {
            LOG.trace("request: {}", toRequestURL());
        }
        GetMethod method = new GetMethod(toRequestURL());
        try {
            int res = client.executeMethod(method);
            // Any status but 200 throws inside the try. The catch below logs and rethrows it, and
            // finally still frees the connection.
            if (res == 200) {
                String body = method.getResponseBodyAsString().trim();
                if ((body != null) && (!body.equals(""))) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("return: {}", body);
                    }
                    // An empty body leaves response null, and a non-ok code is not filtered here,
                    // so callers check both null and isResponseOk.
                    response = new DeleteHMDomainResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", getFuncName());
                throw new Exception("delete hmail domain failed.");
            }
        } catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }
        return response;
    }
}
