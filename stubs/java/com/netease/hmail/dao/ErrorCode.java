/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

public enum ErrorCode {
    BUSINESS_UNDEFINED_ERROR,
    ARGS_AGENT_ACCOUNT_EMAIL_EXIST
}
