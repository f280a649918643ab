/*
 * Stand-in for the target mail server's MIME parser (its library cannot be had here); the parsing
 * itself is handed on to javax.mail. Only the members the migration code calls.
 */
package com.netease.hmail.common.parser;

/** One header field. */
public interface IField {
    String getName();

    String getBody();
}
