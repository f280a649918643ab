/*
 * Copies id, name and reserved from each map in the var list into a CMDataGroupInfo.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import com.netease.hmail.server.migrate.cm.data.CMDataGroupInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class GetAllGroupsResponse extends AbstractHttpResponse {
	private List<CMDataGroupInfo> groupList = new ArrayList<CMDataGroupInfo>();

	public void parse(Map<String, Object> result) {
		// Clearing first means a repeated parse replaces the list rather than appending to it.
		groupList.clear();
		List<Object> varList = (List<Object>) result.get("var");
		for(Object obj : varList) {
			Map<String,Object> groupMap = (Map<String,Object>)obj;
			CMDataGroupInfo group = new CMDataGroupInfo();
			// The casts throw ClassCastException if a value arrives with another type.
			group.setGroupId((String)(groupMap.get("id")));
			group.setGroupName((String)(groupMap.get("name")));
			group.setIsReserved((Boolean)(groupMap.get("reserved")));
			groupList.add(group);
		}
	}
	
	public List<CMDataGroupInfo> getGroupList() {
		return groupList;
	}
}
