/*
 * Rule condition on a date field whose operand is one date or, for the between operator, a pair of
 * dates. readFromApiMap first expects Date objects in the map and, if reading them throws for any
 * reason, falls back to parsing the operand's text as a bracketed, comma-separated pair of
 * timestamps.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMDataRuleDateCondition extends CMDataRuleCondition {
    private static Logger logger = LoggerFactory.getLogger(CMDataRuleDateCondition.class);

    private Date operand;
    private Date secondOperand;
    
    public CMDataRuleDateCondition(String field) {
        super(field);
    }

    @Override
    public void readFromApiMap(Map<String, Object> rootMap) {
        super.readFromApiMap(rootMap);
        if(rootMap == null)
            return;
        
        try {
            // getOperator() is null when the map has no operator, which throws here and sends
            // control to the text fallback. For between, the operand must be a Date array with at
            // least two elements; a different type or a shorter array also falls back, possibly
            // after operand is already set.
            if(getOperator().equalsIgnoreCase(OPERATOR_BETWEEN)) {
                Date[] dts = (Date[])rootMap.get("operand");
                operand = dts[0];
                secondOperand = dts[1];
            } else {
                operand = (Date)rootMap.get("operand");
                secondOperand = null;
            }
            logger.info("[readFromApiMap] parse cm date rule {} success.", rootMap.get("operand"));
        } catch(Exception e) {
            // 回退解析文本形式的 "[开始时间,结束时间]"
            Object object = rootMap.get("operand");

            try {
                // A null operand throws NullPointerException here, which the inner catch only logs
                // as a warning, leaving the operand fields unchanged or partly set.
                String str = object.toString();
                if (!str.startsWith("[") || !str.endsWith("]")) {
                    throw new Exception("bad structure");
                }

                // Strips the brackets and splits on commas; exactly two parts are required, each
                // in the yyyy-MM-dd HH:mm:ss pattern, and this path always fills both operand and
                // secondOperand, even when the operator is not between.
                str = str.substring(1, str.length()-1);
                String[] arr = str.split(",");

                // Created inside each call, so no formatter instance is shared between calls.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (arr.length != 2) {
                    throw new Exception("bad structure");
                }

                operand = simpleDateFormat.parse(arr[0]);
                secondOperand = simpleDateFormat.parse(arr[1]);
                logger.info("[readFromApiMap] parse cm date rule {} success.", object);
            } catch (Exception e2){
                logger.warn("[readFromApiMap] parse cm date rule {} fail, Exception: {}", object, e2.getMessage());
            }
        }
    }

    public Date getOperand() {
        return operand;
    }

    public void setOperand(Date operand) {
        this.operand = operand;
    }

    public Date getSecondOperand() {
        return secondOperand;
    }

    public void setSecondOperand(Date secondOperand) {
        this.secondOperand = secondOperand;
    }
}
