/*
 * Requests a session id for an account with a GET to genSID. It returns NetFSGenSIDResponse only
 * when the server answers 200 and the body's code is also 200. The URL always carries account and
 * duration, and adds cid and cname only when they are set. The cookie header comes from the base
 * class. Failures are logged and become a null result instead of exceptions.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.netease.hmail.server.migrate.SysConfig;

import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFSGenSIDRequest extends NetFSDefaultRequest {
	 private static final Logger LOG = LoggerFactory.getLogger(NetFSGenSIDRequest.class);
	
	/**
	 * Defaults to -1 and is not placed in the URL.
	 */
	private long id = -1;
	private String account;
	private int duration;
	private String cid;
	private String cname;
	
	public NetFSGenSIDRequest () {
		op = "genSID";
	}

	@Override
	public String getFuncName() {
		return "genSID";
	}

	@Override
	public String toReqURL() {
		StringBuilder sb = new StringBuilder(getUrl());
		sb.append("&account=").append(encode(account));
		sb.append("&duration=").append(duration);
		if (cid != null) {
			sb.append("&cid=").append(encode(cid));
		}
		
		if (cname != null) {
			sb.append("&cname=").append(encode(cname));
		}
		return sb.toString();
	}


	@Override
	public INetFSResponse execute() throws Exception{
		NetFSGenSIDResponse response = null;
		GetMethod method = new GetMethod(toReqURL());
		method.addRequestHeader("x-ntes-meta-product", product);
		method.addRequestHeader("Cookie", "QIYE_SESS=" + cookie);
		method.addRequestHeader("Connection", "close");
		 
		try {
			client.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			int res = client.executeMethod(method);
			if (res != 200) {
				LOG.warn("http request error, account:" + account+",res:"+res);
				return null;
			}
			String body = method.getResponseBodyAsString().trim();
			
			if (body == null || body.equals("")) {
				return response;
			}
			response = new NetFSGenSIDResponse(body);
			// A reply whose code is not 200 falls through to the final return null.
			if (response.isResponseOk()) {
				return response;
			}
			
		}  catch (Exception e) {
			// Exceptions are not rethrown. The method returns whatever response was assigned
			// before the failure, or null.
			LOG.error("rpc gen sid error, account:" +account, e);
			return response;
		} finally {
			method.releaseConnection();
		}
		return null;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}
	
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}
	
	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}
	
	public static void main(String[] args) throws Exception {
		// Must run before the request is built, because the url field is read from SysConfig at
		// construction. No cookie is set, so the header reads QIYE_SESS=null.
		SysConfig.init(); // netdisk-server-url
		NetFSGenSIDRequest req = new NetFSGenSIDRequest();
		req.setAccount("1@test.com");
		req.setDuration(10);
		req.execute();
	}
}
