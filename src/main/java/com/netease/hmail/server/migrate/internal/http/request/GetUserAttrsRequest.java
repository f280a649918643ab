/*
 * Requests user:getAttrs for attribute ids, which are kept in the order they are added.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import java.util.ArrayList;
import java.util.List;

public class GetUserAttrsRequest extends AbstractHttpRequest implements
		IHttpRequest {
	private List<String> attrIds = new ArrayList<String>();

	@Override
	public String getFuncName() {
		return "user:getAttrs";
	}
	
	public void addAttr(String attr) {
		attrIds.add(attr);
	}
	
	/**
	 * Duplicates are sent as given, and an empty list still yields an empty attrIds array; the
	 * single id a gives <object> <array name="attrIds"> <string>a</string>  </array>  </object>.
	 */
	@Override
	public String getPayload() {
		StringBuilder sb = new StringBuilder("");
		sb.append("<object> <array name=\"attrIds\">");
		for(String attr:attrIds) {
			sb.append(" <string>" + attr + "</string>");
		}
		sb.append("  </array>  </object>");
		
		return sb.toString();
	}
}
