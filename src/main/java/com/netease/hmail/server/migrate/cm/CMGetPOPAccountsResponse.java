package com.netease.hmail.server.migrate.cm;

import java.util.ArrayList;
import java.util.List;

import com.netease.hmail.server.migrate.cm.data.CMDataPOPAccountInfo;

/**
 * The POP accounts of the account, one CMDataPOPAccountInfo each.
 */
public class CMGetPOPAccountsResponse extends CMDefaultResponse {
    private final List<CMDataPOPAccountInfo> accountList = new ArrayList<CMDataPOPAccountInfo>();

    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        accountList.clear();
        super.readFromApiResult(resultCode, resultValue);
        if (resultValue == null) {
            return;
        }
        for (Object obj : (List<?>) resultValue) {
            CMDataPOPAccountInfo info = new CMDataPOPAccountInfo();
            info.readFromApiResult(obj);
            accountList.add(info);
        }
    }

    public List<CMDataPOPAccountInfo> getAccountList() {
        return accountList;
    }
}
