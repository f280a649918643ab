/*
 * Builds and sends the changeMailSystemToHmail GET call for one domain id, then turns its JSON
 * body into a ChangeMailSystemToHmailResponse. Call setDomainID before execute. toRequestURL
 * appends the id as is, so an unset id puts the text null into the query. execute throws after
 * logging when the transport fails or the status is not 200. It returns null when the body is
 * empty or the reply's code is not OK.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeMailSystemToHmailRequest extends MoveCoremailAbstractRequest {
	private static final Logger LOG = LoggerFactory.getLogger(ChangeMailSystemToHmailRequest.class);
	private Long domainID = null;

	@Override
	public String getFuncName() {
		return "changeMailSystemToHmail";
	}

	@Override
	public String toRequestURL() {
		// getUrl() must already end with a question mark or an ampersand, because func= is
		// appended directly. With id 7 this yields func=changeMailSystemToHmail&domain_id=7 after
		// the base.
		StringBuilder sb = new StringBuilder(this.getUrl());
		sb.append("func=").append(this.getFuncName());
		sb.append("&domain_id=").append(this.domainID);
		return sb.toString();
	}

	@Override
	public IMoveCoremailResponse execute() throws Exception {
		ChangeMailSystemToHmailResponse response = null;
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
				response = new ChangeMailSystemToHmailResponse(body);
			}
		} catch (Exception ex) {
			LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
			throw ex;
		} finally {
			// The finally block releases the connection on every path, including the thrown status
			// and parse errors.
			method.releaseConnection();
		}

		// A rejected reply is dropped, so callers cannot tell it apart from an empty body or read
		// its msg.
		if (response != null && !response.isResponseOk()) {
			response = null;
		}

		return response;
	}

	public Long getDomainID() {
		return domainID;
	}

	public void setDomainID(Long domainID) {
		this.domainID = domainID;
	}

}
