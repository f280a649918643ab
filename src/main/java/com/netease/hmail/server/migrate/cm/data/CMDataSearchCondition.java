/*
 * Base for a search condition sent to the remote mail API: it holds a field name and an operator
 * and turns them into a parameter map. getAsParamsObj gets a map from WmsvrFactory.createParamsObj
 * and puts the two values under the field and operator keys. The constants are the operator
 * strings such a condition may carry.
 */
package com.netease.hmail.server.migrate.cm.data;

import com.netease.hmail.server.migrate.cm.ICoremailApiParam;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.Map;

public abstract class CMDataSearchCondition implements ICoremailApiParam {
    // ---------------------------------------------------------------
    // 定义和CoreMail中对应地Enum-like静态变量
    
    // 域搜索操作符定义，根据数据类型不同，各有不同（不是所有操作符都适用所有类型）
    public static final String OPERATOR_CONTAINS = "contains";
    public static final String OPERATOR_EXCLUDES = "excludes";
    public static final String OPERATOR_STARTS = "startsWith";
    public static final String OPERATOR_ENDS = "endsWith";
    public static final String OPERATOR_REGEXP = "regexp";

    public static final String OPERATOR_EQUAL = "="; 
    public static final String OPERATOR_NOTEQUAL = "!=";
    public static final String OPERATOR_GREATER = ">";
    public static final String OPERATOR_GE = ">=";
    public static final String OPERATOR_LESS = "<";
    public static final String OPERATOR_LE = "<=";

    // ---------------------------------------------------------------
    private String field;
    private String operator;

    /**
     * This form leaves field and operator null until the setters run; getAsParamsObj then passes
     * those nulls to put as they are.
     */
    public CMDataSearchCondition() { }

    public CMDataSearchCondition(String searchField, String searchOperator) {
        this.field = searchField;
        this.operator = searchOperator;
    }

    @Override
    public Object getAsParamsObj() {
        // Gets a new map from the factory on each call; only the two base keys are added here.
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        paramMap.put("field", field);
        paramMap.put("operator", operator);

        return paramMap;
    }

    public String getField() {
        return field;
    }
    public void setField(String field) {
        this.field = field;
    }
    public String getOperator() {
        return operator;
    }
    public void setOperator(String operator) {
        this.operator = operator;
    }
}
