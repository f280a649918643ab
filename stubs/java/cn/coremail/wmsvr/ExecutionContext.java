/*
 * Stand-in for the source mail server's in-process API context (its library cannot be had here).
 * A call is answered by stub.SourceApi from the source store of stub.SourceStore.
 */
package cn.coremail.wmsvr;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stub.SourceApi;

public class ExecutionContext {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private String sid;
    private String resultCode;
    private Object resultVar;
    private final Map<String, Object> otherResult = new HashMap<String, Object>();

    public ExecutionContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void callFunc(String funcId, Object params) {
        callFunc(funcId, params, null);
    }

    /** properties: what the caller vouches for, such as the authenticated uid of a login. */
    public void callFunc(String funcId, Object params, Map<String, Object> properties) {
        resultCode = null;
        resultVar = null;
        otherResult.clear();
        SourceApi.call(this, funcId, params, properties);
    }

    /** Set by the answering function: the result code (S_OK, or an error code) and the result var. */
    public void setResult(String code, Object var) {
        this.resultCode = code;
        this.resultVar = var;
    }

    public String getResultCode() {
        return resultCode;
    }

    public Object getResultVar() {
        return resultVar;
    }

    public boolean isResultOK() {
        return "S_OK".equals(resultCode);
    }

    public Object getOtherResult(String key) {
        return otherResult.get(key);
    }

    public void putOtherResult(String key, Object value) {
        otherResult.put(key, value);
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void release() {
        sid = null;
    }
}
