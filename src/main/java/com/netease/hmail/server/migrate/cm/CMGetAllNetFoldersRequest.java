/*
 * Builds the nf:getAllFolders call. flush and stats are sent on every call, and fid is sent only
 * when it has been set.
 */
package com.netease.hmail.server.migrate.cm;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.Map;

public class CMGetAllNetFoldersRequest extends CMAbstractRequest {

    /**
     * -1 means no folder id is sent. Any other value, such as 5, is sent as fid = 5.
     */
    private int fid = -1;

    private boolean flush = true;

    private boolean stats = true;

    @Override
    public String getFuncName() {
        return "nf:getAllFolders";
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object toApiParam() {
        // Built fresh on each call, so the parameters follow the setters called before it.
        Map<String, Object> map = WmsvrFactory.createParamsObj();

        if (fid != -1) {
            map.put("fid", fid);
        }
        map.put("flush", flush);
        map.put("stats", stats);

        return map;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public boolean isFlush() {
        return flush;
    }

    public void setFlush(boolean flush) {
        this.flush = flush;
    }

    public boolean isStats() {
        return stats;
    }

    public void setStats(boolean stats) {
        this.stats = stats;
    }
}
