package com.netease.hmail.server.migrate.cm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CMSearchScheduledMsgResponse extends CMDefaultResponse {

	private final List<Map<String, Object>> msgMapList = new ArrayList<>();
	
	public List<Map<String, Object>> getMsgMapList() {
		return msgMapList;
	}

	@Override
	public void readFromApiResult(String resultCode, Object resultValue)
			throws Exception {
		super.readFromApiResult(resultCode, resultValue);
		msgMapList.clear();
		if (null == resultValue) {
			return;
		}

		List msgInfoList = (List)resultValue;
		for (Object obj : msgInfoList) {
			msgMapList.add((Map<String, Object>)obj);
		}
	}
}
