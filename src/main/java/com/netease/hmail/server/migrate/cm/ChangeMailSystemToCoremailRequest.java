package com.netease.hmail.server.migrate.cm;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeMailSystemToCoremailRequest extends MoveCoremailAbstractRequest{
	
	private static final Logger LOG = LoggerFactory.getLogger(ChangeMailSystemToCoremailRequest.class); 
	
	private Long domainID = null;
	
	public String getFuncName(){
		return "changeMailSystemToCoremail";
	}
	
	public String toRequestURL(){
		StringBuilder sb = new StringBuilder(getUrl());
		sb.append("func=").append(getFuncName());
		sb.append("&domain_id=").append(domainID);
		return sb.toString();
	}
	
	public IMoveCoremailResponse execute() throws Exception{
		ChangeMailSystemToCoremailResponse response = null;
		GetMethod method = new GetMethod(toRequestURL());
		try{
			int res = client.executeMethod(method);
			if(res != HttpStatus.SC_OK){
				LOG.warn("request for {} failed. ", getFuncName());
				throw new Exception("change mail system to coremail failed.");
			}
			String body = method.getResponseBodyAsString().trim();
			if(body == null || body.equals("")){//empty response: nothing to parse, return null
				return response;
			}
			response = new ChangeMailSystemToCoremailResponse(body);
		}catch(Exception ex){
			LOG.error("exectue func={} error, cause={}", getFuncName(), ex);
			throw ex;
		}finally{
			method.releaseConnection();
		}
		if(response!=null && !response.isResponseOk()){
			response = null;
		}
		return response;
	}

	public Long getDomainID() {
		return domainID;
	}

	public void setDomainID(Long domainID) {
		this.domainID = domainID;
	}
}
