/*
 * Builds the mbox:getAllFolders call with three boolean options, all sent on every call. flush and
 * stats default to true, and threads defaults to false.
 */
package com.netease.hmail.server.migrate.cm;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.Map;

public class CMGetAllFoldersRequest extends CMAbstractRequest {

    /**
     * Kept in the field flash but sent under the key flush.
     */
    private boolean flash = true;

    private boolean stats = true;

    private boolean threads = false;

    @Override
    public Object toApiParam() {
        // A new map is built on each call from the current field values, so a setter called
        // between calls changes the next parameters.
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        paramMap.put("flush", flash);
        paramMap.put("stats", stats);
        paramMap.put("threads", threads);
        return paramMap;
    }

    public boolean isFlash() {
        return flash;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    public boolean isStats() {
        return stats;
    }

    public void setStats(boolean stats) {
        this.stats = stats;
    }

    public boolean isThreads() {
        return threads;
    }

    public void setThreads(boolean threads) {
        this.threads = threads;
    }

    @Override
    public String getFuncName() {
        return "mbox:getAllFolders";
    }
}
