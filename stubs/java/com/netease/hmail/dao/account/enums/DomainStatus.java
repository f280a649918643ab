/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account.enums;

/** NEW: created for a migration and not yet attached to an organization. */
public enum DomainStatus {
    NEW, NORMAL
}
