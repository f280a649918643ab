/*
 * Sends the createOnHmail GET call for a domain name and parses the body into a
 * CreateOnHmailResponse, which carries the new domain name and id. execute returns the reply
 * whatever its code, and null only for an empty body. Transport failures, non-200 statuses and
 * parse errors are logged and rethrown.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateOnHmailRequest extends MoveCoremailAbstractRequest {
	private static final Logger LOG = LoggerFactory.getLogger(CreateOnHmailRequest.class);
	private String domain = null;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String getFuncName() {
		return "createOnHmail";
	}

	@Override
	public String toRequestURL() {
		StringBuilder sb = new StringBuilder(this.getUrl());
		sb.append("func=").append(this.getFuncName());
		// The domain text is appended unencoded after getUrl(), which must end with a query
		// separator.
		sb.append("&domain=").append(this.domain);
		return sb.toString();
	}

	@Override
	public IMoveCoremailResponse execute() throws Exception {
		CreateOnHmailResponse response = null;
        if (LOG.isTraceEnabled()) {
            LOG.trace("request: {}", toRequestURL());
        }
		GetMethod method = new GetMethod(this.toRequestURL());
		try {
			int res = this.client.executeMethod(method);
			if (res != 200) {
				LOG.warn("request for {} failed. ", this.getFuncName());
				throw new Exception("create on hmail failed.");
			}
			String body = method.getResponseBodyAsString().trim();
			if (body != null && !body.equals("")) {
                if (LOG.isTraceEnabled()) { LOG.trace("return: {}", body); }
                response = new CreateOnHmailResponse(body);
			}
		} catch (Exception ex) {
			LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
			throw ex;
		} finally {
			method.releaseConnection();
		}
		// A non-OK reply is returned, not nulled, so callers must check isResponseOk before using
		// the domain fields.
		return response;
	}

}
