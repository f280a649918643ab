/*
 * Turns the contact array in the result into CMDataContact objects, each filled from its own map
 * after the inherited code check.
 */
package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.cm.data.CMDataContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CMGetAllContactsResponse extends CMDefaultResponse {

    /**
     * Never cleared, so a second read on the same instance appends to the contacts already held.
     */
    private List<CMDataContact> contactList = new ArrayList<>();

    public List<CMDataContact> getContactList() {
        return contactList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        super.readFromApiResult(resultCode, resultValue);

        //解析联系人列表
        List<Object> varArray = (List<Object>) resultValue;
        // Every element must be a map. A null result value makes this loop throw
        // NullPointerException.
        for (Object obj : varArray) {
            Map<String, Object> varMap = (Map<String, Object>) obj;
            CMDataContact contact = new CMDataContact();
            contact.readFromApiResult(varMap);
            contactList.add(contact);
        }
    }
}
