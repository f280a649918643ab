/*
 * Abstract base request whose toApiParam defaults to null, so a subclass that needs no parameters
 * sends none.
 */
package com.netease.hmail.server.migrate.cm;

public abstract class CMAbstractRequest implements ICoremailRequest {

    @Override
    public Object toApiParam() throws Exception {
        return null;
    }

}
