/*
 * Sends the createMaillist GET call for one domain id and parses the body into a
 * CreateMaillistResponse. The request is not trace-logged, and errors are logged at warn before
 * being rethrown. execute returns null for an empty body or a reply whose code is not OK.
 */
package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateMaillistRequest extends MoveCoremailAbstractRequest {
	private static final Logger LOG = LoggerFactory.getLogger(CreateMaillistRequest.class);
	private Long domainID = null;

	@Override
	public String getFuncName() {
		return "createMaillist";
	}

	@Override
	public String toRequestURL() {
		StringBuilder sb = new StringBuilder(this.getUrl());
		sb.append("func=").append(this.getFuncName());
		// getUrl() must end with a query separator. An unset domainID is appended as the text
		// null.
		sb.append("&domain_id=").append(this.domainID);
		return sb.toString();
	}

	@Override
	public IMoveCoremailResponse execute() throws Exception {
		CreateMaillistResponse response = null;
		GetMethod method = new GetMethod(this.toRequestURL());
		try {
			int res = this.client.executeMethod(method);
			if (res != 200) {
				LOG.warn("request for {} failed. ", this.getFuncName());
				throw new Exception("create maillist failed.");
			}
			String body = method.getResponseBodyAsString().trim();
			if (body != null && !body.equals("")) {
				response = new CreateMaillistResponse(body);
			}
		} catch (Exception ex) {
			LOG.warn("exectue func={} error, cause={}", this.getFuncName(), ex);
			throw ex;
		} finally {
			// Always runs, so the connection is released after both normal and thrown exits.
			method.releaseConnection();
		}

		// Only an OK reply reaches the caller; a rejected one becomes null and its msg is lost.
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
