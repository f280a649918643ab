/*
 * Builds the user:login call: the uid goes into the query string and the password into an XML
 * payload with &, < and > escaped.
 */
package com.netease.hmail.server.migrate.internal.http.request;

public class LoginRequest extends AbstractHttpRequest {
	private String uid;
	private String pwd;
	
	@Override
	public String getFuncName() {
		return "user:login";
	}

	@Override
	public String getPayload() {
		// A null password is written as the text null.
		return "<?xml version=\"1.0\" ?>  <object>    <string name=\"password\">"+escapeXml(pwd)+"</string>  </object>";
	}

	public void setUid(String uid) {
		this.addQueryString("uid", uid);
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	// keeps markup characters in the password from altering the XML payload
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// & is replaced first so that the entities added for < and > are not escaped a second
		// time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
