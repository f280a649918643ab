/*
 * Base response that classifies the API result code. S_OK sets responseOk, S_PARTIAL_OK sets
 * partialOk, and any other code throws IOException carrying that code. The subclasses shown call
 * super.readFromApiResult before parsing the value, so a failing code stops them before parsing
 * starts.
 */
package com.netease.hmail.server.migrate.cm;

import java.io.IOException;

public class CMDefaultResponse implements ICoremailResponse {

    /**
     * 响应码
     */
    protected String code = "0";

    /**
     * 响应码是否合法
     */
    protected boolean responseOk = false;

    /**
     * True only for S_PARTIAL_OK; responseOk then stays false.
     */
    protected boolean partialOk = false;

    /**
     * partialOk 时，第一个出错请求的序号
     */
    protected int failIndex = -1;

    /**
     * partialOk 时，第一个出错请求的出错码
     */
    protected String failCode = null;

    public static final String CODE_OK = "S_OK";

    public static final String CODE_PARTIAL_OK = "S_PARTIAL_OK";

    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        checkApiResultCode(resultCode);
    }

    /**
     * The result fields are reset at the start, so a reused instance doesn't carry them
     * over.
     */
    public final boolean checkApiResultCode(String resultCode) throws IOException {
        // Every field is reset before the check. A thrown IOException therefore still leaves code
        // set to the rejected value and both flags false.
        code = resultCode;
        responseOk = false;
        partialOk = false;
        failIndex = -1;
        failCode = null;

        if (CODE_OK.equals(code)) {
            responseOk = true;
        } else if (CODE_PARTIAL_OK.equals(code)) {
            partialOk = true;
            // failCode is set to the partial code itself. failIndex stays -1 unless setFailIndex
            // is called afterwards.
            failCode = code;
        }

        if (!responseOk && !partialOk) {
            throw new IOException(getCode());
        } else {
            // Returns true for S_OK and false for S_PARTIAL_OK; a partial result does not throw.
            return responseOk;
        }
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public boolean isResponseOk() {
        return responseOk;
    }

    @Override
    public boolean isPartialOk() {
        return partialOk;
    }

    public int getFailIndex() {
        return failIndex;
    }

    public String getFailCode() {
        return failCode;
    }

    public void setFailIndex(int failIndex) {
        this.failIndex = failIndex;
    }

    public void setFailCode(String failCode) {
        this.failCode = failCode;
    }
}
