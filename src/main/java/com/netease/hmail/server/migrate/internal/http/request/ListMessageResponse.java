/*
 * Keeps the var list of a successful listing as raw maps and logs its size at debug level,
 * reporting 0 when var is absent.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListMessageResponse extends AbstractHttpResponse {
private static final Logger LOG = LoggerFactory.getLogger(ListMessageResponse.class);
	
	protected List<Map> mailList = new ArrayList<Map>();
	
	@Override
	public void parse(Map<String, Object> result) {
		mailList = (List<Map>)(result.get("var"));
		// parse replaces the list, so getMailList returns null when var is missing.
		if (mailList == null) {
			LOG.debug("ListMessageResponse size: 0");
		} else 
			LOG.debug("ListMessageResponse size: {}", mailList.size());
	}

	public List<Map> getMailList() {
		return this.mailList;
	}
}
