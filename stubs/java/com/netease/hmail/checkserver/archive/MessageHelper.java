/*
 * Stand-in for the target mail server's archive client (it cannot be had here): the messages it
 * sends are filed in the mailbox's archived.json of the target store.
 */
package com.netease.hmail.checkserver.archive;

import java.util.List;

import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.mail.archive.protocol.Message;

import stub.MailboxFile;
import stub.TargetStore;

public final class MessageHelper {
    private MessageHelper() {
    }

    public static void setMailStruct(Mail mail, String mailStruct) {
        mail.setMailStructValue(mailStruct);
    }

    public static Message handlerArchiveMail(String domain, String account, Mail mail) {
        Message message = new Message();
        message.setDomain(domain);
        message.setAccount(account);
        message.setMailId(mail.getMailId());
        message.setSubject(mail.getSubject());
        message.setMailStruct(mail.getMailStructValue());
        return message;
    }

    public static void sendMessage(String domain, String account, Long mailboxId, List<Message> messages)
            throws DaoException {
        synchronized (TargetStore.class) {
            List<Message> archived = MailboxFile.list(mailboxId, "archived.json", Message.class);
            archived.addAll(messages);
            MailboxFile.write(mailboxId, "archived.json", archived);
        }
    }
}
