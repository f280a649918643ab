/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here). Only the members the code calls; every call is answered in-process by
 * stub.TargetRpc over the target store (stub.TargetStore).
 */
package com.netease.hmail.session.rpc;

/** The service and method names of the RPC calls (a request's name is service.method). */
public final class RPCNameContants {
    public static final String SERVICE_NAME_MISC = "misc";
    public static final String MISC_METHOD_LOGIN = "login";

    public static final String SERVICE_NAME_USER = "user";
    public static final String USER_METHOD_GET = "getAccount";
    public static final String USER_METHOD_SET_ATTRS = "setAttrs";
    public static final String USER_METHOD_GET_SIGNATURES = "getSignatures";
    public static final String USER_METHOD_DELETE_SIGNATURES = "deleteSignatures";
    public static final String USER_METHOD_CREATE_SIGNATURES = "createSignatures";
    public static final String USER_METHOD_LIST_DELIVERY_HISTORY = "listDeliveryHistory";

    public static final String SERVICE_NAME_FOLDER = "folder";
    public static final String FOLDER_METHOD_GET_ALL = "getAllFolders";
    public static final String FOLDER_METHOD_CREATE = "createFolders";

    public static final String SERVICE_NAME_MBOX = "mbox";
    public static final String MBOX_SEARCH_MESSAGES = "searchMessages";

    public static final String SERVICE_NAME_PAB = "pab";
    public static final String PAB_METHOD_GET_ALL_GROUPS = "getAllGroups";
    public static final String PAB_METHOD_CREATE_GROUPS = "createGroups";
    public static final String PAB_METHOD_GET_ALL = "getAllContacts";
    public static final String PAB_METHOD_DELETE = "deleteContacts";
    public static final String PAB_METHOD_CREATE = "createContacts";

    public static final String SERVICE_NAME_RULE = "rule";
    public static final String RULE_METHOD_GET = "getMailRule";
    public static final String RULE_METHOD_CREATE = "createMailRule";
    public static final String RULE_METHOD_UPDATE = "updateMailRule";

    public static final String SERVICE_NAME_AGENT = "agent";
    public static final String AGENT_METHOD_GET = "getAgentAccounts";
    public static final String AGENT_METHOD_CREATE = "createAgentAccounts";
    public static final String AGENT_METHOD_UPDATE = "updateAgentAccounts";

    public static final String SERVICE_NAME_MIGRATE = "migrate";
    public static final String MIGRATE_METHOD_ADD_MAIL = "addMail";
    public static final String MIGRATE_METHOD_ADD_DELIVERY_HISTORY = "addDeliveryHistory";
    public static final String MIGRATE_METHOD_ADD_SCHEDULED_TASK = "addScheduledTask";

    private RPCNameContants() {
    }
}
