/*
 * Asks a mail application endpoint for an account's bind info and returns whether recovery is set.
 * The base URL comes from the mailapp-url setting, with a built-in default. toRequestURL forces
 * that base into the inherited url and appends the function name and the encoded account. execute
 * accepts 200 or 201, parses a non-empty body and releases the connection in a finally block.
 */
package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.SysConfig;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUserRecoverStatusRequest extends MoveCoremailAbstractRequest {

    private static final Logger LOG = LoggerFactory.getLogger(GetUserRecoverStatusRequest.class);

    /**
     * Read when the instance is created, not on each call.
     */
    private String requestURL = SysConfig.getSetting("mailapp-url", "http://mailapp.example/mailapp/commonweb/internal/");

    private String account = null;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public GetUserRecoverStatusRequest() {
        super();
    }

    @Override
    public String getFuncName() {
        return "getBindInfo";
    }

    @Override
    public String toRequestURL() {
        StringBuilder sb = new StringBuilder();
        // Overwrites any url set on this request before, so this class always targets the mailapp
        // base.
        setUrl(requestURL);
        sb.append(getUrl());
        sb.append(getFuncName());
        // The result is base + "getBindInfo?account=" + the URL-encoded account. A null account is sent as "null".
        sb.append("?").append("account=").append(encodeQueryValue(String.valueOf(account)));
        return sb.toString();
    }

    private static String encodeQueryValue(String value) {
        try {
            // Java always supports UTF-8, so the catch only turns the checked exception into an
            // unchecked one. Example: "a b@c" encodes to "a+b%40c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception {
        GetUserRecoverStatusResponse response = null;
        GetMethod method = new GetMethod(toRequestURL());
        if (LOG.isTraceEnabled()) {
            LOG.trace("request url: {}", toRequestURL());
        }
        try {
            int res = client.executeMethod(method);
            if ((res == 200) || (res == 201)) {
                String body = method.getResponseBodyAsString().trim();
                if (LOG.isTraceEnabled()) {
                    LOG.trace("return: {}", body);
                }
                if ((body != null) && (!body.equals(""))) {
                    response = new GetUserRecoverStatusResponse(body);
                }
            } else {
                // Logs the status code, then throws inside the try so the catch logs and rethrows.
                LOG.warn("request for {} failed, code={}", getFuncName(), res);
                throw new Exception("get user recover status failed.");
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
