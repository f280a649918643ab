/*
 * Builds and sends a getDirStructure GET call for a directory and wraps the reply in a
 * NetFSGetDirStructureResponse. Fields are set through setters before execute. toReqURL turns them
 * into query parameters, and execute sends that URL with the session cookie in the QIYE_SESS
 * header.
 */
package com.netease.hmail.server.migrate.netfs.request;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFSGetDirStructureRequest extends NetFSDefaultRequest{

	private static final Logger LOG = LoggerFactory.getLogger(NetFSGetDirStructureRequest.class);
	
	private long uid;
	private String account;
	private long id;
	/**
	 * ownerId, returnInfo and recursive are always sent, so their defaults of 0 reach the server
	 * as explicit values.
	 */
	private long ownerId;
	private int returnInfo = 0;
	private int recursive = 0;
	
	public NetFSGetDirStructureRequest(){
		op = "getDirStructure";
	}
	
	@Override
	public String getFuncName() {
		return "getDirStructure";
	}
	
	@Override
	public String toReqURL(){
		// Every field is appended with '&', so getUrl() must already end in a query string. With
		// the defaults, uid=7 and id=5 yield
		// ...&account=...&uid=7&id=5&ownerId=0&returnInfo=0&recursive=0.
		StringBuilder sb = new StringBuilder(getUrl());
		sb.append("&account=").append(encode(account));
		sb.append("&uid=").append(uid);
		sb.append("&id=").append(id);
		sb.append("&ownerId=").append(ownerId);
		sb.append("&returnInfo=").append(returnInfo);
		sb.append("&recursive=").append(recursive);
		return sb.toString();
	}

	@Override
	public INetFSResponse execute() throws Exception{
		NetFSGetDirStructureResponse response = null;
		GetMethod method = new GetMethod(toReqURL());
		method.addRequestHeader("x-ntes-meta-product","cloudstorage.mail.qiye");
		method.addRequestHeader("QIYE_SESS",cookie);
		try {
			int res = client.executeMethod(method);
			// A non-200 status is only logged and a non-empty body is still parsed. An empty body
			// leaves the returned response null.
			if(res != 200){
				LOG.info("check user failed, code={}, url={}", res, toReqURL());
			}
			
			final String body = method.getResponseBodyAsString().trim();
			if(body != null && !body.equals("") && response == null){
				response = new NetFSGetDirStructureResponse(body);
			}
			
		} catch (Exception e) {
			LOG.warn("NetFSGetDirStructureRequest execute failed. cause={}",e);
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

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public int getReturnInfo() {
		return returnInfo;
	}

	public void setReturnInfo(int returnInfo) {
		this.returnInfo = returnInfo;
	}

	public int getRecursive() {
		return recursive;
	}

	public void setRecursive(int recursive) {
		this.recursive = recursive;
	}
	

}
