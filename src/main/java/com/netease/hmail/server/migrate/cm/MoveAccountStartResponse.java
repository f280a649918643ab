/*
 * Turns the moveAccountStart JSON reply into an account snapshot: an AccountStatus, an expiry time
 * and three optional feature flags. The constructor reads "code" and then requires the nested
 * object "result.account", throwing when either level is absent. It maps the numeric status onto
 * the enum and copies the remaining fields as nullable values. toString prints only the fields
 * that are present.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.account.enums.AccountStatus;

import java.util.Date;

public class MoveAccountStartResponse extends MoveCoremailDefaultResponse {

    /**
     * Stays null when the reply has no "status" value.
     */
    private AccountStatus status;
    private Date expireTime; 
    /**
     * The Boolean wrappers are null when the matching key is absent, which differs from false.
     */
    private Boolean isSms;
    private Boolean isYiXin;
    private Boolean isPushMail;

    public MoveAccountStartResponse(String resp) throws Exception {

        JSONObject response = JSON.parseObject(resp);
        super.code = response.getString("code");

        // This check runs before any success test, so even a failure reply must contain the nested
        // objects or construction throws.
        JSONObject result = response.getJSONObject("result");
        if (result == null) {
            throw new Exception("parse response failed");
        }

        result = result.getJSONObject("account");
        if (result == null) {
            throw new Exception("parse response failed");
        }

        Integer statusCode = result.getInteger("status");

        // The mapping is 0 to NORMAL, 1 to DISABLED and 5 to DELETED. Any other number, for
        // example 2, throws, and the whole response is rejected.
        if (statusCode != null) {
            if (statusCode.intValue() == 0) {
                this.status = AccountStatus.NORMAL;
            } else if (statusCode.intValue() == 1) {
                this.status = AccountStatus.DISABLED;
            } else if (statusCode.intValue() == 5) {
                this.status = AccountStatus.DELETED;
            } else {
                throw new Exception("unknow account status..");
            }
        }

        // fastjson's getDate converts whatever form the service sends; a missing key gives null.
        this.expireTime = result.getDate("exp_time");
        this.isSms = result.getBoolean("sms");
        this.isYiXin = result.getBoolean("yixin");
        this.isPushMail = result.getBoolean("pushmail");
    }

    public AccountStatus getStatus() {
        return status;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public Boolean getIsSms() {
        return isSms;
    }

    public Boolean getIsYiXin() {
        return isYiXin;
    }

    public Boolean getIsPushMail() {
        return isPushMail;
    }

    @Override
    public String toString() {
        // Each present field is followed by a comma except isPushMail. With status NORMAL and sms
        // true only, the result is "status: NORMAL,isSms: true,", trailing comma included.
        StringBuilder sb = new StringBuilder();
        if (status != null) {
            sb.append("status: ");
            sb.append(status);
            sb.append(",");
        }

        if (expireTime != null) {
            sb.append("expTime: ");
            sb.append(expireTime);
            sb.append(",");
        }

        if (isSms != null) {
            sb.append("isSms: ");
            sb.append(isSms);
            sb.append(",");
        }
        if (isYiXin != null) {
            sb.append("isYiXin: ");
            sb.append(isYiXin);
            sb.append(",");
        }
        if (isPushMail != null) {
            sb.append("isPushMail: ");
            sb.append(isPushMail);
        }

        return sb.toString();
    }
}
