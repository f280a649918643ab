/*
 * Builds the mbox:cancelScheduledMessages call from a list of mail ids, sent as an ids array.
 */
package com.netease.hmail.server.migrate.cm;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.List;
import java.util.Map;

public class CMCancelScheduledMsgRequest extends CMAbstractRequest {

    private List<String> mailIdList;

    public List<String> getMailIdList() {
        return mailIdList;
    }

    public void setMailIdList(List<String> mailIdList) {
        this.mailIdList = mailIdList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object toApiParam() throws Exception {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();

        List array = WmsvrFactory.createParamsArray();
        // mailIdList must be set before toApiParam runs. An empty list sends an empty ids array,
        // and the map is built fresh on each call.
        array.addAll(mailIdList);
        paramMap.put("ids", array);

        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "mbox:cancelScheduledMessages";
    }
}
