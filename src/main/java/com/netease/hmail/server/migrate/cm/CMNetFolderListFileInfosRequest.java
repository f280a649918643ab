package com.netease.hmail.server.migrate.cm;

import java.util.Map;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

/**
 * Lists the files of a net-disk folder (of every folder when fid is not set), ordered, at most
 * limit. Each file comes back as the map CMNetFolderFileInfo reads.
 */
public class CMNetFolderListFileInfosRequest extends CMAbstractRequest {
    private int fid = -1;
    private String order = null;
    private boolean desc;
    private int limit = -1;

    @Override
    public Object toApiParam() {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        if (fid != -1) {
            paramMap.put("fid", fid);
        }
        if (order != null) {
            paramMap.put("order", order);
            paramMap.put("desc", desc);
        }
        if (limit != -1) {
            paramMap.put("limit", limit);
        }
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "nf:listFileInfos";
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
