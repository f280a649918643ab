/*
 * Keeps the var list of a successful result as raw maps. parse replaces the list, so it is null if
 * var is missing.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetMessageInfosResponse extends AbstractHttpResponse {
	protected List<Map> mailList = new ArrayList<Map>();
	
	@Override
	@SuppressWarnings("unchecked")
	public void parse(Map<String, Object> result) {
		mailList = (List<Map>)(result.get("var"));
	}
	
	public List<Map> getMailList() {
		return mailList;
	}
}
