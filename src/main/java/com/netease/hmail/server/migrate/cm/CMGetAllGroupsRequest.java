/*
 * Names pab:getAllGroups. As an ICoremailHttpGetRequest, its CGI query string is empty.
 */
package com.netease.hmail.server.migrate.cm;

public class CMGetAllGroupsRequest extends CMAbstractRequest implements ICoremailHttpGetRequest {
    @Override
    public String getFuncName() {
        return "pab:getAllGroups";
    }

    @Override
    public String toCgiParam() throws Exception {
        return "";
    }
}
