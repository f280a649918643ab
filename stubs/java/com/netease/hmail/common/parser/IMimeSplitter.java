/*
 * Stand-in for the target mail server's MIME parser (its library cannot be had here); the parsing
 * itself is handed on to javax.mail. Only the members the migration code calls.
 */
package com.netease.hmail.common.parser;

public interface IMimeSplitter {
    /** The stream may end with an SMTP "." line, which is not part of the message. */
    void setDotLineExist(boolean dotLineExist);

    /** Reads the whole message, hands its bytes to the IO handler and fills the descriptor. */
    boolean split(boolean parseBody);

    /** Keep only the message header (up to the first empty line). */
    void setOnlyMeassageHeader(boolean onlyHeader);

    void close();
}
