/*
 * Requests mbox:getMessageInfos for a set of message ids, and the set drops duplicates.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import java.util.HashSet;
import java.util.Set;

public class GetMessageInfosRequest extends AbstractHttpRequest {
	private Set<String> cmIds = new HashSet<String>();
	
	public void addCmIds(Set<String> ids) {
		cmIds.addAll(ids);
	}
	
	public void addCmId(String id) {
		cmIds.add(id);
	}
	
	@Override
	public String getFuncName() {
		return "mbox:getMessageInfos";
	}
	
	@Override
	public String getPayload() {
		StringBuilder sb = new StringBuilder("");
		sb.append("<object>");
		// With no ids the payload is just <object></object>; otherwise ids a and b give <array
		// name="ids"><string>a</string><string>b</string></array> in set order.
		if (cmIds != null && !cmIds.isEmpty()) {
			sb.append("<array name=\"ids\">");
			for (String cmId: cmIds) {
				sb.append("<string>"+cmId+"</string>");
			}
			sb.append("</array>");
		}
		sb.append("</object>");
		return sb.toString();
	}

}
