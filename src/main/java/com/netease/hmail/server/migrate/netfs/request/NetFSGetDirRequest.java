/*
 * Builds and sends a getDir GET call for one directory and wraps the reply body in a
 * NetFSGetDirResponse. Callers fill the fields through setters and then call execute. execute
 * takes its URL from toReqURL and sends the session id in the Authorization header.
 */
package com.netease.hmail.server.migrate.netfs.request;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFSGetDirRequest extends NetFSDefaultRequest{

	private static final Logger LOG = LoggerFactory.getLogger(NetFSGetDirRequest.class);
	
	private long uid;
	private String account;
	private long id;
	/**
	 * -1 means no owner given: toReqURL leaves ownerid out of the URL unless a setter changes it.
	 */
	private long ownerid = -1;
	/**
	 * 0 means not given, so countFiles is only sent when it is nonzero.
	 */
	private int countFiles = 0;
	
	public NetFSGetDirRequest(){
		op = "getDir";
	}
	
	@Override
	public String getFuncName() {
		return "getDir";
	}

	@Override
	public String toReqURL() {
		// Parameters are joined with '&' only, so the URL from getUrl() must already carry a query
		// string. With the defaults, uid=7 and id=5 give ...&uid=7&account=...&id=5 and nothing
		// more.
		StringBuilder sb = new StringBuilder(getUrl());
		sb.append("&uid=").append(uid);
		sb.append("&account=").append(encode(account));
		sb.append("&id=").append(id);
		if(ownerid != -1){
			sb.append("&ownerid=").append(ownerid);
		}
		if(countFiles != 0){
			sb.append("&countFiles=").append(countFiles);
		}
		return sb.toString();
	}
	
	@Override
	public INetFSResponse execute() throws Exception{
		NetFSGetDirResponse response = null;
		GetMethod method = new GetMethod(toReqURL());
		method.addRequestHeader("x-ntes-meta-product","cloudstorage.mail.qiye");
		method.addRequestHeader("Authorization",getSid());
		try {
			int res = client.executeMethod(method);
			// A non-200 status is only logged and the body is still parsed below. An empty body
			// leaves the returned response null.
			if(res != 200){
				LOG.info("get dir failed, code={}, url={}", res, toReqURL());
			}
			
			final String body = method.getResponseBodyAsString().trim();
			if(body != null && !body.equals("") && response == null){
				response = new NetFSGetDirResponse(body);
			}
			
		} catch (Exception ex) {
			LOG.warn("NetFSGetDirRequest excute failed. exception={}", ex);
			throw ex;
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

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(long ownerid) {
		this.ownerid = ownerid;
	}

	public int getCountFiles() {
		return countFiles;
	}

	public void setCountFiles(int countFiles) {
		this.countFiles = countFiles;
	}

}
