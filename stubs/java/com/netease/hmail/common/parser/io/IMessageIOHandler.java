/*
 * Stand-in for the target mail server's MIME parser (its library cannot be had here); the parsing
 * itself is handed on to javax.mail. Only the members the migration code calls.
 */
package com.netease.hmail.common.parser.io;

import com.netease.hmail.common.parser.MessageDescriptor;

/** Receives the raw bytes of a message as it is split. */
public interface IMessageIOHandler {
    void output(byte[] data);

    void endOutput(MessageDescriptor descriptor);
}
