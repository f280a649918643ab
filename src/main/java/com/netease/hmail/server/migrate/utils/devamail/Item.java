/*
 * Holds one user's mail base, Maildir and network-disk paths from initUserMap.
 */
package com.netease.hmail.server.migrate.utils.devamail;

class Item {

    String basedir = null;

    String maildir = null;

    String netdir = null;

}
