/*
 * Queries logs of deleted mails with an HTTP GET whose URL comes from the inherited toRequestURL,
 * and returns a GetDeleteMailLogsResponse or null. A non-200 status or a parse failure is logged
 * and rethrown, and the connection is released in a finally block.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDeleteMailLogsRequest extends RdMailQueryAbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(GetDeleteMailLogsRequest.class);

    public GetDeleteMailLogsRequest() {
        super();
        // The op is fixed to getDeleteMailLogs at construction, before callers can set anything
        // else.
        setOp(getFuncName());
    }

    @Override
    public String getFuncName() {
        return "getDeleteMailLogs";
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        GetDeleteMailLogsResponse response = null;
        // The GetMethod captures the URL now, so later setter calls on this request do not change
        // this call.
        GetMethod method = new GetMethod(toRequestURL());

        if (LOG.isTraceEnabled()) {
            LOG.trace("get delete mail logs url: {}", toRequestURL());
        }

        try {
            int res = client.executeMethod(method);
            if (res == 200) {
                String body = method.getResponseBodyAsString().trim();
                if ((body != null) && (!body.equals(""))) {
                    response = new GetDeleteMailLogsResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", getFuncName());
                throw new Exception("get delete mail logs failed.");
            }
        } catch (Exception ex) {
            LOG.error("exectue func={} error, cause={}", getFuncName(), ex);
            throw ex;
        } finally {
            method.releaseConnection();
        }
        if (response != null && (!response.isResponseOk())) {
            response = null;
        }
        return response;
    }
}
