/*
 * Stand-in for the target mail server's data layer (its library cannot be had here): a stored
 * mail as the POP3 listing sees it.
 */
package com.netease.hmail.dao.mailbox.mail;

public class Pop3Mail extends MailSummary {
    public Pop3Mail(Mail mail) {
        super(mail);
    }
}
