/*
 * Reads and changes user attributes on a remote API through a client obtained from a factory for
 * one host and port. The constructors that take a host and port create the client at once. The
 * no-argument constructor leaves it null until setHost, setPort and init are called. Each request
 * stores the remote return code in retCode, and alterUserAttr also stores the result or the error
 * info, which callers read back through the getters. After an IOException the client reference is
 * dropped, so init must be called again before the next request.
 */
package com.netease.hmail.server.migrate.utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tebie.applib.api.APIContext;

public class ApiUtil {
    private TebieClientWrapper tcw = null;
    private static Logger      log = LoggerFactory.getLogger(ApiUtil.class);
    private String             host;
    private int                port;
    /**
     * Code from the most recent request that got a reply; 0 means success.
     */
    private int                retCode   = 0;
    private String             result;
    private String             errorinfo;
    private boolean            keep;
    
    /**
     * Return codes that callers can compare against getRetCode.
     */
    public static final int RC_USER_EXIST = 8;
    public static final int RC_USER_NOT_FOUND = 19;

    public ApiUtil(String host,int port) {
        this.host = host;
        this.port = port;
        tcw = TebieClientFactory.getTebieClient(host,port);
        tcw.setKeep(false);
        log.info("NewApiUtil:DOMAIN=:host=" + this.host +"|"+host+ ":port=" + this.port+"|"+ port);
    }
    
    public ApiUtil(String host,int port,boolean keep) {
        this.host = host;
        this.port = port;   
        this.keep = keep;
        tcw = TebieClientFactory.getTebieClient(host,port);
        tcw.setKeep(keep);
        log.info("NewApiUtil:DOMAIN=:host=" + this.host +"|"+host+ ":port=" + this.port+"|"+ port);
    }

    public ApiUtil() {
        log.info("NewApiUtil:");
    }
    
    /**
     * Builds a client only when none exists, for example after the no-argument constructor or
     * after an IOException cleared it. It uses the current host, port and keep values.
     */
    public void init() {
        if(tcw == null) {
            tcw = TebieClientFactory.getTebieClient(host,port);
            tcw.setKeep(keep);
        }
    }

    public boolean  isKeep() {
        return keep;
    }
    
    /**
     * Also pushes the flag to an existing client, so the change takes effect without calling init.
     */
    public void  setKeep(boolean keep) {
        this.keep = keep;
        if(tcw != null) {
            tcw.setKeep(keep);
        }
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public int getPort() {
        return port;
    }
    
    public void setPort(int port) { 
        this.port = port;
    }

    /**
     * Returns a map on success, and null on an IOException or a non-zero code. The result is split
     * on "&" into key=value pairs. Pairs without "=" are dropped, keys and values are trimmed, and
     * values are URL-decoded as GBK, keeping the raw text if decoding throws. For example,
     * "nick=a%20b&quota=100" gives nick="a b" and quota="100". If a key repeats, the last value
     * wins.
     */
    public Map<String, String> getUserAttr(String userAtDomain,String attr) {

        APIContext context = null;
        try {
            context = tcw.getUserAttr(userAtDomain, attr, host, port);
        } catch (IOException e) {
            log.error("getUserAttr:failed:name=" + userAtDomain + ":attr=" + attr + ":Exp=" + e.getMessage()+toString(context));
            // The client is discarded, so a later request needs init to rebuild it.
            tcw = null;
            return null;
        }
        retCode = context.getRetCode();
        if (context.getRetCode() == 0) {
            String result = context.getResult();

            if (attr == null)
                return null;

            Map<String, String> map = new HashMap<String, String>();
            String[] pairs = result.split("&");

            if (pairs == null)
                return null;
            for (int i = 0; i < pairs.length; i++) {
                int j = pairs[i].indexOf("=");
                if (j >= 0) {
                    String val = pairs[i].substring(j + 1).trim();
                    try {
                        val = URLDecoder.decode(val, "gbk");
                    } catch (Exception ex) {
                    }
                    map.put(pairs[i].substring(0, j).trim(), val);
                }
            }

            log.info("getUserAttr:OK:User=" + userAtDomain);
            return map;
        } 
        log.info("Fetch:Failed:User=" + userAtDomain+toString(context));
        return null;
    }

    public boolean alterUserAttr(String userAtDomain,String attr) {
        APIContext context = null;
        // Only the copy used for logging is masked: "password=abc&x=1" is logged as
        // "password=********&x=1", while the unmasked attr is sent.
        String logAttr = attr.replaceAll("password=[^&]+", "password=********");
        try {
            
            context = tcw.alterUserAttr(userAtDomain, attr.toString(), host,port);
        } catch (IOException e) {
            log.error("alterUserAttr:failed:name=" + userAtDomain + ":attr=" + logAttr + ":Exception=" + e.getMessage()+toString(context));
            tcw = null;
            return false;
        }

        retCode = context.getRetCode();

        // Success stores the reply in result; failure stores the error info instead. Both are kept
        // for the getters.
        if (context.getRetCode() == 0) {
            result = context.getResult();
            log.info("Alter:OK:User=" + userAtDomain + ":Attribute=" + logAttr);
            return true;
        }
        errorinfo = context.getErrorInfo();
        log.error("Alter:Failed:User=" + userAtDomain + ":Attribute=" + logAttr+toString(context));
        return false;
    }
    
    /**
     * Renders the context for log lines; it is null when the request threw before returning one.
     */
    private String toString(APIContext context) {
        if(context == null)
            return "<context NULL/>";
        return  "<context retCode='"+context.getRetCode()+"' result='"+context.getResult()+"' errorInfo='"+context.getErrorInfo()+"'/>";   
    }
    
    public void close() {
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrorinfo() {
        return errorinfo;
    }

    public void setErrorinfo(String errorinfo) {
        this.errorinfo = errorinfo;
    }
}
