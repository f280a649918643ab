/*
 * Uploads one local file as a multipart form POST and reports only the HTTP status. The target
 * comes from the netdisk-upload-url setting, with a built-in default. The cookie rides in the ck
 * query parameter and the session id in the Authorization header. Callers set the NFNewFile before
 * execute, which reads its uid, parent id, file and name.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.netfs.data.NFNewFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFSUploadFileRequest extends NetFSDefaultRequest {

	private static final Logger LOG = LoggerFactory.getLogger(NetFSUploadFileRequest.class);
	
	private NFNewFile nfNewFile;
	
	public NetFSUploadFileRequest(){
		// getUrl() is overridden to the upload endpoint (setting netdisk-upload-url), so this stores
		// that endpoint whatever the base class held.
		this.setUrl(this.getUrl());
	}
	
	@Override
	public String getUrl() {
		return SysConfig.getSetting("netdisk-upload-url", "http://203.0.113.10/fs/formUpload");
	}

	@Override
	public String getFuncName() {
		return "simple upload";
	}
	 
	@Override
	public String toReqURL() {
		StringBuilder sb=new StringBuilder(this.getUrl());
		// Picks '?' or '&' so ck is added correctly whether or not the configured URL already has
		// a query; a URL without one ends in ?ck=<cookie>.
		sb.append(sb.indexOf("?") < 0 ? "?" : "&").append("ck=").append(cookie);
		return sb.toString();
	}
	
	public NFNewFile getNfFile() {
		return nfNewFile;
	}

	public void setNfFile(NFNewFile nfFile) {
		this.nfNewFile = nfFile;
	}

	@Override
	public INetFSResponse execute() throws Exception{
		// Created up front so execute never returns null. Its code is the HTTP status as text, so
		// 200 becomes "200", and it stays unset if no response arrives.
		NetFSUploadFileResponse response = new NetFSUploadFileResponse();
		HttpPost post = new HttpPost(this.toReqURL());
		post.addHeader("x-ntes-meta-product","cloudstorage.mail.qiye");
		post.addHeader("Authorization",getSid());
		// A fresh client is made per call and shut down in finally, so its connections end with
		// the upload.
		HttpClient client = new DefaultHttpClient();
		try {
			MultipartEntity bodyEntity = new MultipartEntity();
			StringBody productBody = new StringBody("cloudstorage.mail.qiye");
			bodyEntity.addPart("product", productBody);
			// The uid and parentId parts are only added when they are non-null.
			if(nfNewFile.getUid() != null){
				StringBody uidBody = new StringBody(nfNewFile.getUid());
				bodyEntity.addPart("uid", uidBody);
			}
			if(nfNewFile.getParentId() != null){
				StringBody parentIdBody = new StringBody(String.valueOf(nfNewFile.getParentId()));
				bodyEntity.addPart("parentId", parentIdBody);
			}
			//设置同名文件冲突策略
			StringBody nameConflictPolicyBody = new StringBody("1");
			bodyEntity.addPart("nameConflictPolicy", nameConflictPolicyBody);
			//设置重命名策略
			StringBody renamePolicyBody = new StringBody("1");
			bodyEntity.addPart("renamePolicy", renamePolicyBody);
			
			FileBody fileBody = new FileBody(nfNewFile.getFile(), nfNewFile.getFileName(), "application/octet-stream", "UTF-8");
			// The file part is named after the file name itself, not a fixed field name.
			bodyEntity.addPart(nfNewFile.getFileName(), fileBody);
			
			post.setEntity(bodyEntity);
			
			HttpResponse httpResponse = client.execute(post);
			
			if(httpResponse != null){
				LOG.info("response:"+httpResponse.getStatusLine() +" "+ nfNewFile);
				// The request is aborted as soon as the status line is read, so the reply body is
				// never consumed.
				post.abort();
				final int statusCode = httpResponse.getStatusLine().getStatusCode();
				response.setCode(String.valueOf(statusCode));
			}
		} catch (Exception e) {
			post.abort();
			LOG.warn("UploadFile requeset execute failed, exception={}",e);
			throw e;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return response;
	}
}
