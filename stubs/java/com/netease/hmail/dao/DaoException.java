/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

public class DaoException extends Exception {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public DaoException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
