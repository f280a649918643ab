package com.netease.hmail.server.migrate.utils.vpopmail;

/**
 * Per-account paths. initUserMap fills only maildir.
 */
class Item {
	String basedir = null;
	String maildir = null;
	String netdir = null;
}
