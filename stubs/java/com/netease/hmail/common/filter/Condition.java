/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/** One test of a rule: a field, an operator and its operands, possibly negated. */
public class Condition {
    /** The condition that holds for every mail (no field). */
    public static final Condition ALWAYS_TRUE = new Condition(null, null);

    private final SieveField field;
    private final Rule.Operator op;
    private final List<String> operand = new ArrayList<String>();
    private boolean not;
    private boolean ignoreCase;
    private boolean disable;

    private Condition(SieveField field, Rule.Operator op) {
        this.field = field;
        this.op = op;
    }

    public SieveField getField() {
        return field;
    }

    public Rule.Operator getOp() {
        return op;
    }

    public List<String> getOperand() {
        return operand;
    }

    public void addOperand(String value) {
        operand.add(value);
    }

    public void setNot(boolean not) {
        this.not = not;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public String toScript() {
        return toJson().toJSONString();
    }

    JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        if (field == null) {
            o.put("always", true);
            return o;
        }
        o.put("field", field.name());
        o.put("op", op == null ? null : op.name());
        o.put("operand", operand);
        o.put("not", not);
        o.put("ignoreCase", ignoreCase);
        o.put("disable", disable);
        return o;
    }

    static Condition fromJson(JSONObject o) {
        if (o.getBooleanValue("always")) {
            return ALWAYS_TRUE;
        }
        String op = o.getString("op");
        Condition c = new Condition(SieveField.valueOf(o.getString("field")), op == null ? null : Rule.Operator.valueOf(op));
        if (o.containsKey("operand")) {
            c.operand.addAll(o.getJSONArray("operand").toJavaList(String.class));
        }
        c.not = o.getBooleanValue("not");
        c.ignoreCase = o.getBooleanValue("ignoreCase");
        c.disable = o.getBooleanValue("disable");
        return c;
    }

    @Override
    public String toString() {
        return toScript();
    }

    public static final class ConditionBuilder {
        private final SieveField field;
        private Rule.Operator op;
        private final List<String> operand = new ArrayList<String>();

        private ConditionBuilder(SieveField field) {
            this.field = field;
        }

        public static ConditionBuilder newBuilder(SieveField field) {
            return new ConditionBuilder(field);
        }

        public ConditionBuilder addOp(Rule.Operator op) {
            this.op = op;
            return this;
        }

        public ConditionBuilder addOperand(String value) {
            operand.add(value);
            return this;
        }

        public Condition build() {
            Condition c = new Condition(field, op);
            c.operand.addAll(operand);
            return c;
        }
    }
}
