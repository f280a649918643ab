/*
 * Builds the parameters for the mbox:listTags call. Two boolean flags are put into a parameter map
 * under the keys stats and threads. They stay false unless their setters are called before
 * toApiParam.
 */
package com.netease.hmail.server.migrate.cm;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.Map;

public class CMListTagsRequest extends CMAbstractRequest{
    
    private boolean stats = false;
    
    private boolean threads = false;

    /**
     * 是否需要统计信息
     */
    public boolean isStats() {
        return stats;
    }

    public void setStats(boolean stats) {
        this.stats = stats;
    }

    /**
     * 是否列出thread信息
     */
    public boolean isThreads() {
        return threads;
    }

    public void setThreads(boolean threads) {
        this.threads = threads;
    }
    
    @Override
    public String getFuncName() {
        return "mbox:listTags";
    }
    
    @Override
    public Object toApiParam() throws Exception
    {
        // The map comes from WmsvrFactory, and both flags are always written, so a false value is
        // sent explicitly rather than omitted.
        Map<String,Object> paramMap = WmsvrFactory.createParamsObj();
        
        paramMap.put("stats", stats);
        paramMap.put("threads", threads);
        
        return paramMap;
    }
}
