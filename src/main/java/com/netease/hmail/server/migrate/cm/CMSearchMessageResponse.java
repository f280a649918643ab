package com.netease.hmail.server.migrate.cm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CMSearchMessageResponse extends CMDefaultResponse {

	protected List<Map> mailList = new ArrayList<>();
	private boolean needLabel0 = false;

	public boolean isNeedLabel0() {
		return needLabel0;
	}

	public void setNeedLabel0(boolean needLabel0) {
		this.needLabel0 = needLabel0;
	}

	@Override
	public void readFromApiResult(String resultCode, Object resultValue)
			throws Exception {
		mailList.clear();
		super.readFromApiResult(resultCode, resultValue);
		List<Object> varArray = (List)resultValue;
		if (null == varArray) return;
		for (Object msgInfoObj : varArray) {
			Map msgInfoMap = (Map)msgInfoObj;
			if (null == msgInfoObj) continue;
			mailList.add(msgInfoMap);
		}
	}

	public List<Map> getMailList() {
		return mailList;
	}

	public static void main(String[] args) {
		List<String> strs = new ArrayList<>();
		for (String str : strs) {
			System.out.println(str);
		}
	}

}
