package com.netease.hmail.server.migrate.cm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.netease.hmail.server.migrate.cm.data.CMDataDeliveryHistory;

/**
 * The delivery history records of a page, one CMDataDeliveryHistory each.
 */
public class CMListDeliveryHistoryResponse extends CMDefaultResponse {
    private final List<CMDataDeliveryHistory> historyList = new ArrayList<CMDataDeliveryHistory>();

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        historyList.clear();
        super.readFromApiResult(resultCode, resultValue);
        if (resultValue == null) {
            return;
        }
        for (Object obj : (List<Object>) resultValue) {
            CMDataDeliveryHistory history = new CMDataDeliveryHistory();
            history.readFromApiMap((Map<String, Object>) obj);
            historyList.add(history);
        }
    }

    public List<CMDataDeliveryHistory> getHistoryList() {
        return historyList;
    }
}
