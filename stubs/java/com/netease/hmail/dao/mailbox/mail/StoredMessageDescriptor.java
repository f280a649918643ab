/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.mail;

import com.netease.hmail.common.parser.MessageDescriptor;

/** A message descriptor that also holds the raw message until it is stored. */
public class StoredMessageDescriptor extends MessageDescriptor {
    private byte[] content;

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
