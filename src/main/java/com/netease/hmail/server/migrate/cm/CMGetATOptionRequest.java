/*
 * Names the user:getATOption call, which sends no parameters.
 */
package com.netease.hmail.server.migrate.cm;

public class CMGetATOptionRequest extends CMAbstractRequest {

    @Override
    public Object toApiParam() {
        return null;
    }

    @Override
    public String getFuncName() {
        return "user:getATOption";
    }
}
