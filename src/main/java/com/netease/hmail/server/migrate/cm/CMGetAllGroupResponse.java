/*
 * Builds a list of CMDataGroupInfo from the group array in the result, taking id, name and
 * reserved from each entry.
 */
package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.cm.data.CMDataGroupInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CMGetAllGroupResponse extends CMDefaultResponse {

    private List<CMDataGroupInfo> groupList = new ArrayList<CMDataGroupInfo>();

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        // Cleared before the code check. A reused instance then holds only the latest groups, and
        // a failing code leaves the list empty.
        groupList.clear();
        super.readFromApiResult(resultCode, resultValue);

        List<Object> varList = (List<Object>) resultValue;
        for (Object obj : varList) {
            Map<String, Object> groupMap = (Map<String, Object>) obj;
            CMDataGroupInfo group = new CMDataGroupInfo();
            group.setGroupId((String) groupMap.get("id"));
            group.setGroupName((String) groupMap.get("name"));
            // reserved must be a Boolean or absent. A missing key passes null to setIsReserved.
            group.setIsReserved((Boolean) groupMap.get("reserved"));
            groupList.add(group);
        }
    }

    public List<CMDataGroupInfo> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<CMDataGroupInfo> groupList) {
        this.groupList = groupList;
    }
}
