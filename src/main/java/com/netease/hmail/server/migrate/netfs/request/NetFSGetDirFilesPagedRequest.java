/*
 * Lists one directory page by page with a GET to getDirFilesPaged and parses the reply into
 * NetFSGetDirFilesPagedResponse. The query carries the account, uid, directory id, paging values,
 * getFiles flag and ordering. Every parameter is sent, using its default when it has not been set.
 * Unlike the check, activate, create and genSID requests, it sets neither Connection: close nor
 * the expect-continue parameter.
 */
package com.netease.hmail.server.migrate.netfs.request;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFSGetDirFilesPagedRequest extends NetFSDefaultRequest {
	private static final Logger LOG = LoggerFactory.getLogger(NetFSGetDirFilesPagedRequest.class);

	private String account;
	private long uid;
	/**
	 * Defaults: id -1, pageIndex 0, pageSize Integer.MAX_VALUE (sent as 2147483647), and getFiles
	 * false (sent as "false"). desc and orderBy are also 0.
	 */
	private long id = -1;
	private int pageIndex;
	private int pageSize = Integer.MAX_VALUE;
	private boolean getFiles = false;
	private int desc = 0;
	private int orderBy = 0;

	public NetFSGetDirFilesPagedRequest() {
		op = "getDirFilesPaged";
	}

	@Override
	public String getFuncName() {
		return "getDirFilesPaged";
	}

	@Override
	public String toReqURL() {
		StringBuilder sb = new StringBuilder(getUrl());
		sb.append("&account=").append(encode(account));
		sb.append("&uid=").append(uid);
		sb.append("&id=").append(id);
		sb.append("&pageIndex=").append(pageIndex);
		sb.append("&pageSize=").append(pageSize);
		sb.append("&getFiles=").append(getFiles);
		sb.append("&desc=").append(desc);
		sb.append("&orderBy=").append(orderBy);
		return sb.toString();
	}

	@Override
	public INetFSResponse execute() throws Exception {
		NetFSGetDirFilesPagedResponse response = null;
		GetMethod method = new GetMethod(toReqURL());
		method.addRequestHeader("x-ntes-meta-product", product);
		method.addRequestHeader("Cookie", "QIYE_SESS=" + cookie);
		try {

			int res = client.executeMethod(method);
			// A non-200 status is only logged and the body is still parsed, so the caller must
			// check the response code.
			if (res != 200) {
				LOG.info("getDirFilesPaged failed, code={}, url={}", res, toReqURL());
			}
			String body = method.getResponseBodyAsString().trim();

			// response is still null here, so only the body test decides. An empty body logs a
			// message and gives a null result.
			if (body != null && !body.equals("") && response == null) {
				response = new NetFSGetDirFilesPagedResponse(body);
			} else {
				LOG.info("getDirFilesPage response body is null.");
			}
		} catch (Exception e) {
			LOG.warn("NetFSGetDirFilesPagedRequest execute failed. exception={}", e);
			// Logged and rethrown; releaseConnection in the finally block runs either way.
			throw e;
		} finally {
			method.releaseConnection();
		}
		return response;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isGetFiles() {
		return getFiles;
	}

	public void setGetFiles(boolean getFiles) {
		this.getFiles = getFiles;
	}

	public int getDesc() {
		return desc;
	}

	public void setDesc(int desc) {
		this.desc = desc;
	}

	public int getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(int orderBy) {
		this.orderBy = orderBy;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

}
