/*
 * Sends request objects to one HTTP endpoint. callFunc builds a GET or a POST from basicUrl plus
 * the request's query string and attaches any stored sid and cookie. It then passes a 200 response
 * to the response object for parsing. A session works in this order: log in with a LoginRequest,
 * copy the sid and cookie from the LoginResponse through setSid and setCookie, and make further
 * calls that carry them. main follows this sequence. Exceptions inside callFunc are logged and not
 * rethrown, so a failed call simply leaves the response unparsed.
 */
package com.netease.hmail.server.migrate.internal.http;

import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.internal.http.request.GetAllFoldersRequest;
import com.netease.hmail.server.migrate.internal.http.request.GetAllFoldersResponse;
import com.netease.hmail.server.migrate.internal.http.request.GetUserAttrsRequest;
import com.netease.hmail.server.migrate.internal.http.request.GetUserAttrsResponse;
import com.netease.hmail.server.migrate.internal.http.request.IHttpRequest;
import com.netease.hmail.server.migrate.internal.http.request.IHttpResponse;
import com.netease.hmail.server.migrate.internal.http.request.ListMessageRequest;
import com.netease.hmail.server.migrate.internal.http.request.ListMessageResponse;
import com.netease.hmail.server.migrate.internal.http.request.LoginRequest;
import com.netease.hmail.server.migrate.internal.http.request.LoginResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpFuncCaller {
    private static final Logger LOG = LoggerFactory.getLogger(HttpFuncCaller.class);

    /**
     * Both fields stay null until their setters are called. While they are null, no sid is added
     * and no Cookie header is sent.
     */
    private String cookie = null;
    private String sid = null;

    private String basicUrl = null;

    public HttpFuncCaller(String basicUrl) {
        this.basicUrl = basicUrl;
    }

    /**
     * Each call creates a new HttpClient with a 3000 ms connect timeout and a 3000 ms read
     * timeout. The sid is added to the request before getQueryString is read to build the URL.
     */
    public void callFunc(IHttpRequest request, IHttpResponse response) {

        HttpClient client = null;
        HttpMethod httpMethod = null;
        try {
            client = new HttpClient();
            //set timeout
            client.getHttpConnectionManager().getParams().setConnectionTimeout(3000);
            client.getHttpConnectionManager().getParams().setSoTimeout(3000);
            if (sid != null) {
                request.addSid(sid);
            }
            if (request.isGet()) {
                httpMethod = new GetMethod(basicUrl + request.getQueryString());
            } else {
                httpMethod = new PostMethod(basicUrl + request.getQueryString());
            }


            LOG.debug("request url: {}", (basicUrl + request.getQueryString()));
            LOG.debug("request body: {}", request.getPayload());
            
            if (cookie != null) {
                httpMethod.addRequestHeader("Cookie", cookie);
            }

            // Only a POST gets a body: the request payload, sent as application/xml in UTF-8. A
            // GET sends nothing in its body.
            if (!request.isGet()) {
                ((PostMethod) httpMethod).setRequestEntity(new StringRequestEntity(request
                        .getPayload(), "application/xml", "utf-8"));
            }

            int statusCode = client.executeMethod(httpMethod);
            // For any status other than 200 the response object is left as it was, and nothing is
            // logged.
            if (statusCode == 200) {
                response.parseRawResult(httpMethod);
            }
        } catch (Exception e) {
            LOG.warn("{}", e);
        } finally {
            // The connection is released and idle connections are closed, because this client is
            // discarded after the call.
            if (httpMethod != null) {
                httpMethod.releaseConnection();
            }
            client.getHttpConnectionManager().closeIdleConnections(0L);
        }
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * Runs a sample session. It loads the settings, logs in, and copies the sid and cookie into
     * the caller. It then asks for the email attribute and all folders, and finally lists up to
     * 2000 messages in ascending received order, starting from a fixed received date.
     */
    public static void main(String[] args) throws Exception {
        SysConfig.init();
        HttpFuncCaller caller = new HttpFuncCaller(SysConfig.getSetting("http-caller-url", "http://mail.customer.example/coremail/s?"));
        
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setUid("migrate_test@customer.example");
        loginRequest.setPwd("<password>");
        LoginResponse loginResponse = new LoginResponse();
        caller.callFunc(loginRequest, loginResponse);

        System.out.println("isSuccess=" + loginResponse.isSuccess() + " ,cookie="
                + loginResponse.getCookie() + ", sid=" + loginResponse.getSid());

        // Without these two setters, the requests that follow would be sent with no session.
        caller.setSid(loginResponse.getSid());
        caller.setCookie(loginResponse.getCookie());

        GetUserAttrsRequest attrsRequest = new GetUserAttrsRequest();
        attrsRequest.addAttr("email");
        GetUserAttrsResponse attrsResponse = new GetUserAttrsResponse();
        caller.callFunc(attrsRequest, attrsResponse);
        GetAllFoldersRequest getAllFoldersRequest = new GetAllFoldersRequest();
        GetAllFoldersResponse getAllFoldersResponse = new GetAllFoldersResponse();
        caller.callFunc(getAllFoldersRequest, getAllFoldersResponse);

        ListMessageRequest listMessageRequest = new ListMessageRequest();
        listMessageRequest.setOrder("receivedDate");
        listMessageRequest.setDesc(false);
        listMessageRequest.setLimit(2000);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2015);
        // Calendar months start at zero, so 7 selects the eighth month. The time-of-day fields
        // keep the current time.
        calendar.set(Calendar.MONTH, 7);
        calendar.set(Calendar.DATE, 28);
        Date filterReceivedStartDate = calendar.getTime();
        listMessageRequest.setFilterReceivedStartDate(filterReceivedStartDate);
        ListMessageResponse listMessageResponse = new ListMessageResponse();
        caller.callFunc(listMessageRequest, listMessageResponse);
        LOG.debug("{}", listMessageResponse.getMailList());
        LOG.debug("{}", listMessageRequest.getPayload());
        // Each entry is a raw Map and is read here by its receivedDate and id keys.
        List<Map> mailList = listMessageResponse.getMailList();
        for (Map map : mailList) {
            LOG.info("{},{}", map.get("receivedDate"), map.get("id"));
        }
    }
}
