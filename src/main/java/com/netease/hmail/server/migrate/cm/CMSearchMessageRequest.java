package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.cm.data.CMDataSearchCondition;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CMSearchMessageRequest extends CMAbstractRequest implements
		Cloneable {

	private long fid = -1;
	private boolean recursive = false;
	private boolean returnTag = false;
	private String operator = "and";

	private List<? extends CMDataSearchCondition> condition = new ArrayList<>();
	private int limit = -1;
	private int windowSize = Integer.MAX_VALUE;
	private String order = null;
	private boolean desc;

	public CMSearchMessageRequest() {
	}

	public CMSearchMessageRequest(long fid) {
		this.fid = fid;
	}

	@Override
	public Object toApiParam() {
		Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
		if (fid != -1) {
			paramMap.put("fid", fid);
		}
		paramMap.put("recursive", recursive);
		paramMap.put("returnTag", returnTag);
		paramMap.put("operator", operator);

		List<Object> conditionList = WmsvrFactory.createParamsArray();
		paramMap.put("condictions", conditionList);
		for (CMDataSearchCondition condition : condition) {
			conditionList.add(condition.getAsParamsObj());
		}

		if (limit != -1) {
			paramMap.put("limit", limit);
		}
		if (order != null) {
			paramMap.put("order", order);
			paramMap.put("desc", desc);
		}
		if (windowSize != 0) {
			paramMap.put("windowSize", windowSize);
		}
		return paramMap;
	}

	@Override
	public CMSearchMessageRequest clone() throws CloneNotSupportedException {
		return (CMSearchMessageRequest) super.clone();
	}

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public boolean isReturnTag() {
		return returnTag;
	}

	public void setReturnTag(boolean returnTag) {
		this.returnTag = returnTag;
	}

	public List<? extends CMDataSearchCondition> getCondition() {
		return condition;
	}

	public void setCondition(List<? extends CMDataSearchCondition> condition) {
		this.condition = condition;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}
	
	public boolean isDesc() {
		return desc;
	}
	
	public void setDesc(boolean desc) {
		this.desc = desc;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getFuncName() {
		return "mbox:searchMessages";
	}

}
