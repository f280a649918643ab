/*
 * Builds a GET request that asks a separate archive service to migrate one account's archive, then
 * records only whether the HTTP call succeeded. The caller sets domain, accountName and newDomain
 * before calling execute. execute builds the URL with toRequestURL, sends it through the inherited
 * HTTP client, and maps the status onto a MigrateArchiveResponse code. No response body is read.
 */
package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.SysConfig;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.netease.hmail.server.migrate.SysConfig;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateArchiveRequest extends MoveCoremailAbstractRequest {

	private static final Logger LOG = LoggerFactory.getLogger(MigrateArchiveRequest.class);
	private String domain;
	private String accountName;
	private String newDomain;
	/**
	 * Archive endpoint read from the "archive-url" setting, with a built-in fallback; toRequestURL
	 * swaps it in for the inherited service url.
	 */
	private String migateArchiveUrl = SysConfig.getSetting("archive-url", "http://archive.example/mailapp/qiyearchive/api?");

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	

	public String getNewDomain() {
		return newDomain;
	}

	public void setNewDomain(String newDomain) {
		this.newDomain = newDomain;
	}

	@Override
	public String getFuncName() {
		return "migrateAccount";
	}

	@Override
	public String toRequestURL() {
		StringBuilder sb = new StringBuilder();
		// Every call overwrites the base-class url, so getUrl returns the archive endpoint from
		// then on. The endpoint must already end with a query separator because "op=" is appended
		// to it directly.
		super.setUrl(migateArchiveUrl);
		
		sb.append(super.getUrl());
		sb.append("op=").append(getFuncName());
		sb.append("&domain=").append(domain);
		try {
			// Only the account name is URL-encoded; domain and newDomain are appended as given.
			// For example, "a b" becomes "a+b". A null accountName makes URLEncoder throw
			// NullPointerException, which this catch does not handle.
			sb.append("&account_name=").append(
					URLEncoder.encode(accountName, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.warn("get archive migrate url failed, {}", e);
		}
		sb.append("&newDomain=").append(newDomain);
		
		return sb.toString();

	}

	@Override
	public IMoveCoremailResponse execute() throws Exception {
		MigrateArchiveResponse response = new MigrateArchiveResponse();
		GetMethod method = new GetMethod(this.toRequestURL());
		try {
			int res = super.client.executeMethod(method);
			// Both 200 and 201 count as success. Any other status marks failure but still returns
			// the response instead of throwing, unlike the sibling requests.
			if (res == HttpStatus.SC_OK
					|| res == HttpStatus.SC_CREATED) {
				
				response.setSueccess();
				
			} else {
				response.setFailure();
				LOG.warn("request for {} failed, code={}", this.getFuncName(),
						res);
			}

			return response;
		} catch (Exception ex) {
			LOG.error("exectue func={} error, cause={}", this.getFuncName(), ex);
			throw ex;
		} finally {
			// Runs on success, failure and exception alike, so the pooled connection is always
			// given back.
			method.releaseConnection();
		}
	}

}
