package com.netease.hmail.server.migrate.utils.vpopmail;

/**
 * Per-account paths. initUserMap fills maildir and netdir.
 */
class Item {
	String basedir = null;
	String maildir = null;
	String netdir = null;
}
