/*
 * Builds the user:authenticate2 call, sending the stored password in a WmsvrFactory parameter map.
 */
package com.netease.hmail.server.migrate.cm;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.Map;

public class CMAuthenticateRequest extends CMAbstractRequest {

    /**
     * Null until setPassword is called; it goes into the map as is.
     */
    private String password = null;

    @Override
    public Object toApiParam() throws Exception {
        // CMApiFuncCaller detects this type and masks these parameters in its trace log.
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        paramMap.put("password", password);
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "user:authenticate2";
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
