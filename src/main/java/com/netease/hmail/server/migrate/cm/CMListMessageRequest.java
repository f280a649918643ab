package com.netease.hmail.server.migrate.cm;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

/**
 * Lists the messages of a mailbox (of one folder when fid is set), ordered, from a received date
 * on, optionally only those with the given tags. Each message comes back as the map
 * CMListMessageResponse holds.
 */
public class CMListMessageRequest extends CMAbstractRequest {
    private long fid = -1;
    private String order = null;
    private boolean desc;
    private int limit = -1;
    private Date filterReceivedStartDate = null;
    private List<String> tagList = null;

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
        if (filterReceivedStartDate != null || tagList != null) {
            Map<String, Object> filter = WmsvrFactory.createParamsObj();
            if (filterReceivedStartDate != null) {
                filter.put("receivedDate", filterReceivedStartDate);
            }
            if (tagList != null) {
                filter.put("tags", tagList);
            }
            paramMap.put("filter", filter);
        }
        paramMap.put("returnTag", true);
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "mbox:listMessages";
    }

    public void setFid(long fid) {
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

    public void setFilterReceivedStartDate(Date filterReceivedStartDate) {
        this.filterReceivedStartDate = filterReceivedStartDate;
    }

    public void setTagList(List<String> tagList) {
        this.tagList = tagList;
    }
}
