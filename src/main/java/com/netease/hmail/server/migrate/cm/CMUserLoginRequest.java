package com.netease.hmail.server.migrate.cm;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.Map;

public class CMUserLoginRequest extends CMAbstractRequest {
	private String password;
	private String authType = null;
	private String verifyCode;
	private Boolean forceIPCheck;
	private Boolean forceCookieCheck;
	private String locale;
	private Boolean returnMainURL;

	@Override
	public Object toApiParam() throws Exception {
		Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
		paramMap.put("password", password);
		if (verifyCode != null) {
			paramMap.put("verifyCode", verifyCode);
		}
		if (forceIPCheck != null) {
			paramMap.put("forceIPCheck", forceIPCheck);
		}
		if (forceCookieCheck != null) {
			paramMap.put("forceCookieCheck", forceCookieCheck);
		}
		if (locale != null) {
			paramMap.put("locale", locale);
		}
		if (returnMainURL != null) {
			paramMap.put("returnMainURL", returnMainURL);
		}
		return paramMap;
	}

	@Override
	public String getFuncName() {
		return "user:login";
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	public Boolean getForceIPCheck() {
		return forceIPCheck;
	}

	public void setForceIPCheck(Boolean forceIPCheck) {
		this.forceIPCheck = forceIPCheck;
	}

	public Boolean getForceCookieCheck() {
		return forceCookieCheck;
	}

	public void setForceCookieCheck(Boolean forceCookieCheck) {
		this.forceCookieCheck = forceCookieCheck;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Boolean getReturnMainURL() {
		return returnMainURL;
	}

	public void setReturnMainURL(Boolean returnMainURL) {
		this.returnMainURL = returnMainURL;
	}
}
