/*
 * Cancel result that only runs the inherited result-code check; the result value is ignored.
 */
package com.netease.hmail.server.migrate.cm;

public class CMCancelScheduledMsgResponse extends CMDefaultResponse {

    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        super.readFromApiResult(resultCode, resultValue);
    }
}
