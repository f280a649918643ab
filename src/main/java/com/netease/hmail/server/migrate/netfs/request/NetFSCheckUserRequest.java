/*
 * Asks whether an account exists with a GET to checkUser, passing the encoded account and the
 * returnInfo flag, and turns a 200 reply into NetFSCheckUserResponse. Unlike the cookie-based
 * requests, it authenticates with the sid from NetFSDefaultRequest sent as the Authorization
 * header, so setSid must be called first. returnInfo is also handed to the response, where it
 * chooses between a compact id/account result and a full user.
 */
package com.netease.hmail.server.migrate.netfs.request;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFSCheckUserRequest extends NetFSDefaultRequest {
	private static final Logger LOG = LoggerFactory.getLogger(NetFSCheckUserRequest.class);
	private String userAccount;
	/**
	 * Defaults to 0, so the URL carries returninfo=0 and the response keeps only the id and the
	 * account.
	 */
	private int returnInfo = 0;

	public NetFSCheckUserRequest() {
		op = "checkUser";
	}

	@Override
	public String getFuncName() {
		return "checkUser";
	}

	@Override
	public String toReqURL() {
		StringBuilder sb = new StringBuilder(getUrl());
		sb.append("&account=").append(encode(userAccount));
		sb.append("&returninfo=").append(returnInfo);
		return sb.toString();
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public int getReturnInfo() {
		return returnInfo;
	}

	public void setReturnInfo(int returnInfo) {
		this.returnInfo = returnInfo;
	}

	@Override
	public INetFSResponse execute() throws Exception{
		NetFSCheckUserResponse response = null;
		GetMethod method = new GetMethod(toReqURL());
		method.addRequestHeader("x-ntes-meta-product", product);
		method.addRequestHeader("Authorization", getSid());
		method.addRequestHeader("Connection", "close");
		try {
			client.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			int res = client.executeMethod(method);
			
			String body = method.getResponseBodyAsString().trim();
			// Any non-200 status gives null, with the body logged. A 200 reply with an empty body
			// also gives null.
			if (res != 200) {
				LOG.info("check user failed, code={}, url={}, resp_body={}", res, toReqURL(), body);
			} else if (body != null && !body.equals("")) {
				// 判断user是否存在
				response = new NetFSCheckUserResponse(body, getReturnInfo());
			}
		} catch (Exception e) {
			LOG.warn("NetFSCheckUserRequest execute failed. exception={}", e);
			throw e;
		} finally {
			method.releaseConnection();
		}
		return response;
	}
}
