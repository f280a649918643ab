package com.netease.hmail.server.migrate.cm;

/**
 * The messages the account has deleted (and can still restore), in the form of a message list.
 */
public class CMListDeletedMessagesRequest extends CMAbstractRequest {
    @Override
    public String getFuncName() {
        return "mbox:listDeletedMessages";
    }
}
