/*
 * Sends the checkChangeMailSystem GET call for the domain id set through setDomainID and parses
 * the body into a CheckChangeMailSystemResponse. A missing id is appended as the text null.
 * Non-200 statuses and transport errors are logged and rethrown. An empty body or a non-OK code
 * makes execute return null.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckChangeMailSystemRequest extends MoveCoremailAbstractRequest {
	private static final Logger LOG = LoggerFactory.getLogger(CheckChangeMailSystemRequest.class);
	private Long domainID = null;
	public Long getDomainID() {
		return domainID;
	}

	public void setDomainID(Long domainID) {
		this.domainID = domainID;
	}

	@Override
	public String getFuncName() {
		return "checkChangeMailSystem";
	}

	@Override
	public String toRequestURL() {
		// The base URL from getUrl() must end with a query separator, since func= follows it with
		// nothing in between.
		StringBuilder sb = new StringBuilder(this.getUrl());
		sb.append("func=").append(this.getFuncName());
		sb.append("&domain_id=").append(this.domainID);
		return sb.toString();
	}

	@Override
	public IMoveCoremailResponse execute() throws Exception {
		CheckChangeMailSystemResponse response = null;
        if (LOG.isTraceEnabled()) {
            LOG.trace("request: {}", toRequestURL());
        }
		GetMethod method = new GetMethod(this.toRequestURL());
		try {
			int res = this.client.executeMethod(method);
			if (res != 200) {
				LOG.warn("request for {} failed. ", this.getFuncName());
				throw new Exception("change mail system to hmail failed.");
			}
			String body = method.getResponseBodyAsString().trim();
			if (body != null && !body.equals("")) {
                if (LOG.isTraceEnabled()) { LOG.trace("return: {}", body); }
				response = new CheckChangeMailSystemResponse(body);
			}
		} catch (Exception ex) {
			LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
			throw ex;
		} finally {
			// Runs whether the call succeeded or threw, so the connection is always handed back.
			method.releaseConnection();
		}

		// Callers get null for both a failed check and an empty reply, and the failure msg is
		// lost.
		if (response != null && !response.isResponseOk()) {
			response = null;
		}

		return response;
	}

}
