/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.mail;

import stub.TargetStore;

public final class MailHelper {
    private MailHelper() {
    }

    /** A new mail with an empty descriptor, not yet stored. */
    public static Mail createEmptyIncomingMail(boolean outgoing) {
        Mail mail = new Mail();
        mail.setMessageDescriptor(new StoredMessageDescriptor());
        return mail;
    }

    /** Removes what the store holds of the mail (nothing when it was never stored). */
    public static void deleteMailFile(Mail mail) {
        if (mail.getMailboxId() != null && mail.getMailId() != null) {
            TargetStore.mailFile(mail.getMailboxId(), mail.getMailId(), ".eml").delete();
            TargetStore.mailFile(mail.getMailboxId(), mail.getMailId(), ".json").delete();
        }
    }
}
