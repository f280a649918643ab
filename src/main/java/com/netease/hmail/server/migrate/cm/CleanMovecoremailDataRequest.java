/*
 * Sends the cleanMovecoremailData GET call for a domain name and parses the body into a
 * CleanMovecoremailDataResponse. Unlike the domain-id calls, execute returns the parsed reply even
 * when its code is not OK, and null only for an empty body. Non-200 statuses and parse errors
 * raised inside the try block are logged and rethrown.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanMovecoremailDataRequest extends MoveCoremailAbstractRequest {
	private static final Logger LOG = LoggerFactory.getLogger(CleanMovecoremailDataRequest.class);
	private String domain = null;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String getFuncName() {
		return "cleanMovecoremailData";
	}

	@Override
	public String toRequestURL() {
		StringBuilder sb = new StringBuilder(this.getUrl());
		sb.append("func=").append(this.getFuncName());
		// The name is appended without URL encoding, so it must already be safe to place in a
		// query string.
		sb.append("&domain=").append(this.domain);
		return sb.toString();
	}

	@Override
	public IMoveCoremailResponse execute() throws Exception {
		CleanMovecoremailDataResponse response = null;
        if (LOG.isTraceEnabled()) {
            LOG.trace("request: {}", toRequestURL());
        }
		GetMethod method = new GetMethod(this.toRequestURL());
		try {
			int res = this.client.executeMethod(method);
			if (res != 200) {
				LOG.warn("request for {} failed. ", this.getFuncName());
				throw new Exception("clean movecoremail data failed.");
			}
			String body = method.getResponseBodyAsString().trim();
			if (body != null && !body.equals("")) {
                if (LOG.isTraceEnabled()) { LOG.trace("return: {}", body); }
				response = new CleanMovecoremailDataResponse(body);
			}
		} catch (Exception ex) {
			LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
			throw ex;
		} finally {
			// Releases the connection even when a non-200 status or a missing result object has
			// thrown.
			method.releaseConnection();
		}
		// The code is not checked here, so the caller must test isResponseOk before trusting
		// isSuccess.
		return response;
	}

}
