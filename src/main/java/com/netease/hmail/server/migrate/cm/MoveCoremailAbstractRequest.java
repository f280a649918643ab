/*
 * Gives each move-service request a per-instance base URL taken from SysConfig and its own HTTP
 * client. Its three interface methods return null until a subclass overrides them.
 */
package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.SysConfig;

import org.apache.commons.httpclient.HttpClient;

public class MoveCoremailAbstractRequest implements IMoveCoremailRequest {

    // the url of movecoremail service
    protected String url = SysConfig.getMoveCoremailUrl();
    
    /**
     * A new client per request object, so no connection state is shared between requests.
     */
    protected HttpClient client = new HttpClient();

    public String getUrl() {
        return url;
    }

    /**
     * Protected so that a subclass, such as the archive request, can point itself at a different
     * endpoint.
     */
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
