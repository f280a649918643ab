/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.mail;

public final class MailHelper {
    private MailHelper() {
    }

    /** A new mail with an empty descriptor, not yet stored. */
    public static Mail createEmptyIncomingMail(boolean outgoing) {
        Mail mail = new Mail();
        mail.setMessageDescriptor(new StoredMessageDescriptor());
        return mail;
    }
}
