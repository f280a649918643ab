/*
 * Keeps one TebieClientWrapper per host:port key and returns that same instance on later calls;
 * the method is synchronized, so two concurrent first calls cannot create two wrappers for one
 * key.
 */
package com.netease.hmail.server.migrate.utils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TebieClientFactory {
	private static Logger log = LoggerFactory.getLogger(ApiUtil.class);
	
	static HashMap map = new HashMap();
	
	private TebieClientFactory(){
		
	}
	
	public synchronized static TebieClientWrapper getTebieClient(String host, int port){
		TebieClientWrapper tcw = (TebieClientWrapper)map.get(host+":"+port);
		
		if(tcw == null){
			log.info("tcw object new created");
			tcw = new TebieClientWrapper();
			map.put(host+":"+port, tcw);
		}else{
			log.info("tcw object pooled");
		}
		
		return tcw;
	}
}
