/*
 * Consecutive int constants from 0 to 12 name field positions, from ACCT_NAME through MAIL_UNIQUE.
 * Inserting a position means renumbering every constant after it.
 */
package com.netease.hmail.server.migrate.mail;

public class EYouNodeElements {
    public static final int ACCT_NAME = 0;
    public static final int ACCT_ID = 1;
    public static final int FOLDER_ID = 2;
    public static final int FOLDER_NAME = 3;
    public static final int FILE_ID = 4;
    public static final int INDEX_TIME = 5;
    public static final int PRIORITY = 6;
    public static final int IS_READ = 7;
    public static final int IS_FWD = 8;
    public static final int IS_REPLY = 9;
    public static final int IS_DRAFT = 10;
    public static final int IS_POPPED = 11;
    public static final int MAIL_UNIQUE = 12;
}
