/*
 * Fixes the zero-based position of each tab-separated column in an index line; the number of
 * constants also sets the minimum column count.
 */
package com.netease.hmail.server.migrate.config;

public enum ConfigMigrateIndexElementKey {
	
	ACCOUNT_NAME(0),
	ACCOUNT_ID(1),
	BLACK_OR_WHITE_LIST_EMAIL(2),
	BLACK_OR_WHITE_LIST_FLAG(3);

	private int key;
	
	private ConfigMigrateIndexElementKey(int key) {
		this.key = key;
	}
	
	public int getKey() {
		return key;
	}
}
