package com.netease.hmail.server.migrate.cm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The messages of a list or info call, one map each (id, fid, size, flags, receivedDate, sentDate,
 * modifiedDate, priority, label0, tag, ...), in the order the server returned them.
 */
public class CMListMessageResponse extends CMDefaultResponse {
    protected List<Map> mailList = new ArrayList<Map>();

    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        mailList.clear();
        super.readFromApiResult(resultCode, resultValue);
        if (resultValue == null) {
            return;
        }
        for (Object msgInfoObj : (List<?>) resultValue) {
            if (msgInfoObj != null) {
                mailList.add((Map) msgInfoObj);
            }
        }
    }

    public List<Map> getMailList() {
        return mailList;
    }
}
