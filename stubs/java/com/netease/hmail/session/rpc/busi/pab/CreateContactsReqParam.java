/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.pab;

import java.util.List;

public class CreateContactsReqParam {
    private List<PabContactInfo> contacts;
    private List<String> conflictKeys;
    private String emailExistsAction;
    private String overflowAction;

    public List<PabContactInfo> getContacts() {
        return contacts;
    }

    public void setContacts(List<PabContactInfo> contacts) {
        this.contacts = contacts;
    }

    public List<String> getConflictKeys() {
        return conflictKeys;
    }

    public void setConflictKeys(List<String> conflictKeys) {
        this.conflictKeys = conflictKeys;
    }

    public String getEmailExistsAction() {
        return emailExistsAction;
    }

    public void setEmailExistsAction(String emailExistsAction) {
        this.emailExistsAction = emailExistsAction;
    }

    public String getOverflowAction() {
        return overflowAction;
    }

    public void setOverflowAction(String overflowAction) {
        this.overflowAction = overflowAction;
    }
}
