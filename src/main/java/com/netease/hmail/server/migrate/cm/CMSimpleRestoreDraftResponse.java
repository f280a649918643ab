package com.netease.hmail.server.migrate.cm;

import java.util.Map;

public class CMSimpleRestoreDraftResponse extends CMDefaultResponse {

	private Map<String, Object> composeInfo = null;

	public Map<String, Object> getComposeInfo() {
		return composeInfo;
	}

	@Override
	public void readFromApiResult(String resultCode, Object resultValue)
			throws Exception {
		super.readFromApiResult(resultCode, resultValue);
		composeInfo = null;
		if (null == resultValue) {
			return;
		}
		composeInfo = (Map) resultValue;
	}
}
