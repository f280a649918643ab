/*
 * Per-user export record; only basedir is ever assigned, by initUserMap.
 */
package com.netease.hmail.server.migrate.utils.icewarp;

class Item {
	String username = null;
	String basedir = null;
	String maildir = null;
	String netdir = null;
}
