/*
 * Reads antivirus settings from a result map: three boolean flags and a nested strategy map
 * holding three strategy strings. Each read overwrites every field, so nothing is kept from an
 * earlier result.
 */
package com.netease.hmail.server.migrate.cm;

import java.util.Map;

public class CMGetAVOptionResponse extends CMDefaultResponse {

    /**
     * 是否开启防病毒
     */
    private boolean active;

    /**
     * 扫描成功的处理策略
     */
    private String strategyOnSucceed;

    /**
     * 扫描失败的处理策略
     */
    private String strategyOnFailed;

    /**
     * 无法扫描的处理策略
     */
    private String strategyOnUndeterminded;

    /**
     * 是否开启病毒邮件通知用户
     */
    private boolean notifyUser;

    /**
     * 是否开启病毒邮件通知发件人
     */
    private boolean notifySender;

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        super.readFromApiResult(resultCode, resultValue);

        Map<String, Object> varMap = (Map<String, Object>) resultValue;
        // Boolean.TRUE.equals turns a missing or null flag into false instead of failing on
        // unboxing. A value that is not a Boolean still fails the cast.
        active = Boolean.TRUE.equals((Boolean) varMap.get("active"));
        notifyUser = Boolean.TRUE.equals((Boolean) varMap.get("notifyUser"));
        notifySender = Boolean.TRUE.equals((Boolean) varMap.get("notifySender"));

        // The strategy map is optional. Without it, all three strategies are set back to null.
        Map<String, Object> strategyMap = (Map<String, Object>) varMap.get("strategy");
        if (strategyMap == null) {
            strategyOnSucceed = null;
            strategyOnFailed = null;
            strategyOnUndeterminded = null;
        } else {
            // Each strategy is null when its key is absent from the strategy map; a value that is
            // not a String fails the cast.
            strategyOnSucceed = (String) strategyMap.get("succeed");
            strategyOnFailed = (String) strategyMap.get("failed");
            strategyOnUndeterminded = (String) strategyMap.get("undetermined");
        }
    }

    public boolean isActive() {
        return active;
    }

    public String getStrategyOnSucceed() {
        return strategyOnSucceed;
    }

    public String getStrategyOnFailed() {
        return strategyOnFailed;
    }

    public String getStrategyOnUndeterminded() {
        return strategyOnUndeterminded;
    }

    public boolean isNotifyUser() {
        return notifyUser;
    }

    public boolean isNotifySender() {
        return notifySender;
    }
}
