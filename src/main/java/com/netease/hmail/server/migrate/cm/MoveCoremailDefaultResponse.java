package com.netease.hmail.server.migrate.cm;

/**
 * Base of the move-service responses: the code and message of the JSON reply. "200" means ok; a
 * response whose code is never set is not ok.
 */
public class MoveCoremailDefaultResponse implements IMoveCoremailResponse {
    protected String code = "400";
    protected String msg = null;

    @Override
    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public boolean isResponseOk() {
        return code != null && code.trim().equals("200");
    }
}
