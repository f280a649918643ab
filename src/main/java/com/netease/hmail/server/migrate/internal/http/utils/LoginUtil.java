/*
 * Logs in to a mail server over HTTP and returns the session cookie and sid. getLoginParams POSTs
 * an XML object carrying the escaped password to the given URL. On a 200 reply it takes the
 * Set-Cookie value, reads "sid" from the "var" object of the reply parsed by
 * XmlParser.parseParamsXML, and then calls sendHttpPost to ask for the "city" attribute with that
 * cookie and sid. A non-200 status or any exception gives null.
 */
package com.netease.hmail.server.migrate.internal.http.utils;

import com.netease.hmail.server.migrate.SysConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginUtil {
    private static final Logger LOG = LoggerFactory.getLogger(LoginUtil.class);
    public static Map<String,String> getLoginParams(String url, String uid, String pwd) {
        String xmlString = "<?xml version=\"1.0\" ?>"
            +"<object>"
            +"<string name=\"password\">"+escapeXml(pwd)+"</string>"
            +"</object>";
        HttpClient client = new HttpClient();
        PostMethod myPost = new PostMethod(url);
        // The socket timeout of 300000 ms means a read may block for up to five minutes before
        // failing.
        client.getParams().setSoTimeout(300000);
        try {

            StringRequestEntity stringEntity = new StringRequestEntity(xmlString, "application/xml", "utf-8");

            myPost.setRequestEntity(stringEntity);
            int status = client.executeMethod(myPost);
            if (status == HttpStatus.SC_OK) {
                Header header = myPost.getResponseHeader("Set-Cookie");
                // If the reply has no Set-Cookie header, header is null and getValue throws; the
                // catch below then turns this into a null return.
                String cookie = header.getValue();
                String body = myPost.getResponseBodyAsString();
                LOG.trace(" body: {}", body);
                Map<String, Object> map = XmlParser.parseParamsXML(body);
                myPost.releaseConnection();
                client.getHttpConnectionManager().closeIdleConnections(0);
                // 会话凭证不写入日志
                LOG.trace("cookie and sid received: {}", ((Map<String,Object>)map.get("var")).get("sid") != null);
                Map<String ,String> result = new HashMap<>();
                result.put("cookie", cookie);
                // This expects the reply to hold an object named "var" with a "sid" entry; if
                // either is missing, the cast or toString throws and the method returns null.
                result.put("sid", ((Map<String,Object>)map.get("var")).get("sid").toString());
                String url2 = SysConfig.getSetting("http-caller-url", "http://mail.example/coremail/s?") + "func=user:getAttrs&sid="+result.get("sid");
                // Any exception from this follow-up call lands in the catch below, so a login
                // whose cookie and sid were already read still returns null.
                sendHttpPost(url2,cookie);
                return result;
            }
            return null;
        } catch (Exception e) {
            LOG.warn("{}", e);
        } finally {
            // This runs on every path, including after the release above, so the connection is
            // released whether the call succeeds, returns null or throws.
            myPost.releaseConnection();
        }
        return null;
    }

    /**
     * 转义XML特殊字符
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. For example, "a<b&" becomes "a&lt;b&amp;". Quotes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Sends a fixed request for the "city" attribute with the cookie header and logs the body only
     * on status 200. Exceptions from the call are passed on to the caller, and the connection is
     * always released.
     */
    public static void sendHttpPost(String url,String cookie) throws Exception{
        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(url);
        method.addRequestHeader("Cookie", cookie);
        StringRequestEntity stringEntity = new StringRequestEntity("<object> " +
                       "<array name=\"attrIds\">"+
                       "      <string>city</string>"+
                       "    </array>"+
                        "  </object>", "application/xml", "utf-8");

            method.setRequestEntity(stringEntity);
        try {
            int status = client.executeMethod(method);

            if(status==200){
                String body = method.getResponseBodyAsString();
                LOG.info("getmessage:{}", body);
            }
        } finally {
            method.releaseConnection();
        }
    }
    public static void main(String[] args){

        String uid = "user@mail.example";
        String pwd = "PASSWORD_PLACEHOLDER";
        SysConfig.init();
        // The uid is appended as a query parameter, and the password goes in the request body
        // built by getLoginParams.
        String url = SysConfig.getSetting("http-caller-url", "http://mail.example/coremail/s?") + "func=user:login&uid="+uid;
        getLoginParams(url,uid,pwd);
    }


    /**
     * Looks only at the first ';'-separated segment and returns the trimmed text after
     * "Coremail=", whose 9 characters are skipped. For example, "Coremail=abc ; Path=/" gives
     * "abc". For ";", split returns an empty array, so the result is null.
     */
    private static String getCookie(String cookieStr) {
        String[] arr = cookieStr.split(";");
        if (arr.length > 0) {
            int index = arr[0].indexOf("Coremail=");
            if (index >= 0) {
                String cookie = arr[0].substring(index+9);
                return cookie.trim();
            }
        }
        return null;
    }
}
