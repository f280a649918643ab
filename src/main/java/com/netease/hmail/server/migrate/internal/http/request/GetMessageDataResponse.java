/*
 * Streams a message body straight to a file. The constructor switches the base class to download
 * mode, so parseRawResult never reaches parse.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetMessageDataResponse extends AbstractHttpResponse  {
	private static final Logger LOG = LoggerFactory.getLogger(GetMessageDataResponse.class);

	public GetMessageDataResponse(String downloadPath) {
		this.needDownload = true;
		this.downloadPath = downloadPath;
	}
	@Override
	public void parse(Map<String, Object> result) {
		return;
	}
}
