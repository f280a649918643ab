/*
 * Holds a folder's system and POP flags and packs them into the parameter map an API call takes,
 * built by the library's factory; pop3 goes out under the key "pop".
 */
package com.netease.hmail.server.migrate.cm.data;

import com.netease.hmail.server.migrate.cm.ICoremailApiParam;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.Map;

public class CMDataBoxFlags implements ICoremailApiParam{
	boolean system;
	boolean pop3;

	public Object getAsParamsObj()
	{
		Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
		paramMap.put("system", this.system);
		paramMap.put("pop", this.pop3);
		return paramMap;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isPop3() {
		return pop3;
	}

	public void setPop3(boolean pop3) {
		this.pop3 = pop3;
	}
	
}
