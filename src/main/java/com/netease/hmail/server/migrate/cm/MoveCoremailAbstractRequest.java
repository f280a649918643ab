package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.HttpClient;

/**
 * Base for move-service requests. Subclasses append query parameters after the trailing "?". Each
 * instance gets its own HttpClient. The defaults return null, so subclasses override all three
 * methods.
 */
public class MoveCoremailAbstractRequest implements IMoveCoremailRequest {

    // the url of movecoremail service
    protected String url = "http://203.0.113.10:8080/movecoremail/api?";
    
    protected HttpClient client = new HttpClient();

    public String getUrl() {
        return url;
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getFuncName() {
        return null;
    }

    @Override
    public String toRequestURL() {
        return null;
    }

    @Override
    public IMoveCoremailResponse execute() throws Exception{
        return null;
    }

}
