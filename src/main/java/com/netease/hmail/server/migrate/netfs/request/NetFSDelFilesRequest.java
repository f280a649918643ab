/*
 * Deletes several files of one owner in a single POST to delFiles. The URL carries the encoded
 * account and the uid. The body lists the queued file ids and repeats uid as the owner. Ids are
 * queued with addFileId or setFileIds before execute, which parses a 200 reply into per-file
 * results in NetFSDelFilesResponse.
 */
package com.netease.hmail.server.migrate.netfs.request;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFSDelFilesRequest extends NetFSDefaultRequest {
	private static final Logger LOG = LoggerFactory.getLogger(NetFSDelFilesRequest.class);
	private long uid;
	private String account;
	private List<Long> fileIds = new LinkedList<Long>();
	
	@Override
	public String getFuncName() {
		return "delFiles";
	}

	@Override
	public String toReqURL() {
		StringBuilder sb = new StringBuilder(getUrl());
		sb.append("&account=").append(encode(account));
		sb.append("&uid=").append(uid);
		return sb.toString();
	}
	
	public NetFSDelFilesRequest() {
		super();
		op = "delFiles";
	}

	@Override
	public INetFSResponse execute() throws Exception{
		NetFSDelFilesResponse response = null;
		PostMethod post = new PostMethod(toReqURL());
		post.addRequestHeader("x-ntes-meta-product", product);
		post.addRequestHeader("Cookie", "QIYE_SESS=" + cookie);
		
		try {
			StringBuilder ids = new StringBuilder();
			// Each id adds "{id: N}, ", and the trailing comma and space are cut below. An empty
			// list makes substring(0, -2) throw StringIndexOutOfBoundsException, which is logged
			// and rethrown.
			for (Long id : fileIds) {
				ids.append("{id: ").append(id).append("}, ");
			}
			StringBuilder sb = new StringBuilder();
			// For ids 5 and 7 with uid 9 the body becomes {files: [{id: 5}, {id: 7}], owner:{id:
			// 9}}, with unquoted keys. No content type is given.
			sb.append("{files: [").append(ids.substring(0, ids.length()-2)).append("], owner:{id: ").append(uid).append("}}");
			
			RequestEntity reqEntity = new StringRequestEntity(sb.toString());
			post.setRequestEntity(reqEntity);
			// Sets 2000 ms connect and read timeouts on this client's connection manager.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(2000);
			client.getHttpConnectionManager().getParams().setSoTimeout(2000);
			
			int res = client.executeMethod(post);
			// A non-200 status gives null. A 200 reply with an empty body also gives null.
			if (res != 200) {
				LOG.info("updateFile failed, code={}, url={}", res, toReqURL());
			} else {
				String body = post.getResponseBodyAsString().trim();
				if (body != null && !body.equals("")) {
					response = new NetFSDelFilesResponse(body);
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


	public List<Long> getFileIds() {
		return fileIds;
	}


	public void setFileIds(List<Long> fileIds) {
		this.fileIds = fileIds;
	}
	
	public void addFileId(Long id) {
		this.fileIds.add(id);
	}
	
}
