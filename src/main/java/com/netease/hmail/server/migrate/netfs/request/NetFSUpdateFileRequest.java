/*
 * Sends an updateFile POST that sets a file's createTime and updateTime, and wraps the reply in a
 * NetFSUpdateFileResponse. Account, uid and id go in the query string, while id and both times go
 * in a JSON body. The session cookie travels as QIYE_SESS in the Cookie header.
 */
package com.netease.hmail.server.migrate.netfs.request;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *更新私有云中文件的创建时间和更新时间
 *
 */
public class NetFSUpdateFileRequest extends NetFSDefaultRequest{

	private static final Logger LOG = LoggerFactory.getLogger(NetFSUpdateFileRequest.class);

	private long uid;
	private String account;
	private long id;
	private int type = 0;
	/**
	 * Both times default to the moment the request object is built, in milliseconds, so a time
	 * that is never set is sent as that moment.
	 */
	private long createTime = System.currentTimeMillis();
	private long updateTime = System.currentTimeMillis();

	public NetFSUpdateFileRequest() {
		op = "updateFile";
	}

	@Override
	public String getFuncName() {
		return "updateFile";
	}
	
	@Override
	public String toReqURL() {
		StringBuilder sb = new StringBuilder(this.getUrl());
		sb.append("&account=").append(encode(account));
		sb.append("&uid=").append(uid);
		sb.append("&id=").append(id);
		return sb.toString();
	}

	@Override
	public INetFSResponse execute() throws Exception {
		NetFSUpdateFileResponse response = null;
		PostMethod post = new PostMethod(toReqURL());
		post.addRequestHeader("x-ntes-meta-product", "cloudstorage.mail.qiye");
		post.addRequestHeader("Cookie", "QIYE_SESS=" + cookie);
		try {
			StringBuilder sb = new StringBuilder();
			// The body is built by hand: id 42, createTime 1000 and updateTime 2000 give
			// {"file":{"id":42,"createTime":1000,"updateTime":2000}}.
			sb.append("{\"file\":{\"id\":")
			.append(this.id).append(",\"createTime\":")
			.append(this.createTime).append(",\"updateTime\":")
			.append(this.updateTime).append("}}");
			
			RequestEntity reqEntity = new StringRequestEntity(sb.toString());
			post.setRequestEntity(reqEntity);
			// The 2000 ms connect and read timeouts are set on the client's connection manager, so
			// they stay in effect for later calls made through that manager.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(2000);
			client.getHttpConnectionManager().getParams().setSoTimeout(2000);
			int res = client.executeMethod(post);
			// A non-200 status is logged and null is returned without reading the body.
			if (res != 200) {
				LOG.info("updateFile failed, code={}, url={}", res, toReqURL());
			} else {
				final String body = post.getResponseBodyAsString().trim();
				if (body != null && !body.equals("")) {
					response = new NetFSUpdateFileResponse(body);
				}
			}
		} catch (Exception ex) {
			LOG.warn("NetFSUpdateFileRequest execute failed. exception={}", ex);
			throw ex;
		} finally {
			post.releaseConnection();
		}
		return response;
	}
	
	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setAccount(String account) {
		this.account = account;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}	
}
