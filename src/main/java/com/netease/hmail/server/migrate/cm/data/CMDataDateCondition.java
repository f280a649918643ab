/*
 * A date search condition: the parent's parameter map gets an "operand" entry holding the Date,
 * given directly or built from epoch milliseconds.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.Date;
import java.util.Map;

public class CMDataDateCondition extends CMDataSearchCondition {
	private Date operand;

	/**
	 * Leaves operand null; getAsParamsObj then puts null under "operand".
	 */
	public CMDataDateCondition() {

	}

	public CMDataDateCondition(String field, String operator, long timeStamp) {
		super(field, operator);
		this.operand = new Date(timeStamp);
	}
	
	public CMDataDateCondition(String field, String operator, Date date) {
		super(field, operator);
		this.operand = date;
	}
	
	public Object getAsParamsObj()
	{
		Map<String,Object> paramMap = (Map<String, Object>) super.getAsParamsObj();
		paramMap.put("operand", this.operand);
		return paramMap;
	}
	
	
}
