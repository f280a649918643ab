/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.mail;

import java.io.ByteArrayOutputStream;

import com.netease.hmail.common.parser.MessageDescriptor;
import com.netease.hmail.common.parser.io.IMessageIOHandler;

/** Keeps the raw message and hands it to the stored descriptor at the end. */
public class StoredIOHandler implements IMessageIOHandler {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Override
    public void output(byte[] data) {
        out.write(data, 0, data.length);
    }

    @Override
    public void endOutput(MessageDescriptor descriptor) {
        ((StoredMessageDescriptor) descriptor).setContent(out.toByteArray());
    }
}
