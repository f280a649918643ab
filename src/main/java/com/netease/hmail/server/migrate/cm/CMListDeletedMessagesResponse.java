package com.netease.hmail.server.migrate.cm;

/**
 * The deleted messages, one map each (id, fid, size, flags, receivedDate, ...).
 */
public class CMListDeletedMessagesResponse extends CMListMessageResponse {
}
