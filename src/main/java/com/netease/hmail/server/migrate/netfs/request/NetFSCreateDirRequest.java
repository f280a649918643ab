/*
 * Creates a directory for one user by POSTing a JSON body to createDir, with the account and uid
 * carried in the URL. The body holds the directory description and the name-conflict policy. The
 * reply is parsed into NetFSCreateDirResponse. dir, userID and userAccount must be set before
 * execute. renamePolicy is stored but execute does not send it.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.netfs.data.NFDirectoryInfo;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFSCreateDirRequest extends NetFSDefaultRequest {
	private final static Logger LOG = LoggerFactory.getLogger(NetFSCreateDirRequest.class);
	private long userID;
	private String userAccount;
	private NFDirectoryInfo dir;

	/**
	 * Both default to 0, and only nameConflictPolicy is written into the request body.
	 */
	private int nameConflictPolicy = 0;
	private int renamePolicy = 0;

	public NetFSCreateDirRequest() {
		op = "createDir";
	}

	@Override
	public String getFuncName() {
		return "createDir";
	}

	@Override
	public String toReqURL() {
		StringBuilder sb = new StringBuilder(getUrl());
		sb.append("&account=").append(encode(userAccount));
		sb.append("&uid=").append(userID);
		return sb.toString();
	}

	public INetFSResponse execute() throws Exception{
		NetFSCreateDirResponse response = null;
		PostMethod post = new PostMethod(toReqURL());
		post.addRequestHeader("x-ntes-meta-product", product);
		post.addRequestHeader("Cookie", "QIYE_SESS=" + cookie);
		post.addRequestHeader("Connection", "close");
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			// With policy 0 the body reads {"dir":{...},"nameConflictPolicy":0}. A null dir
			// serializes as null, giving {"dir":null,"nameConflictPolicy":0}.
			sb.append("\"dir\":").append(JSON.toJSONString(dir));// createDir的参数
			sb.append(",");
			sb.append("\"nameConflictPolicy\":").append(nameConflictPolicy);
			sb.append("}");
			// The full JSON body is logged at info level before it is sent.
			LOG.info(sb.toString());
			RequestEntity reqEntity = new StringRequestEntity(sb.toString(), "application/json", "utf-8");
			post.setRequestEntity(reqEntity);
			client.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			int res = client.executeMethod(post);
			String body = post.getResponseBodyAsString().trim();
			// A non-200 status is logged together with the body, yet the body is still parsed
			// below.
			if (res != 200) {
				LOG.info("create folder failed, code={}, url={}, resp={}", res, toReqURL(), body);
			}
			if (body != null && !body.equals("")) {
				 response = new NetFSCreateDirResponse(body);
			}
		} catch (Exception ex) {
			// The original exception is only logged. Callers receive a new Exception with an empty
			// message and no cause attached.
			LOG.warn("", ex);
			throw new Exception("");
		} finally {
			post.releaseConnection();
		}
		return response;
	}

	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public NFDirectoryInfo getDir() {
		return dir;
	}

	public void setDir(NFDirectoryInfo dir) {
		this.dir = dir;
	}

	public int getNameConflictPolicy() {
		return nameConflictPolicy;
	}

	public void setNameConflictPolicy(int nameConflictPolicy) {
		this.nameConflictPolicy = nameConflictPolicy;
	}

	public int getRenamePolicy() {
		return renamePolicy;
	}

	public void setRenamePolicy(int renamePolicy) {
		this.renamePolicy = renamePolicy;
	}

}
