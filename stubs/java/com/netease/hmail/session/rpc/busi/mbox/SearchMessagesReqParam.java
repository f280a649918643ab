/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.mbox;

import java.util.List;

public class SearchMessagesReqParam {
    private String pattern;
    private boolean ftsExt;
    private List<String> ftsFields;
    private boolean recursive;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isFtsExt() {
        return ftsExt;
    }

    public void setFtsExt(boolean ftsExt) {
        this.ftsExt = ftsExt;
    }

    public List<String> getFtsFields() {
        return ftsFields;
    }

    public void setFtsFields(List<String> ftsFields) {
        this.ftsFields = ftsFields;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }
}
