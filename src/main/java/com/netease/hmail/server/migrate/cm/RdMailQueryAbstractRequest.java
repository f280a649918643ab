/*
 * Builds query URLs for the mail query service from an op name, a domain id and optional accounts
 * and time bounds. The base URL comes from SysConfig. Subclasses supply the op by overriding
 * getFuncName, and they supply execute. Optional parameters are added only when non-null, and the
 * time bounds are URL-encoded.
 */
package com.netease.hmail.server.migrate.cm;

import java.net.URLEncoder;

import com.netease.hmail.server.migrate.SysConfig;

import org.apache.commons.httpclient.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdMailQueryAbstractRequest implements IMoveCoremailRequest {
	private static final Logger LOG = LoggerFactory.getLogger(RdMailQueryAbstractRequest.class);
	
	private String url = SysConfig.getRdMailQueryUrl();
	
	/**
	 * Set through setOp but not read by toRequestURL, which takes the op from getFuncName instead.
	 */
	private String op = null;

	private String domainId = null;
	private String accounts = null;
	private String start = null;
	private String end = null;
	
	protected HttpClient client = new HttpClient();

	@Override
	public String getFuncName() {
		return null;
	}

	@Override
	public String toRequestURL() {
		StringBuilder sb = new StringBuilder(url);
		// Uses the base getFuncName, which returns null, so without an override the query starts
		// "op=null".
		sb.append("op=").append(getFuncName());
		sb.append("&domainId=").append(this.domainId);
		
		if (accounts != null) {
			// Appended without encoding, so the caller must pass a value that is already safe for
			// a query string.
			sb.append("&accounts=").append(this.accounts);
		}
		
		if (this.start != null) {
			try {
				// Encoded as UTF-8; for example "10:30" becomes "10%3A30".
				String startTime = URLEncoder.encode(start, "UTF-8");				
				sb.append("&start=").append(startTime);			
			} catch (Exception ex) {
				// On failure the start parameter is left out and the URL is still returned.
				LOG.warn("RDMailQuery request 'start' format error, {}", ex);
			}
		}
		
		if (this.end != null) {
			try {
				String endTime = URLEncoder.encode(end, "UTF-8");				
				sb.append("&end=").append(endTime);			
			} catch (Exception ex) {
				LOG.warn("RDMailQuery request 'end' format error, {}", ex);
			}
		}
		
		return sb.toString();
	}

	@Override
	public IMoveCoremailResponse execute() throws Exception {
		return null;
	}

	public String getUrl() {
		return url;
	}

	protected void setUrl(String url) {
		this.url = url;
	}

	public String getOp() {
		return op;
	}

	protected void setOp(String op) {
		this.op = op;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getAccounts() {
		return accounts;
	}

	public void setAccounts(String accounts) {
		this.accounts = accounts;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}
}
