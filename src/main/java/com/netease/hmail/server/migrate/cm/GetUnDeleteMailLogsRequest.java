/*
 * Queries logs of undeleted mails with an HTTP GET built by the inherited toRequestURL and returns
 * the parsed GetUnDeleteMailLogsResponse, or null for an empty body. A non-200 status or parse
 * failure is logged and rethrown, and the connection is released in a finally block.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUnDeleteMailLogsRequest extends RdMailQueryAbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(GetUnDeleteMailLogsRequest.class);

    public GetUnDeleteMailLogsRequest() {
        super();
        // Fixes the op to getUnDeleteMailLogs before any caller setter runs.
        setOp(getFuncName());
    }

    @Override
    public String getFuncName() {
        return "getUnDeleteMailLogs";
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        GetUnDeleteMailLogsResponse response = null;
        // Unlike the delete-log request, nothing here is trace-logged.
        GetMethod method = new GetMethod(toRequestURL());

        try {
            int res = client.executeMethod(method);
            if (res == 200) {
                String body = method.getResponseBodyAsString().trim();
                if ((body != null) && (!body.equals(""))) {
                    response = new GetUnDeleteMailLogsResponse(body);
                }
            } else {
                LOG.warn("request for {} failed. ", getFuncName());
                throw new Exception("get undelete mail logs failed.");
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
