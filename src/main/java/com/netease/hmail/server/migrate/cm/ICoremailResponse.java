package com.netease.hmail.server.migrate.cm;

/**
 * Fills a response from raw call results. A partial-OK code is reported separately from
 * isResponseOk.
 */
public interface ICoremailResponse {

    void readFromApiResult(String funcName, Object apiResult) throws Exception;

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

    /**
     * check whether Coremail api response value for field code is partialOk
     */
    boolean isPartialOk();

}
