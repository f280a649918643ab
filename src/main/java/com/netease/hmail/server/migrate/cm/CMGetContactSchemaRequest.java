/*
 * Names pab:getContactSchema and sends no parameters, since the inherited toApiParam returns null.
 */
package com.netease.hmail.server.migrate.cm;

public class CMGetContactSchemaRequest extends CMAbstractRequest {
    @Override
    public String getFuncName() {
        return "pab:getContactSchema";
    }
}
