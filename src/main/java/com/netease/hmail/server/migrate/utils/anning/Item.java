/*
 * Holds per-user fields; GenerateIndex sets and reads only mailprefix.
 */
package com.netease.hmail.server.migrate.utils.anning;

class Item {
    String storeid = null;
    String mail = null;
    String userPassword = null;
    String mailprefix = null;
}
