/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter;

/** The part of a mail a condition tests. */
public enum SieveField {
    FROM, RECIPIENTS, SUBJECT, ACCOUNTS, TO, BCC, CC, SIZE, DATE, RECEIVEDATE
}
