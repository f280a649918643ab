package com.netease.hmail.server.migrate.cm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.netease.hmail.server.migrate.cm.data.CMDataSignature;

/**
 * The account's signatures in the server's order; null when the server returned none.
 */
public class CMGetUserSignaturesResponse extends CMDefaultResponse {
    private List<CMDataSignature> signList = null;

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        signList = null;
        super.readFromApiResult(resultCode, resultValue);
        if (resultValue == null) {
            return;
        }
        signList = new ArrayList<CMDataSignature>();
        for (Object obj : (List<Object>) resultValue) {
            CMDataSignature sign = new CMDataSignature();
            sign.readFromApiMap((Map<String, Object>) obj);
            signList.add(sign);
        }
    }

    public List<CMDataSignature> getSignList() {
        return signList;
    }
}
