/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account.enums;

/** Per-account settings that override the class of service, by name. */
public enum OverrideParam {
    PARAM_AS_RESTRICT_LEVEL("as-restrict-level");

    private final String name;

    OverrideParam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
