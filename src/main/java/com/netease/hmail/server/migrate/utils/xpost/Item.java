/*
 * Per-user record; initUserMap sets only basedir, from maildir.txt.
 */
package com.netease.hmail.server.migrate.utils.xpost;

class Item{
	String username = null;
	String basedir = null;
	String maildir = null;
	String netdir = null;
}
