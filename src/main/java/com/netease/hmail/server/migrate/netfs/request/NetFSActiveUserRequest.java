/*
 * Activates one account by POSTing the activateUser operation and parses the reply into
 * NetFSActiveUserResponse. The URL is the base prefix from getUrl plus the encoded account. The
 * body is a small JSON object built around the same account. The session cookie and the product
 * header from NetFSDefaultRequest are sent with it. Set the account before calling execute,
 * because both toReqURL and the body read it.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.netease.hmail.server.migrate.netfs.data.NFUser;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFSActiveUserRequest extends NetFSDefaultRequest {
	private static final Logger LOG = LoggerFactory.getLogger(NetFSActiveUserRequest.class);
	private String userAccount;
	/**
	 * Filled through setUserAccount via initUser, but execute never reads it. Calling
	 * setUser(null) makes a later setUserAccount throw NullPointerException.
	 */
	private NFUser user = new NFUser();
	
	@Override
	public String getFuncName() {
		return "activateUser";
	}

	@Override
	public String toReqURL() {
		StringBuilder sb = new StringBuilder(getUrl());
		sb.append("&account=").append(encode(userAccount));
		return sb.toString();
	}
	
	public NetFSActiveUserRequest() {
		op = "activateUser";
	}

	@Override
	public INetFSResponse execute() throws Exception{
		NetFSActiveUserResponse response = null;
		PostMethod post = new PostMethod(toReqURL());
		post.addRequestHeader("x-ntes-meta-product", product);
		post.addRequestHeader("Cookie", "QIYE_SESS=" + cookie);
		post.addRequestHeader("Connection", "close");

		try {
			// The text is {"user":{"account":"<account>"}} with the raw account inserted, and this
			// constructor supplies no content type.
			RequestEntity reqEntity = new StringRequestEntity("{\"user\":{\"account\":\"" + userAccount + "\"}}");
			post.setRequestEntity(reqEntity);
			// Turns off the Expect: 100-continue handshake, so the body goes out with the headers
			// instead of waiting for an interim reply from the server.
			client.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			int res = client.executeMethod(post);
			// A non-200 status is only logged and the body is still parsed, so callers must check
			// the response code as well. An empty body gives a null result.
			if (res != 200) { // 请求不成功
				LOG.info("active user failed, code={}, url={}", res, toReqURL());
			}

			String body = post.getResponseBodyAsString();
			body = body == null ? null : body.trim();
			if (body != null && !body.equals("")) {
				response = new NetFSActiveUserResponse(body);
			}
		} catch (Exception ex) {
			LOG.warn("NetFSActiveUserRequest execute failed. exception={}", ex);
			throw ex;
		} finally {
			post.releaseConnection();
		}
		return response;
	}
	
	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
		initUser();
	}

	public void initUser() {
		user.setAccount(userAccount);
	}
	
	public NFUser getUser() {
		return user;
	}

	public void setUser(NFUser user) {
		this.user = user;
	}
}
