/*
 * Prints the parsed result map of a successful call to standard output and keeps nothing.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import java.util.Map;

public class GetUserAttrsResponse extends AbstractHttpResponse {

	@Override
	public void parse(Map<String, Object> result) {
		System.out.println(result);
	}

}
