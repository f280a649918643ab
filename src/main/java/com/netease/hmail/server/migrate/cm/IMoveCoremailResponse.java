package com.netease.hmail.server.migrate.cm;

/**
 * Code is a string such as "200". Shown responses read it from JSON.
 */
public interface IMoveCoremailResponse {

    /**
     * get response value for field code
     *
     * @return 200, 500, 404, 401, etc
     */
    String getCode();

    /**
     * check whether this response is normal
     */
    boolean isResponseOk();
}
